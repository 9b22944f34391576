/*
 * Common base for the app's activities. It locks portrait orientation, makes the status bar
 * translucent from KitKat on, and hands subclasses and their fragments a writable database, the
 * shared preferences and the network engine. The database opens on a background thread, so db
 * stays null until that thread finishes, and stays null if opening fails. It also sets up the
 * shared toolbar, keeps one reusable loading dialog, and maps results from the register, login,
 * user detail, post, chat and circle-create screens to toasts and calls to refreshData, which
 * subclasses override.
 */
package com.evnetor.common;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.evnetor.MainApplication;
import com.evnetor.R;
import com.evnetor.circle.activity.CircleCreateActivity;
import com.evnetor.common.activity.ChatActivity;
import com.evnetor.common.activity.PostSendActivity;
import com.evnetor.database.SRDatabaseHelper;
import com.evnetor.mine.activity.LoginActivity;
import com.evnetor.mine.activity.RegisterActivity;
import com.evnetor.mine.activity.UserDetailActivity;
import com.evnetor.network.NetworkEngine;
import com.evnetor.utils.DirectUtil;
import com.evnetor.utils.MTAUtil;

import qc.utillibrary.SystemInfoUtil;

/**
 * Basic Activity
 */

public class BaseActivity extends AppCompatActivity {

    protected Toolbar toolbar;
    protected TextView toolbarTitle;
    protected View statusBar;
    protected SQLiteDatabase db;
    protected SharedPreferences sp;
    protected NetworkEngine engine;

    private ProgressDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        if (SystemInfoUtil.isAboveKITKAT()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        // Opening the database runs off the main thread; getDb, and fragments that copy db in
        // their onCreate, can get null if they read it before this thread assigns it.
        Thread t = new Thread() {
            @Override
            public void run() {
                SRDatabaseHelper dbHelper = SRDatabaseHelper.getInstance(getApplicationContext());

                try {
                    db = dbHelper.getWritableDatabase();
                } catch (SQLiteException ex) {
                    // On failure the error is only printed, and db stays null for the life of the
                    // activity.
                    ex.printStackTrace();
                }
            }
        };

        t.start();

        engine = NetworkEngine.getEngine(getApplicationContext());
        // Every activity on this base opens the same named preferences file in private mode, so
        // they share one set of values.
        sp = getSharedPreferences("SUNSET_R", MODE_PRIVATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume and pause is passed to MTAUtil here, so subclasses need no code of their own
        // for it.
        MTAUtil.getInstance().onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MTAUtil.getInstance().onPause(this);
    }

    public int color(int id) {
        return getResources().getColor(id);
    }

    public Drawable drawable(int id) {
        Drawable image = getResources().getDrawable(id);
        if (image != null) {
            // Bounds are set to the drawable's minimum size, so callers such as
            // TextView.setCompoundDrawables, which need bounds set beforehand, can use the result
            // directly.
            image.setBounds(0, 0, image.getMinimumWidth(), image.getMinimumHeight());
        }
        return image;
    }

    public String string(int id) {
        return getResources().getString(id);
    }

    public float dimension(int id) {
        return getResources().getDimension(id);
    }

    protected void initTopDefault() {
        // The defaults are an uncentred title, an empty title and a visible back icon.
        initTopDefault(false);
    }

    protected void initTopDefault(boolean isSetTitleCenter) {
        initTopDefault(isSetTitleCenter, "", false);
    }

    protected void initTopDefault(boolean isSetTitleCenter, String title, boolean isHideIcon) {
        statusBar = MainApplication.configStatusBar(this, getWindow().getDecorView());

        // Must run after setContentView; if the layout has no common_toolbar, only the status bar
        // setup above takes effect.
        toolbar = (Toolbar) findViewById(R.id.common_toolbar);
        if (toolbar != null) {
            toolbar.setTitleTextColor(color(R.color.white));
            if (!isHideIcon) {
                toolbar.setNavigationIcon(R.drawable.btn_back);
            }
            toolbar.setTitle(title);
            toolbarTitle = (TextView) toolbar.findViewById(R.id.common_toolbar_title);

            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayShowHomeEnabled(!isSetTitleCenter);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's back arrow arrives as android.R.id.home and finishes the activity;
            // super is still called afterwards.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Hook run after the activity results handled below; subclasses override it to reload their
     * content.
     */
    protected void refreshData() {
        // do nothing
    }

    public SQLiteDatabase getDb() {
        return db;
    }

    public SharedPreferences getSp() {
        return sp;
    }

    public NetworkEngine getEngine() {
        return engine;
    }

    public void showLoadingDialog(String text) {
        // The dialog is built once and reused, with only its message changing per call; it is
        // cancelable, so the user can close it with back before hideLoadingDialog runs.
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            loadingDialog.setIndeterminate(true);
            loadingDialog.setCancelable(true);
        }
        loadingDialog.setMessage(text);
        loadingDialog.show();
    }

    public void hideLoadingDialog() {
        // hide keeps the dialog instance for the next show, while onStop dismisses it so no dialog
        // stays attached to a stopped activity.
        if (loadingDialog != null)
            loadingDialog.hide();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (loadingDialog != null)
            loadingDialog.dismiss();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // These are separate ifs, not an else chain, so each result is checked against every case;
        // a successful register also opens the user detail screen.
        if (requestCode == RegisterActivity.INTENT_REQUEST_CODE && resultCode == RegisterActivity.INTENT_RESULT_CODE_SUCCESS) {
            Toast.makeText(this, "注册成功", Toast.LENGTH_SHORT).show();
            refreshData();
            DirectUtil.openUserDetailActivity(this);
        }
        if (requestCode == LoginActivity.INTENT_REQUEST_CODE && resultCode == LoginActivity.INTENT_RESULT_CODE_SUCCESS) {
            Toast.makeText(this, "登录成功", Toast.LENGTH_SHORT).show();
            refreshData();
        }
        if (requestCode == DirectUtil.REQUEST_CODE_USER_DETAIL) {
            if (resultCode == UserDetailActivity.INTENT_RESULT_CODE_LOGOUT) {
                Toast.makeText(this, "注销成功", Toast.LENGTH_SHORT).show();
                refreshData();
            } else if (resultCode == UserDetailActivity.INTENT_RESULT_CODE_UPDATE) {
                refreshData();
            }
        }
        // Any result from the post screen triggers a refresh, with a toast only for a new post or
        // a reply.
        if (requestCode == PostSendActivity.INTENT_REQUEST_CODE) {
            if (resultCode == PostSendActivity.INTENT_RESULT_CODE_NEW) {
                Toast.makeText(this, "发布成功", Toast.LENGTH_SHORT).show();
            } else if (resultCode == PostSendActivity.INTENT_RESULT_CODE_REPLY) {
                Toast.makeText(this, "回复成功", Toast.LENGTH_SHORT).show();
            }
            refreshData();
        }
        if (requestCode == ChatActivity.INTENT_REQUEST_CODE) {
            refreshData();
        }
        if (requestCode == 99 && resultCode == 1) {
            refreshData();
        }
        if (requestCode == CircleCreateActivity.INTENT_REQUEST_CODE && resultCode == CircleCreateActivity.INTENT_RESULT_CODE_SUCCESS) {
            refreshData();
        }
        // super runs last so the support library can still forward results to fragments that
        // started the request.
        super.onActivityResult(requestCode, resultCode, data);
    }

}

/*
 * Registration screen built from a list whose adapter supplies the account and password fields,
 * with a footer button that sends a RegisterRequest. On success the returned user becomes the
 * current user, is saved through AccountUtil, and is added to IM. The screen then finishes with
 * INTENT_RESULT_CODE_SUCCESS. The toolbar's back navigation finishes with
 * INTENT_RESULT_CODE_CANCEL instead. Every request is tagged with TAG so that onStop can cancel
 * it.
 */
package com.evnetor.mine.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evnetor.R;
import com.evnetor.common.BaseActivity;
import com.evnetor.im.IMUtil;
import com.evnetor.mine.adapters.RegisterListAdapter;
import com.evnetor.network.model.DUser;
import com.evnetor.network.request.FriendCheckRequest;
import com.evnetor.network.request.RegisterRequest;
import com.evnetor.utils.AccountUtil;

import qc.utillibrary.DisplayUtil;

/**
 * 注册界面
 */
public class RegisterActivity extends BaseActivity {

    private static final String TAG = RegisterActivity.class.toString();
    public static final int INTENT_REQUEST_CODE = 1;
    /**
     * These are the only result codes this screen passes to setResult: success after a completed
     * request, cancel from toolbar navigation.
     */
    public static final int INTENT_RESULT_CODE_SUCCESS = 1, INTENT_RESULT_CODE_CANCEL = 2;

    /**
     * Filled from the adapter on each button click, so a retry always uses the current input.
     */
    private String account, password;
    private RegisterListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        initTopDefault();
        toolbarTitle.setText(R.string.register);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result is set before finish() so the caller receives the cancel code.
                setResult(INTENT_RESULT_CODE_CANCEL);
                finish();
            }
        });
        ListView mainListView = (ListView) findViewById(R.id.register_activity_listview);

        // The button sits in a RelativeLayout footer so it can be centred at a fixed width of 150
        // dp, converted to pixels by DisplayUtil.dip2px.
        RelativeLayout footerView = new RelativeLayout(this);
        footerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        // The footer is added before setAdapter runs below, because older Android versions reject
        // addFooterView after an adapter is set.
        mainListView.addFooterView(footerView);
        Button registerBtn = new Button(this);
        registerBtn.setText(R.string.register);
        registerBtn.setTextColor(color(R.color.white));
        registerBtn.setBackgroundColor(color(R.color.main_color));
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(DisplayUtil.dip2px(this, 150), RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        registerBtn.setLayoutParams(layoutParams);
        registerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                account = adapter.getAccountInput();
                password = adapter.getPasswordInput();
                // If either getter returns null, the click does nothing: no dialog is shown and no
                // request is sent.
                if (account == null || password == null) {
                    return;
                }
                showLoadingDialog("正在注册...");
                RegisterRequest request = new RegisterRequest(account, password, new Response.Listener<DUser>() {
                    @Override
                    public void onResponse(DUser response) {
                        // The current user is set first because the next two lines read it back
                        // through getCurrentUser.
                        DUser.setCurrentUser(response);
                        AccountUtil.saveUserInfo(sp, DUser.getCurrentUser());
                        IMUtil.getInstance().addUser(DUser.getCurrentUser().getId());
                        setResult(INTENT_RESULT_CODE_SUCCESS);
                        RegisterActivity.this.finish();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure the dialog is dismissed and the error text is shown, so the
                        // screen stays open for another attempt.
                        hideLoadingDialog();
                        Toast.makeText(RegisterActivity.this, error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
                // The tag lets onStop cancel this request.
                request.setTag(TAG);
                engine.addToRequestQueue(request);
            }
        });
        footerView.addView(registerBtn);

        adapter = new RegisterListAdapter(this);
        mainListView.setAdapter(adapter);
    }

    /**
     * Sends a FriendCheckRequest. On a response it saves the already current user rather than the
     * response object, then finishes with the success code. Errors are handled the same way as in
     * registration.
     */
    private void checkIsJoinedFriendModule() {
        FriendCheckRequest request = new FriendCheckRequest(new Response.Listener<DUser>() {
            @Override
            public void onResponse(DUser response) {
                AccountUtil.saveUserInfo(sp, DUser.getCurrentUser());
                setResult(INTENT_RESULT_CODE_SUCCESS);
                RegisterActivity.this.finish();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideLoadingDialog();
                Toast.makeText(RegisterActivity.this, error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        });
        request.setTag(TAG);
        engine.addToRequestQueue(request);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Asks the engine to cancel every request tagged with TAG when the screen stops.
        engine.cancel(TAG);
    }
}

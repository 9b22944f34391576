/*
 * Shows a settings list and handles taps on its three action rows: a version check, a feedback
 * post form and an about page. The other rows get no click handling here. The version check shows
 * a loading dialog, queues a tagged CheckVersionRequest on the inherited engine and reports the
 * result as a toast. onStop cancels anything still queued under that tag.
 */
package com.evnetor.mine.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evnetor.R;
import com.evnetor.common.BaseActivity;
import com.evnetor.common.activity.PostSendActivity;
import com.evnetor.mine.adapters.SettingListAdapter;
import com.evnetor.network.ServerUrlList;
import com.evnetor.network.model.Version;
import com.evnetor.network.request.CheckVersionRequest;
import com.evnetor.utils.DirectUtil;

import qc.utillibrary.SystemInfoUtil;

/**
 * 设置: the notification switches (kept by the adapter), version check, feedback and about.
 */
public class SettingActivity extends BaseActivity {

    /**
     * Every request from this screen carries this tag, so one cancel call in onStop reaches all of
     * them.
     */
    private static final String TAG = SettingActivity.class.toString();

    /** Rows of SettingListAdapter. */
    private static final int POSITION_VERSION = 5, POSITION_FEEDBACK = 6, POSITION_ABOUT = 7;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        initTopDefault(true);
        toolbarTitle.setText("设置");

        ListView listView = (ListView) findViewById(R.id.setting_activity_listview);
        listView.setAdapter(new SettingListAdapter(this));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions other than the three constants fall through and do nothing.
                switch (position) {
                    case POSITION_VERSION:
                        checkVersion();
                        break;
                    case POSITION_FEEDBACK:
                        // Opens the post form in Feedback mode for the forum id kept in
                        // ServerUrlList.
                        DirectUtil.openPostSendActivity(SettingActivity.this, PostSendActivity.Type.Feedback, ServerUrlList.FEEDBACK_FORUM_ID, false);
                        break;
                    case POSITION_ABOUT:
                        // ACTION_VIEW on a web address hands the page to whatever app handles
                        // links, not to this app.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ServerUrlList.URL_ABOUT)));
                        break;
                }
            }
        });
    }

    /**
     * Compares the server's latest version code with this build's.
     */
    private void checkVersion() {
        showLoadingDialog("正在检查更新...");
        CheckVersionRequest request = new CheckVersionRequest(new Response.Listener<Version>() {
            @Override
            public void onResponse(Version version) {
                hideLoadingDialog();
                String message;
                // The server code is trimmed, then parsed as an integer before the comparison, so
                // it must be a whole number. For example, a server value of "12 " becomes 12;
                // against an installed code of 11 the user is told of a new version, and against
                // 12 or more the user is told the app is current.
                if (Integer.parseInt(version.getCurrentVersionCode().trim()) > SystemInfoUtil.getVersionCode(SettingActivity.this)) {
                    message = "发现新版本：" + version.getCurrentVersionName();
                } else {
                    message = "已是最新版本";
                }
                Toast.makeText(SettingActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideLoadingDialog();
                Toast.makeText(SettingActivity.this, "检查更新失败", Toast.LENGTH_SHORT).show();
            }
        });
        // Tagging the request before it is queued lets onStop cancel it.
        request.setTag(TAG);
        engine.addToRequestQueue(request);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancelled Volley requests deliver neither callback, so no toast appears after the screen
        // has stopped.
        engine.cancel(TAG);
    }
}

/*
 * Shows one friend's profile, passed in through the intent under KEY_FRIEND, in a list built by
 * FriendDetailListAdapter. It wires two buttons: one opens a chat with that friend through IMUtil,
 * and the other sends a follow request with the friend's id on the engine's Volley queue. A
 * loading dialog covers the request from the moment it is sent until one of its two listeners
 * runs.
 */
package com.evnetor.friend.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evnetor.R;
import com.evnetor.common.BaseActivity;
import com.evnetor.friend.adapters.FriendDetailListAdapter;
import com.evnetor.im.IMUtil;
import com.evnetor.network.model.Friend;
import com.evnetor.network.request.FriendFollowRequest;

public class FriendDetailActivity extends BaseActivity {
    private static final String TAG = FriendDetailActivity.class.toString();
    public static final String KEY_FRIEND = "FRIEND";

    private Friend friend;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_detail);
        initTopDefault(true);
        toolbarTitle.setText("用户详情");

        // Without a Friend extra the block below is skipped, so the list gets no adapter and
        // neither button gets a click handler.
        friend = (Friend) getIntent().getSerializableExtra(KEY_FRIEND);
        if (friend != null) {
            ListView friendDetailListView = (ListView) findViewById(R.id.friend_detail_activity_list_view);
            friendDetailListView.setAdapter(new FriendDetailListAdapter(this, friend));

            Button sendMessageBtn = (Button) findViewById(R.id.friend_detail_activity_btn_send_message);
            sendMessageBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IMUtil.getInstance().chatWithUser(FriendDetailActivity.this, friend);
                }
            });

            Button followBtn = (Button) findViewById(R.id.friend_detail_activity_btn_follow);
            followBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Shown before the request is queued. The success and error listeners each
                    // hide it as their first step.
                    showLoadingDialog("请求添加好友...");
                    // Only the friend's id is sent. The response object is not read, and success
                    // just tells the user the request is waiting for the other side to approve.
                    FriendFollowRequest request = new FriendFollowRequest(friend.getId(), new Response.Listener() {
                        @Override
                        public void onResponse(Object response) {
                            hideLoadingDialog();

                            new MaterialDialog.Builder(FriendDetailActivity.this)
                                    .title("已完成")
                                    .content("申请加为好友，请等待验证通过")
                                    .negativeText("确定")
                                    .show();
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            hideLoadingDialog();
                            Toast.makeText(FriendDetailActivity.this, error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                    // Tagging with TAG lets every request from this activity be found in the queue
                    // by that one tag.
                    request.setTag(TAG);
                    engine.addToRequestQueue(request);
                }
            });

        }
    }
}

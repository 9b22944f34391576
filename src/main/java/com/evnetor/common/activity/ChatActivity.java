/*
 * Shows a paged conversation with one friend and lets the user send messages to that friend.
 * requestData fetches ten messages for the page held in currentPage and hands the reply to one of
 * two methods, picked by whether the pull-down header is refreshing. configListView replaces the
 * whole list for a first load or a reload of page 1. appendListView inserts a further page above
 * the rows already shown after a pull. A sent message clears the input bar and, one second later,
 * reloads page 1 through refreshData.
 */
package com.evnetor.common.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evnetor.R;
import com.evnetor.common.BaseActivity;
import com.evnetor.common.adapter.MessageAdapter;
import com.evnetor.network.discuz.DBasePageModel;
import com.evnetor.network.model.Friend;
import com.evnetor.network.request.MessageListRequest;
import com.evnetor.network.request.MessageSendRequest;
import com.evnetor.views.CommentInputBar;
import com.evnetor.views.LoadingView;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.header.MaterialHeader;

import qc.utillibrary.DebugFlag;
import qc.utillibrary.StringUtil;

public class ChatActivity extends BaseActivity {
    /**
     * Class.toString() adds the prefix "class ", so the tag reads "class
     * com.evnetor.common.activity.ChatActivity".
     */
    private static final String TAG = ChatActivity.class.toString();
    public static final String KEY_FRIEND = "FRIEND";
    public static final int INTENT_REQUEST_CODE = 20;
    /**
     * Result codes this screen passes to setResult: LOAD_CHAT after each successful page load,
     * SEND_MESSAGE after a message is accepted.
     */
    public static final int INTENT_RESULT_CODE_LOAD_CHAT = 0;
    public static final int INTENT_RESULT_CODE_SEND_MESSAGE = 1;

    private ListView messageListView;
    private LoadingView loadingView;
    private PtrFrameLayout ptrFrameLayout;
    private CommentInputBar inputBar;

    /**
     * One-based page number shared by all load paths; a pull raises it before the request and a
     * failed pull lowers it again.
     */
    private int currentPage = 1;
    private Friend friend;
    private MessageAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        // The starting intent must carry a Friend under KEY_FRIEND, since it is used below without
        // a null check.
        friend = (Friend) getIntent().getSerializableExtra(KEY_FRIEND);

        initTopDefault(true);
        // Falls back to the user name when the nickname is empty, so the title is never built from
        // an empty nickname.
        String name = friend.getNickName();
        if(StringUtil.isEmpty(name))
            name = friend.getUserName();
        toolbarTitle.setText("与" + name + "对话");

        MaterialHeader header = new MaterialHeader(this);
        ptrFrameLayout = (PtrFrameLayout) findViewById(R.id.chat_activity_pull_refresh_frame);
        ptrFrameLayout.setResistance(1.7f);
        ptrFrameLayout.setRatioOfHeaderHeightToRefresh(1.2f);
        ptrFrameLayout.setDurationToClose(200);
        ptrFrameLayout.setDurationToCloseHeader(600);
        // With pull-to-refresh off, the load starts when the finger is released past 1.2 header
        // heights, not as soon as that distance is reached.
        ptrFrameLayout.setPullToRefresh(false);
        ptrFrameLayout.setKeepHeaderWhenRefresh(true);
        ptrFrameLayout.disableWhenHorizontalMove(true);
        ptrFrameLayout.setHeaderView(header);
        ptrFrameLayout.addPtrUIHandler(header);
        ptrFrameLayout.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // The page is advanced before the request, so the request asks for the next page;
                // for example, page 1 shown means page 2 is requested.
                currentPage ++;
                requestData();
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });

        messageListView = (ListView) findViewById(R.id.chat_activity_list_view);

        loadingView = (LoadingView) findViewById(R.id.chat_activity_loading);
        loadingView.setListener(new LoadingView.OnLoadingViewActionListener() {
            @Override
            public void onRetry(View v) {
                requestData();
            }
        });

        inputBar = (CommentInputBar) findViewById(R.id.chat_activity_input_bar);
        inputBar.setListener(listener);

        // The first load runs with the frame idle, so its reply goes to configListView.
        requestData();
    }

    /**
     * Resets paging so a reload shows page 1 again and the next pull asks for page 2.
     */
    @Override
    protected void refreshData(){
        currentPage = 1;
        requestData();
    }

    private void requestData() {
        loadingView.refreshLoadingView(false);

        // Page number and page size travel as strings; each request asks for ten messages.
        MessageListRequest request = new MessageListRequest(friend.getId(), String.valueOf(currentPage), "10", new Response.Listener<DBasePageModel>() {
            @Override
            public void onResponse(DBasePageModel response) {
                setResult(INTENT_RESULT_CODE_LOAD_CHAT);

                // A refreshing frame means this reply answers a pull for more messages. A page
                // with no messages is not added, but refreshComplete still closes the header.
                if(ptrFrameLayout.isRefreshing()) {
                    ptrFrameLayout.refreshComplete();
                    appendListView(response);
                }else
                    configListView(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (ptrFrameLayout.isRefreshing()) {
                    // Undoes the increment made when the pull began, so retrying the pull asks for
                    // the same page again.
                    currentPage--;
                    ptrFrameLayout.refreshComplete();
                }
                // Runs on every failure, whether the load came from a pull or not.
                loadingView.refreshLoadingView(true);
                Toast.makeText(ChatActivity.this, error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        });
        request.setTag(TAG);

        engine.addToRequestQueue(request);
    }

    /**
     * Shows a full page in place of any earlier rows. The first call creates the adapter and later
     * calls swap its data. A null or unavailable reply leaves the list as it is.
     */
    private void configListView(DBasePageModel result) {
        if(result != null && result.isAvailable()){
            if(adapter == null) {
                adapter = new MessageAdapter(ChatActivity.this, result.getList());
                messageListView.setAdapter(adapter);

            }else {
                adapter.updateData(result.getList());
                adapter.notifyDataSetChanged();
            }
            // Selects the last row so the view opens at the bottom of the conversation.
            messageListView.setSelection(adapter.getCount() - 1);
            loadingView.setVisibility(View.GONE);
            // The pull gesture is enabled only after a page has been shown.
            ptrFrameLayout.setEnabled(true);

        }else {
            DebugFlag.print(TAG, "message return null");
            loadingView.refreshLoadingView(true);
        }
    }

    private void appendListView(DBasePageModel result){
        if(result != null && result.isAvailable()){
            // New rows go to index 0, above the messages already shown.
            adapter.getData().addAll(0, result.getList());
            adapter.notifyDataSetChanged();
            final int dataSize = result.getList().size();
            messageListView.post(new Runnable() {
                @Override
                public void run() {
                    // Posted so it runs after the list has laid out the inserted rows. With ten
                    // rows inserted, row 9 is selected: the last new message, just above the first
                    // old one.
                    messageListView.setSelection(dataSize - 1);
                }
            });

        }else {
            DebugFlag.print(TAG, "more message return null");
        }
    }

    /**
     * Sends the typed text to the friend while a blocking dialog is shown; the dialog is hidden on
     * success and on failure.
     */
    private CommentInputBar.OnCommentInputBarActionListener listener = new CommentInputBar.OnCommentInputBarActionListener() {
        @Override
        public void onSendBtnClick(View v, String comment) {
            showLoadingDialog("正在发送消息...");

            MessageSendRequest request = new MessageSendRequest(friend.getId(), comment, new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    setResult(INTENT_RESULT_CODE_SEND_MESSAGE);

                    hideLoadingDialog();
                    inputBar.clearInput();
                    inputBar.releaseInputFocus();
                    // Waits 1000 ms and then reloads page 1, so the list is rebuilt from the
                    // server rather than edited locally.
                    messageListView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshData();
                        }
                    }, 1000);

                    Toast.makeText(ChatActivity.this, "发送成功", Toast.LENGTH_SHORT).show();
                }

            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    hideLoadingDialog();
                    // On failure the input text is kept, so the user can send it again.
                    Toast.makeText(ChatActivity.this, error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }
            });
            request.setTag(TAG);

            engine.addToRequestQueue(request);
        }
    };
}

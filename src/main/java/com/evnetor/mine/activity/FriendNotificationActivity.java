/*
 * Shows incoming friend requests page by page and lets each one be answered. Loading works like
 * the chat session list: requestData sends a tagged page request whose callbacks replace the rows
 * with page 1 or append later pages. A load-more listener advances currentPage, and pull to
 * refresh or refreshData restart at page 1. Accept and refuse each send their own request with an
 * AnswerListener bound to the requester's id. Success removes that user's rows and sets the
 * result, while failure only hides the dialog and toasts. onStop cancels everything still queued
 * under the activity's tag.
 */
package com.evnetor.mine.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evnetor.R;
import com.evnetor.common.BaseActivity;
import com.evnetor.mine.adapters.FriendNotificationAdapter;
import com.evnetor.network.discuz.DBasePageModel;
import com.evnetor.network.model.Notification;
import com.evnetor.network.request.FriendFollowRequest;
import com.evnetor.network.request.FriendNotificationRequest;
import com.evnetor.network.request.FriendStopFollowRequest;
import com.evnetor.views.LoadMoreListView;
import com.evnetor.views.LoadingView;

import in.srain.cube.views.ptr.PtrClassicDefaultHeader;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;

import qc.utillibrary.DebugFlag;

/**
 * 好友请求: incoming friend requests, each accepted (FriendFollowRequest) or refused
 * (FriendStopFollowRequest). Once one is answered the screen returns INTENT_RESULT_CODE_CHANGED,
 * so the opener reloads.
 */
public class FriendNotificationActivity extends BaseActivity {

    private final static String TAG = FriendNotificationActivity.class.toString();
    /** BaseActivity.onActivityResult reloads the opener on result 1 for this request code. */
    public static final int INTENT_REQUEST_CODE = 99;
    /**
     * Returned once any request is accepted or refused; setting it again leaves it the same.
     */
    public static final int INTENT_RESULT_CODE_CHANGED = 1;

    private LoadingView loadingView;
    private PtrFrameLayout ptrFrameLayout;
    private LoadMoreListView listView;
    private FriendNotificationAdapter listAdapter;

    /**
     * One-based page of the last list request; only load more raises it.
     */
    private int currentPage = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_notification);
        initTopDefault(true);
        toolbarTitle.setText("好友请求");

        PtrClassicDefaultHeader header = new PtrClassicDefaultHeader(this);
        ptrFrameLayout = (PtrFrameLayout) findViewById(R.id.friend_notification_activity_pull_refresh_frame);
        // Same pull settings as the chat session list: resistance 1.7, a refresh at 1.2 times the
        // header height, and the header kept while refreshing.
        ptrFrameLayout.setResistance(1.7f);
        ptrFrameLayout.setRatioOfHeaderHeightToRefresh(1.2f);
        ptrFrameLayout.setDurationToClose(200);
        ptrFrameLayout.setDurationToCloseHeader(600);
        ptrFrameLayout.setPullToRefresh(false);
        ptrFrameLayout.setKeepHeaderWhenRefresh(true);
        ptrFrameLayout.disableWhenHorizontalMove(true);
        ptrFrameLayout.setHeaderView(header);
        ptrFrameLayout.addPtrUIHandler(header);
        ptrFrameLayout.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                refreshData();
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });

        listView = (LoadMoreListView) findViewById(R.id.friend_notification_activity_list_view);
        // The adapter starts empty; its callbacks pass the requester's id, which AnswerListener
        // later uses to drop that user's rows.
        listAdapter = new FriendNotificationAdapter(this, new ArrayList<Notification>(), new FriendNotificationAdapter.OnBeFollowActionListener() {
            @Override
            public void onRefuse(String authorId) {
                // Refusing and accepting each show a blocking dialog that stays until
                // AnswerListener or answerErrorListener hides it.
                showLoadingDialog("正在拒绝...");
                FriendStopFollowRequest request = new FriendStopFollowRequest(authorId, new AnswerListener(authorId, "已拒绝"), answerErrorListener);
                request.setTag(TAG);
                engine.addToRequestQueue(request);
            }

            @Override
            public void onAccept(String authorId) {
                showLoadingDialog("正在添加好友...");
                FriendFollowRequest request = new FriendFollowRequest(authorId, new AnswerListener(authorId, "已添加好友"), answerErrorListener);
                request.setTag(TAG);
                engine.addToRequestQueue(request);
            }
        });
        listView.setAdapter(listAdapter);

        loadingView = (LoadingView) findViewById(R.id.friend_notification_activity_loading);
        loadingView.setListener(new LoadingView.OnLoadingViewActionListener() {
            @Override
            public void onRetry(View v) {
                requestData();
            }
        });

        requestData();
    }

    /**
     * On success the answered user's requests leave the list and the result tells the opener to
     * reload.
     */
    private class AnswerListener implements Response.Listener {
        /**
         * Every row with this author id is removed, not just the one that was clicked.
         */
        private final String authorId;
        private final String message;

        AnswerListener(String authorId, String message) {
            this.authorId = authorId;
            this.message = message;
        }

        @Override
        public void onResponse(Object response) {
            hideLoadingDialog();
            // Builds a filtered copy and swaps it in with updateData: e.g. rows from A, B, A with
            // A accepted leave only B.
            ArrayList<Notification> rest = new ArrayList<>();
            for (Object item : listAdapter.getData()) {
                if (!authorId.equals(((Notification) item).getAuthorId())) {
                    rest.add((Notification) item);
                }
            }
            listAdapter.updateData(rest);
            // Tells the opener to reload once this screen finishes; the code is the same for
            // accept and refuse.
            setResult(INTENT_RESULT_CODE_CHANGED);
            Toast.makeText(FriendNotificationActivity.this, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shared by accept and refuse; the list stays unchanged, so the request can be answered again.
     */
    private Response.ErrorListener answerErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            hideLoadingDialog();
            Toast.makeText(FriendNotificationActivity.this, error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    protected void refreshData() {
        currentPage = 1;
        requestData();
    }

    private void requestData() {
        // Set with false before each request; failure sets it with true, and the retry listener
        // then calls requestData again.
        loadingView.refreshLoadingView(false);

        FriendNotificationRequest request = new FriendNotificationRequest(db, String.valueOf(currentPage), "10",
                new Response.Listener<DBasePageModel>() {
                    @Override
                    public void onResponse(DBasePageModel response) {
                        // The first listener is used only for page 1 outside a pull refresh, so it
                        // never replaces appended pages.
                        if (currentPage == 1 && !ptrFrameLayout.isRefreshing()) {
                            configListView(response);
                        }
                    }
                },
                new Response.Listener<DBasePageModel>() {
                    @Override
                    public void onResponse(DBasePageModel response) {
                        // Not loading more means an initial load or a refresh: the rows are
                        // replaced, the refresh header is closed, and the load-more listener is
                        // attached once while pages remain. Otherwise the page is appended, and
                        // the last page removes the listener so scrolling stops requesting.
                        if (!listView.isLoadingMore()) {
                            configListView(response);
                            if (ptrFrameLayout.isRefreshing()) {
                                ptrFrameLayout.refreshComplete();
                            }
                            if (!response.isLast() && !listView.hasOnLoadMoreListener()) {
                                listView.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
                                    @Override
                                    public void onLoadMore() {
                                        // Raised before the request so requestData asks for the
                                        // next page, e.g. 1 becomes 2.
                                        currentPage++;
                                        requestData();
                                    }
                                });
                            }
                        } else {
                            appendListView(response);
                            if (response.isLast()) {
                                listView.removeOnLoadMoreListener();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The notice text is set before the retry state so the failure message
                        // shows rather than the empty-list message.
                        loadingView.getFinishNotice().setText("加载失败，点击重试");
                        loadingView.refreshLoadingView(true);
                        Toast.makeText(FriendNotificationActivity.this, error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
        request.setTag(TAG);
        engine.addToRequestQueue(request);
    }

    private void configListView(DBasePageModel result) {
        // A null or unavailable page counts as no requests: the list hides and the loading view
        // shows the empty notice, which retries on tap.
        if (result != null && result.isAvailable()) {
            listAdapter.updateData(result.getList());
            loadingView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            ptrFrameLayout.setEnabled(true);
        } else {
            DebugFlag.print(TAG, "friend notification return null");
            loadingView.getFinishNotice().setText("暂无好友请求，点击刷新");
            loadingView.refreshLoadingView(true);
            loadingView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
    }

    private void appendListView(DBasePageModel result) {
        if (result != null && result.isAvailable()) {
            // A null or unavailable later page is skipped, and onLoadMoreComplete is not called
            // for it.
            listAdapter.addData(result.getList());
            listView.onLoadMoreComplete();
        } else {
            DebugFlag.print(TAG, "more friend notification return null");
        }
    }

    @Override
    protected void onStop() {
        // Cancels pending list and answer requests together, since all of them share TAG.
        engine.cancel(TAG);
        super.onStop();
    }
}

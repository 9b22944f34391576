/*
 * Shows a paged list of system notifications, ten per page, with pull-to-refresh and load-more.
 * onCreate sets up the refresh frame, the list and the loading view, then requests page 1.
 * Responses replace the adapter's rows through configListView unless the list is loading more, in
 * which case appendListView adds to them. currentPage is shared by refresh (set to 1), load-more
 * (raised) and failures (lowered). Requests are tagged with TAG and cancelled in onStop.
 */
package com.evnetor.mine.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evnetor.R;
import com.evnetor.common.BaseActivity;
import com.evnetor.mine.adapters.ServerNotificationAdapter;
import com.evnetor.network.discuz.DBasePageModel;
import com.evnetor.network.request.ServerNotificationRequest;
import com.evnetor.views.LoadMoreListView;
import com.evnetor.views.LoadingView;

import in.srain.cube.views.ptr.PtrClassicDefaultHeader;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import qc.utillibrary.DebugFlag;

/**
 * 服务器通知
 */
public class ServerNotificationActivity extends BaseActivity {
    private static final String TAG = ServerNotificationActivity.class.toString();

    private PtrFrameLayout ptrFrameLayout;
    private LoadMoreListView serverNotificationListView;
    private LoadingView loadingView;
    private ServerNotificationAdapter listAdapter;
    /**
     * The 1-based page sent with each request; it is lowered again whenever a load-more page
     * fails.
     */
    private int currentPage = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server_notification);

        initTopDefault(true);
        toolbarTitle.setText("系统通知");

        final PtrClassicDefaultHeader frameHeader = new PtrClassicDefaultHeader(this);
        ptrFrameLayout = (PtrFrameLayout) findViewById(R.id.server_notification_activity_pull_refresh_frame);

        // The user must pull 1.2 times the header height at a resistance of 1.7, and the refresh
        // fires on release.
        ptrFrameLayout.setResistance(1.7f);
        ptrFrameLayout.setRatioOfHeaderHeightToRefresh(1.2f);
        ptrFrameLayout.setDurationToClose(200);
        ptrFrameLayout.setDurationToCloseHeader(600);
        ptrFrameLayout.setPullToRefresh(false);
        ptrFrameLayout.setKeepHeaderWhenRefresh(true);
        ptrFrameLayout.disableWhenHorizontalMove(true);
        ptrFrameLayout.setHeaderView(frameHeader);
        ptrFrameLayout.addPtrUIHandler(frameHeader);
        // A pull resets to page 1, and it is allowed only when the content is scrolled to its top.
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

        serverNotificationListView = (LoadMoreListView) findViewById(R.id.server_notification_activity_list_view);
        loadingView = (LoadingView) findViewById(R.id.server_notification_activity_loading);

        // Retry requests the current page, whatever page that is.
        loadingView.setListener(new LoadingView.OnLoadingViewActionListener() {
            @Override
            public void onRetry(View view) {
                requestData();
            }
        });

        requestData();
    }

    @Override
    protected void refreshData() {
        currentPage = 1;
        requestData();
    }

    private void requestData() {
        loadingView.refreshLoadingView(false);

        // The request takes the page and the page size "10" as strings, two success listeners and
        // one error listener.
        ServerNotificationRequest request = new ServerNotificationRequest(db, String.valueOf(currentPage), "10",
                new Response.Listener<DBasePageModel>() {
                    @Override
                    public void onResponse(DBasePageModel response) {

                        // The first listener replaces the rows only for page 1 when no
                        // pull-to-refresh is running.
                        if (currentPage == 1) {
                            if (!ptrFrameLayout.isRefreshing()) {
                                configListView(response);
                            }
                        }
                    }
                },
                new Response.Listener<DBasePageModel>() {
                    @Override
                    public void onResponse(DBasePageModel response) {

                        // When no load-more is in progress, the response replaces the list and
                        // closes any open refresh header.
                        if (!serverNotificationListView.isLoadingMore()) {
                            configListView(response);
                            if (ptrFrameLayout.isRefreshing()) {
                                ptrFrameLayout.refreshComplete();
                            }

                            // The load-more listener is added only while pages remain and only if
                            // none is already set.
                            if (!response.isLast() && !serverNotificationListView.hasOnLoadMoreListener()) {
                                serverNotificationListView.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
                                    @Override
                                    public void onLoadMore() {
                                        // The page is incremented before fetching; a failure rolls
                                        // this back.
                                        currentPage++;
                                        requestData();
                                    }
                                });
                            }

                        } else {
                            appendListView(response);
                            // After the last page the listener is removed, and a later refresh
                            // that is not last adds it back.
                            if (response.isLast()) {
                                serverNotificationListView.removeOnLoadMoreListener();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadingView.refreshLoadingView(true);
                Toast.makeText(ServerNotificationActivity.this, error.getLocalizedMessage(),
                        Toast.LENGTH_SHORT).show();
                if (ptrFrameLayout.isRefreshing()) {
                    ptrFrameLayout.refreshComplete();
                }
                // A failed load-more returns currentPage to the page already shown and ends the
                // load-more state.
                if (serverNotificationListView.isLoadingMore()) {
                    currentPage--;
                    serverNotificationListView.onLoadMoreComplete();
                }
            }
        });

        request.setTag(TAG);
        engine.addToRequestQueue(request);
    }

    private void configListView(DBasePageModel result) {

        // An unusable result only sets the error state; unlike a usable result, it changes no
        // view's visibility.
        if (result == null || !result.isAvailable()) {
            DebugFlag.print(TAG, "server notification return null");
            loadingView.refreshLoadingView(true);
            return;
        }

        // The adapter is created on the first usable result and then reused with its rows
        // replaced.
        if (listAdapter == null) {
            listAdapter = new ServerNotificationAdapter(this, result.getList());
            serverNotificationListView.setAdapter(listAdapter);
        } else {
            listAdapter.updateData(result.getList());
            listAdapter.notifyDataSetChanged();
        }

        loadingView.setVisibility(View.GONE);
        ptrFrameLayout.setEnabled(true);
    }

    private void appendListView(DBasePageModel result) {

        // A bad extra page rolls back currentPage so the next load-more asks for that page again.
        if (result == null || !result.isAvailable()) {
            DebugFlag.print(TAG, "more server notification return null");
            currentPage--;
            serverNotificationListView.onLoadMoreComplete();
            return;
        }

        listAdapter.addData(result.getList());
        listAdapter.notifyDataSetChanged();

        serverNotificationListView.onLoadMoreComplete();
    }

    @Override
    protected void onStop() {
        // Cancelling the tagged requests keeps their callbacks from running once the activity
        // stops.
        engine.cancel(TAG);
        super.onStop();
    }
}

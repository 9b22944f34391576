/*
 * Shows a paged list of reward notifications, ten per page, with pull-to-refresh and load-more.
 * onCreate sets up the refresh frame, the list and the loading view, then calls requestData for
 * page 1. refreshData resets currentPage to 1, and the load-more listener raises it before
 * requesting again. Each response either replaces the adapter's rows through configListView or
 * appends to them through appendListView, depending on whether the list is loading more.
 * currentPage is shared by all of these and is stepped back when a load-more page fails, so the
 * same page is asked for again; every request carries TAG so that onStop can cancel it.
 */
package com.evnetor.mine.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evnetor.R;
import com.evnetor.common.BaseActivity;
import com.evnetor.mine.adapters.RewardNotificationAdapter;
import com.evnetor.network.discuz.DBasePageModel;
import com.evnetor.network.request.RewardNotificationRequest;
import com.evnetor.views.LoadMoreListView;
import com.evnetor.views.LoadingView;

import in.srain.cube.views.ptr.PtrClassicDefaultHeader;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import qc.utillibrary.DebugFlag;

/**
 * 悬赏通知
 */
public class RewardNotificationActivity extends BaseActivity {
    /**
     * Used as the Volley request tag that onStop cancels by, and as the debug log tag.
     */
    private static final String TAG = RewardNotificationActivity.class.toString();

    private PtrFrameLayout ptrFrameLayout;
    private LoadMoreListView rewardNotificationListView;
    private LoadingView loadingView;
    private RewardNotificationAdapter listAdapter;

    /**
     * The 1-based page sent with each request; it is set to 1 by refreshData, raised by load-more
     * and lowered again when a load-more fails.
     */
    private int currentPage = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reward_notification);

        initTopDefault(true);
        toolbarTitle.setText("悬赏");

        final PtrClassicDefaultHeader frameHeader = new PtrClassicDefaultHeader(this);
        ptrFrameLayout = (PtrFrameLayout) findViewById(R.id.reward_notification_activity_pull_refresh_frame);

        // The user must pull 1.2 times the header height, against a resistance of 1.7. With
        // pull-to-refresh off, the refresh starts on release rather than as soon as that point is
        // reached.
        ptrFrameLayout.setResistance(1.7f);
        ptrFrameLayout.setRatioOfHeaderHeightToRefresh(1.2f);
        ptrFrameLayout.setDurationToClose(200);
        ptrFrameLayout.setDurationToCloseHeader(600);
        ptrFrameLayout.setPullToRefresh(false);
        ptrFrameLayout.setKeepHeaderWhenRefresh(true);
        ptrFrameLayout.disableWhenHorizontalMove(true);
        ptrFrameLayout.setHeaderView(frameHeader);
        ptrFrameLayout.addPtrUIHandler(frameHeader);
        // A refresh restarts at page 1. A pull may begin only when the content can be pulled down,
        // which means it is scrolled to its top.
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

        rewardNotificationListView = (LoadMoreListView) findViewById(R.id.reward_notification_activity_list_view);
        loadingView = (LoadingView) findViewById(R.id.reward_notification_activity_loading);

        // Retry asks for currentPage again rather than page 1, so a failed later page is retried
        // as that page.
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
        // The loading view is cleared of its error state before each request; the error listener
        // sets it back with true.
        loadingView.refreshLoadingView(false);

        // The page and the page size go to the request as strings; the request takes two success
        // listeners and one error listener.
        RewardNotificationRequest request = new RewardNotificationRequest(db, String.valueOf(currentPage), "10",
                new Response.Listener<DBasePageModel>() {
                    @Override
                    public void onResponse(DBasePageModel response) {

                        // This first listener acts only for page 1 and only while no
                        // pull-to-refresh is running. It therefore never replaces the list during
                        // a refresh; that is left to the second listener.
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

                        // When the list is not loading more, this is page 1 or a refresh, so the
                        // rows are replaced. For example, after pages 1 and 2 are shown, a pull
                        // sets currentPage to 1, and this branch swaps in page 1 alone.
                        if (!rewardNotificationListView.isLoadingMore()) {

                            configListView(response);
                            if (ptrFrameLayout.isRefreshing()) {
                                ptrFrameLayout.refreshComplete();
                            }

                            // The load-more listener is installed once and only while more pages
                            // exist. It is installed again on a later replace if the last page
                            // removed it.
                            if (!response.isLast() && !rewardNotificationListView.hasOnLoadMoreListener()) {
                                rewardNotificationListView.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
                                    @Override
                                    public void onLoadMore() {
                                        // The page is raised before the request so that the next
                                        // page is fetched; the error and bad-page paths undo this.
                                        currentPage++;
                                        requestData();
                                    }
                                });
                            }

                        } else {
                            appendListView(response);
                            // Once the last page has been appended, removing the listener stops
                            // further load-more triggers.
                            if (response.isLast()) {
                                rewardNotificationListView.removeOnLoadMoreListener();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadingView.refreshLoadingView(true);
                Toast.makeText(RewardNotificationActivity.this, error.getLocalizedMessage(),
                        Toast.LENGTH_SHORT).show();
                if (ptrFrameLayout.isRefreshing()) {
                    ptrFrameLayout.refreshComplete();
                }
                // This undoes the load-more increment. For example, a failure going from page 2 to
                // 3 sets currentPage back to 2, so the next scroll asks for 3 again.
                if (rewardNotificationListView.isLoadingMore()) {
                    currentPage--;
                    rewardNotificationListView.onLoadMoreComplete();
                }
            }
        });

        request.setTag(TAG);
        engine.addToRequestQueue(request);
    }

    private void configListView(DBasePageModel result) {

        // A null or unavailable result puts the loading view into its error state and hides the
        // list, which leaves Retry as the way forward.
        if (result == null || !result.isAvailable()) {
            DebugFlag.print(TAG, "reward notification return null");
            loadingView.refreshLoadingView(true);
            loadingView.setVisibility(View.VISIBLE);
            rewardNotificationListView.setVisibility(View.GONE);
            return;
        }

        // The adapter is built on the first usable result and reused after that, with its rows
        // replaced.
        if (listAdapter == null) {
            listAdapter = new RewardNotificationAdapter(this, result.getList());
            rewardNotificationListView.setAdapter(listAdapter);
        } else {
            listAdapter.updateData(result.getList());
            listAdapter.notifyDataSetChanged();
        }

        loadingView.setVisibility(View.GONE);
        rewardNotificationListView.setVisibility(View.VISIBLE);
        ptrFrameLayout.setEnabled(true);
    }

    private void appendListView(DBasePageModel result) {

        // An unusable extra page rolls back the page number and ends the load-more state, so
        // scrolling can trigger it again.
        if (result == null || !result.isAvailable()) {
            DebugFlag.print(TAG, "more reward notification return null");
            currentPage--;
            rewardNotificationListView.onLoadMoreComplete();
            return;
        }

        listAdapter.addData(result.getList());
        listAdapter.notifyDataSetChanged();

        rewardNotificationListView.onLoadMoreComplete();
    }

    @Override
    protected void onStop() {
        // Cancelling by TAG keeps pending responses from reaching this activity's views after it
        // stops.
        engine.cancel(TAG);
        super.onStop();
    }
}

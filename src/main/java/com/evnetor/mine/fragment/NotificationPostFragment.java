/*
 * Shows post notifications as a paged list with pull-to-refresh, load-more and a retry view.
 * onCreateView sets up the views and calls requestData, which fetches page currentPage with ten
 * items per page. Replies to a first page or a refresh go through configListView, which replaces
 * the rows, and load-more replies go through appendListView. currentPage is shared by every path:
 * it is reset to 1 on refresh, raised before each load-more and lowered when a load-more fails.
 * Requests carry TAG so onStop can cancel them.
 */
package com.evnetor.mine.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evnetor.R;
import com.evnetor.common.BaseFragment;
import com.evnetor.mine.adapters.NotificationPostAdapter;
import com.evnetor.network.discuz.DBasePageModel;
import com.evnetor.network.request.NotificationPostRequest;
import com.evnetor.views.LoadMoreListView;
import com.evnetor.views.LoadingView;

import in.srain.cube.views.ptr.PtrClassicDefaultHeader;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import qc.utillibrary.DebugFlag;

/**
 * 帖子相关通知界面
 */
public class NotificationPostFragment extends BaseFragment {
    /**
     * Tag put on each request so onStop can cancel them all with one call.
     */
    private final static String TAG = NotificationPostFragment.class.toString();

    private PtrFrameLayout ptrFrameLayout;
    private LoadingView loadingView;
    private LoadMoreListView postNotificationListView;
    private NotificationPostAdapter listAdapter;
    /**
     * Page sent with the next request; it starts at 1 and refreshData resets it there.
     */
    private int currentPage = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_notification_post, container, false);
        PtrClassicDefaultHeader header = new PtrClassicDefaultHeader(activity);
        ptrFrameLayout = (PtrFrameLayout) rootView.findViewById(R.id.notification_post_fragment_pull_refresh_frame);
        ptrFrameLayout.setResistance(1.7f);
        ptrFrameLayout.setRatioOfHeaderHeightToRefresh(1.2f);
        ptrFrameLayout.setDurationToClose(200);
        ptrFrameLayout.setDurationToCloseHeader(600);
        // With pull-to-refresh off, a refresh starts on release after pulling 1.2 times the header
        // height, and the header stays visible while it runs.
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
                // Allows a pull only when the content can be pulled down, which is when the list
                // sits at its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });

        this.postNotificationListView = (LoadMoreListView)rootView.findViewById(R.id.notification_post_fragment_list_view);
        this.loadingView = (LoadingView)rootView.findViewById(R.id.notification_post_fragment_loading);
        this.loadingView.setListener(new LoadingView.OnLoadingViewActionListener() {
            @Override
            public void onRetry(View v) {
                requestData();
            }
        });

        // Loads page 1 as soon as the view exists.
        requestData();

        return rootView;
    }

    @Override
    public void refreshData() {
        currentPage = 1;
        requestData();
    }

    private void requestData() {
        this.loadingView.refreshLoadingView(false);

        // Asks for page currentPage with ten items per page. The first listener fills the list
        // only for page 1 outside a pull refresh, so a refresh is applied by the second listener,
        // which also closes the header.
        NotificationPostRequest request = new NotificationPostRequest(this.db, String.valueOf(currentPage), "10", new Response.Listener<DBasePageModel>() {
            @Override
            public void onResponse(DBasePageModel response) {
                if (currentPage == 1 && !ptrFrameLayout.isRefreshing()) {
                    configListView(response);
                }
            }
        }, new Response.Listener<DBasePageModel>() {
            @Override
            public void onResponse(DBasePageModel response) {
                // The list's load-more flag decides the path: outside load-more the reply replaces
                // the rows, and during load-more it is appended.
                if (!postNotificationListView.isLoadingMore()) {
                    configListView(response);

                    if (ptrFrameLayout.isRefreshing()) {
                        ptrFrameLayout.refreshComplete();
                    }

                    // The load-more listener is added once, and only while more pages exist. Each
                    // scroll to the end raises the page, for example from 1 to 2, then requests
                    // it.
                    if (!response.isLast() && !postNotificationListView.hasOnLoadMoreListener()) {
                        postNotificationListView.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
                            @Override
                            public void onLoadMore() {
                                currentPage++;
                                requestData();
                            }
                        });
                    }
                } else {
                    appendListView(response);

                    // Removing the listener on the last page stops further load-more requests.
                    if (response.isLast()) {
                        postNotificationListView.removeOnLoadMoreListener();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Every failure puts the loading view in its true state, whose retry calls
                // requestData, and closes any running refresh. A failed load-more lowers the page
                // again, so after a move from 1 to 2 fails the page is back at 1 and the next
                // scroll asks for page 2 once more.
                NotificationPostFragment.this.loadingView.refreshLoadingView(true);
                if (ptrFrameLayout.isRefreshing()) {
                    ptrFrameLayout.refreshComplete();
                }
                if (postNotificationListView.isLoadingMore()) {
                    currentPage--;
                    postNotificationListView.onLoadMoreComplete();
                }
                Toast.makeText(activity, error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        });

        request.setTag(TAG);
        engine.addToRequestQueue(request);
    }

    /**
     * Replaces the shown rows: the adapter is created on the first usable page and updated after
     * that. A null or unavailable page instead hides the list and shows the loading view in its
     * true state.
     */
    private void configListView(DBasePageModel result) {
        if (result != null && result.isAvailable()) {
            if (listAdapter == null) {
                listAdapter = new NotificationPostAdapter(activity, result.getList());
                postNotificationListView.setAdapter(listAdapter);
            } else {
                listAdapter.updateData(result.getList());
                listAdapter.notifyDataSetChanged();
            }

            loadingView.setVisibility(View.GONE);
            postNotificationListView.setVisibility(View.VISIBLE);
            ptrFrameLayout.setEnabled(true);
        } else {
            DebugFlag.print(TAG, "post notification return null");

            loadingView.refreshLoadingView(true);
            loadingView.setVisibility(View.VISIBLE);
            postNotificationListView.setVisibility(View.GONE);
        }
    }

    /**
     * Appends a load-more page to the adapter that configListView created. An unusable page lowers
     * currentPage so the same page is asked for next time; both branches end the list's load-more
     * state.
     */
    private void appendListView(DBasePageModel result) {
        if (result != null && result.isAvailable()) {
            listAdapter.addData(result.getList());
            listAdapter.notifyDataSetChanged();
            postNotificationListView.onLoadMoreComplete();
        } else {
            DebugFlag.print(TAG, "more post notification return null");
            currentPage--;
            postNotificationListView.onLoadMoreComplete();
        }
    }

    @Override
    public void onStop() {
        // Cancels queued requests tagged with TAG so that no callback touches the views after the
        // fragment stops.
        engine.cancel(TAG);
        super.onStop();
    }
}

/*
 * Lists reward notifications page by page, with pull-to-refresh, scroll-to-end loading and a retry
 * view. onCreateView wires the pull frame, list and loading view, then calls requestData for page
 * currentPage with ten items. Replies outside load-more replace the rows through configListView,
 * and load-more replies are added through appendListView. The shared currentPage is set to 1 by a
 * refresh, increased before a load-more and decreased when one fails. Each request is tagged with
 * TAG and cancelled in onStop.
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
import com.evnetor.mine.adapters.NotificationRewardAdapter;
import com.evnetor.network.discuz.DBasePageModel;
import com.evnetor.network.request.NotificationRewardRequest;
import com.evnetor.views.LoadMoreListView;
import com.evnetor.views.LoadingView;

import in.srain.cube.views.ptr.PtrClassicDefaultHeader;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import qc.utillibrary.DebugFlag;

public class NotificationRewardFragment extends BaseFragment {
    /**
     * Tag that groups this fragment's requests for cancellation in onStop.
     */
    private final static String TAG = NotificationRewardFragment.class.toString();

    private PtrFrameLayout ptrFrameLayout;
    private LoadingView loadingView;
    private LoadMoreListView rewardNotificationListView;
    private NotificationRewardAdapter listAdapter;
    /**
     * Next page to request, counted from 1; a refresh sets it back to 1.
     */
    private int currentPage = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_notification_reward, container, false);
        PtrClassicDefaultHeader header = new PtrClassicDefaultHeader(activity);
        ptrFrameLayout = (PtrFrameLayout) rootView.findViewById(R.id.notification_reward_fragment_pull_refresh_frame);
        ptrFrameLayout.setResistance(1.7f);
        ptrFrameLayout.setRatioOfHeaderHeightToRefresh(1.2f);
        ptrFrameLayout.setDurationToClose(200);
        ptrFrameLayout.setDurationToCloseHeader(600);
        // The refresh fires when the pull is released past 1.2 times the header height. The header
        // is kept during the refresh, and horizontal moves do not start a pull.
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
                // A pull may begin only when the content can be pulled down, meaning the list is
                // at its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });

        this.rewardNotificationListView = (LoadMoreListView)rootView.findViewById(R.id.notification_reward_fragment_list_view);
        this.loadingView = (LoadingView)rootView.findViewById(R.id.notification_reward_fragment_loading);
        // Retry asks again for the current page, so after a failed first load it requests page 1.
        this.loadingView.setListener(new LoadingView.OnLoadingViewActionListener() {
            @Override
            public void onRetry(View v) {
                requestData();
            }
        });

        requestData();

        return rootView;
    }

    @Override
    public void refreshData() {
        // Starting over at page 1 makes the reply replace the rows instead of being appended.
        currentPage = 1;
        requestData();
    }

    private void requestData() {
        this.loadingView.refreshLoadingView(false);

        // Fetches page currentPage, ten items at a time. The first listener fills the list only
        // for page 1 when no pull refresh runs; during a refresh the second listener applies the
        // data and closes the header.
        NotificationRewardRequest request = new NotificationRewardRequest(this.db, String.valueOf(currentPage), "10", new Response.Listener<DBasePageModel>() {
            @Override
            public void onResponse(DBasePageModel response) {
                if (currentPage == 1 && !ptrFrameLayout.isRefreshing()) {
                    configListView(response);
                }
            }
        }, new Response.Listener<DBasePageModel>() {
            @Override
            public void onResponse(DBasePageModel response) {
                // Whether the list is loading more picks the path: when it is not, the reply
                // replaces the rows; when it is, the reply is appended.
                if (!rewardNotificationListView.isLoadingMore()) {
                    configListView(response);

                    if (ptrFrameLayout.isRefreshing()) {
                        ptrFrameLayout.refreshComplete();
                    }

                    // Attaches the load-more listener at most once, and only when this page is not
                    // the last. Each trigger raises the page, for example from 2 to 3, then
                    // requests it.
                    if (!response.isLast() && !rewardNotificationListView.hasOnLoadMoreListener()) {
                        rewardNotificationListView.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
                            @Override
                            public void onLoadMore() {
                                currentPage++;
                                requestData();
                            }
                        });
                    }
                } else {
                    appendListView(response);

                    // On the last page the listener is removed, so scrolling to the end asks for
                    // nothing more.
                    if (response.isLast()) {
                        rewardNotificationListView.removeOnLoadMoreListener();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failure shows the loading view's true state with retry and closes any refresh.
                // If a load-more failed, the page is lowered again, for example from 3 back to 2,
                // so the next scroll retries page 3.
                NotificationRewardFragment.this.loadingView.refreshLoadingView(true);
                if (ptrFrameLayout.isRefreshing()) {
                    ptrFrameLayout.refreshComplete();
                }
                if (rewardNotificationListView.isLoadingMore()) {
                    currentPage--;
                    rewardNotificationListView.onLoadMoreComplete();
                }
                Toast.makeText(activity, error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        });

        request.setTag(TAG);
        engine.addToRequestQueue(request);
    }

    /**
     * Shows a page in place of the current rows, building the adapter on the first usable page and
     * updating it later. A null or unavailable page hides the list and shows the loading view in
     * its true state.
     */
    private void configListView(DBasePageModel result) {
        if (result != null && result.isAvailable()) {
            if (listAdapter == null) {
                listAdapter = new NotificationRewardAdapter(activity, result.getList());
                rewardNotificationListView.setAdapter(listAdapter);
            } else {
                listAdapter.updateData(result.getList());
                listAdapter.notifyDataSetChanged();
            }

            loadingView.setVisibility(View.GONE);
            rewardNotificationListView.setVisibility(View.VISIBLE);
            // Pull-to-refresh is enabled once a usable page is on screen.
            ptrFrameLayout.setEnabled(true);
        } else {
            DebugFlag.print(TAG, "reward notification return null");

            loadingView.refreshLoadingView(true);
            loadingView.setVisibility(View.VISIBLE);
            rewardNotificationListView.setVisibility(View.GONE);
        }
    }

    /**
     * Adds a load-more page to the adapter that configListView built. If the page is unusable,
     * currentPage goes back by one so the same page is requested again; both branches end the
     * load-more state.
     */
    private void appendListView(DBasePageModel result) {
        if (result != null && result.isAvailable()) {
            listAdapter.addData(result.getList());
            listAdapter.notifyDataSetChanged();
            rewardNotificationListView.onLoadMoreComplete();
        } else {
            DebugFlag.print(TAG, "more reward notification return null");
            currentPage--;
            rewardNotificationListView.onLoadMoreComplete();
        }
    }


    @Override
    public void onStop() {
        // Drops every pending request with this tag so that late replies do not update the stopped
        // fragment.
        engine.cancel(TAG);
        super.onStop();
    }
}

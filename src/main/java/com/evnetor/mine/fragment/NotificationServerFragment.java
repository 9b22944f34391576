/*
 * Presents server notifications in a paged list with pull-to-refresh, load-more and a retry view.
 * onCreateView prepares the views and calls requestData, which fetches page currentPage with ten
 * items per page. A first page or refresh reply goes to configListView to replace the rows, and a
 * load-more reply goes to appendListView to extend them. currentPage is shared across these paths:
 * it is reset on refresh, incremented for load-more and decremented when a load-more fails.
 * Requests are tagged with TAG and cancelled in onStop.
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
import com.evnetor.mine.adapters.NotificationServerAdapter;
import com.evnetor.network.discuz.DBasePageModel;
import com.evnetor.network.request.NotificationServerRequest;
import com.evnetor.views.LoadMoreListView;
import com.evnetor.views.LoadingView;

import in.srain.cube.views.ptr.PtrClassicDefaultHeader;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import qc.utillibrary.DebugFlag;

/**
 * 系统消息相关界面
 */
public class NotificationServerFragment extends BaseFragment {
    /**
     * Request tag used by onStop to cancel everything this fragment queued.
     */
    private final static String TAG = NotificationServerFragment.class.toString();

    private PtrFrameLayout ptrFrameLayout;
    private LoadingView loadingView;
    private LoadMoreListView serverNotificationListView;
    private NotificationServerAdapter listAdapter;
    /**
     * Page for the next request, starting at 1; refreshData returns it to 1.
     */
    private int currentPage = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_notification_server, container, false);
        PtrClassicDefaultHeader header = new PtrClassicDefaultHeader(activity);
        ptrFrameLayout = (PtrFrameLayout) rootView.findViewById(R.id.notification_server_fragment_pull_refresh_frame);
        ptrFrameLayout.setResistance(1.7f);
        ptrFrameLayout.setRatioOfHeaderHeightToRefresh(1.2f);
        ptrFrameLayout.setDurationToClose(200);
        ptrFrameLayout.setDurationToCloseHeader(600);
        // A refresh starts on release once the pull reaches 1.2 times the header height, and the
        // header stays shown during the refresh.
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
                // Lets a pull start only when the content can be pulled down, that is at the top
                // of the list.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });

        this.serverNotificationListView = (LoadMoreListView)rootView.findViewById(R.id.notification_server_fragment_list_view);
        this.loadingView = (LoadingView)rootView.findViewById(R.id.notification_server_fragment_loading);
        this.loadingView.setListener(new LoadingView.OnLoadingViewActionListener() {
            @Override
            public void onRetry(View v) {
                requestData();
            }
        });

        // Requests page 1 right after the views are built.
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

        // Requests page currentPage with ten items per page. The first listener only acts on page
        // 1 outside a pull refresh; a refresh is handled by the second listener, which closes the
        // header.
        NotificationServerRequest request = new NotificationServerRequest(this.db, String.valueOf(currentPage), "10", new Response.Listener<DBasePageModel>() {
            @Override
            public void onResponse(DBasePageModel response) {
                if (currentPage == 1 && !ptrFrameLayout.isRefreshing()) {
                    configListView(response);
                }
            }
        }, new Response.Listener<DBasePageModel>() {
            @Override
            public void onResponse(DBasePageModel response) {
                // If the list is not loading more, the reply replaces the rows; otherwise it is
                // appended.
                if (!serverNotificationListView.isLoadingMore()) {
                    configListView(response);

                    if (ptrFrameLayout.isRefreshing()) {
                        ptrFrameLayout.refreshComplete();
                    }

                    // The load-more listener is set once while more pages remain. Each scroll to
                    // the end moves the page on, for example from 1 to 2, and requests it.
                    if (!response.isLast() && !serverNotificationListView.hasOnLoadMoreListener()) {
                        serverNotificationListView.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
                            @Override
                            public void onLoadMore() {
                                currentPage++;
                                requestData();
                            }
                        });
                    }
                } else {
                    appendListView(response);

                    if (response.isLast()) {
                        // Reaching the last page removes the listener and ends paging.
                        serverNotificationListView.removeOnLoadMoreListener();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any failure sets the loading view's true state and ends a running refresh. A
                // failed load-more steps the page back, for example from 2 to 1, so the next
                // scroll requests page 2 again.
                NotificationServerFragment.this.loadingView.refreshLoadingView(true);
                if (ptrFrameLayout.isRefreshing()) {
                    ptrFrameLayout.refreshComplete();
                }
                if (serverNotificationListView.isLoadingMore()) {
                    currentPage--;
                    serverNotificationListView.onLoadMoreComplete();
                }
                Toast.makeText(activity, error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        });

        request.setTag(TAG);
        engine.addToRequestQueue(request);
    }

    /**
     * Replaces the rows with this page, creating the adapter the first time and updating it
     * afterwards. Unlike the other branch, an unusable page only sets the loading view's true
     * state and leaves the visibility of the list and loading view as it is.
     */
    private void configListView(DBasePageModel result) {
        if (result != null && result.isAvailable()) {
            if (listAdapter == null) {
                listAdapter = new NotificationServerAdapter(activity, result.getList());
                serverNotificationListView.setAdapter(listAdapter);
            } else {
                listAdapter.updateData(result.getList());
                listAdapter.notifyDataSetChanged();
            }

            loadingView.setVisibility(View.GONE);
            // A usable page hides the loading view and turns pull-to-refresh on.
            ptrFrameLayout.setEnabled(true);
        } else {
            DebugFlag.print(TAG, "server notification return null");
            loadingView.refreshLoadingView(true);
        }
    }

    /**
     * Extends the rows created by configListView with a load-more page. An unusable page lowers
     * currentPage so the same page is fetched next time; both branches end the load-more state.
     */
    private void appendListView(DBasePageModel result) {
        if (result != null && result.isAvailable()) {
            listAdapter.addData(result.getList());
            listAdapter.notifyDataSetChanged();
            serverNotificationListView.onLoadMoreComplete();
        } else {
            DebugFlag.print(TAG, "more server notification return null");
            currentPage--;
            serverNotificationListView.onLoadMoreComplete();
        }
    }

    @Override
    public void onStop() {
        // Cancels pending requests with this tag so that no reply reaches the stopped fragment's
        // views.
        engine.cancel(TAG);
        super.onStop();
    }
}

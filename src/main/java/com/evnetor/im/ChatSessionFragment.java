/*
 * Lists chat sessions page by page. requestData sends a page request tagged with this class, and
 * its callbacks either replace the adapter's rows with page 1 or append a later page. A load-more
 * listener, attached while pages remain, advances currentPage and calls requestData again. Pull to
 * refresh and an outside refreshData both reset currentPage to 1 before requesting. The loading
 * view acts as the retry button on failure, and onStop cancels requests still pending.
 */
package com.evnetor.im;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evnetor.R;
import com.evnetor.common.BaseFragment;
import com.evnetor.network.discuz.DBasePageModel;
import com.evnetor.network.model.ChatNotification;
import com.evnetor.network.model.Friend;
import com.evnetor.network.request.ChatNotificationRequest;
import com.evnetor.views.LoadMoreListView;
import com.evnetor.views.LoadingView;

import in.srain.cube.views.ptr.PtrClassicDefaultHeader;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import qc.utillibrary.DebugFlag;

/**
 * The user's chat sessions, paged, with pull to refresh; a row opens the chat with its partner.
 */
public class ChatSessionFragment extends BaseFragment {
    private static final String TAG = ChatSessionFragment.class.toString();

    private LoadingView loadingView;
    private PtrFrameLayout ptrFrameLayout;
    private LoadMoreListView sessionListView;
    private ChatSessionListAdapter listAdapter;

    /**
     * One-based page of the last request; only load more raises it, and refreshData sets it back
     * to 1.
     */
    private int currentPage = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_chat_session, container, false);

        PtrClassicDefaultHeader header = new PtrClassicDefaultHeader(activity);
        ptrFrameLayout = (PtrFrameLayout) rootView.findViewById(R.id.chat_session_fragment_pull_refresh_frame);
        // With resistance 1.7, a pull of 1.2 times the header height starts a refresh; the header
        // stays shown while refreshing and closes over 600 ms.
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
                // A refresh may start only when the list can be pulled down, as the library's
                // default check decides.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });

        sessionListView = (LoadMoreListView) rootView.findViewById(R.id.chat_session_fragment_list_view);
        listAdapter = new ChatSessionListAdapter(activity);
        sessionListView.setAdapter(listAdapter);
        sessionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ChatNotification notification = (ChatNotification) listAdapter.getItem(position);
                // getItem returns null for a position outside the adapter's rows, so such clicks
                // do nothing.
                if (notification != null) {
                    // The chat screen needs only the partner's id and a name for its title.
                    Friend friend = new Friend();
                    friend.setId(notification.getAuthorIdMessageTo());
                    friend.setUserName(notification.getAuthorMessageTo());
                    IMUtil.getInstance().chatWithUser(activity, friend);
                }
            }
        });

        loadingView = (LoadingView) rootView.findViewById(R.id.chat_session_fragment_loading);
        loadingView.setListener(new LoadingView.OnLoadingViewActionListener() {
            @Override
            public void onRetry(View v) {
                requestData();
            }
        });

        // The first page is requested as soon as the view is built.
        requestData();

        return rootView;
    }

    @Override
    public void refreshData() {
        currentPage = 1;
        requestData();
    }

    /**
     * Page 1 replaces the list, later pages (load more) are appended.
     */
    private void requestData() {
        // Called with false before each request and with true on failure, where onRetry lets the
        // user send the request again.
        loadingView.refreshLoadingView(false);
        ChatNotificationRequest request = new ChatNotificationRequest(db, String.valueOf(currentPage), "10",
                new Response.Listener<DBasePageModel>() {
                    @Override
                    public void onResponse(DBasePageModel result) {
                        // The first listener fills the list only for page 1 and not during a pull
                        // refresh, so it never replaces appended pages or the rows a refresh is
                        // fetching.
                        if (currentPage == 1 && !ptrFrameLayout.isRefreshing()) {
                            configListView(result);
                        }
                    }
                }, new Response.Listener<DBasePageModel>() {
                    @Override
                    public void onResponse(DBasePageModel result) {
                        // Not loading more means an initial load or a refresh, so page 1 replaces
                        // the rows. The load-more listener is attached once, only while more pages
                        // exist. E.g. page 1 not last attaches it, scrolling to the end makes
                        // currentPage 2 and appends, and a last page 2 removes it.
                        if (!sessionListView.isLoadingMore()) {
                            configListView(result);
                            if (ptrFrameLayout.isRefreshing()) {
                                ptrFrameLayout.refreshComplete();
                            }
                            if (!result.isLast() && !sessionListView.hasOnLoadMoreListener()) {
                                sessionListView.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
                                    @Override
                                    public void onLoadMore() {
                                        // Raised before the request so requestData asks for the
                                        // next page.
                                        currentPage++;
                                        requestData();
                                    }
                                });
                            }
                        } else {
                            appendListView(result);
                            if (result.isLast()) {
                                sessionListView.removeOnLoadMoreListener();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        loadingView.refreshLoadingView(true);
                        Toast.makeText(activity, error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
        request.setTag(TAG);
        engine.addToRequestQueue(request);
    }

    private void configListView(DBasePageModel result) {
        // A null or unavailable result keeps the current rows and puts the loading view into its
        // retry state instead.
        if (result != null && result.isAvailable()) {
            listAdapter.updateData(result.getList());
            loadingView.setVisibility(View.GONE);
            ptrFrameLayout.setEnabled(true);
        } else {
            DebugFlag.print(TAG, "chat session return null");
            loadingView.refreshLoadingView(true);
        }
    }

    private void appendListView(DBasePageModel result) {
        if (result != null && result.isAvailable()) {
            listAdapter.addData(result.getList());
            // Tells the list the appended page has arrived; it is not called for a null or
            // unavailable page.
            sessionListView.onLoadMoreComplete();
        } else {
            DebugFlag.print(TAG, "more chat session return null");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels every pending request tagged with this class, so no callback reaches the views
        // of a stopped fragment.
        engine.cancel(TAG);
    }
}

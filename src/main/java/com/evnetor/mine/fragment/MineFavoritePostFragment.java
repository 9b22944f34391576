/*
 * Shows the user's favorited forum posts as a paged list that supports pull-to-refresh, load-more,
 * opening a post and removing a favorite. requestData fetches page currentPage, ten per page. The
 * response listener uses the list view's loading-more state to route the result: configListView
 * replaces the contents for page 1, and appendListView extends them for later pages. The load-more
 * listener is added after a first page that is not last and removed after the last page has been
 * appended. Every request is tagged with TAG, so onStop cancels them all together.
 */
package com.evnetor.mine.fragment;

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
import com.evnetor.mine.adapters.MineFavoritePostListAdapter;
import com.evnetor.network.discuz.DBasePageModel;
import com.evnetor.network.model.FavoritePost;
import com.evnetor.network.request.MineFavoritePostRequest;
import com.evnetor.network.request.PostFavoriteRequest;
import com.evnetor.utils.DirectUtil;
import com.evnetor.views.LoadMoreListView;
import com.evnetor.views.LoadingView;

import in.srain.cube.views.ptr.PtrClassicDefaultHeader;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import qc.utillibrary.DebugFlag;

public class MineFavoritePostFragment extends BaseFragment {

    /**
     * Shared request tag, so that engine.cancel in onStop reaches every request sent from here.
     */
    private static final String TAG = MineFavoritePostFragment.class.toString();

    private PtrFrameLayout ptrFrameLayout;
    private LoadMoreListView mineFavoritePostListView;
    private LoadingView loadingView;
    private MineFavoritePostListAdapter listAdapter;

    /**
     * 1-based page number. It is reset to 1 by refreshData, raised by one on each load-more, and
     * lowered again when that next page fails or comes back unavailable.
     */
    private int currentPage = 1;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_mine_favorite_post, container, false);

        PtrClassicDefaultHeader header = new PtrClassicDefaultHeader(activity);

        ptrFrameLayout = (PtrFrameLayout) rootView.findViewById(R.id.mine_favorite_post_fragment_pull_refresh_frame);
        ptrFrameLayout.setResistance(1.7f);
        // The header must be pulled to 1.2 times its height to refresh. Because pull-to-refresh is
        // off, loading starts on release.
        ptrFrameLayout.setRatioOfHeaderHeightToRefresh(1.2f);
        ptrFrameLayout.setDurationToClose(200);
        ptrFrameLayout.setDurationToCloseHeader(600);
        ptrFrameLayout.setPullToRefresh(false);
        ptrFrameLayout.setKeepHeaderWhenRefresh(true);
        ptrFrameLayout.disableWhenHorizontalMove(true);
        ptrFrameLayout.setHeaderView(header);
        ptrFrameLayout.addPtrUIHandler(header);
        // Refresh always goes back to page 1, and a pull is allowed only when the list is scrolled
        // to its top.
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

        mineFavoritePostListView = (LoadMoreListView) rootView.findViewById(R.id.mine_favorite_post_fragment_list_view);
        loadingView = (LoadingView) rootView.findViewById(R.id.mine_favorite_post_fragment_loading);
        // Retry repeats the request for whatever page is current.
        loadingView.setListener(new LoadingView.OnLoadingViewActionListener() {
            @Override
            public void onRetry(View v) {
                requestData();
            }
        });

        // request for the data at very beginning
        requestData();

        return rootView;
    }

    /**
     * Called on pull-to-refresh and after a successful unlike. Resetting to page 1 makes the
     * response replace the list, unless a load-more is in progress.
     */
    public void refreshData() {
        currentPage = 1;
        requestData();
    }

    private void requestData() {
        loadingView.refreshLoadingView(false);

        // Sends the page number and a fixed page size of "10".
        MineFavoritePostRequest request = new MineFavoritePostRequest(String.valueOf(currentPage), "10", new
                Response.Listener<DBasePageModel>() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public void onResponse(final DBasePageModel response) {
                        // A clear loading-more flag means the result is page 1 and replaces the
                        // list. A set flag means it answers a load-more and is appended.
                        if(!mineFavoritePostListView.isLoadingMore()) {
                            configListView(response);
                            // This branch also handles the first load and retries, so the header
                            // is closed only if a pull refresh is running.
                            if(ptrFrameLayout.isRefreshing()) {
                                ptrFrameLayout.refreshComplete();
                            }

                            // The listener is installed at most once, and only when more pages
                            // follow. A single-page result never requests page 2.
                            if(!response.isLast() && !mineFavoritePostListView.hasOnLoadMoreListener()) {
                                mineFavoritePostListView.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
                                    @Override
                                    public void onLoadMore() {
                                        // We add 1 here
                                        currentPage ++;
                                        // currentPage was already raised, so this fetches the next
                                        // page.
                                        requestData();
                                    }
                                });
                            }
                        } else {
                            appendListView(response);

                            // Removing the listener after the last page stops further page
                            // requests.
                            if(response.isLast()) {
                                mineFavoritePostListView.removeOnLoadMoreListener();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Every failure shows the loading view's error state and closes an open pull
                // header.
                loadingView.refreshLoadingView(true);
                if (ptrFrameLayout.isRefreshing()) {
                    ptrFrameLayout.refreshComplete();
                }
                if (mineFavoritePostListView.isLoadingMore()) {
                    // Stepping back undoes the load-more increment, so a failed page 2 resets
                    // currentPage to 1 and the next load-more retries page 2.
                    currentPage--;
                    mineFavoritePostListView.onLoadMoreComplete();
                }
                Toast.makeText(activity, error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        });

        request.setTag(TAG);
        engine.addToRequestQueue(request);
    }

    /**
     * Opens the post detail with the favorite's id and title. Null items are ignored.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            FavoritePost favoritePost = (FavoritePost) listAdapter.getItem(position);
            if(favoritePost != null) {
                // start new activity when the post clicked
                DirectUtil.openPostDetailActivity(activity, favoritePost.getId(), favoritePost.getTitle());
            }
        }
    };

    /**
     * Unliking sends a favorite request with false and shows a loading dialog until either
     * callback hides it. A success refreshes from page 1 so the post leaves the list.
     */
    private MineFavoritePostListAdapter.OnActionListener actionListener = new MineFavoritePostListAdapter
            .OnActionListener() {

        @Override
        public void onUnlikeClick(String postId) {

            // show loading dialog
            activity.showLoadingDialog("正在取消收藏...");

            PostFavoriteRequest request = new PostFavoriteRequest(postId, false, new Response.Listener() {

                @Override
                public void onResponse(Object response) {
                    // hide loading dialog
                    activity.hideLoadingDialog();

                    Toast.makeText(activity, "取消收藏成功", Toast.LENGTH_SHORT).show();
                    refreshData();
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // hide loading dialog
                    activity.hideLoadingDialog();

                    Toast.makeText(activity, error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }
            });

            request.setTag(TAG);
            engine.addToRequestQueue(request);
        }
    };

    /**
     * The adapter and its listeners are created on the first available result; later results swap
     * in data through updateData. A null or unavailable result hides the list and shows the error
     * state.
     */
    private void configListView(DBasePageModel result) {
        if(result != null && result.isAvailable()) {
            if(listAdapter == null) {
                listAdapter = new MineFavoritePostListAdapter(activity, result.getList());
                listAdapter.setListener(actionListener);

                mineFavoritePostListView.setAdapter(listAdapter);
                mineFavoritePostListView.setOnItemClickListener(itemClickListener);
            } else {
                listAdapter.updateData(result.getList());
                listAdapter.notifyDataSetChanged();
            }

            mineFavoritePostListView.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
            // Pull-to-refresh is enabled only once a page is on screen.
            ptrFrameLayout.setEnabled(true);
        } else {
            DebugFlag.print(TAG, "List return null");
            loadingView.refreshLoadingView(true);
            loadingView.setVisibility(View.VISIBLE);
            mineFavoritePostListView.setVisibility(View.GONE);
        }
    }

    /**
     * Appends a following page. Null or unavailable results end the load-more and step the page
     * back.
     */
    private void appendListView(DBasePageModel result) {
        if(result != null && result.isAvailable()) {
            // add the new data to the adapter
            listAdapter.addData(result.getList());
            listAdapter.notifyDataSetChanged();

            mineFavoritePostListView.onLoadMoreComplete();
        } else {
            DebugFlag.print(TAG, "more return null");
            currentPage--;
            mineFavoritePostListView.onLoadMoreComplete();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancelling by tag keeps Volley from delivering pending responses to this fragment's
        // views once it has stopped.
        engine.cancel(TAG);
    }
}

/*
 * Shows the user's favorited news as a paged list with pull-to-refresh, load-more and a way to
 * remove a favorite. requestData asks the server for page currentPage, ten items at a time. Its
 * response listener checks whether the list view is loading more: if not, the page is page 1
 * (first load, retry or refresh) and configListView replaces the contents; if so, appendListView
 * adds it to the end. The load-more listener is installed once a first page says more pages
 * follow, and removed when an appended page is the last. Every request carries TAG, so onStop can
 * cancel them together.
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
import com.evnetor.mine.adapters.MineFavoriteNewsListAdapter;
import com.evnetor.network.discuz.DBasePageModel;
import com.evnetor.network.model.FavoriteNews;
import com.evnetor.network.model.News;
import com.evnetor.network.request.MineFavoriteNewsRequest;
import com.evnetor.network.request.NewsFavoriteRequest;
import com.evnetor.utils.DirectUtil;
import com.evnetor.views.LoadMoreListView;
import com.evnetor.views.LoadingView;

import in.srain.cube.views.ptr.PtrClassicDefaultHeader;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import qc.utillibrary.DebugFlag;

public class MineFavoriteNewsFragment extends BaseFragment {

    /**
     * Tag put on every request this fragment queues, so onStop can cancel them all in one call.
     */
    private static final String TAG = MineFavoriteNewsFragment.class.toString();

    private PtrFrameLayout ptrFrameLayout;
    private LoadMoreListView mineFavoriteNewsListView;
    private LoadingView loadingView;
    private MineFavoriteNewsListAdapter listAdapter;

    /**
     * 1-based page sent to the server. refreshData resets it to 1 and each load-more raises it by
     * one; a next page that fails or comes back empty lowers it again.
     */
    private int currentPage = 1;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_mine_favorite_news, container, false);

        PtrClassicDefaultHeader header = new PtrClassicDefaultHeader(activity);

        ptrFrameLayout = (PtrFrameLayout) rootView.findViewById(R.id.mine_favorite_news_fragment_pull_refresh_frame);
        // Library tuning: with ratio 1.2 the header must be pulled to 1.2 times its height to
        // trigger a refresh, and with pull-to-refresh off the refresh starts on release rather
        // than on reaching that point.
        ptrFrameLayout.setResistance(1.7f);
        ptrFrameLayout.setRatioOfHeaderHeightToRefresh(1.2f);
        ptrFrameLayout.setDurationToClose(200);
        ptrFrameLayout.setDurationToCloseHeader(600);
        ptrFrameLayout.setPullToRefresh(false);
        ptrFrameLayout.setKeepHeaderWhenRefresh(true);
        ptrFrameLayout.disableWhenHorizontalMove(true);
        ptrFrameLayout.setHeaderView(header);
        ptrFrameLayout.addPtrUIHandler(header);
        // onRefreshBegin always restarts from page 1; checkCanDoRefresh lets a pull begin only
        // when the content cannot scroll further up.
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

        mineFavoriteNewsListView = (LoadMoreListView) rootView.findViewById(R.id.mine_favorite_news_fragment_list_view);
        loadingView = (LoadingView) rootView.findViewById(R.id.mine_favorite_news_fragment_loading);
        // Retry asks again for the current page without resetting it, so a failed first load
        // retries page 1.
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
     * Used by the pull-to-refresh handler and after a successful unlike. Because the page goes
     * back to 1, the response takes the replace branch unless a load-more is still running.
     */
    public void refreshData() {
        currentPage = 1;
        requestData();
    }

    private void requestData() {
        // Passes false before each request; every failure path passes true.
        loadingView.refreshLoadingView(false);

        // Page number and the fixed page size of ten are both sent as strings.
        MineFavoriteNewsRequest request = new MineFavoriteNewsRequest(String.valueOf(currentPage), "10", new
                Response.Listener<DBasePageModel>() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public void onResponse(final DBasePageModel response) {
                        // The list view's loading-more flag tells a follow-up page apart from a
                        // first page. For example, a refresh answer arrives with the flag clear
                        // and replaces the list, while the answer to page 2 arrives with it set
                        // and is appended.
                        if(!mineFavoriteNewsListView.isLoadingMore()) {
                            configListView(response);
                            // The first load and retries also end up here, so refreshComplete is
                            // called only when a pull refresh is actually running.
                            if(ptrFrameLayout.isRefreshing()) {
                                ptrFrameLayout.refreshComplete();
                            }

                            // The hasOnLoadMoreListener check keeps repeated refreshes from
                            // installing a second listener. A single-page result never gets one,
                            // so no page 2 is requested.
                            if(!response.isLast() && !mineFavoriteNewsListView.hasOnLoadMoreListener()) {
                                mineFavoriteNewsListView.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
                                    @Override
                                    public void onLoadMore() {
                                        // We add 1 here
                                        currentPage ++;
                                        // Reuses the same request path; currentPage has already
                                        // been raised, so page 1 becomes page 2.
                                        requestData();
                                    }
                                });
                            }
                        } else {
                            appendListView(response);

                            // After the last page the listener is removed, so scrolling to the
                            // bottom stops asking for pages.
                            if(response.isLast()) {
                                mineFavoriteNewsListView.removeOnLoadMoreListener();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The error state is shown for every kind of failed request, and the pull header
                // is closed if it is open.
                loadingView.refreshLoadingView(true);
                if (ptrFrameLayout.isRefreshing()) {
                    ptrFrameLayout.refreshComplete();
                }
                if (mineFavoriteNewsListView.isLoadingMore()) {
                    // A failed load-more steps the page back so the next load-more asks for the
                    // same page again: a failure on page 3 leaves currentPage at 2.
                    currentPage--;
                    mineFavoriteNewsListView.onLoadMoreComplete();
                }
                Toast.makeText(activity, error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        });

        request.setTag(TAG);
        engine.addToRequestQueue(request);
    }

    /**
     * Builds a News from the favorite's id, title and description, marked as a single news item,
     * because openNewsContentActivity takes a News. Null items are ignored.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            FavoriteNews favoriteNews = (FavoriteNews) listAdapter.getItem(position);
            if(favoriteNews != null) {
                // using favoriteNews to init a News
                News news = new News();
                news.setNewsId(favoriteNews.getId());
                news.setTitle(favoriteNews.getTitle());
                news.setDesc(favoriteNews.getDescription());
                news.setType(News.NEWS_TYPE.NEWS_TYPE_SINGLE);

                // start new activity when the news clicked
                DirectUtil.openNewsContentActivity(activity, news);
            }
        }
    };

    /**
     * Unliking sends a favorite request with false. The loading dialog stays up until either
     * callback hides it, and a success reloads from page 1 so the removed item disappears.
     */
    private MineFavoriteNewsListAdapter.OnActionListener actionListener = new MineFavoriteNewsListAdapter.OnActionListener() {

        @Override
        public void onUnlikeClick(String newsId) {

            // show loading dialog
            activity.showLoadingDialog("正在取消收藏...");

            NewsFavoriteRequest request = new NewsFavoriteRequest(newsId, false, new Response.Listener() {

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
     * The first available result creates the adapter and wires the item and action listeners once;
     * later results replace the adapter's data through updateData. A null or unavailable result
     * hides the list and shows the loading view in its error state.
     */
    private void configListView(DBasePageModel result) {
        if(result != null && result.isAvailable()) {
            if(listAdapter == null) {
                listAdapter = new MineFavoriteNewsListAdapter(activity, result.getList());
                listAdapter.setListener(actionListener);

                mineFavoriteNewsListView.setAdapter(listAdapter);
                mineFavoriteNewsListView.setOnItemClickListener(itemClickListener);
            } else {
                listAdapter.updateData(result.getList());
                listAdapter.notifyDataSetChanged();
            }

            mineFavoriteNewsListView.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
            // Pull-to-refresh is turned on only after a page has been shown.
            ptrFrameLayout.setEnabled(true);
        } else {
            DebugFlag.print(TAG, "circlePostList return null");

            loadingView.refreshLoadingView(true);
            loadingView.setVisibility(View.VISIBLE);
            mineFavoriteNewsListView.setVisibility(View.GONE);
        }
    }

    /**
     * Adds a following page to the list. A null or unavailable result ends the load-more and steps
     * the page back.
     */
    private void appendListView(DBasePageModel result) {
        if(result != null && result.isAvailable()) {
            // add the new data to the adapter
            listAdapter.addData(result.getList());
            listAdapter.notifyDataSetChanged();

            mineFavoriteNewsListView.onLoadMoreComplete();
        } else {
            DebugFlag.print(TAG, "moreCirclesPost return null");
            currentPage--;
            mineFavoriteNewsListView.onLoadMoreComplete();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Volley does not deliver responses for cancelled requests, so no callback reaches this
        // fragment's views after it stops.
        engine.cancel(TAG);
    }
}

/*
 * Shows paged comments for one news item in a load-more list inside a pull-to-refresh frame. Every
 * fetch goes through loadData, and currentPage decides which page it asks for. A refresh resets
 * the page to 1, and a response replaces the list. A load-more bumps the page first, and its
 * response is appended. A failed load-more rolls the page back. All requests share one tag, so
 * onStop can cancel them together and onStart can send them again.
 */
package com.evnetor.news.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evnetor.R;
import com.evnetor.common.BaseFragment;
import com.evnetor.network.discuz.DBasePageModel;
import com.evnetor.network.model.News;
import com.evnetor.network.request.NewsCommentRequest;
import com.evnetor.news.adapters.NewsCommentListAdapter;
import com.evnetor.views.LoadMoreListView;
import com.evnetor.views.LoadingView;

import in.srain.cube.views.ptr.PtrClassicDefaultHeader;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import qc.utillibrary.DebugFlag;

public class NewsCommentFragment extends BaseFragment {

    /**
     * Shared by every instance of this class, so cancelling by it in onStop drops the comment
     * requests of all of them.
     */
    private static final String TAG = NewsCommentFragment.class.toString();

    private NewsCommentListAdapter listAdapter;

    private LoadMoreListView newsCommentListView;

    private PtrFrameLayout ptrFrameLayout;

    private LoadingView loadingView;

    /**
     * One-based page index sent with each request; it only moves on refresh (back to 1), load-more
     * (+1) or a failed load-more (-1).
     */
    private int currentPage = 1;

    public NewsCommentFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_news_comment, container, false);

        final PtrClassicDefaultHeader header = new PtrClassicDefaultHeader(activity);
        ptrFrameLayout = (PtrFrameLayout) rootView.findViewById(R.id.news_comment_pull_refresh_frame);
        // Kept off until configListView shows a first page, so pulling cannot start a refresh over
        // an empty list.
        ptrFrameLayout.setEnabled(false);
        // Drag is damped by this factor, and a refresh triggers once the header is pulled to 1.2
        // times its height.
        ptrFrameLayout.setResistance(1.7f);
        ptrFrameLayout.setRatioOfHeaderHeightToRefresh(1.2f);
        ptrFrameLayout.setDurationToClose(200);
        ptrFrameLayout.setDurationToCloseHeader(600);
        // With this false, the refresh starts when the finger is released past the threshold, not
        // while it is still pulling.
        ptrFrameLayout.setPullToRefresh(false);
        ptrFrameLayout.setKeepHeaderWhenRefresh(true);
        ptrFrameLayout.disableWhenHorizontalMove(true);
        ptrFrameLayout.setHeaderView(header);
        ptrFrameLayout.addPtrUIHandler(header);
        ptrFrameLayout.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // A refresh always restarts from the first page, so the response takes the replace
                // path in onResponse.
                currentPage = 1;
                loadData();
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });

        newsCommentListView = (LoadMoreListView) rootView.findViewById(R.id.news_comment_list_view);
        loadingView = (LoadingView) rootView.findViewById(R.id.news_comment_loading);
        loadingView.setListener(new LoadingView.OnLoadingViewActionListener() {
            @Override
            public void onRetry(View v) {
                // Retries with the current page, so a retry after a failed first load asks for
                // page 1 again.
                loadData();
            }
        });
        loadingView.getFinishNotice().setText("暂无评论，点击刷新");

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The first start sends the first load; later ones send again a first load, refresh or
        // load-more that onStop cancelled.
        if (newsCommentListView.getAdapter() == null || ptrFrameLayout.isRefreshing()
                || newsCommentListView.isLoadingMore()) {
            loadData();
        }
    }

    public void reloadData() {
        // Starts the header refresh from code, which runs onRefreshBegin and so resets to page 1.
        ptrFrameLayout.autoRefresh(true);
    }

    /**
     * Looks up the news item, then sends one page request for currentPage with a page size of 8.
     * The load-more state at response time decides whether the result replaces or extends the
     * list.
     */
    private void loadData() {
        News news = null;

        Bundle bundle = getArguments();
        // Fragment arguments take precedence; when a bundle exists but holds no "news" entry, the
        // activity intent is not consulted and news stays null.
        if (bundle != null) {
            news = (News) bundle.getSerializable("news");
        } else {
            Intent intent = getActivity().getIntent();
            if (intent != null) {
                news = (News) intent.getSerializableExtra("news");
            }
        }

        if (news == null) {
            // Without a news item no request is sent; the loading view gets the same state the
            // error path uses.
            loadingView.refreshLoadingView(true);
        } else {
            loadingView.refreshLoadingView(false);
            NewsCommentRequest request = new NewsCommentRequest(news.getNewsId(), String.valueOf(currentPage), "8", new Response.Listener<DBasePageModel>() {
                @Override
                public void onResponse(DBasePageModel response) {
                    // A refresh or first load is told apart from a load-more only by the list's
                    // loading-more flag at response time.
                    if (!newsCommentListView.isLoadingMore()) {
                        configListView(response);

                        if (ptrFrameLayout.isRefreshing()) {
                            ptrFrameLayout.refreshComplete();
                        }

                        // The listener is attached once, the first time a page reports more to
                        // come, and stays until a page reports it is the last.
                        if (!response.isLast() && !newsCommentListView.hasOnLoadMoreListener()) {
                            newsCommentListView.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
                                @Override
                                public void onLoadMore() {
                                    // The page is advanced before the request; onErrorResponse and
                                    // appendListView undo this if the page does not arrive.
                                    ++currentPage;
                                    loadData();
                                }
                            });
                        }
                    } else {
                        appendListView(response);

                        if (response.isLast()) {
                            newsCommentListView.removeOnLoadMoreListener();
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    loadingView.refreshLoadingView(true);
                    if (ptrFrameLayout.isRefreshing()) {
                        ptrFrameLayout.refreshComplete();
                    }
                    if (newsCommentListView.isLoadingMore()) {
                        // Rolls back the increment from onLoadMore, so retrying asks for the same
                        // page, e.g. a failed page 3 leaves currentPage at 2.
                        currentPage--;
                        newsCommentListView.onLoadMoreComplete();
                    }
                }
            });
            request.setTag(TAG);
            engine.addToRequestQueue(request);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Drops in-flight requests so their listeners do not touch views after stop; onStart
        // re-sends any first load, refresh or load-more left pending.
        engine.cancel(TAG);
    }

    /**
     * Replaces the list with the page's items, creating the adapter on the first good page, and
     * unlocks pull-to-refresh. A null or unavailable result leaves the list untouched.
     */
    private void configListView(DBasePageModel result) {
        if (result != null && result.isAvailable()) {
            if (listAdapter == null) {
                listAdapter = new NewsCommentListAdapter(activity, result.getList());
                newsCommentListView.setAdapter(listAdapter);
            } else {
                listAdapter.updateData(result.getList());
                listAdapter.notifyDataSetChanged();
            }
            loadingView.setVisibility(View.GONE);
            ptrFrameLayout.setEnabled(true);
        } else {
            DebugFlag.print(TAG, "news comment return null");
            loadingView.refreshLoadingView(true);
        }
    }

    /**
     * Appends a load-more page; listAdapter must already exist, which holds because load-more is
     * only armed after configListView has run. A bad page decrements currentPage so the same page
     * is asked for next time.
     */
    private void appendListView(DBasePageModel result) {
        if (result != null && result.isAvailable()) {
            listAdapter.addData(result.getList());
            listAdapter.notifyDataSetChanged();
            newsCommentListView.onLoadMoreComplete();
        } else {
            DebugFlag.print(TAG, "moreNews return null");
            currentPage--;
            newsCommentListView.onLoadMoreComplete();
        }
    }

}

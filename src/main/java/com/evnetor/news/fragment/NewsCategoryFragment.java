/*
 * Shows one category's news: a banner header on top of a paged list, with pull-to-refresh and
 * load-more. onStart calls requestData. requestData first fetches the header items, trims them to
 * five and installs them, then calls requestListData for page currentPage. Because the list
 * request follows the header, removeDuplicate can drop list items that are already in the header.
 * Pull-to-refresh resets currentPage to 1 and runs the same chain again; load-more increments it;
 * failures move it back. onStop cancels every request tagged with TAG, and onStart sends the
 * cancelled one again.
 */
package com.evnetor.news.fragment;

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
import com.evnetor.network.model.News;
import com.evnetor.network.model.NewsCategory;
import com.evnetor.network.request.NewsListRequest;
import com.evnetor.news.adapters.NewsListAdapter;
import com.evnetor.utils.DirectUtil;
import com.evnetor.views.LoadMoreListView;
import com.evnetor.views.LoadingView;
import com.evnetor.views.infiniteScroll.InfiniteScrollFrame;
import com.evnetor.views.infiniteScroll.InfiniteScrollViewPagerAdapter;

import in.srain.cube.views.ptr.PtrClassicDefaultHeader;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.Map;

import qc.utillibrary.DebugFlag;

public class NewsCategoryFragment extends BaseFragment {
    /**
     * Serves both as the log tag and as the tag on every request, which lets onStop cancel them
     * all at once.
     */
    private static final String TAG = NewsCategoryFragment.class.toString();
    protected static final String ARG_CATEGORY = "category";

    private NewsListAdapter listAdapter;
    private LoadMoreListView newsListView;
    private InfiniteScrollFrame headerView;
    private InfiniteScrollViewPagerAdapter headerViewAdapter;
    private PtrFrameLayout ptrFrameLayout;

    private LoadingView loadingView;

    protected NewsCategory mCategory;
    /**
     * The page number sent with the next list request. It is incremented before a load-more
     * request and decremented when that request fails. If page 3 fails, the value returns to 2,
     * and the next scroll asks for page 3 again.
     */
    private int currentPage = 1;
    /**
     * The first onResume follows creation rather than a pause, so it only sets this flag. Later
     * resumes forward the call to the header.
     */
    private boolean isResume = false;

    public static NewsCategoryFragment newInstance(NewsCategory category) {
        NewsCategoryFragment fragment = new NewsCategoryFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_CATEGORY, category);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Stays null if the fragment was built without arguments. requestData and
            // requestListData dereference it, so the fragment must be created through newInstance.
            mCategory = (NewsCategory) getArguments().getSerializable(ARG_CATEGORY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_news_category, container, false);


        final PtrClassicDefaultHeader mPtrClassicHeader = new PtrClassicDefaultHeader(activity);
        ptrFrameLayout = (PtrFrameLayout) rootView.findViewById(R.id.news_pull_refresh_frame);
        // Stays disabled until configListView has shown the first list, so a pull cannot start a
        // refresh while there is no content.
        ptrFrameLayout.setEnabled(false);

        ptrFrameLayout.setResistance(1.7f);
        // With the pull-to-refresh library, the refresh starts only after a pull of 1.2 times the
        // header height, and, because setPullToRefresh is false, only on release. The durations
        // are in milliseconds.
        ptrFrameLayout.setRatioOfHeaderHeightToRefresh(1.2f);
        ptrFrameLayout.setDurationToClose(200);
        ptrFrameLayout.setDurationToCloseHeader(600);
        ptrFrameLayout.setPullToRefresh(false);
        ptrFrameLayout.setKeepHeaderWhenRefresh(true);
        ptrFrameLayout.disableWhenHorizontalMove(true);
        ptrFrameLayout.setHeaderView(mPtrClassicHeader);
        ptrFrameLayout.addPtrUIHandler(mPtrClassicHeader);
        ptrFrameLayout.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // The refreshed list is rebuilt from the first page, and configListView replaces
                // the adapter's data rather than appending to it.
                currentPage = 1;
                requestData();
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });

        newsListView = (LoadMoreListView) rootView.findViewById(R.id.news_list_view);
        // Created now but added to the list only in configHeader, once header data arrives.
        headerView = new InfiniteScrollFrame(getActivity());

        loadingView = (LoadingView) rootView.findViewById(R.id.news_category_loading);
        loadingView.setListener(new LoadingView.OnLoadingViewActionListener() {
            @Override
            public void onRetry(View v) {
                // Retry runs the whole header-then-list chain again.
                requestData();
            }
        });

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sends again what onStop cancelled: a load-more page alone, or a first load or refresh
        // from the header. The first start sends the first load.
        if (newsListView.isLoadingMore()) {
            requestListData();
        } else if (newsListView.getAdapter() == null || ptrFrameLayout.isRefreshing()) {
            requestData();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (headerView != null) {
            headerView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isResume) {
            if (headerView != null) {
                headerView.onResume();
            }
        } else {
            isResume = true;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dropping the requests here means their callbacks cannot touch views after the stop.
        // onStart then decides what to send again.
        engine.cancel(TAG);
    }

    private void requestData() {
        loadingView.refreshLoadingView(false);
        // NewsListRequest takes two success listeners. The first only refreshes the header, and
        // skips even that during a pull refresh. The second also sends the list request. The error
        // listener sends the list request too, so a failed header never blocks the list.
        NewsListRequest headerRequest = new NewsListRequest(db, mCategory.getCategoryId(), "6", "1", "3",
                new Response.Listener<DBasePageModel>() {
                    @Override
                    public void onResponse(DBasePageModel response) {
                        if (!ptrFrameLayout.isRefreshing()) {
                            // Trimming comes before configHeader, so the header adapter never
                            // holds more than five items.
                            removeRedundancy(response.getList());
                            configHeader(response);
                        }
                    }
                },
                new Response.Listener<DBasePageModel>() {
                    @Override
                    public void onResponse(DBasePageModel response) {
                        removeRedundancy(response.getList());
                        configHeader(response);
                        // Runs only after configHeader, so removeDuplicate sees the newly
                        // installed header items.
                        requestListData();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        requestListData();
                    }
                }
        );

        headerRequest.setTag(TAG);
        engine.addToRequestQueue(headerRequest);
    }

    private void requestListData() {
        NewsListRequest listRequest = new NewsListRequest(db,
                mCategory.getCategoryId(), null, String.valueOf(currentPage), null,
                new Response.Listener<DBasePageModel>() {
                    @Override
                    public void onResponse(DBasePageModel response) {
                        // This listener handles only the first page, outside of a refresh, so it
                        // never overwrites a list being refreshed or a page being appended.
                        if (currentPage == 1 && !ptrFrameLayout.isRefreshing()) {
                            removeDuplicate(response.getList());
                            configListView(response);
                        }
                    }
                },
                new Response.Listener<DBasePageModel>() {
                    @Override
                    public void onResponse(DBasePageModel response) {
                        removeDuplicate(response.getList());
                        /** 上拉加载更多时，追加到列表末尾 */
                        if (!newsListView.isLoadingMore()) {
                            configListView(response);
                            if (ptrFrameLayout.isRefreshing()) {
                                // Ends the refresh animation only after the new rows are in the
                                // adapter.
                                ptrFrameLayout.refreshComplete();
                            }

                            if (!response.isLast()) {
                                DebugFlag.print(TAG, "不是最后");
                            }

                            if (!newsListView.hasOnLoadMoreListener()) {
                                DebugFlag.print(TAG, "没有footer");
                            }

                            // The load-more listener is installed only once, and only while more
                            // pages remain. After it has been removed on the last page, a later
                            // refresh that returns a non-last page adds it back.
                            if (!response.isLast() && !newsListView.hasOnLoadMoreListener()) {
                                newsListView.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
                                    @Override
                                    public void onLoadMore() {
                                        // Increments before the request, so requestListData asks
                                        // for the next page. The error paths decrement it again.
                                        currentPage++;
                                        requestListData();
                                    }
                                });
                            }
                        } else {
                            appendListView(response);

                            if (response.isLast()) {
                                // Removing the listener on the last page stops further load-more
                                // requests.
                                newsListView.removeOnLoadMoreListener();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Passing true switches the loading view to its failure state, the same
                        // value configListView uses when nothing could be shown.
                        loadingView.refreshLoadingView(true);
                        Toast.makeText(activity, error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        if (ptrFrameLayout.isRefreshing()) {
                            ptrFrameLayout.refreshComplete();
                        }
                        // Undoes the page increment from onLoadMore, so a retry asks for the same
                        // page.
                        if (newsListView.isLoadingMore()) {
                            currentPage--;
                            newsListView.onLoadMoreComplete();
                        }
                    }
                }
        );

        listRequest.setTag(TAG);
        engine.addToRequestQueue(listRequest);
    }

    private void configHeader(DBasePageModel result) {
        // A missing or unavailable result leaves the current header unchanged.
        if (result == null || !result.isAvailable()) {
            DebugFlag.print(TAG, "banner return null");
            return;
        }

        // The header view is added once. Later calls only update the adapter.
        if (newsListView.getHeaderViewsCount() == 0) {
            newsListView.addHeaderView(headerView);
        }

        ArrayList<News> newses = result.getList();
        for (News news : newses) {
            // Edits the response items in place before handing them to the header adapter.
            // replaceFirst treats its argument as a regular expression. Each item's getTitlePicUrl
            // must be non-null.
            news.setTitlePicUrl(news.getTitlePicUrl().replaceFirst(".thumb.jpg", ""));
        }

        // The header adapter is built once, with its click handler. Later results only replace its
        // data list.
        if (headerViewAdapter == null) {
            // Set adapter of the info frame
            headerViewAdapter = new InfiniteScrollViewPagerAdapter(getActivity(), result.getList());
            headerViewAdapter.setOnItemClickListener(new InfiniteScrollViewPagerAdapter.OnItemClickListener() {
                @Override
                public void OnClick(News news) {
                    DirectUtil.openNewsContentActivity(activity, news);
                }
            });
            headerView.setAdapter(headerViewAdapter);
        } else {
            /** Set the data to adapter */
            headerViewAdapter.setDataList(result.getList());
            headerViewAdapter.notifyDataSetChanged();
        }

        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }
    }

    private void configListView(DBasePageModel result) {
        if (result == null || !result.isAvailable()) {
            DebugFlag.print(TAG, "news return null");
            // 若网络未加载Banner，且新闻信息未加载成功，则显示失败页面
            if (headerViewAdapter == null || headerViewAdapter.getCount() == 0) {
                loadingView.refreshLoadingView(true);
            }
            return;
        }

        if (listAdapter == null) {
            // The first successful page creates the adapter and the item click handler. Later
            // first-page results, such as refreshes, replace the adapter's data.
            listAdapter = new NewsListAdapter(activity, result.getList());
            newsListView.setAdapter(listAdapter);
            newsListView.setOnItemClickListener(itemClickListener);
        } else {
            listAdapter.updateData(result.getList());
            listAdapter.notifyDataSetChanged();
        }

        // Hides the loading view and enables pull-to-refresh now that content exists.
        loadingView.setVisibility(View.GONE);
        ptrFrameLayout.setEnabled(true);
    }

    private void appendListView(DBasePageModel result) {
        if (result == null || !result.isAvailable()) {
            DebugFlag.print(TAG, "moreNews return null");
            // A failed load-more page moves the counter back and ends the footer's loading state,
            // so the user can try again.
            currentPage--;
            newsListView.onLoadMoreComplete();
            return;
        }

        listAdapter.addData(result.getList());
        listAdapter.notifyDataSetChanged();
        newsListView.onLoadMoreComplete();
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // ListView positions count header rows, so the header count is subtracted first. With
            // the banner added, position 1 maps to adapter item 0.
            News news = (News) listAdapter.getItem(position - newsListView.getHeaderViewsCount());
            if (news != null) {
                DirectUtil.openNewsContentActivity(activity, news);
            }
        }
    };

    private void removeRedundancy(ArrayList<News> projectorList) {
        // Keeps the first five items and removes the rest from the end. For example, 8 items lose
        // the last 3.
        if (projectorList.size() > 5) {
            int removeSize = projectorList.size() - 5;
            for (int i = 0; i < removeSize; i++) {
                projectorList.remove(projectorList.size() - 1);
            }
        }
    }

    private void removeDuplicate(ArrayList<News> normalList) {
        // Before the header adapter exists, nothing is filtered.
        if (headerViewAdapter == null) {
            return;
        }

        ArrayList<News> projectorList = headerViewAdapter.getDataList();
        if (projectorList == null || projectorList.isEmpty() || normalList == null || normalList.isEmpty()) {
            return;
        }

        // The loop walks a shallow copy because removing from the list being iterated would throw
        // ConcurrentModificationException.
        ArrayList<News> tmpList = (ArrayList<News>) normalList.clone();

        /** 过滤 */
        for (News normalNews : tmpList) {
            Map<String, Boolean> tags = normalNews.getTags();
            // Only items whose tags map holds true for the key "6" are checked. Items with no
            // tags, or a false or missing value, always stay.
            if (tags != null && Boolean.TRUE.equals(tags.get("6"))) {
                for (News projectorNews : projectorList) {
                    // Matches on news id and removes the list's own item object, so equal-id items
                    // without the tag are left in place.
                    if (normalNews.getNewsId().equals(projectorNews.getNewsId())) {
                        normalList.remove(normalNews);
                        // Stops at the first header match for this item.
                        break;
                    }
                }
            }
        }
    }
}

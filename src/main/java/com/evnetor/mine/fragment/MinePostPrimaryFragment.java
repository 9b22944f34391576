/*
 * Shows a paged list of posts fetched by MinePostRequest with false as its first argument, with
 * pull-to-refresh and load-more paging. Tapping a row opens that post's detail screen.
 * onCreateView sets up the views and issues the first requestData; refreshData resets currentPage
 * to 1, and the load-more listener advances it. A single success handler replaces the list through
 * configListView or appends through appendListView, depending on whether the list view is loading
 * more. The adapter and row click listener are created on the first valid page, and onStop cancels
 * every request carrying TAG.
 */
package com.evnetor.mine.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.evnetor.R;
import com.evnetor.common.BaseFragment;
import com.evnetor.mine.adapters.MinePostPrimaryListAdapter;
import com.evnetor.network.discuz.DBasePageModel;
import com.evnetor.network.model.MinePost;
import com.evnetor.network.request.MinePostRequest;
import com.evnetor.utils.DirectUtil;
import com.evnetor.views.LoadMoreListView;
import com.evnetor.views.LoadingView;

import in.srain.cube.views.ptr.PtrClassicDefaultHeader;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import qc.utillibrary.DebugFlag;

public class MinePostPrimaryFragment extends BaseFragment{
    /**
     * Used as the Volley tag on the list request so onStop can cancel it.
     */
    private static final String TAG = MinePostPrimaryFragment.class.toString();

    private PtrFrameLayout ptrFrameLayout;
    private LoadingView loadingView;
    private LoadMoreListView minePostPrimaryListView;
    /**
     * Null until the first valid page arrives. configListView creates it then and reuses it on
     * later refreshes.
     */
    private MinePostPrimaryListAdapter listAdapter;
    /**
     * 1-based page number. It is reset on refresh, incremented before each load-more, and rolled
     * back when a load-more fails or returns invalid data.
     */
    private int currentPage = 1;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_mine_post_primary, container, false);

        // 初始化 view
        // 下拉刷新 view
        PtrClassicDefaultHeader header = new PtrClassicDefaultHeader(activity);
        ptrFrameLayout = (PtrFrameLayout) rootView.findViewById(R.id.mine_post_primary_fragment_pull_refresh_frame);
        // Refresh fires on release after pulling 1.2 header heights against a resistance of 1.7.
        // The header stays during the refresh, and horizontal swipes do not start a pull.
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
                // Only a list scrolled to its top can be pulled down to refresh.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });
        // 列表 view
        minePostPrimaryListView = (LoadMoreListView) rootView.findViewById(R.id.mine_post_primary_fragment_list_view);
        // 加载中
        loadingView = (LoadingView) rootView.findViewById(R.id.mine_post_primary_fragment_loading);
        loadingView.setListener(new LoadingView.OnLoadingViewActionListener() {
            @Override
            public void onRetry(View v) {
                // Retry reuses currentPage rather than resetting it.
                requestData();
            }
        });

        // 加载数据
        requestData();

        return rootView;
    }

    @Override
    public void refreshData() {
        currentPage = 1;
        requestData();
    }

    /**
     * 刷新数据，可能是刷新，也可能是加载更多
     */
    private void requestData() {
        loadingView.refreshLoadingView(false);
        // Page size "20" with false as the first argument. One success listener handles both the
        // first load and load-more.
        MinePostRequest request = new MinePostRequest(false, String.valueOf(currentPage), "20", new com.android.volley.Response.Listener<DBasePageModel>() {
            @Override
            public void onResponse(DBasePageModel result) {
                // A response counts as load-more only if the list view is in its loading-more
                // state when it arrives; otherwise it replaces the list and, if more pages exist,
                // installs the load-more listener once. Example: page 1 that is not the last
                // installs it, a scroll to the end requests page 2, and an isLast() page 2 removes
                // it again.
                if (!minePostPrimaryListView.isLoadingMore()) {
                    configListView(result);
                    if (ptrFrameLayout.isRefreshing()) {
                        ptrFrameLayout.refreshComplete();
                    }
                    if (!result.isLast() && !minePostPrimaryListView.hasOnLoadMoreListener()) {
                        minePostPrimaryListView.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
                            @Override
                            public void onLoadMore() {
                                currentPage++;
                                requestData();
                            }
                        });
                    }
                } else {
                    appendListView(result);
                    if (result.isLast()) {
                        minePostPrimaryListView.removeOnLoadMoreListener();
                    }
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadingView.refreshLoadingView(true);
                if (ptrFrameLayout.isRefreshing()) {
                    ptrFrameLayout.refreshComplete();
                }
                // A failed load-more steps the page back by one, so the next scroll retries the
                // same page.
                if (minePostPrimaryListView.isLoadingMore()) {
                    currentPage--;
                    minePostPrimaryListView.onLoadMoreComplete();
                }
                Toast.makeText(activity, error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        });
        request.setTag(TAG);
        engine.addToRequestQueue(request);
    }

    /**
     * 刷新列表显示，刷新时使用
     */
    private void configListView(DBasePageModel result) {
        // 数据有效性验证
        if (result != null && result.isAvailable()) {
            // The adapter is built from the first valid list and attached together with the click
            // listener, so rows become clickable only once data has loaded.
            if (listAdapter == null) {
                listAdapter = new MinePostPrimaryListAdapter(activity, result.getList());
                minePostPrimaryListView.setAdapter(listAdapter);
                minePostPrimaryListView.setOnItemClickListener(itemClickListener);
            } else {
                listAdapter.updateData(result.getList());
                listAdapter.notifyDataSetChanged();
            }

            minePostPrimaryListView.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
            // Enables pull-to-refresh once a valid page is shown.
            ptrFrameLayout.setEnabled(true);
        } else { // 数据无效，显示失败页面
            DebugFlag.print(TAG, "mine post return null");

            loadingView.refreshLoadingView(true);

            // On invalid data the list is hidden and the loading view shows its failure state, so
            // old rows do not stay behind the error.
            loadingView.setVisibility(View.VISIBLE);
            minePostPrimaryListView.setVisibility(View.GONE);
        }
    }

    /**
     * append 列表显示，加载更多时调用
     */
    private void appendListView(DBasePageModel result) {
        if (result != null && result.isAvailable()) {
            listAdapter.addData(result.getList());
            listAdapter.notifyDataSetChanged();
            minePostPrimaryListView.onLoadMoreComplete();
        } else {
            DebugFlag.print(TAG, "more Post return null");
            // Rolls the page back so the next load-more asks for the same page. onLoadMoreComplete
            // ends the loading-more state in either branch.
            currentPage--;
            minePostPrimaryListView.onLoadMoreComplete();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels pending requests tagged TAG so their callbacks are not delivered after the
        // fragment stops.
        engine.cancel(TAG);
    }

    /**
     * 点击事件，跳转到帖子详细页
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // No header views are added here, so position indexes the adapter directly. The null
            // check skips a position with no item.
            MinePost item = (MinePost) listAdapter.getItem(position);
            if (item != null) {
                DirectUtil.openPostDetailActivity(activity, item.getId(), item.getTitle());
            }
        }
    };
}

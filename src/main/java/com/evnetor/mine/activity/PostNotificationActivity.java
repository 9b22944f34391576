/*
 * Shows a paged list of post notifications, ten per request, with pull-to-refresh, scroll paging,
 * and a loading view that takes the list's place when nothing can be shown. requestData sends
 * currentPage. A first or refreshed page goes through configListView, which creates the adapter
 * once and swaps its data after that, and a page loaded by scrolling goes through appendListView.
 * refreshData resets currentPage, the load-more listener raises it, and a failed load-more lowers
 * it. onStop cancels every request tagged TAG.
 */
package com.evnetor.mine.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evnetor.R;
import com.evnetor.common.BaseActivity;
import com.evnetor.mine.adapters.PostNotificationAdapter;
import com.evnetor.network.discuz.DBasePageModel;
import com.evnetor.network.request.PostNotificationRequest;
import com.evnetor.views.LoadMoreListView;
import com.evnetor.views.LoadingView;

import in.srain.cube.views.ptr.PtrClassicDefaultHeader;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import qc.utillibrary.DebugFlag;

public class PostNotificationActivity extends BaseActivity {

    /**
     * Tag shared by this screen's requests and its debug logs.
     */
    private final static String TAG = PostNotificationActivity.class.toString();
    
    private LoadingView loadingView;
    private PtrFrameLayout ptrFrameLayout;
    private LoadMoreListView postNotificationListView;
    private PostNotificationAdapter listAdapter;
    
    /**
     * Next page to request, starting at 1.
     */
    private int currentPage = 1;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_notification);
        initTopDefault(true);
        toolbarTitle.setText("帖子相关");
        
        PtrClassicDefaultHeader header = new PtrClassicDefaultHeader(this);
        ptrFrameLayout = (PtrFrameLayout) findViewById(R.id.post_notification_activity_pull_refresh_frame);
        // Pull tuning: 1.7 resistance, refresh once the pull passes 1.2 times the header height,
        // fired on release; the close animations take 200 ms and 600 ms.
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
                // A pull starts only when the list is at its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });
        
        postNotificationListView = (LoadMoreListView) findViewById(R.id.post_notification_activity_list_view);
        loadingView = (LoadingView) findViewById(R.id.post_notification_activity_loading);
        // Retry requests the current page again without resetting it.
        loadingView.setListener(new LoadingView.OnLoadingViewActionListener() {
            @Override
            public void onRetry(View v) {
                requestData();
            }
        });
        
        requestData();
    }
    
    @Override
    protected void refreshData() {
        // Page 1 again, so the response replaces the list.
        currentPage = 1;
        requestData();
    }
    
    private void requestData() {
        // Clear the loading view's error state before each request.
        loadingView.refreshLoadingView(false);
        
        PostNotificationRequest request = new PostNotificationRequest(db, String.valueOf(currentPage), "10", 
                new Response.Listener<DBasePageModel>() {
                    @Override
                    public void onResponse(DBasePageModel response) {
                        // The first listener draws only a first page, and only when no pull
                        // refresh is in progress.
                        if(currentPage == 1 && !ptrFrameLayout.isRefreshing()) {
                            configListView(response);
                        }
                    }
                },
                new Response.Listener<DBasePageModel>() {
                    @Override
                    public void onResponse(DBasePageModel response) {
                        // A first or refreshed page replaces the list; a page loaded by scrolling
                        // is appended.
                        if(!postNotificationListView.isLoadingMore()) {
                            configListView(response);
                            if(ptrFrameLayout.isRefreshing()) {
                                ptrFrameLayout.refreshComplete();
                            }
                            // Attach the load-more listener only once, and only while more pages
                            // remain.
                            if(!response.isLast() && !postNotificationListView.hasOnLoadMoreListener()) {
                                postNotificationListView.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
                                    @Override
                                    public void onLoadMore() {
                                        // Raised before the request; failures step it back.
                                        currentPage++;
                                        requestData();
                                    }
                                });
                            }
                        }else{
                            appendListView(response);
                            if(response.isLast()) { // 加载完成
                                postNotificationListView.removeOnLoadMoreListener();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failure shows the loading view's error state and its retry action.
                        loadingView.refreshLoadingView(true);
                        Toast.makeText(PostNotificationActivity.this, error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        if(ptrFrameLayout.isRefreshing()) {
                            ptrFrameLayout.refreshComplete();
                        }
                        if(postNotificationListView.isLoadingMore()) {
                            // Example: page 3 fails after a scroll, currentPage goes from 3 back
                            // to 2, and the next scroll asks for page 3 again.
                            currentPage--;
                            postNotificationListView.onLoadMoreComplete();
                        }
                    }
                });
        request.setTag(TAG);
        engine.addToRequestQueue(request);
    }
    
    private void configListView(DBasePageModel result) {
        if(result!=null && result.isAvailable()) {
            // The adapter is created once, from the first usable page, and updated after that.
            if(listAdapter==null) {
                listAdapter = new PostNotificationAdapter(PostNotificationActivity.this, result.getList());
                postNotificationListView.setAdapter(listAdapter);
            }else{
                listAdapter.updateData(result.getList());
                listAdapter.notifyDataSetChanged();
            }
            // On success the list replaces the loading view.
            loadingView.setVisibility(View.GONE);
            postNotificationListView.setVisibility(View.VISIBLE);
            ptrFrameLayout.setEnabled(true);
        }else{
            DebugFlag.print(TAG, "post notification return null");
            // On failure the loading view, in its error state, replaces the list, and retry
            // reloads currentPage.
            loadingView.refreshLoadingView(true);
            loadingView.setVisibility(View.VISIBLE);
            postNotificationListView.setVisibility(View.GONE);
        }
    }
    
    private void appendListView(DBasePageModel result) {
        if(result!=null && result.isAvailable()) {
            listAdapter.addData(result.getList());
            listAdapter.notifyDataSetChanged();
            postNotificationListView.onLoadMoreComplete();
        }else{
            DebugFlag.print(TAG, "more post notification return null");
            // Step back so the failed page is requested again on the next scroll.
            currentPage--;
            postNotificationListView.onLoadMoreComplete();
        }
    }
  
    @Override
    protected void onStop() {
        // Cancel pending requests before the base class stops.
        engine.cancel(TAG);
        super.onStop();
    }
}

/*
 * Shows a paged friend list, ten per request, with pull-to-refresh, scroll paging, and chat and
 * unfollow actions for each friend. requestData sends currentPage, and its callbacks route each
 * result: a first or refreshed page goes through configListView, which creates the adapter or
 * replaces its data, and a page loaded by scrolling goes through appendListView. currentPage is
 * the shared cursor: refreshData resets it to 1, the load-more listener raises it before each
 * request, and a failed load-more lowers it again. Every request carries TAG, so onStop can cancel
 * them together.
 */
package com.evnetor.mine.activity;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evnetor.R;
import com.evnetor.common.BaseActivity;
import com.evnetor.mine.adapters.MineFriendListAdapter;
import com.evnetor.network.discuz.DBasePageModel;
import com.evnetor.network.model.Friend;
import com.evnetor.network.request.FriendStopFollowRequest;
import com.evnetor.network.request.MineFriendListRequest;
import com.evnetor.utils.DirectUtil;
import com.evnetor.views.LoadMoreListView;
import com.evnetor.views.LoadingView;

import in.srain.cube.views.ptr.PtrClassicDefaultHeader;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import qc.utillibrary.DebugFlag;

public class MineFriendActivity extends BaseActivity {

    /**
     * Tag for every request this screen queues and for its debug logs; onStop cancels by it.
     */
    private final static String TAG = MineFriendActivity.class.toString();
    
    private PtrFrameLayout ptrFrameLayout;
    private LoadMoreListView friendListView;
    private MineFriendListAdapter listAdapter;
    private LoadingView loadingView;
    
    /**
     * Page number sent with the next request, starting at 1; only refreshData, the load-more
     * listener and the rollback paths on failure change it.
     */
    private int currentPage = 1;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine_friend);
        initTopDefault(true);
        toolbarTitle.setText("我的好友");
        
        PtrClassicDefaultHeader header = new PtrClassicDefaultHeader(this);
        ptrFrameLayout = (PtrFrameLayout) findViewById(R.id.mine_friend_activity_pull_refresh_frame);
        // Pull tuning: a resistance of 1.7 slows the drag, and refresh fires once the pull reaches
        // 1.2 times the header height.
        ptrFrameLayout.setResistance(1.7f);
        ptrFrameLayout.setRatioOfHeaderHeightToRefresh(1.2f);
        // Close animations in milliseconds: 200 for the content and 600 for the header.
        ptrFrameLayout.setDurationToClose(200);
        ptrFrameLayout.setDurationToCloseHeader(600);
        // With false, the refresh fires when the finger is released rather than while it is still
        // pulling.
        ptrFrameLayout.setPullToRefresh(false);
        // Keeps the header shown for the whole refresh, until a response or error callback calls
        // refreshComplete.
        ptrFrameLayout.setKeepHeaderWhenRefresh(true);
        ptrFrameLayout.disableWhenHorizontalMove(true);
        ptrFrameLayout.setHeaderView(header);
        ptrFrameLayout.addPtrUIHandler(header);
        // A pull that starts a refresh reloads from page 1 through refreshData.
        ptrFrameLayout.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                refreshData();
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Allows a pull only when the list is scrolled to its top, so a drag on a scrolled
                // list still scrolls it.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });
        
        friendListView = (LoadMoreListView) findViewById(R.id.mine_friend_activity_list_view);
        
        loadingView = (LoadingView) findViewById(R.id.mine_friend_activity_loading);
        // Retry requests currentPage again without resetting it.
        loadingView.setListener(new LoadingView.OnLoadingViewActionListener() {
            @Override
            public void onRetry(View v) {
                requestData();
            }
        });
        
        // The first load runs at page 1 with no refresh in progress, so both response listeners
        // may draw it.
        requestData();
    }
    
    @Override
    protected void refreshData() {
        // Reset before requesting so the response replaces the list instead of being appended; a
        // load-more listener that is already attached stays attached.
        currentPage = 1;
        requestData();
    }
    
    private void requestData() {
        // Puts the loading view back into its non-error state (false) before each request; the
        // error paths pass true.
        loadingView.refreshLoadingView(false);
        
        // The page size is fixed at 10 and sent as a string along with the page number.
        MineFriendListRequest request = new MineFriendListRequest(db, String.valueOf(currentPage), "10", 
                new Response.Listener<DBasePageModel>() {
                    @Override
                    public void onResponse(DBasePageModel response) {
                        // The first listener draws only page 1, and only when no pull refresh is
                        // running, so it never touches a refresh or an appended page.
                        if(currentPage == 1 && !ptrFrameLayout.isRefreshing()) {
                            configListView(response);
                        }
                    }
                },
                new Response.Listener<DBasePageModel>() {
                    @Override
                    public void onResponse(DBasePageModel response) {
                        // isLoadingMore tells the two kinds of request apart: false means a first
                        // load or a pull refresh, which replaces the list, and true means a page
                        // started by scrolling, which is appended.
                        if(!friendListView.isLoadingMore()) {
                            configListView(response);
                            if(ptrFrameLayout.isRefreshing()) {
                                ptrFrameLayout.refreshComplete();
                            }
                            // The listener is attached once, and only while more pages remain; the
                            // hasOnLoadMoreListener check stops a later refresh from stacking a
                            // second one.
                            if(!response.isLast() && !friendListView.hasOnLoadMoreListener()) {
                                friendListView.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
                                    @Override
                                    public void onLoadMore() {
                                        // Advance the cursor before requesting; if that page
                                        // fails, the error listener or appendListView steps it
                                        // back.
                                        currentPage++;
                                        requestData();
                                    }
                                });
                            }
                        }else{
                            appendListView(response);
                            // Removing the listener after the last page stops further scroll
                            // requests until a refresh attaches it again.
                            if(response.isLast()) { // 加载完成
                                friendListView.removeOnLoadMoreListener();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Any failure switches the loading view to its error state, which offers
                        // the retry action.
                        loadingView.refreshLoadingView(true);
                        Toast.makeText(MineFriendActivity.this, error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        if(ptrFrameLayout.isRefreshing()) {
                            ptrFrameLayout.refreshComplete();
                        }
                        // Example: scrolling from page 1 raises currentPage to 2; if page 2 fails
                        // it drops back to 1, so the next scroll asks for page 2 again.
                        if(friendListView.isLoadingMore()) {
                            currentPage--;
                            friendListView.onLoadMoreComplete();
                        }
                    }
                });
        request.setTag(TAG);
        engine.addToRequestQueue(request);
    }
    
    private void configListView(DBasePageModel result) {
        // A null or unavailable result leaves the current list alone and shows the loading view's
        // error state.
        if(result!=null && result.isAvailable()) {
            // The adapter is built once, from the first usable page; later fresh pages only swap
            // its data.
            if(listAdapter==null) {
                listAdapter = new MineFriendListAdapter(MineFriendActivity.this, result.getList(), new MineFriendListAdapter.OnActionListener() {
                    @Override
                    public void onSendMessageAction(Friend friend) {
                        DirectUtil.openChatActivity(MineFriendActivity.this, friend);
                    }

                    @Override
                    public void onStopFollowAction(final Friend friend) {
                        // Unfollowing asks for confirmation first; only the positive button sends
                        // the request.
                        new MaterialDialog.Builder(MineFriendActivity.this).title("删除好友")
                                .content("确定要删除好友吗？")
                                .positiveText("确定")
                                .negativeText("取消")
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull final MaterialDialog dialog, @NonNull DialogAction which) {
                                        showLoadingDialog("正在删除好友...");
                                        
                                        FriendStopFollowRequest request = new FriendStopFollowRequest(friend.getId(), 
                                                new Response.Listener() {
                                                    @Override
                                                    public void onResponse(Object response) {
                                                        hideLoadingDialog();
                                                        // Reloading from page 1 drops the removed friend
                                                        // from the list.
                                                        refreshData();
                                                        Toast.makeText(MineFriendActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
                                                    }
                                                },
                                                new Response.ErrorListener() {
                                                    @Override
                                                    public void onErrorResponse(VolleyError error) {
                                                        hideLoadingDialog();
                                                        Toast.makeText(MineFriendActivity.this, error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                        // Tagged like the list requests, so onStop cancels a
                                        // pending delete as well.
                                        request.setTag(TAG);
                                        engine.addToRequestQueue(request);
                                    }
                                })
                                .show();
                    }
                });
                friendListView.setAdapter(listAdapter);
                friendListView.setOnItemClickListener(itemClickListener);
            }else{
                listAdapter.updateData(result.getList());
                listAdapter.notifyDataSetChanged();
            }
            // Hides the loading view and turns pull-to-refresh on once a page has been shown.
            loadingView.setVisibility(View.GONE);
            ptrFrameLayout.setEnabled(true);
        }else{
            DebugFlag.print(TAG, "mine friend return null");
            loadingView.refreshLoadingView(true);
        }
    }
    
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            
        }
    };
    
    private void appendListView(DBasePageModel result) {
        if(result!=null && result.isAvailable()) {
            // Adds the page's items after the current ones, then clears the list's loading-more
            // state so the next scroll can start another page.
            listAdapter.addData(result.getList());
            listAdapter.notifyDataSetChanged();
            friendListView.onLoadMoreComplete();
        }else{
            DebugFlag.print(TAG, "more mine friend return null");
            // No usable data: step the cursor back so the same page is asked for on the next
            // scroll.
            currentPage--;
            friendListView.onLoadMoreComplete();
        }
    }
  
    @Override
    protected void onStop() {
        super.onStop();
        // Cancels every pending request tagged TAG, list and delete alike, so their callbacks do
        // not run after the screen stops.
        engine.cancel(TAG);
    }
}

/*
 * Shows a message list whose click handler treats positions 1 to 4 as links to separate
 * notification screens and positions from 6 on as chat notifications, which load ten per page. A
 * tapped chat item's author id is looked up through UserDetailRequest, and the chat screen opens
 * only after that lookup succeeds. Paging works as follows: requestData sends currentPage,
 * configListView replaces the adapter data for a first or refreshed page, appendListView adds a
 * page loaded by scrolling, and a failed load-more steps currentPage back. All requests are tagged
 * with TAG and cancelled in onStop.
 */
package com.evnetor.mine.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evnetor.R;
import com.evnetor.common.BaseActivity;
import com.evnetor.mine.adapters.MineNotificationListAdapter;
import com.evnetor.network.discuz.DBasePageModel;
import com.evnetor.network.model.ChatNotification;
import com.evnetor.network.model.Friend;
import com.evnetor.network.request.ChatNotificationRequest;
import com.evnetor.network.request.UserDetailRequest;
import com.evnetor.utils.DirectUtil;
import com.evnetor.views.LoadMoreListView;

import in.srain.cube.views.ptr.PtrClassicDefaultHeader;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import org.json.JSONException;
import org.json.JSONObject;

import qc.utillibrary.DebugFlag;

public class MineNotificationActivity extends BaseActivity {

    /**
     * Request and log tag; onStop cancels every request that carries it.
     */
    private final static String TAG = MineNotificationActivity.class.toString();
    
    private PtrFrameLayout ptrFrameLayout;
    private LoadMoreListView notificationListView;
    private MineNotificationListAdapter adapter;
    
    /**
     * Page of chat notifications to request next, starting at 1.
     */
    private int currentPage = 1;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine_notification);
        initTopDefault(true);
        toolbarTitle.setText("我的消息");
        
        PtrClassicDefaultHeader header = new PtrClassicDefaultHeader(this);
        ptrFrameLayout = (PtrFrameLayout) findViewById(R.id.mine_notification_activity_pull_refresh_frame);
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
                // A pull is allowed only when the list sits at its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });
        
        notificationListView = (LoadMoreListView) findViewById(R.id.mine_notification_activity_list_view);

        // The adapter exists before any data arrives, so configListView only ever updates it.
        adapter = new MineNotificationListAdapter(this);
        notificationListView.setAdapter(adapter);
        notificationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions 1 to 4 open fixed screens; every other position falls to the default
                // branch.
                switch(position) {
                    case 1: {
                        DirectUtil.openServerNotificationActivity(MineNotificationActivity.this);
                        break;
                    }
                    case 2: {
                        DirectUtil.openFriendNotificationActivity(MineNotificationActivity.this);
                        break;
                    }
                    case 3: {
                        DirectUtil.openPostNotificationActivity(MineNotificationActivity.this);
                        break;
                    }
                    case 4: {
                        DirectUtil.openRewardNotificationActivity(MineNotificationActivity.this);
                        break;
                    }
                    default: {
                        // Position n maps to adapter item n - 6, so positions 0 and 5 give a
                        // negative index and do nothing. Example: tapping position 7 reads item 1.
                        if(position - 6 < 0) { //防止数组越界
                            return;
                        }
                        ChatNotification notification = (ChatNotification) adapter.getItem(position - 6);
                        // The chat needs a full user record, so openChat first fetches it using
                        // the notification's getAuthorIdMessageTo value.
                        openChat(notification.getAuthorIdMessageTo());
                        break;
                    }
                }
            }
        });
        
        requestData();
    }
    
    @Override
    protected void refreshData() {
        // Back to page 1 so the response replaces the list.
        currentPage = 1;
        requestData();
    }
    
    private void requestData() {
        ChatNotificationRequest request = new ChatNotificationRequest(db, String.valueOf(currentPage), "10", 
                new Response.Listener<DBasePageModel>() {
                    @Override
                    public void onResponse(DBasePageModel response) {
                        // The first listener draws only an initial page 1, and only while no pull
                        // refresh is running.
                        if(currentPage == 1 && !ptrFrameLayout.isRefreshing()) {
                            configListView(response);
                        }
                    }
                },
                new Response.Listener<DBasePageModel>() {
                    @Override
                    public void onResponse(DBasePageModel response) {
                        // When nothing is loading more, this is a first load or a pull refresh,
                        // and its page replaces the list.
                        if(!notificationListView.isLoadingMore()) {
                            configListView(response);
                            if(ptrFrameLayout.isRefreshing()) {
                                ptrFrameLayout.refreshComplete();
                            }
                            // Attach the load-more listener only once, and only while more pages
                            // exist.
                            if(!response.isLast() && !notificationListView.hasOnLoadMoreListener()) {
                                notificationListView.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
                                    @Override
                                    public void onLoadMore() {
                                        // Raised before the request; the failure paths step it
                                        // back.
                                        currentPage++;
                                        requestData();
                                    }
                                });
                            }
                        }else{
                            appendListView(response);
                            // Removing the listener stops scroll paging after the final page.
                            if(response.isLast()) { // 加载完成
                                notificationListView.removeOnLoadMoreListener();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // This screen has no loading view, so a failure shows only the toast and
                        // ends any refresh or load-more.
                        Toast.makeText(MineNotificationActivity.this, error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        if(ptrFrameLayout.isRefreshing()) {
                            ptrFrameLayout.refreshComplete();
                        }
                        // Rolls back the page raised by onLoadMore so the next scroll retries it.
                        if(notificationListView.isLoadingMore()) {
                            currentPage--;
                            notificationListView.onLoadMoreComplete();
                        }
                    }
                });
        request.setTag(TAG);
        engine.addToRequestQueue(request);
    }
    
    private void configListView(DBasePageModel result) {
        // A bad result is only logged; the list keeps what it had.
        if(result!=null && result.isAvailable()) {
            adapter.updateData(result.getList());
            adapter.notifyDataSetChanged();
            // Pull-to-refresh is turned on once a page has been shown.
            ptrFrameLayout.setEnabled(true);
        }else{
            DebugFlag.print(TAG, "chat notification return null");
        }
    }
    
    private void appendListView(DBasePageModel result) {
        if(result!=null && result.isAvailable()) {
            adapter.addData(result.getList());
            adapter.notifyDataSetChanged();
            notificationListView.onLoadMoreComplete();
        }else{
            DebugFlag.print(TAG, "more chat notification return null");
            // Undo the increment so the same page is requested next time.
            currentPage--;
            notificationListView.onLoadMoreComplete();
        }
    }

    private void openChat(final String id) {
        // The dialog stays up until one of the two callbacks hides it.
        showLoadingDialog("正在获取对方用户信息...");
        UserDetailRequest request = new UserDetailRequest(id, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                hideLoadingDialog();
                try {
                    // The response is cast to String and parsed as JSON; uid, username and field2
                    // fill the friend's id, user name and nickname.
                    JSONObject obj = new JSONObject((String)response);
                    Friend friend = new Friend();
                    friend.setId(obj.getString("uid"));
                    friend.setUserName(obj.getString("username"));
                    friend.setNickName(obj.getString("field2"));
                    DirectUtil.openChatActivity(MineNotificationActivity.this, friend);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideLoadingDialog();
                Toast.makeText(MineNotificationActivity.this, error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        });
        request.setTag(TAG);
        engine.addToRequestQueue(request);
    }
    
    @Override
    protected void onStop() {
        // Cancels pending list and user-detail requests before the base class stops.
        engine.cancel(TAG);
        
        super.onStop();
    }
}

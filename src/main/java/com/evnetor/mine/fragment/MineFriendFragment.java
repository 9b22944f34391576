/*
 * Shows a paged friend list with pull-to-refresh, load-more paging and a header row that opens the
 * friend-notification screen. onCreateView builds the views and issues the first requestData.
 * refreshData resets currentPage to 1, and the load-more listener advances it. The response
 * handlers choose between replacing the list (configListView) and appending to it (appendListView)
 * from the list view's loading-more state. onResume checks for pending friend notifications to
 * toggle a flag in the header, and each row can open a chat or, after confirmation, unfollow the
 * friend and reload. Every request carries TAG so that onStop can cancel them together.
 */
package com.evnetor.mine.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.VolleyError;
import com.evnetor.R;
import com.evnetor.common.BaseFragment;
import com.evnetor.im.IMUtil;
import com.evnetor.mine.adapters.MineFriendListAdapter;
import com.evnetor.network.discuz.DBasePageModel;
import com.evnetor.network.model.Friend;
import com.evnetor.network.request.FriendNotificationRequest;
import com.evnetor.network.request.FriendStopFollowRequest;
import com.evnetor.network.request.MineFriendListRequest;
import com.evnetor.utils.DirectUtil;
import com.evnetor.views.LoadMoreListView;
import com.evnetor.views.LoadingView;

import in.srain.cube.views.ptr.PtrClassicDefaultHeader;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;

import qc.utillibrary.DebugFlag;

/**
 * 个人好友列表的 fragment
 */
public class MineFriendFragment extends BaseFragment {
    /**
     * Class.toString() gives "class " plus the full class name, which is distinct per fragment
     * class. It is set as the Volley tag on every request here, so onStop can cancel them all in
     * one call.
     */
    private static final String TAG = MineFriendFragment.class.toString();

    // 列表相关 UI
    private LoadingView loadingView;
    private PtrFrameLayout ptrFrameLayout;
    private LoadMoreListView friendListView;
    private MineFriendListAdapter listAdapter;
    private View headerView;

    /**
     * 1-based page number sent with the next list request. It is reset to 1 on refresh,
     * incremented before a load-more request, and decremented again when that request fails or
     * returns invalid data, so the next attempt asks for the same page.
     */
    private int currentPage = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_mine_friend, container, false);

        /** 初始化 view **/
        // 下拉刷新 view
        PtrClassicDefaultHeader header = new PtrClassicDefaultHeader(activity);
        ptrFrameLayout = (PtrFrameLayout) rootView.findViewById(R.id.mine_friend_fragment_pull_refresh_frame);
        // Resistance 1.7 damps the drag, and a refresh fires once the header is pulled to 1.2
        // times its height. With setPullToRefresh(false) it fires on release rather than mid-pull,
        // the header stays visible while refreshing, and horizontal swipes do not start a pull.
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
                // A pull is allowed only when the list is scrolled to its top, so ordinary upward
                // scrolling inside the list is not taken as a refresh gesture.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });
        // 列表 view
        friendListView = (LoadMoreListView) rootView.findViewById(R.id.mine_friend_fragment_list_view);
        // Inflated without a parent and added as a list header, so it takes position 0 and shifts
        // every friend row by getHeaderViewsCount() in click positions. onResume later looks up
        // the new-friend flag inside it.
        headerView = inflater.inflate(R.layout.listview_header_mine_friend, null);
        friendListView.addHeaderView(headerView);
        // Starts with an empty list; configListView and appendListView fill this same adapter on
        // every load.
        listAdapter = new MineFriendListAdapter(activity, new ArrayList<Friend>(), new MineFriendListAdapter.OnActionListener() {
            @Override
            public void onSendMessageAction(Friend friend) {
                IMUtil.getInstance().chatWithUser(MineFriendFragment.this.activity, friend);
            }

            @Override
            public void onStopFollowAction(final Friend friend) {
                new MaterialDialog.Builder(activity)
                        .title("删除好友")
                        .content("确定要删除好友吗？")
                        .positiveText("确定")
                        .negativeText("取消")
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // The loading dialog is shown before queueing and hidden in both
                                // the success and error callbacks, so either outcome closes it.
                                activity.showLoadingDialog("正在删除好友...");
                                FriendStopFollowRequest request = new FriendStopFollowRequest(
                                        friend.getId(),
                                        new com.android.volley.Response.Listener() {
                                            @Override
                                            public void onResponse(Object object) {
                                                activity.hideLoadingDialog();
                                                // Reloads from page 1 so the removed friend
                                                // disappears and paging restarts.
                                                refreshData();
                                                Toast.makeText(activity, "删除成功", Toast.LENGTH_SHORT).show();
                                            }
                                        },
                                        new com.android.volley.Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                activity.hideLoadingDialog();
                                                Toast.makeText(activity, error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                );
                                // Carries the shared tag, so leaving the screen cancels a pending
                                // unfollow along with the list requests.
                                request.setTag(TAG);
                                engine.addToRequestQueue(request);
                            }
                        })
                        .show();
            }
        });
        friendListView.setAdapter(listAdapter);
        friendListView.setOnItemClickListener(itemClickListener);
        // 加载中
        loadingView = (LoadingView) rootView.findViewById(R.id.mine_friend_fragment_loading);
        loadingView.setListener(new LoadingView.OnLoadingViewActionListener() {
            @Override
            public void onRetry(View v) {
                // Retry keeps the current page number instead of resetting it.
                requestData();
            }
        });

        // 加载数据
        requestData();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // 查询是否有新好友来
        FriendNotificationRequest request = new FriendNotificationRequest(
                null,
                "1",
                "5",
                null,
                new com.android.volley.Response.Listener<DBasePageModel>() {
                    @Override
                    public void onResponse(DBasePageModel response) {
                        TextView newFlag = (TextView) headerView.findViewById(R.id.listview_header_mine_friend_new_flag);
                        // The request asks for page "1" with size "5". Any non-empty list shows
                        // the red flag, and a null or empty list hides it, so the flag is
                        // recomputed on every resume.
                        boolean isShowRedFlag = (response.getList() != null && response.getList().size() > 0);
                        newFlag.setVisibility(isShowRedFlag ? View.VISIBLE : View.GONE);
                    }
                },
                null
        );
        request.setTag(TAG);
        engine.addToRequestQueue(request);
    }

    @Override
    public void refreshData() {
        // Starting again at page 1 means the success handler replaces rather than appends, since
        // the list view is not loading more.
        currentPage = 1;
        requestData();
    }

    /**
     * 刷新数据，可能是刷新，也可能是加载更多
     */
    private void requestData() {
        // Puts the loading view back out of its failure state before each request; the error
        // handler switches it back with refreshLoadingView(true).
        loadingView.refreshLoadingView(false);
        // Built with db, the page number and a page size of "10". It takes two success listeners
        // before the error listener.
        MineFriendListRequest request = new MineFriendListRequest(db, String.valueOf(currentPage), "10", new com.android.volley.Response.Listener<DBasePageModel>() {
            @Override
            public void onResponse(DBasePageModel result) {
                // This listener fills the list only for page 1 while no pull-to-refresh is
                // running, so it never overwrites appended pages or a refresh in progress. The
                // next listener does the full paging work.
                if (currentPage == 1 && !ptrFrameLayout.isRefreshing()) {
                    configListView(result);
                }
            }
        }, new com.android.volley.Response.Listener<DBasePageModel>() {
            @Override
            public void onResponse(DBasePageModel result) {
                // Whether a response belongs to a load-more is read from the list view's state
                // when it arrives. Example: the first load returns page 1 of several, replaces the
                // list, and, since isLast() is false, installs the load-more listener. Scrolling
                // to the end then sets currentPage to 2, and that reply is appended.
                if (!friendListView.isLoadingMore()) {
                    configListView(result);
                    if (ptrFrameLayout.isRefreshing()) {
                        ptrFrameLayout.refreshComplete();
                    }
                    // hasOnLoadMoreListener() keeps repeated refreshes from installing a second
                    // listener.
                    if (!result.isLast() && !friendListView.hasOnLoadMoreListener()) {
                        friendListView.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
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
                        // Once the last page has been appended, removing the listener stops
                        // further load-more requests.
                        friendListView.removeOnLoadMoreListener();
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
                // A failed load-more rolls currentPage back, for example from 3 to 2, so the next
                // scroll asks for page 3 again. It also clears the list view's loading-more state.
                if (friendListView.isLoadingMore()) {
                    currentPage--;
                    friendListView.onLoadMoreComplete();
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
            // Hands the adapter this page's items through updateData; the header row added to the
            // list view is unaffected.
            listAdapter.updateData(result.getList());
            listAdapter.notifyDataSetChanged();

            loadingView.setVisibility(View.GONE);
            // Enables pull-to-refresh once a valid page has been shown.
            ptrFrameLayout.setEnabled(true);
        } else { // 数据无效，显示失败页面
            DebugFlag.print(TAG, "mine friend return null");
            loadingView.refreshLoadingView(true);
        }
    }

    /**
     * append 列表显示，加载更多时调用
     */
    private void appendListView(DBasePageModel result) {
        if (result != null && result.isAvailable()) {
            listAdapter.addData(result.getList());
            listAdapter.notifyDataSetChanged();
            friendListView.onLoadMoreComplete();
        } else {
            DebugFlag.print(TAG, "more mine friend return null");
            // Invalid data on a load-more rolls the page back just like a network failure does.
            // onLoadMoreComplete runs in both branches to end the list view's loading-more state.
            currentPage--;
            friendListView.onLoadMoreComplete();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels every request tagged TAG (list, notification and unfollow alike), so Volley does
        // not deliver their callbacks after the fragment stops.
        engine.cancel(TAG);
    }

    /**
     * listView 点击事件，点击列表头部时跳转到好友通知页
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            DebugFlag.print(TAG, position - friendListView.getHeaderViewsCount() + "");
            // Header rows come first in positions. With the one header added above, tapping it
            // gives position 0 and index -1, which opens the notification screen; friend rows
            // (index 0 and up) do nothing here.
            int index = position - friendListView.getHeaderViewsCount();
            if (index < 0) {
                DirectUtil.openFriendNotificationActivity(activity);
            }
        }
    };
}

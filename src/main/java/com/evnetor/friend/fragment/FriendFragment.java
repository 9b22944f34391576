/*
 * Shows a paged list of other users with pull-to-refresh and scroll-to-load-more, plus a drop-down
 * panel for searching by age range, sex and region. onCreateView wires the toolbar, refresh frame,
 * loading view and panel, then calls requestData. requestData asks either for the default list or
 * for a condition search, depending on isUserSearch. Responses reach networkResponseListener,
 * which replaces the list through configListView or appends through appendListView depending on
 * whether a load-more is running. currentPage is the shared page counter that refresh, load-more
 * and error handling all adjust. Row actions first pass through checkPermission, which can lead on
 * to joinFriend.
 */
package com.evnetor.friend.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bigkoo.pickerview.OptionsPopupWindow;
import com.evnetor.MainApplication;
import com.evnetor.R;
import com.evnetor.common.BaseFragment;
import com.evnetor.friend.adapters.FriendConditionListAdapter;
import com.evnetor.friend.adapters.FriendListAdapter;
import com.evnetor.im.IMUtil;
import com.evnetor.network.discuz.DBasePageModel;
import com.evnetor.network.model.City;
import com.evnetor.network.model.DUser;
import com.evnetor.network.model.Friend;
import com.evnetor.network.model.Province;
import com.evnetor.network.request.FriendFollowRequest;
import com.evnetor.network.request.FriendSearchRequest;
import com.evnetor.network.request.UserUpdateRequest;
import com.evnetor.utils.AccountUtil;
import com.evnetor.utils.DirectUtil;
import com.evnetor.views.LoadMoreListView;
import com.evnetor.views.LoadingView;

import in.srain.cube.views.ptr.PtrClassicDefaultHeader;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;

import qc.utillibrary.DebugFlag;
import qc.utillibrary.StringUtil;

public class FriendFragment extends BaseFragment {

    /**
     * Used both as the log tag and as the request tag that onDestroy cancels by.
     */
    private static final String TAG = FriendFragment.class.toString();
    /**
     * True once the panel is shown or starting to show; set true when the fall-in starts from the
     * menu and again when it ends, and false only when a fall-out ends.
     */
    private boolean isConditionShow = false;
    /**
     * True from the start to the end of either panel animation; the menu ignores taps while it is
     * set, so two animations never overlap.
     */
    private boolean isAnimating = false;
    private View friendConditionView;
    private Animation fallIn;
    private Animation fallOut;

    private LoadMoreListView friendListView;
    private FriendListAdapter listAdapter;

    private PtrFrameLayout ptrFrameLayout;
    /**
     * One-based page number. refreshData resets it to 1, the load-more listener raises it before
     * each request, and a failed or empty further page lowers it again so that the next load-more
     * asks for the same page.
     */
    private int currentPage = 1;

    /**
     * Covers the list while a search loads or after a failure; its retry button calls requestData
     * with the current page and mode.
     */
    private LoadingView loadingView;

    //Friend search parameters
    private boolean isUserSearch = false;
    /**
     * Rebuilt each time the age row is tapped and kept as fields so the picker callback can turn
     * the chosen indices back into strings; ageMaxList.get(i) is the second column shown for
     * ageMinList.get(i).
     */
    private ArrayList<String> ageMinList;
    private ArrayList<ArrayList<String>> ageMaxList;
    /**
     * Holds the chosen search conditions; a null or empty value means "unlimited". requestData
     * reads them only in condition-search mode.
     */
    FriendConditionListAdapter conditionListAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View friendFragmentView = inflater.inflate(R.layout.fragment_friend, container, false);
        MainApplication.configStatusBar(activity, friendFragmentView);

        Toolbar toolbar = (Toolbar) friendFragmentView.findViewById(R.id.common_toolbar);
        // Only the search item is handled. A tap hides the panel if it is showing and drops it in
        // otherwise; nothing happens while an animation runs.
        toolbar.inflateMenu(R.menu.menu_friend);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.action_search) {
                    if (!isAnimating) {
                        if (isConditionShow) {
                            friendConditionView.startAnimation(fallOut);
                        } else {
                            friendConditionView.startAnimation(fallIn);
                            isConditionShow = true;
                        }
                    }
                }
                // Returns true for every item, so any menu click counts as handled here.
                return true;
            }
        });

        TextView titleTextView = (TextView) toolbar.findViewById(R.id.common_toolbar_title);
        titleTextView.setText(R.string.tab_friend);

        //Config PtrFrameLayout
        PtrClassicDefaultHeader header = new PtrClassicDefaultHeader(getActivity());
        // The same header is set as the header view and added as a UI handler so that it both sits
        // above the content and shows pull progress.
        ptrFrameLayout = (PtrFrameLayout) friendFragmentView.findViewById(R.id.friend_fragment_pull_refresh_frame);
        // Resistance 1.7 makes the header move less than the finger. A pull of 1.2 header heights
        // arms the refresh, and with setPullToRefresh(false) it starts on release rather than on
        // reaching that point. The header stays in place while refreshing, then closes over 600
        // ms; other returns take 200 ms.
        ptrFrameLayout.setResistance(1.7f);
        ptrFrameLayout.setRatioOfHeaderHeightToRefresh(1.2f);
        ptrFrameLayout.setDurationToClose(200);
        ptrFrameLayout.setDurationToCloseHeader(600);
        ptrFrameLayout.setPullToRefresh(false);
        ptrFrameLayout.setKeepHeaderWhenRefresh(true);
        // Horizontal drags do not start a pull, so sideways gestures on the list are left alone.
        ptrFrameLayout.disableWhenHorizontalMove(true);
        ptrFrameLayout.setHeaderView(header);
        ptrFrameLayout.addPtrUIHandler(header);
        ptrFrameLayout.setPtrHandler(new PtrHandler() {

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // A pull always reloads from page 1 in whichever mode is current.
                refreshData();
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull can start only when the list is scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });

        friendListView = (LoadMoreListView) friendFragmentView.findViewById(R.id.friend_fragment_list_view);
        loadingView = (LoadingView) friendFragmentView.findViewById(R.id.friend_loading);
        loadingView.setListener(new LoadingView.OnLoadingViewActionListener() {
            @Override
            public void onRetry(View v) {
                // Retry repeats the last page and mode, since currentPage and isUserSearch are not
                // changed here.
                requestData();
            }
        });
        // The panel must be set up before the first request, because the search branch of
        // requestData reads conditionListAdapter, which is created there.
        initFriendCondition(friendFragmentView);
        requestData();

        return friendFragmentView;
    }

    @Override
    public void refreshData() {
        // Resetting first makes the response count as a first page, so the list is replaced rather
        // than appended to.
        currentPage = 1;
        requestData();
    }

    /**
     * Sends one request for currentPage: the default list at 10 per page, or a condition search at
     * 20 per page.
     */
    private void requestData() {
        //if user did not search, request number list
        if (!isUserSearch) {
            //First request data
            FriendSearchRequest request = new FriendSearchRequest(db, String.valueOf(currentPage),
                    "10", new Response.Listener<DBasePageModel>() {
                @Override
                public void onResponse(DBasePageModel dBasePageModel) {
                    // This listener acts on page-1 responses only; any other page returns here
                    // without touching the list.
                    if (currentPage != 1) {
                        return;
                    }

                    //If not pulling refresh
                    if (!ptrFrameLayout.isRefreshing()) {
                        // While a pull refresh is in progress, this listener leaves the list
                        // unchanged.
                        configListView(dBasePageModel);
                    }
                }
            }, networkResponseListener, errorListener);
            // Tagging lets the cancel in onDestroy reach this request.
            request.setTag(TAG);
            engine.addToRequestQueue(request);
        } else {
            // A condition search, unless it loads a further page, first shows the loading view in
            // its non-retry state and hides the list. Its results then arrive through the same
            // networkResponseListener as the default list, with 20 per page against 10.
            if (!friendListView.isLoadingMore()) {
                // false gives the plain loading state; configListView passes true for the retry
                // state.
                loadingView.refreshLoadingView(false);
                loadingView.setVisibility(View.VISIBLE);
                friendListView.setVisibility(View.GONE);
            }

            // Page, size and the five conditions go straight from the adapter; any of them may be
            // null, meaning unlimited.
            FriendSearchRequest request = new FriendSearchRequest(String.valueOf(currentPage),
                    "20", conditionListAdapter.getAgeMin(), conditionListAdapter.getAgeMax(),
                    conditionListAdapter.getSex(), conditionListAdapter.getProvince(), conditionListAdapter.getCity(),
                    networkResponseListener, errorListener);
            request.setTag(TAG);
            engine.addToRequestQueue(request);
        }
    }

    /**
     * Shows a first page of results, or the retry state when the model is null or reports itself
     * unavailable. The adapter is created once, on the first good page; later first pages replace
     * its data through updateData.
     */
    private void configListView(DBasePageModel friends) {
        if (friends != null && friends.isAvailable()) {

            friendListView.setVisibility(View.VISIBLE);

            if (listAdapter == null) {
                // Both row actions pass through checkPermission first, so nothing happens for a
                // user who is not logged in or has not joined.
                listAdapter = new FriendListAdapter(activity, friends.getList(), new FriendListAdapter.OnActionListener() {
                    @Override
                    public void onSendMessageAction(Friend friend) {
                        if (checkPermission()) {
                            IMUtil.getInstance().chatWithUser(activity, friend);
                        }
                    }

                    @Override
                    public void onFollowAction(Friend friend) {
                        //check user permission
                        if (checkPermission()) {
                            // The loading dialog is shown before the request and hidden in both of
                            // its callbacks.
                            activity.showLoadingDialog("请求添加好友...");
                            FriendFollowRequest request = new FriendFollowRequest(friend.getId(), new Response.Listener() {
                                @Override
                                public void onResponse(Object response) {
                                    activity.hideLoadingDialog();

                                    // On success a dialog says the request was sent and now waits
                                    // for the other user's approval.
                                    new MaterialDialog.Builder(activity)
                                            .title("已完成")
                                            .content("申请加为好友，请等待验证通过")
                                            .negativeText("确定")
                                            .show();
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    activity.hideLoadingDialog();
                                    Toast.makeText(activity, error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                                }
                            });
                            request.setTag(TAG);
                            engine.addToRequestQueue(request);
                        }

                    }
                });
                // The item click listener is attached once, together with the adapter.
                friendListView.setAdapter(listAdapter);
                friendListView.setOnItemClickListener(itemClickListener);
            } else {
                listAdapter.updateData(friends.getList());
                listAdapter.notifyDataSetChanged();
            }

            // Scrolls back to the top because the whole list has just been replaced.
            friendListView.setSelection(0);
            loadingView.setVisibility(View.GONE);
            // Turns pull-to-refresh on once a page has been shown.
            ptrFrameLayout.setEnabled(true);
        } else {
            DebugFlag.print(TAG, "friend return null");
            // true gives the loading view's retry state; the list is hidden until a later page
            // succeeds.
            loadingView.refreshLoadingView(true);
            loadingView.setVisibility(View.VISIBLE);
            friendListView.setVisibility(View.GONE);
        }
    }

    /**
     * Adds a further page to the existing adapter and ends the list's loading-more state. It
     * relies on configListView having created the adapter for an earlier first page.
     */
    private void appendListView(DBasePageModel friends) {
        if (friends != null && friends.getList() != null) {
            listAdapter.addData(friends.getList());
            listAdapter.notifyDataSetChanged();
            //Notify the end of loading listener
            friendListView.onLoadMoreComplete();
        } else {
            DebugFlag.print(TAG, "more friend return null");
            // Undoes the increment made by the load-more listener. For example, if page 2 returns
            // no list, the counter goes back to 1 and the next load-more asks for page 2 again.
            currentPage--;
            friendListView.onLoadMoreComplete();
        }
    }

    /**
     * isLoadingMore decides the case: a response outside a load-more replaces the list and ends
     * any pull refresh, while one during a load-more is appended.
     */
    private Response.Listener networkResponseListener = new Response.Listener<DBasePageModel>() {

        @Override
        public void onResponse(DBasePageModel friends) {
            //If not loading more
            if (!friendListView.isLoadingMore()) {

                configListView(friends);
                //If is pulling refresh
                if (ptrFrameLayout.isRefreshing()) {
                    ptrFrameLayout.refreshComplete();
                }

                // The load-more listener is attached only when more pages exist, and only once,
                // since hasOnLoadMoreListener stops a second copy being added on later refreshes.
                if (!friends.isLast() && !friendListView.hasOnLoadMoreListener()) {
                    friendListView.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
                        @Override
                        public void onLoadMore() {
                            // Raising the page before requestData makes the request ask for the
                            // next page; after page 1 is shown, the first load-more asks for page
                            // 2.
                            currentPage++;
                            requestData();
                        }
                    });
                }
            } else {
                appendListView(friends);

                // After the last page the listener is removed, so reaching the end of the list
                // sends no more requests.
                if (friends.isLast()) {
                    friendListView.removeOnLoadMoreListener();
                }
            }
        }
    };

    private Response.ErrorListener errorListener = new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {

            // Each failure ends any running pull refresh.
            if (ptrFrameLayout.isRefreshing()) {
                ptrFrameLayout.refreshComplete();
            }
            if (friendListView.isLoadingMore()) {
                // A failed further page lowers currentPage so that the same page is asked for
                // again; for example, a failed page 3 leaves the counter at 2.
                currentPage--;
                friendListView.onLoadMoreComplete();
            }
            // The retry state is set for every failure, but its visibility is not changed here, so
            // it shows only if the loading view is already visible.
            loadingView.refreshLoadingView(true);
            Toast.makeText(activity, error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
            // The clicked position is read back from the adapter; a null item opens nothing.
            Friend friend = (Friend) listAdapter.getItem(position);
            if (friend != null) {
                DirectUtil.openFriendDetailActivity(activity, friend);
            }
        }
    };

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        //hide search view when tab changed
        if (hidden && friendConditionView != null && friendConditionView.getVisibility() == View.VISIBLE) {
            friendConditionView.startAnimation(fallOut);
        }
    }

    /**
     * Check user has join friend module
     *
     * @return true if user has joined
     */
    private boolean checkPermission() {
        // Returns true only when a token exists and the cached user has joined the friend module.
        // In every other case it shows a dialog and returns false, so the caller's action is
        // dropped and the user must repeat it after logging in or joining.
        boolean isJoined = false;
        String token = AccountUtil.getToken();

        // An empty token counts as logged out; the dialog's confirm button opens the login screen.
        if (StringUtil.isEmpty(token)) {
            new MaterialDialog.Builder(activity)
                    .title("未登录")
                    .content("登录后才能结交好友")
                    .positiveText("确定")
                    .negativeText("取消")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                            DirectUtil.openLoginActivity(activity);
                        }
                    })
                    .show();
            return isJoined;
        }

        // The cached current user is read only after the token check has passed.
        DUser currentUser = DUser.getCurrentUser();
        if (!currentUser.isJoinedFriendModule()) {
            new MaterialDialog.Builder(activity)
                    .title("未加入")
                    .content("加入交友系统后才能结交好友")
                    .positiveText("确定")
                    .negativeText("取消")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                            // Confirming starts the join flow, which may first send the user to
                            // edit their profile.
                            joinFriend();
                        }
                    })
                    .show();
        } else {
            isJoined = true;
        }

        return isJoined;
    }

    /**
     * Joins the friend module: a profile with missing details leads to a dialog that opens the
     * profile editor; otherwise an update request asks the server to mark the user as joined.
     */
    private void joinFriend() {
        if (!isInfoComplete()) {
            new MaterialDialog.Builder(activity)
                    .title("资料不完整")
                    .content("缺少加入交友系统所需的信息")
                    .positiveText("立即编辑")
                    .negativeText("取消")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                            DirectUtil.openUserDetailActivity(activity);
                        }
                    })
                    .show();
        } else {
            UserUpdateRequest request = new UserUpdateRequest(new Response.Listener() {
                @Override
                public void onResponse(Object o) {
                    activity.hideLoadingDialog();

                    // On success the cached user is marked as joined and saved, so later
                    // checkPermission calls pass without another request; the list then reloads
                    // from page 1.
                    DUser user = DUser.getCurrentUser();
                    user.setIsJoinedFriendModule(true);
                    AccountUtil.saveUserInfo(sp, user);
                    refreshData();
                    Toast.makeText(activity, "加入成功", Toast.LENGTH_SHORT).show();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    activity.hideLoadingDialog();
                    Toast.makeText(activity, "加入失败" + volleyError.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }
            });
            // Sets the join status to true on the request before it is queued.
            request.updateJoinFriendStatus(true);
            request.setTag(TAG);
            engine.addToRequestQueue(request);
        }
    }

    private boolean isInfoComplete() {
        // Checks the fields in order and shows a toast for the first one that fails: sex "0", then
        // age "0", then an empty province or city. Only one message appears per call.
        boolean isComplete = false;
        DUser u = DUser.getCurrentUser();
        if (u.getSex().equals("0")) {
            Toast.makeText(activity, "必须选择性别", Toast.LENGTH_SHORT).show();
        } else if (u.getAge().equals("0")) {
            Toast.makeText(activity, "必须设置出生日期", Toast.LENGTH_SHORT).show();
        } else if (StringUtil.isEmpty(u.getProvince()) || StringUtil.isEmpty(u.getCity())) {
            Toast.makeText(activity, "必须设置位置", Toast.LENGTH_SHORT).show();
        } else {
            isComplete = true;
        }

        return isComplete;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Every request made here is tagged with TAG, so destroying the fragment cancels all of
        // them, and no response arrives once it is gone.
        engine.cancel(TAG);
    }

    /**
     * Loads the two panel animations and gives them listeners that keep isAnimating,
     * isConditionShow and the panel's visibility in step. It then fills the condition list, whose
     * rows 0, 1 and 2 open age, sex and region pickers, and wires the search and cancel buttons.
     */
    private void initFriendCondition(View rootView) {
        //Config Animation
        fallIn = AnimationUtils.loadAnimation(activity, R.anim.view_fall_in_top);
        fallOut = AnimationUtils.loadAnimation(activity, R.anim.view_fall_out_top);

        fallIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The panel is made visible as the fall-in starts so the animation can be seen.
                friendConditionView.setVisibility(View.VISIBLE);
                isAnimating = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                isAnimating = false;
                isConditionShow = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        fallOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                isAnimating = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                isAnimating = false;
                isConditionShow = false;
                // The panel is set to GONE only after the fall-out ends, so it stays visible while
                // it animates away.
                friendConditionView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });


        //Config views
        friendConditionView = rootView.findViewById(R.id.friend_condition);
        ListView friendConditionListView = (ListView) friendConditionView.findViewById(R.id.friend_condition_list_view);
        conditionListAdapter = new FriendConditionListAdapter(activity);
        friendConditionListView.setAdapter(conditionListAdapter);
        friendConditionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The "unlimited" label sits at index 0 of every picker column, and choosing index
                // 0 stores null.
                String unlimited = activity.string(R.string.unlimited);
                switch (position) {
                    case 0:
                        //init age range data
                        ageMinList = new ArrayList<>();
                        // The first column holds "unlimited" plus 40 to 89, 51 entries in all.
                        ageMinList.add(unlimited);
                        for (int i = 40; i < 90; i++) {
                            ageMinList.add(String.valueOf(i));
                        }
                        // Entry 0 of the second column is used when the minimum is unlimited and
                        // offers "unlimited" plus 40 to 90.
                        ageMaxList = new ArrayList<>();
                        ArrayList<String> ageMaxUnlimitedList = new ArrayList<>();
                        ageMaxUnlimitedList.add(unlimited);
                        for (int i = 40; i <= 90; i++) {
                            ageMaxUnlimitedList.add(String.valueOf(i));
                        }
                        ageMaxList.add(ageMaxUnlimitedList);
                        // For each minimum age, the maximum list holds "unlimited" plus every age
                        // above it up to 90; index 1 (40) gives 41 to 90, and index 50 (89) gives
                        // only 90.
                        for (int i = 1; i < ageMinList.size(); i++) {
                            ArrayList<String> ageMaxItemList = new ArrayList<>();
                            ageMaxItemList.add(unlimited);
                            int ageMaxItemStartNumber = Integer.parseInt(ageMinList.get(i)) + 1;
                            for (int index = ageMaxItemStartNumber; index <= 90; index++) {
                                ageMaxItemList.add(String.valueOf(index));
                            }
                            ageMaxList.add(ageMaxItemList);
                        }
                        OptionsPopupWindow agePopupWindow = new OptionsPopupWindow(activity);
                        agePopupWindow.setTitle("选择年龄范围");
                        // true links the columns, so the second column follows the first.
                        agePopupWindow.setPicker(ageMinList, ageMaxList, true);

                        int ageMinSelectedIndex;
                        // Restores the previous selection; a null stored value maps to index 0,
                        // which is "unlimited".
                        if (conditionListAdapter.getAgeMin() == null) {
                            ageMinSelectedIndex = 0;
                        } else {
                            ageMinSelectedIndex = ageMinList.indexOf(conditionListAdapter.getAgeMin());
                        }

                        int ageMaxSelectedIndex;
                        if (conditionListAdapter.getAgeMax() == null) {
                            ageMaxSelectedIndex = 0;
                        } else {
                            // The stored maximum is looked up in the list that belongs to the
                            // restored minimum.
                            ageMaxSelectedIndex = ageMaxList.get(ageMinSelectedIndex).indexOf(conditionListAdapter.getAgeMax());
                        }

                        agePopupWindow.setSelectOptions(ageMinSelectedIndex, ageMaxSelectedIndex);
                        agePopupWindow.showAtLocation(friendConditionView, Gravity.BOTTOM, 0, 0);
                        agePopupWindow.setOnOptionsSelectListener(new OptionsPopupWindow.OnOptionsSelectListener() {
                            @Override
                            public void onOptionsSelect(int options1, int option2, int options3) {
                                if (options1 == 0) {
                                    conditionListAdapter.setAgeMin(null);
                                } else {
                                    conditionListAdapter.setAgeMin(ageMinList.get(options1));
                                }
                                if (option2 == 0) {
                                    conditionListAdapter.setAgeMax(null);
                                } else {
                                    // The second column is read from the list for the chosen
                                    // minimum; options1 6 (45) with option2 3 gives "48".
                                    conditionListAdapter.setAgeMax(ageMaxList.get(options1).get(option2));
                                }
                                conditionListAdapter.notifyDataSetChanged();
                            }
                        });

                        break;
                    case 1:
                        OptionsPopupWindow sexPopupWindow = new OptionsPopupWindow(activity);
                        sexPopupWindow.setTitle("选择性别");
                        ArrayList<String> sexUnlimitedList = new ArrayList<>();
                        sexUnlimitedList.add(unlimited);
                        sexUnlimitedList.add(activity.string(R.string.sex_male));
                        sexUnlimitedList.add(activity.string(R.string.sex_female));
                        sexPopupWindow.setPicker(sexUnlimitedList);
                        // Sex is stored as the picker index as a string, "1" or "2", so parseInt
                        // turns it straight back into the position to restore.
                        sexPopupWindow.setSelectOptions(StringUtil.isEmpty(conditionListAdapter.getSex()) ?
                                0 : Integer.parseInt(conditionListAdapter.getSex()));
                        sexPopupWindow.setOnOptionsSelectListener(new OptionsPopupWindow.OnOptionsSelectListener() {
                            @Override
                            public void onOptionsSelect(int options1, int option2, int options3) {
                                conditionListAdapter.setSex(options1 == 0 ? null : String.valueOf(options1));
                                conditionListAdapter.notifyDataSetChanged();
                            }
                        });
                        sexPopupWindow.showAtLocation(friendConditionView, Gravity.BOTTOM, 0, 0);
                        break;
                    case 2:
                        // Builds a two-column region picker: "unlimited" followed by each
                        // province, and for each province the names of its cities.
                        final ArrayList<Province> provinces = AccountUtil.getProvinceList(activity);
                        final ArrayList<City> cities = AccountUtil.getCityList(activity);

                        final ArrayList<String> provinceUnlimitedList = new ArrayList<>();
                        provinceUnlimitedList.add(unlimited);
                        final ArrayList<ArrayList<String>> cityUnlimitedContainerList = new ArrayList<>();
                        ArrayList<String> cityUnlimitedList = new ArrayList<>();
                        cityUnlimitedList.add(unlimited);
                        cityUnlimitedContainerList.add(cityUnlimitedList);

                        // Entry 0 of the city column is the lone "unlimited" list, so province
                        // index i+1 pairs with the cities whose parent id equals that province's
                        // id. Every city is scanned once for each province.
                        for (Province p : provinces) {
                            provinceUnlimitedList.add(p.getName());
                            ArrayList<String> itemList = new ArrayList<>();
                            for (City c : cities) {
                                if (c.getParentId().equals(p.getId())) {
                                    itemList.add(c.getName());
                                }
                            }
                            cityUnlimitedContainerList.add(itemList);
                        }
                        OptionsPopupWindow areaPopupWindow = new OptionsPopupWindow(activity);
                        areaPopupWindow.setTitle("选择所在地区");
                        areaPopupWindow.setPicker(provinceUnlimitedList, cityUnlimitedContainerList, true);

                        int provinceIndex = 0;
                        int cityIndex = 0;
                        if (!StringUtil.isEmpty(conditionListAdapter.getProvince())) {
                            // Restores the previous region; the stored city is looked up in the
                            // list for the restored province.
                            provinceIndex = provinceUnlimitedList.indexOf(conditionListAdapter.getProvince());
                        }
                        if (!StringUtil.isEmpty(conditionListAdapter.getCity())) {
                            cityIndex = cityUnlimitedContainerList.get(provinceIndex).indexOf(conditionListAdapter.getCity());
                        }
                        areaPopupWindow.setSelectOptions(provinceIndex, cityIndex);
                        // This picker is anchored to the tapped row, while the age and sex pickers
                        // use the panel view.
                        areaPopupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
                        areaPopupWindow.setOnOptionsSelectListener(new OptionsPopupWindow.OnOptionsSelectListener() {
                            @Override
                            public void onOptionsSelect(int options1, int option2, int options3) {
                                // An unlimited province clears both fields; otherwise the province
                                // and its chosen city are stored together.
                                if (options1 == 0) {
                                    conditionListAdapter.setProvince(null);
                                    conditionListAdapter.setCity(null);
                                } else {
                                    conditionListAdapter.setProvince(provinceUnlimitedList.get(options1));
                                    conditionListAdapter.setCity(cityUnlimitedContainerList.get(options1).get(option2));
                                }
                                conditionListAdapter.notifyDataSetChanged();
                            }
                        });
                        break;
                }
            }
        });

        Button friendConditionSearchBtn = (Button) friendConditionView.findViewById(R.id.friend_condition_btn_search);
        friendConditionSearchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A search needs at least one condition; if all five are empty, only a toast is
                // shown.
                if (StringUtil.isEmpty(conditionListAdapter.getAgeMin()) &&
                        StringUtil.isEmpty(conditionListAdapter.getAgeMax()) &&
                        StringUtil.isEmpty(conditionListAdapter.getSex()) &&
                        StringUtil.isEmpty(conditionListAdapter.getProvince()) &&
                        StringUtil.isEmpty(conditionListAdapter.getCity())) {
                    Toast.makeText(activity, "请选择搜索条件", Toast.LENGTH_SHORT).show();
                } else {
                    // Hides the panel, switches requestData to condition mode and reloads from
                    // page 1.
                    friendConditionView.startAnimation(fallOut);
                    isUserSearch = true;
                    refreshData();
                }
            }
        });

        Button friendConditionCancelBtn = (Button) friendConditionView.findViewById(R.id.friend_condition_btn_cancel);
        friendConditionCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only hides the panel; the chosen conditions and the current mode stay as
                // they were.
                friendConditionView.startAnimation(fallOut);
            }
        });
    }
}

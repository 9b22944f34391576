/*
 * Hosts the tab fragments in one container and keeps one visible at a time, following the radio
 * selection, while two tagged requests fill the badge and red flag on the last tab. onCreate
 * either reuses the fragments the manager restored under their "MAIN_TAB_<index>" tags or adds
 * fresh ones in one transaction. The radio listener then shows and hides entries of that same
 * array by index. Each onResume asks for notices again, and onStop cancels whatever is still
 * queued under this activity's tag.
 */
package com.evnetor;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.RadioGroup;

import com.android.volley.Response;
import com.evnetor.circle.fragment.CircleFragment;
import com.evnetor.common.BaseActivity;
import com.evnetor.common.BaseFragment;
import com.evnetor.friend.fragment.FriendFragment;
import com.evnetor.mine.fragment.MineFragment;
import com.evnetor.network.discuz.DBasePageModel;
import com.evnetor.network.model.ChatNotification;
import com.evnetor.network.request.ChatNotificationRequest;
import com.evnetor.network.request.FriendNotificationRequest;
import com.evnetor.news.fragment.NewsFragment;
import com.evnetor.qaa.fragment.QaaFragment;
import com.evnetor.utils.AccountUtil;

import qc.utillibrary.StringUtil;

/**
 * The main screen: five tabs (news, circle, Q&A, friend, mine) over one container. All tab
 * fragments are added at start and switched by hiding and showing them.
 */
public class MainActivity extends BaseActivity {
    private static final String TAG = MainActivity.class.toString();
    private static final String TAB_TAG = "MAIN_TAB_";
    /**
     * The order must match the fragments array built in onCreate: a checked radio id's index here
     * is the index of the fragment shown.
     */
    private static final int[] TAB_IDS = {R.id.main_activity_tab_news, R.id.main_activity_tab_circle,
            R.id.main_activity_tab_qaa, R.id.main_activity_tab_friend, R.id.main_activity_tab_mine};

    /**
     * Indexed like TAB_IDS; after a recreation the entries are the manager's restored instances,
     * not the ones built in onCreate.
     */
    private BaseFragment[] fragments;
    private MineFragment mineFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Fresh instances are built every time, but restored ones replace them below when they
        // exist, so a tab is added only when the manager has none under its tag.
        fragments = new BaseFragment[]{NewsFragment.newInstance(), CircleFragment.newInstance(),
                QaaFragment.newInstance(null, null), new FriendFragment(), MineFragment.newInstance()};
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        for (int i = 0; i < fragments.length; i++) {
            // After a recreation the manager already holds the tabs, with their shown state.
            BaseFragment restored = (BaseFragment) fragmentManager.findFragmentByTag(TAB_TAG + i);
            if (restored != null) {
                fragments[i] = restored;
            } else {
                // The tag is TAB_TAG plus the index, e.g. "MAIN_TAB_2" for the Q&A tab, which is
                // what findFragmentByTag looks for after a recreation.
                transaction.add(R.id.main_activity_container, fragments[i], TAB_TAG + i);
                // Only the first tab (news) starts visible; restored tabs skip this branch and
                // keep their saved visibility.
                if (i != 0) {
                    transaction.hide(fragments[i]);
                }
            }
        }
        transaction.commit();
        // Index 4 is the mine tab; the cast relies on the array order above.
        mineFragment = (MineFragment) fragments[4];

        RadioGroup tabs = (RadioGroup) findViewById(R.id.main_activity_tabs);
        tabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                // Only the tab whose radio id matches is shown; if checkedId matches none, every
                // tab is hidden.
                for (int i = 0; i < TAB_IDS.length; i++) {
                    if (TAB_IDS[i] == checkedId) {
                        transaction.show(fragments[i]);
                    } else {
                        transaction.hide(fragments[i]);
                    }
                }
                transaction.commit();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs each time the screen comes back, so the badge and flag are refreshed after
        // returning from other screens.
        requestNotice();
    }

    /**
     * Reloads every tab whose view exists, e.g. after login, logout or posting.
     */
    @Override
    protected void refreshData() {
        for (BaseFragment fragment : fragments) {
            if (fragment.getView() != null) {
                fragment.refreshData();
            }
        }
    }

    /**
     * Shows the unread chat count and the waiting friend request flag on the mine tab; both are
     * cleared when logged out.
     */
    private void requestNotice() {
        // With no token nothing is sent; the badge goes to zero and the flag is hidden so a
        // logged-out user sees nothing stale.
        if (StringUtil.isEmpty(AccountUtil.getToken())) {
            mineFragment.updateBadge(0);
            mineFragment.showRedFlag(false);
            return;
        }

        Response.Listener<DBasePageModel> chatListener = new Response.Listener<DBasePageModel>() {
            @Override
            public void onResponse(DBasePageModel response) {
                // Counts unread sessions on the first page of at most 10: e.g. 10 sessions with 3
                // unread give a badge of 3, and a null list gives 0.
                int unreadCount = 0;
                if (response.getList() != null) {
                    for (Object item : response.getList()) {
                        if (!((ChatNotification) item).isRead()) {
                            unreadCount++;
                        }
                    }
                }
                mineFragment.updateBadge(unreadCount);
            }
        };
        // The same listener fills both listener slots, so the badge may be set twice, each time
        // from the list that call delivers.
        ChatNotificationRequest chatRequest = new ChatNotificationRequest(db, "1", "10", chatListener, chatListener, null);
        chatRequest.setTag(TAG);
        engine.addToRequestQueue(chatRequest);

        // Only the first page of up to 5 requests is fetched; any non-empty list lights the flag,
        // and an empty or null one clears it.
        FriendNotificationRequest friendRequest = new FriendNotificationRequest(null, "1", "5", null,
                new Response.Listener<DBasePageModel>() {
                    @Override
                    public void onResponse(DBasePageModel response) {
                        mineFragment.showRedFlag(response.getList() != null && !response.getList().isEmpty());
                    }
                }, null);
        friendRequest.setTag(TAG);
        engine.addToRequestQueue(friendRequest);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Drops both notice requests if they are still pending; onResume sends them again.
        engine.cancel(TAG);
    }
}

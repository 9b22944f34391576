/*
 * Shows the profile menu list backed by MineListAdapter and opens a screen through DirectUtil
 * depending on which row is tapped. refreshData, updateBadge and showRedFlag pass state to that
 * adapter and redraw it. All three use the adapter created in onCreateView, so they must be called
 * only after the view exists.
 */
package com.evnetor.mine.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evnetor.MainApplication;
import com.evnetor.R;
import com.evnetor.common.BaseFragment;
import com.evnetor.mine.adapters.MineListAdapter;
import com.evnetor.utils.DirectUtil;

public class MineFragment extends BaseFragment {

    private static final String TAG = MineFragment.class.toString();

    private MineListAdapter adapter;

    public static MineFragment newInstance() {
        return new MineFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_mine, container, false);

        MainApplication.configStatusBar(getActivity(), rootView);

        ListView mineFragmentListView = (ListView) rootView.findViewById(R.id.mine_fragment_list_view);
        adapter = new MineListAdapter(activity);
        mineFragmentListView.setAdapter(adapter);
        mineFragmentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Rows 1 to 6 each open one screen. Row 0 and any row above 6 do nothing.
                switch (position) {
                    case 1:
                        DirectUtil.openSystemNotificationActivity(activity);
                        break;
                    case 2:
                        DirectUtil.openMineChatActivity(activity);
                        break;
                    case 3:
                        DirectUtil.openMinePostActivity(activity);
                        break;
                    case 4:
                        DirectUtil.openMineFavoriteActivity(activity);
                        break;
                    case 5:
                        DirectUtil.openUserDetailActivity(activity);
                        break;
                    case 6:
                        DirectUtil.openSettingActivity(activity);
                        break;
                }
            }
        });

        return rootView;
    }

    public void refreshData() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels any queued requests tagged with this class's name.
        engine.cancel(TAG);
    }

    /**
     * Hands the unread count to the adapter and redraws the list so the badge updates.
     */
    public void updateBadge(int unreadNum) {
        adapter.setUnreadCount(unreadNum);
        adapter.notifyDataSetChanged();
    }

    /**
     * Turns the adapter's friend-request flag on or off, then redraws the list.
     */
    public void showRedFlag(boolean isShow) {
        adapter.setShowFriendRequestFlag(isShow);
        adapter.notifyDataSetChanged();
    }
}

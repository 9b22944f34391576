/*
 * One Robolectric test using the stub server's reset data. It waits for the news tab bar to fill
 * and checks the first and third category titles. Then it checks each bottom tab in turn and
 * confirms that, among the top-level fragments in the main container, only that tab's fragment is
 * shown.
 */
package com.evnetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.evnetor.circle.fragment.CircleFragment;
import com.evnetor.friend.fragment.FriendFragment;
import com.evnetor.mine.fragment.MineFragment;
import com.evnetor.news.fragment.NewsFragment;
import com.evnetor.qaa.fragment.QaaFragment;
import com.evnetor.views.SlidingTabLayout;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** The app starts to its five tabs, the news tab shows the served categories, and each tab opens. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsToFiveTabsWithTheServedNewsCategories() throws Exception {
        StubServer.start().reset();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        final SlidingTabLayout tabs = (SlidingTabLayout) activity.findViewById(R.id.news_fragment_tab);
        // The tab layout's only child is its strip, so the strip's child count is the number of
        // categories. Three are expected.
        TestUtil.waitUntil(() -> tabs.getChildCount() > 0 && ((android.view.ViewGroup) tabs.getChildAt(0)).getChildCount() == 3);
        android.view.ViewGroup strip = (android.view.ViewGroup) tabs.getChildAt(0);
        assertEquals("时事要闻", ((TextView) strip.getChildAt(0)).getText().toString());
        assertEquals("旅游休闲", ((TextView) strip.getChildAt(2)).getText().toString());

        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        // Fragment classes and tab button ids are paired by index.
        Class<?>[] tabClasses = {NewsFragment.class, CircleFragment.class, QaaFragment.class, FriendFragment.class, MineFragment.class};
        int[] tabIds = {R.id.main_activity_tab_news, R.id.main_activity_tab_circle, R.id.main_activity_tab_qaa,
                R.id.main_activity_tab_friend, R.id.main_activity_tab_mine};
        RadioGroup bar = (RadioGroup) activity.findViewById(R.id.main_activity_tabs);
        // Walks the tabs from last to first. Each index picks both the button to check and the
        // fragment class expected to be visible.
        for (int i = tabIds.length - 1; i >= 0; i--) {
            bar.check(tabIds[i]);
            // A short idle lets the fragment changes triggered by the check run before the
            // assertions.
            TestUtil.idleFor(100);
            for (Fragment f : fragments) {
                if (tabClasses[i].isInstance(f)) {
                    assertFalse(f.isHidden());
                    assertTrue(f.getView().isShown());
                } else if (f.getView() != null && f.getParentFragment() == null && f.getId() == R.id.main_activity_container) {
                    // The class name is the failure message, so a failure names the fragment left
                    // visible.
                    assertTrue(f.getClass().getSimpleName(), f.isHidden());
                }
            }
        }
    }
}

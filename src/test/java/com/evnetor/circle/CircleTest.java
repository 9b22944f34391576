/*
 * Drives the circle tab of MainActivity through Robolectric against StubServer, checking the
 * category strip, circle rows, join and quit, the my-circles page, circle creation, and paged
 * circle lists. Every test follows CircleBase's order: an optional login first, then
 * openCircleTab, then page(n) or row(...) to read views built by the adapters. Expected counts and
 * titles come from the server data that setUp resets before each test. Some tests hold the
 * server's monitor so that cached categories are built before any reply, then wait for the reply
 * to replace the categories object.
 */
package com.evnetor.circle;

import static com.evnetor.TestUtil.idleFor;
import static com.evnetor.TestUtil.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evnetor.R;
import com.evnetor.TestUtil;
import com.evnetor.circle.activity.CircleCreateActivity;
import com.evnetor.network.model.Circle;
import com.evnetor.network.model.DUser;
import com.evnetor.views.LoadMoreListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import in.srain.cube.views.ptr.PtrFrameLayout;

/** The circle tab: categories, circle lists, join and quit, my circles, creating a circle. */
@RunWith(RobolectricTestRunner.class)
public class CircleTest extends CircleBase {
    /**
     * Reads the tab strip and page 1 right after opening; with no login, the first circle's join
     * button shows the join drawable.
     */
    @Test
    public void browseShowsMyCirclesThenOneTabPerCategoryWithItsCircles() throws Exception {
        openCircleTab();
        // The tab view's first child is the strip that holds one TextView per pager page, in pager
        // order.
        ViewGroup strip = (ViewGroup) ((ViewGroup) main.findViewById(R.id.circle_fragment_tab)).getChildAt(0);
        // Four tabs: the my-circles page plus three categories in the seeded data.
        assertEquals(4, strip.getChildCount());
        assertEquals("我的圈子", ((TextView) strip.getChildAt(0)).getText().toString());
        assertEquals("兴趣爱好", ((TextView) strip.getChildAt(1)).getText().toString());
        assertEquals("同城活动", ((TextView) strip.getChildAt(3)).getText().toString());

        // page(1) blocks until the adapter has more items than headers, so the count and rows
        // below are read after the reply.
        ListView list = page(1);
        assertEquals(3, list.getAdapter().getCount());
        View first = row(list, 0);
        assertEquals("书法绘画", text(first, R.id.listview_item_circle_type_normal_title));
        assertEquals("12篇", text(first, R.id.listview_item_circle_type_normal_post_num));
        assertEquals("2人", text(first, R.id.listview_item_circle_type_normal_member_num));
        assertEquals("以字会友，交流书法与国画心得。", text(first, R.id.listview_item_circle_type_normal_description));
        // joinImage compares the resource the drawable was made from, not pixels, so a join/quit
        // state change shows up as a different resource id.
        assertEquals(R.drawable.btn_circle_join, joinImage(first));
    }

    /**
     * As demo, joining circle row 2 raises its member count from 1 to 2 and flips the button to
     * quit; quitting undoes both, and my circles grows from 6 to 7 rows and falls back to 6.
     */
    @Test
    public void joinAndQuitFromAListFlipTheRowAndReloadMyCircles() throws Exception {
        login("demo");
        openCircleTab();
        ListView list = page(1);
        // row() builds a new view from the adapter on each call, so the state after the reply is
        // read from a fresh row, not from the one clicked.
        row(list, 2).findViewById(R.id.listview_item_circle_type_normal_join).performClick();
        waitUntil(() -> "加入成功".equals(ShadowToast.getTextOfLatestToast()));
        View joined = row(list, 2);
        assertEquals("2人", text(joined, R.id.listview_item_circle_type_normal_member_num));
        assertEquals(R.drawable.btn_circle_quit, joinImage(joined));
        final ListView mine = page(0);
        // Seven rows are the header, two section rows and four circles; the newly joined circle
        // sits at index 5.
        waitUntil(() -> mine.getAdapter().getCount() == 7);
        assertEquals("戏曲票友", ((Circle) mine.getAdapter().getItem(5)).getTitle());

        // joined was built after the join, so its button now quits the circle.
        joined.findViewById(R.id.listview_item_circle_type_normal_join).performClick();
        waitUntil(() -> "退出成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("1人", text(row(list, 2), R.id.listview_item_circle_type_normal_member_num));
        assertEquals(R.drawable.btn_circle_join, joinImage(row(list, 2)));
        // The server's record for group 23 keeps only member "3" once demo has left.
        assertEquals("[\"3\"]", server.find("groups", "fid", "23").getJSONArray("members").toString());
        waitUntil(() -> mine.getAdapter().getCount() == 6);
    }

    /**
     * The second open runs while the server is held, so its pages are first built from the
     * categories cached by the first open; once the reply swaps in a new categories object, a join
     * on the rebuilt page 1 must still reload page 0.
     */
    @Test
    public void joinAfterTheCachedTabsAreRebuiltFromTheReply() throws Exception {
        openCircleTab(); // caches the categories
        final Object cached;
        synchronized (server) { // the server answers nothing until the cached tabs are built
            openCircleTab();
            cached = circles.getCircleCategories();
        }
        // Compared by identity: the reply installs a new categories object, so any different
        // reference means the pages were rebuilt.
        waitUntil(() -> circles.getCircleCategories() != cached); // the reply rebuilt the pages
        login("wangwu");
        row(page(1), 0).findViewById(R.id.listview_item_circle_type_normal_join).performClick(); // 书法绘画
        waitUntil(() -> "加入成功".equals(ShadowToast.getTextOfLatestToast()));
        final ListView mine = page(0);
        // Eight rows for wangwu after the join, header and section rows included.
        waitUntil(() -> mine.getAdapter().getCount() == 8);
    }

    /**
     * The button's drawable is checked through its shadow, which records the resource id it was
     * inflated from.
     */
    private static int joinImage(View row) {
        return shadowOf(((ImageButton) row.findViewById(R.id.listview_item_circle_type_normal_join)).getDrawable())
                .getCreatedFromResId();
    }

    /**
     * demo's page 0: row 0 is the header, then the created section with one circle whose join
     * button is hidden, then the joined section with two circles. Quitting row 4 drops the count
     * from 6 to 5 and moves the next circle up to row 4.
     */
    @Test
    public void myCirclesListCreatedThenJoinedAndQuittingOneReloads() throws Exception {
        login("demo");
        openCircleTab();
        final ListView mine = page(0);
        waitUntil(() -> mine.getAdapter().getCount() == 6);
        assertEquals("我创建的圈子", text(row(mine, 1), R.id.listview_section_circle_mine_title));
        assertEquals("摄影爱好者", text(row(mine, 2), R.id.listview_item_circle_type_normal_title));
        assertEquals(View.GONE, row(mine, 2).findViewById(R.id.listview_item_circle_type_normal_join).getVisibility());
        assertEquals("我加入的圈子", text(row(mine, 3), R.id.listview_section_circle_mine_title));
        assertEquals("书法绘画", text(row(mine, 4), R.id.listview_item_circle_type_normal_title));
        assertEquals("养生食谱", text(row(mine, 5), R.id.listview_item_circle_type_normal_title));

        row(mine, 4).findViewById(R.id.listview_item_circle_type_normal_join).performClick();
        waitUntil(() -> "退出成功".equals(ShadowToast.getTextOfLatestToast()) && mine.getAdapter().getCount() == 5);
        assertEquals("养生食谱", text(row(mine, 4), R.id.listview_item_circle_type_normal_title));
    }

    /**
     * Logged out, page 0 hides its list and shows the retry view; a retry with a token the server
     * does not know gets the login-required toast and the list stays hidden.
     */
    @Test
    public void loggedOutMyCirclesWaitForARetryAndTheServerRefusesAnUnknownToken() throws Exception {
        openCircleTab();
        // page(0) is not used because it would wait for rows that never arrive here.
        View mine = circles.getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.circle_fragment_viewpager + ":0").getView();
        assertEquals(View.GONE, mine.findViewById(R.id.circle_mine_list_view).getVisibility());
        View retry = mine.findViewById(R.id.loading_content_finish);
        assertEquals(View.VISIBLE, retry.getVisibility());
        DUser.getCurrentUser().setToken("expired");
        retry.performClick();
        waitUntil(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, mine.findViewById(R.id.circle_mine_list_view).getVisibility());
    }

    /**
     * A logged-out join is refused and leaves the row as it was; then, as lisi, a circle named
     * after one that exists is refused and the screen stays open.
     */
    @Test
    public void joiningLoggedOutAndATakenCircleNameAreRefused() throws Exception {
        openCircleTab();
        ListView list = page(1);
        row(list, 2).findViewById(R.id.listview_item_circle_type_normal_join).performClick();
        waitUntil(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("1人", text(row(list, 2), R.id.listview_item_circle_type_normal_member_num));
        assertEquals(R.drawable.btn_circle_join, joinImage(row(list, 2)));

        login("lisi");
        // The create screen is started directly with the categories extra, not through the
        // my-circles header button.
        Intent intent = new Intent(main, CircleCreateActivity.class)
                .putExtra(CircleCreateActivity.KEY_CIRCLE_CATEGORY, circles.getCircleCategories());
        CircleCreateActivity create = Robolectric.buildActivity(CircleCreateActivity.class, intent).setup().visible().get();
        ((EditText) create.findViewById(R.id.circle_create_activity_circle_name_input)).setText("太极拳");
        ((EditText) create.findViewById(R.id.circle_create_activity_circle_description_input)).setText("又一个");
        // RoboMenuItem stands in for the toolbar action, so onOptionsItemSelected runs the create
        // path directly.
        create.onOptionsItemSelected(new RoboMenuItem(R.id.action_create));
        waitUntil(() -> "该圈子名称已经存在".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(create.isFinishing());
        // Six groups in the seeded data, so an unchanged count shows the duplicate was not stored.
        assertEquals(6, server.all("groups").size());
    }

    /**
     * The header button opens the create screen; empty name and description are refused locally
     * before any request, then success finishes the activity and, once its result is handed back,
     * my circles reloads to 7 rows.
     */
    @Test
    public void createACircleFromTheHeaderButtonShowsItAmongMyCreatedCircles() throws Exception {
        login("demo");
        openCircleTab();
        final ListView mine = page(0);
        mine.getAdapter().getView(0, null, mine).findViewById(R.id.listview_header_circle_mine_create_btn).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        CircleCreateActivity create = Robolectric.buildActivity(CircleCreateActivity.class, intent).setup().visible().get();
        Spinner categories = (Spinner) create.findViewById(R.id.circle_create_activity_category_spinner);
        // The spinner offers the three categories, without the my-circles page.
        assertEquals(3, categories.getAdapter().getCount());
        categories.setSelection(1);
        // Lets the spinner's selection callback run before the create action reads the chosen
        // category.
        idleFor(50);

        create.onOptionsItemSelected(new RoboMenuItem(R.id.action_create));
        // Checked without waiting: the empty-field toasts are shown synchronously, before any
        // request.
        assertEquals("请输入圈子名称", ShadowToast.getTextOfLatestToast());
        ((EditText) create.findViewById(R.id.circle_create_activity_circle_name_input)).setText("钓鱼俱乐部");
        create.onOptionsItemSelected(new RoboMenuItem(R.id.action_create));
        assertEquals("请输入圈子简介", ShadowToast.getTextOfLatestToast());
        ((EditText) create.findViewById(R.id.circle_create_activity_circle_description_input)).setText("周末一起去钓鱼。");
        create.onOptionsItemSelected(new RoboMenuItem(R.id.action_create));
        waitUntil(create::isFinishing);
        assertEquals("创建成功", ShadowToast.getTextOfLatestToast());
        // Selection 1 maps to category 12 in the seeded data, stored as the new group's fup.
        assertEquals("12", server.find("groups", "name", "钓鱼俱乐部").getString("fup"));

        // Robolectric does not deliver activity results by itself, so the create screen's result
        // code is passed to main here, which triggers the reload.
        shadowOf(main).receiveResult(intent, shadowOf(create).getResultCode(), null);
        waitUntil(() -> mine.getAdapter().getCount() == 7);
        // The new circle follows the existing created one at index 2, so it lands at index 3.
        assertEquals("钓鱼俱乐部", ((Circle) mine.getAdapter().getItem(3)).getTitle());
    }

    /**
     * After category 13 is removed on the server, the fragment is detached and attached twice;
     * each time the cached categories are built first and the reply then rebuilds with two
     * categories, leaving three tabs.
     */
    @Test
    public void aNewViewOfTheTabBuildsItsPagesAgain() throws Exception {
        openCircleTab();
        server.remove("group_categories", server.find("group_categories", "fid", "13"));
        for (int i = 0; i < 2; i++) { // the second view's reply meets the slots that the first one's left empty
            final Object before = circles.getCircleCategories(), cached;
            synchronized (server) { // the cached categories come first
                main.getSupportFragmentManager().beginTransaction().detach(circles).commitNow();
                main.getSupportFragmentManager().beginTransaction().attach(circles).commitNow();
                // Waits for the cached categories to replace the previous object while replies are
                // still held back.
                waitUntil(() -> circles.getCircleCategories() != before);
                cached = circles.getCircleCategories();
            }
            waitUntil(() -> circles.getCircleCategories() != cached);
        }
        assertEquals(3, ((ViewGroup) ((ViewGroup) circles.getView().findViewById(R.id.circle_fragment_tab)).getChildAt(0)).getChildCount());
    }

    /** Eight more circles in 兴趣爱好, so its list has a second page of one. */
    private void eightMoreCircles() throws Exception {
        // Copies group 21 eight times with fids "90" to "97", leaving 11 circles in that category:
        // a first page of 10 and a second of 1.
        JSONObject circle = server.find("groups", "fid", "21");
        for (int i = 0; i < 8; i++) server.list("groups").put(new JSONObject(circle.toString()).put("fid", "9" + i));
    }

    /**
     * With group requests refused, pull-down on both pages and a load-more scroll must each stop
     * their spinners; after restoring, scrolling to the end again loads page 2.
     */
    @Test
    public void refusedReloadsEndTheirSpinners() throws Exception {
        eightMoreCircles();
        login("demo");
        openCircleTab();
        final LoadMoreListView list = (LoadMoreListView) page(1);
        // refuse returns a Runnable that undoes the refusal.
        Runnable restore = TestUtil.refuse(server, "group");
        TestUtil.pullDown((PtrFrameLayout) page(0).getParent(), () -> true);
        TestUtil.pullDown((PtrFrameLayout) list.getParent(), () -> true);
        final int toasts = ShadowToast.shownToastCount();
        // Position 9 is the last of the first page's 10 rows, which triggers load more.
        list.setSelection(9);
        TestUtil.waitFrames(() -> ShadowToast.shownToastCount() > toasts && !list.isLoadingMore());
        restore.run();
        // Scrolling back to the top first lets reaching the end trigger load more again.
        list.setSelection(0);
        TestUtil.waitFrames(() -> list.getFirstVisiblePosition() == 0);
        list.setSelection(9);
        TestUtil.waitFrames(() -> list.getFooterViewsCount() == 0);
        // 11 circles: the first page of 10 plus the one on page 2, with the footer gone.
        assertEquals(11, list.getAdapter().getCount()); // page 2 again
    }

    /**
     * Removing fid 97 leaves exactly 10 circles, a full first page; the empty second page removes
     * the load-more listener, and a pull-down then replaces the list with the first page alone.
     */
    @Test
    public void anEmptyNextPageEndsTheLoadMore() throws Exception {
        eightMoreCircles();
        openCircleTab();
        final LoadMoreListView list = (LoadMoreListView) page(1);
        server.remove("groups", server.find("groups", "fid", "97")); // the second page is now empty
        list.setSelection(9);
        TestUtil.waitFrames(() -> !list.hasOnLoadMoreListener());
        list.setSelection(0);
        TestUtil.waitFrames(() -> list.getFirstVisiblePosition() == 0);
        TestUtil.pullDown((PtrFrameLayout) list.getParent(), () -> true); // the first page replaces the list
        assertEquals(10, list.getAdapter().getCount());
    }
}

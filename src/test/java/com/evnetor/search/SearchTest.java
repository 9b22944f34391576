/*
 * Drives the app's search screen end to end under Robolectric, opening it from the news toolbar,
 * the my-circles header, a circle's thread list and the Q&A toolbar, then typing keywords and
 * reading result rows back. The helpers chain: tab() or a circle screen starts the opener,
 * opened() builds the search screen it started for a result, enter() sends a keyword, and titles()
 * reads row titles by reflection, so news, circle and thread items are read alike. Setup, login
 * and request cancelling come from CircleBase, and the server's seeded tables set the expected
 * titles and counts.
 */
package com.evnetor.search;

import static android.os.Looper.getMainLooper;
import static com.evnetor.TestUtil.pullDown;
import static com.evnetor.TestUtil.repliesLand;
import static com.evnetor.TestUtil.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.evnetor.MainActivity;
import com.evnetor.R;
import com.evnetor.TestUtil;
import com.evnetor.circle.CircleBase;
import com.evnetor.circle.activity.CirclePostListActivity;
import com.evnetor.common.activity.PostDetailActivity;
import com.evnetor.common.activity.SearchActivity;
import com.evnetor.network.model.Circle;
import com.evnetor.network.model.News;
import com.evnetor.news.activity.NewsContentActivity;
import com.evnetor.views.LoadMoreListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import in.srain.cube.views.ptr.PtrFrameLayout;

/** The four searches, from where the program opens them, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest extends CircleBase {

    /** Opens the main screen on a tab and returns that tab's view. */
    private View tab(int radioId, int index) throws Exception {
        // Builds a fresh main screen each call and replaces the field main, so later calls such as
        // opened(main) refer to this one.
        main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        ((RadioGroup) main.findViewById(R.id.main_activity_tabs)).check(radioId);
        // With a condition already true, waitUntil only idles the main looper once, which lets the
        // checked tab's fragment attach and make its view before the lookup below.
        waitUntil(() -> true);
        // The tag is "MAIN_TAB_" plus the index given; the tests pass 0 for the news tab and 2 for
        // the Q&A tab.
        return main.getSupportFragmentManager().findFragmentByTag("MAIN_TAB_" + index).getView();
    }

    /** The search screen the opener started for a result. */
    private static SearchActivity opened(Activity opener) {
        // Robolectric hands back and removes the oldest recorded start; checking the request code
        // shows the opener used startActivityForResult with the search screen's own code, which
        // the circle test needs to hand a result back.
        ShadowActivity.IntentForResult started = shadowOf(opener).getNextStartedActivityForResult();
        assertEquals(SearchActivity.INTENT_REQUEST_CODE, started.requestCode);
        return Robolectric.buildActivity(SearchActivity.class, started.intent).setup().visible().get();
    }

    private static SearchActivity fromToolbar(View tab) {
        ((Toolbar) tab.findViewById(R.id.common_toolbar)).getMenu().performIdentifierAction(R.id.action_search, 0);
        return opened((Activity) tab.getContext());
    }

    /** Types the keyword and presses Enter, as on a keyboard (key down, then up). */
    private static void enter(SearchActivity search, String keyword) throws Exception {
        repliesLand(); // the last search's replies land first (each Enter sends one on key down and one on key up)
        EditText input = (EditText) search.findViewById(R.id.search_activity_input);
        input.setText(keyword);
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    private static ListView results(SearchActivity search) {
        return (ListView) search.findViewById(R.id.search_activity_list_view);
    }

    /** The titles of the result rows shown now (frames run too, for load-more). */
    private static List<String> titles(SearchActivity search) throws Exception {
        // Advancing the looper 50 ms runs delayed posts, such as the load-more a setSelection sets
        // off, before the rows are counted.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        List<String> out = new ArrayList<>();
        ListView list = results(search);
        // A list that is not visible reads as no titles, so the no-result case gives an empty list
        // even if its adapter still holds older rows.
        for (int i = 0; list.getVisibility() == View.VISIBLE && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Null items, as header rows may give, are skipped; getTitle is found by reflection
            // because each search fills the list with a different item type.
            if (item != null) out.add((String) item.getClass().getMethod("getTitle").invoke(item));
        }
        return out;
    }

    private static List<String> titles(SearchActivity search, int n) throws Exception {
        // The count must match exactly, so a page that overshoots n times out instead of passing;
        // the titles are then read once more for the caller.
        waitUntil(() -> titles(search).size() == n);
        return titles(search);
    }

    /** Taps result row i (below the scope header) and returns the intent it started. */
    private static Intent tap(SearchActivity search, int i) {
        ListView list = results(search);
        // Result i sits at list position i + 1 because position 0 is the scope header; the row
        // view is made fresh by the adapter.
        list.performItemClick(row(list, i + 1), i + 1, i + 1);
        return shadowOf(search).getNextStartedActivity();
    }

    /**
     * The loading view's status line, which shows the prompt, the no-result text or the error
     * text.
     */
    private static String notice(SearchActivity search) {
        return ((TextView) search.findViewById(R.id.search_activity_loading).findViewById(R.id.loading_finish_notice)).getText().toString();
    }

    @Test
    public void searchNewsListsMatchingArticlesAndOpensOne() throws Exception {
        SearchActivity search = fromToolbar(tab(R.id.main_activity_tab_news, 0));
        enter(search, "太极拳");
        assertEquals(Arrays.asList("太极拳入门（上）", "太极拳入门（下）"), titles(search, 2));
        Intent open = tap(search, 0);
        assertEquals(NewsContentActivity.class.getName(), open.getComponent().getClassName());
        // The tapped row hands its News object to the article screen; the first match has id "1".
        assertEquals("1", ((News) open.getSerializableExtra("news")).getNewsId());
    }

    @Test
    public void newsResultsLoadMorePagesToTheLast() throws Exception {
        SearchActivity search = fromToolbar(tab(R.id.main_activity_tab_news, 0));
        enter(search, "中老年"); // every seed article says it: 66, over four pages
        titles(search, 20);
        repliesLand(); // the key up's identical reply lands before paging starts
        LoadMoreListView list = (LoadMoreListView) results(search);
        // Each pass scrolls to the end and waits for the next page: 20 rows become 40, then 60,
        // then the last 6 make 66.
        for (int shown : new int[] {40, 60, 66}) {
            list.setSelection(list.getCount() - 2); // the last row, above the footer
            titles(search, shown);
        }
        // After the short last page the list holds no load-more listener, so further scrolling
        // asks for no fifth page.
        assertFalse(list.hasOnLoadMoreListener());
        Set<String> all = new HashSet<>();
        for (JSONObject a : server.all("portal_articles")) all.add(a.getString("title"));
        // Compared as sets against every article in the server's table, so each seeded article
        // shows whatever the order.
        assertEquals(all, new HashSet<>(titles(search)));
    }

    @Test
    public void aRefusedPullOrPageLetsPagingGoOn() throws Exception {
        SearchActivity search = fromToolbar(tab(R.id.main_activity_tab_news, 0));
        enter(search, "中老年");
        titles(search, 20);
        repliesLand();
        LoadMoreListView list = (LoadMoreListView) results(search);
        // While portal is refused, both the pull-to-refresh and the next page fail; restore puts
        // the old handler back afterwards.
        Runnable restore = TestUtil.refuse(server, "portal");
        // The loaded condition is just true, as a refused pull brings no rows; pullDown still
        // waits for the header to close.
        pullDown((PtrFrameLayout) search.findViewById(R.id.search_activity_pull_refresh_frame), () -> true);
        int toasts = ShadowToast.shownToastCount();
        list.setSelection(list.getCount() - 2);
        // A new toast marks the failed page, and the list must have left its loading state.
        waitUntil(() -> ShadowToast.shownToastCount() > toasts && !list.isLoadingMore());
        restore.run();
        // The scroll is repeated inside the wait because each attempt asks for a page only when
        // the list reaches its end; reaching all 66 shows the failures did not stop paging.
        waitUntil(() -> {
            list.setSelection(list.getCount() - 2);
            return titles(search).size() == 66;
        });
    }

    @Test
    public void searchCirclesJoinAndQuitFromResultsAndTheTabsReloadOnClose() throws Exception {
        login("demo");
        openCircleTab();
        final ListView mine = page(0);
        row(mine, 0).findViewById(R.id.listview_header_circle_mine_search_btn).performClick();
        SearchActivity search = opened(main);
        enter(search, "身体");
        assertEquals(Arrays.asList("太极拳", "养生食谱"), titles(search, 2));
        ListView list = results(search);
        // Rows 1 and 2 are results 0 and 1 below the header: the first button joins 太极拳, the
        // second quits 养生食谱.
        row(list, 1).findViewById(R.id.listview_item_circle_type_normal_join).performClick();
        waitUntil(() -> "加入成功".equals(ShadowToast.getTextOfLatestToast()));
        row(list, 2).findViewById(R.id.listview_item_circle_type_normal_join).performClick();
        waitUntil(() -> "退出成功".equals(ShadowToast.getTextOfLatestToast()));
        // The member count shown on the joined row rises to 3.
        assertEquals("3人", text(row(list, 1), R.id.listview_item_circle_type_normal_member_num));
        // On the server, group 25's member list keeps only "3" once the user has quit.
        assertEquals("[\"3\"]", server.find("groups", "fid", "25").getJSONArray("members").toString());

        Intent open = tap(search, 0);
        assertEquals(CirclePostListActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("24", ((Circle) open.getSerializableExtra(CirclePostListActivity.KEY_CIRCLE)).getCircleId());

        search.findViewById(R.id.search_activity_cancel_btn).performClick();
        assertTrue(search.isFinishing());
        // The search screen's result code reaches main with no data intent, as the system would
        // deliver it after finishing.
        shadowOf(main).receiveResult(search.getIntent(), shadowOf(search).getResultCode(), null);
        // The my-circles page reloads to 6 rows with the newly joined 太极拳 last.
        waitUntil(() -> mine.getAdapter().getCount() == 6 && "太极拳".equals(((Circle) mine.getAdapter().getItem(5)).getTitle()));
    }

    @Test
    public void searchACirclesPostsListsOnlyItsThreadsAndOpensOne() throws Exception {
        openCircleTab();
        CirclePostListActivity posts = openCircle(1, 0);
        posts.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
        SearchActivity search = opened(posts);
        enter(search, "大家"); // every first post says it, in every circle
        // Twelve threads match, all from the opened circle, as the header row below states.
        List<String> found = titles(search, 12);
        assertEquals("在 书法绘画 中搜索", ((TextView) row(results(search), 0)).getText().toString());
        assertTrue(found.contains("书法比赛报名了"));
        // A matching thread from another circle must not appear.
        assertFalse(found.contains("早上练拳几点合适"));
        Intent open = tap(search, found.indexOf("书法比赛报名了"));
        assertEquals("9", open.getStringExtra(PostDetailActivity.KEY_POST_ID));
        assertEquals("书法比赛报名了", open.getStringExtra(PostDetailActivity.KEY_POST_TITLE));
    }

    @Test
    public void searchQuestionsListsMatchingQuestionsAndOpensOne() throws Exception {
        final View qaa = tab(R.id.main_activity_tab_qaa, 2);
        // Four categories in the spinner show the Q&A tab has loaded before the toolbar is used.
        waitUntil(() -> ((Spinner) qaa.findViewById(R.id.qaa_fragment_spinner_category)).getCount() == 4);
        SearchActivity search = fromToolbar(qaa);
        enter(search, "血压"); // also a circle thread, 降血压的家常菜, outside the Q&A forums
        assertEquals(Arrays.asList("高血压平时饮食要注意什么？"), titles(search, 1));
        enter(search, "楼梯"); // only in the question's text
        // Both searches give one row, so titles(search, 1) would pass on the old row; the wait
        // compares the title itself.
        waitUntil(() -> titles(search).equals(Arrays.asList("膝盖疼适合做什么锻炼？")));
        assertEquals("904", tap(search, 0).getStringExtra(PostDetailActivity.KEY_POST_ID));
    }

    @Test
    public void emptyKeywordOnlyToastsAndNoMatchShowsNoResult() throws Exception {
        SearchActivity search = fromToolbar(tab(R.id.main_activity_tab_news, 0));
        enter(search, "");
        // One looper pass lets the toast show before it is read.
        waitUntil(() -> true);
        assertEquals("关键字不能为空", ShadowToast.getTextOfLatestToast());
        assertEquals("输入关键字后搜索", notice(search));
        enter(search, "八段锦");
        // A search with rows first, so the no-result notice below replaces shown results.
        titles(search, 2);
        enter(search, "火星");
        waitUntil(() -> "未搜索到结果，点击重试".equals(notice(search)));
        assertEquals(View.GONE, results(search).getVisibility());
    }

    @Test
    public void resultsLoadMorePagesToTheLastAndANewSearchStartsAgain() throws Exception {
        openCircleTab();
        CirclePostListActivity posts = openCircle(1, 0);
        posts.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
        SearchActivity search = opened(posts);
        for (int i = 0; i < 25; i++) {
            // 25 threads in circle 21, ids 100 to 124, each a second later than the one before.
            server.list("threads").put(new JSONObject().put("tid", String.valueOf(100 + i)).put("fid", "21")
                    .put("subject", "打卡第" + i + "天").put("author", "demo").put("authorid", "1")
                    .put("dateline", String.valueOf(1480000000 + i)).put("replies", "0").put("views", "0").put("displayorder", "0"));
        }
        enter(search, "打卡"); // 25 new ones and 行书练习打卡
        titles(search, 20);
        repliesLand();
        LoadMoreListView list = (LoadMoreListView) results(search);
        list.setSelection(20); // the last row: page 2 follows
        // Page 2 adds the last 6 rows, and the older seed thread 行书练习打卡 comes last, at index 25.
        assertEquals("行书练习打卡", titles(search, 26).get(25));
        assertFalse(list.hasOnLoadMoreListener());
        enter(search, "画");
        // A new keyword starts over at two rows instead of adding to the 26 already shown.
        assertEquals(2, titles(search, 2).size());
    }

    @Test
    public void refusedSearchesAndJoinsShowTheServersMessage() throws Exception {
        SearchActivity news = fromToolbar(tab(R.id.main_activity_tab_news, 0));
        // Spaces get past the app's own empty-keyword toast, so the server's missing-parameter
        // message is shown instead.
        enter(news, "   ");
        waitUntil(() -> "搜索出现错误".equals(notice(news)));
        assertEquals("缺少参数: keyword", ShadowToast.getTextOfLatestToast());

        login("demo"); // the founder of 摄影爱好者 cannot quit it
        openCircleTab();
        row(page(0), 0).findViewById(R.id.listview_header_circle_mine_search_btn).performClick();
        SearchActivity circles = opened(main);
        enter(circles, "风景");
        titles(circles, 1);
        // The user is already in this circle, so the button asks to quit, which the server
        // refuses.
        row(results(circles), 1).findViewById(R.id.listview_item_circle_type_normal_join).performClick();
        waitUntil(() -> "圈主不能退出自己的圈子".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("2人", text(row(results(circles), 1), R.id.listview_item_circle_type_normal_member_num));
        // After only a refused change, the search screen's result stays RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(circles).getResultCode());
    }
}

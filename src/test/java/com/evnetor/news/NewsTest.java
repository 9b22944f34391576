/*
 * Drives the News tab through a real MainActivity built by Robolectric against the stub server. It
 * covers listing, paging, pull-to-refresh, article and picture screens, comments, favorites,
 * sharing, server refusals and stop/restart. Each test starts the server from seed data with no
 * user and no cached database. openTab builds the app, and tab waits for three category tabs,
 * selects one and waits for its list. tapRow clicks a row and builds the activity the click
 * started. until pumps the paused main looper and moves its clock forward, and toastAfter returns
 * the text of the next toast.
 */
package com.evnetor.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evnetor.MainActivity;
import com.evnetor.R;
import com.evnetor.TestUtil;
import com.evnetor.database.SRDatabaseHelper;
import com.evnetor.network.NetworkEngine;
import com.evnetor.network.discuz.DBasePageModel;
import com.evnetor.network.model.DUser;
import com.evnetor.network.model.FavoriteNews;
import com.evnetor.network.model.News;
import com.evnetor.network.request.MineFavoriteNewsRequest;
import com.evnetor.news.activity.NewsContentActivity;
import com.evnetor.news.activity.NewsImageContentActivity;
import com.evnetor.news.fragment.NewsFragment;
import com.evnetor.views.LoadMoreListView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import in.srain.cube.views.ptr.PtrFrameLayout;
import stubserver.StubServer;

/** The News tab's jobs, driven from MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {
    private StubServer server;
    private MainActivity main;

    @After
    public void cancelRequests() throws Exception {
        // Runs after every test so requests still pending are cancelled.
        TestUtil.cancelRequests();
    }

    @Before
    public void start() {
        server = StubServer.start();
        // Reset puts the server's data back to its seed, so counts and titles below hold in every
        // test.
        server.reset();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // cached lists load in step, before their network reply
        // Tests run logged out unless they call logIn.
        DUser.setCurrentUser(null);
        // no cached lists from earlier tests: the categories' reply would rebuild the pages that
        // cached ones built, and a test may already hold a list of those
        ReflectionHelpers.setStaticField(SRDatabaseHelper.class, "instance", null);
    }

    /**
     * Runs the main looper until the condition holds. Pull-to-refresh animations re-post themselves
     * at once, so when tasks keep coming the clock is moved on a frame.
     */
    static void until(Callable<Boolean> done) throws Exception {
        // The loop runs at most 100 tasks per pass, so an animation that keeps re-posting cannot
        // keep the condition from being checked.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 30_000; // a loaded machine is slow
        while (!done.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            for (int i = 0; i < 100 && !looper.isIdle(); i++) looper.runOneTask();
            // When idle, a real sleep lets network threads post their replies; otherwise
            // SystemClock.sleep moves Robolectric's clock on one frame, so delayed animation steps
            // come due.
            if (looper.isIdle()) Thread.sleep(10);
            else SystemClock.sleep(16);
        }
    }

    /** Opens the app and waits until the category tab at index shows its list. */
    private ListView openTab(int index) throws Exception {
        // visible() attaches the window, so views are laid out and can take clicks and touches.
        main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        return tab(index);
    }

    private ListView tab(int index) throws Exception {
        // The strip is the first child of the tab bar and holds one view per category.
        final ViewGroup strip = (ViewGroup) ((ViewGroup) main.findViewById(R.id.news_fragment_tab)).getChildAt(0);
        // Three tabs mean the category reply has arrived and the pages exist.
        until(() -> strip.getChildCount() == 3);
        strip.getChildAt(index).performClick();
        NewsFragment news = null;
        // The loop keeps the last NewsFragment among the activity's fragments.
        for (Object f : main.getSupportFragmentManager().getFragments()) if (f instanceof NewsFragment) news = (NewsFragment) f;
        // The tag has the form FragmentPagerAdapter gives its pages: "android:switcher:", then the
        // pager id and the index.
        final View page = news.getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.news_fragment_viewpager + ":" + index).getView();
        final ListView list = (ListView) page.findViewById(R.id.news_list_view);
        // Header and footer views count in the adapter too, so more than two items means article
        // rows have arrived.
        until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
        return list;
    }

    private static News row(ListView list, int row) {
        // Rows are counted from the first article, past the header views.
        return (News) list.getItemAtPosition(row + list.getHeaderViewsCount());
    }

    /** Taps a row of the list and opens the screen it starts. */
    private <T extends Activity> T tapRow(ListView list, int row, Class<T> screen) {
        int position = row + list.getHeaderViewsCount();
        // A fresh row view is made for the click, so the row need not be on screen.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Robolectric only records the start, so the screen is built here from the intent, after
        // checking its class.
        return Robolectric.buildActivity(screen, intent).setup().visible().get();
    }

    private NewsContentActivity openFirstArticle() throws Exception {
        return tapRow(openTab(0), 0, NewsContentActivity.class);
    }

    private static ListView commentList(Activity screen) {
        return (ListView) screen.findViewById(R.id.news_comment_list_view);
    }

    private static void send(Activity screen, String text) {
        ((EditText) screen.findViewById(R.id.comment_input)).setText(text);
        screen.findViewById(R.id.comment_send).performClick();
    }

    /** The text of the toast that the action leads to. */
    private static String toastAfter(Runnable action) throws Exception {
        // The count is taken first so that a toast shown earlier cannot satisfy the wait.
        final int before = ShadowToast.shownToastCount();
        action.run();
        until(() -> ShadowToast.shownToastCount() > before);
        return ShadowToast.getTextOfLatestToast();
    }

    private void logIn() {
        // Only the token changes; tokenFor gives the token the server accepts for demo.
        DUser.getCurrentUser().setToken(server.tokenFor("demo"));
    }

    @Test
    public void browseTheNews() throws Exception {
        final ListView list = openTab(0);
        // the tabs: the categories under upid 1, in display order
        ViewGroup strip = (ViewGroup) ((ViewGroup) main.findViewById(R.id.news_fragment_tab)).getChildAt(0);
        // Tab 1 must be 健康养生, per the order described just above.
        assertEquals("健康养生", ((TextView) strip.getChildAt(1)).getText().toString());
        // the banner: the category's articles tagged 6, three of them (two mirror pages for the loop)
        ViewPager banner = (ViewPager) list.findViewById(R.id.infinite_scroll_viewpager);
        assertEquals(5, banner.getAdapter().getCount());
        assertEquals("社区养老新政（上）", ((TextView) list.findViewById(R.id.infinite_scroll_title)).getText().toString());
        // page one: 20 articles less the three in the banner; a three-picture article gets the three-picture row
        assertEquals(17, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        assertEquals("公交卡新规（上）", row(list, 0).getTitle());
        assertEquals("防诈骗提醒（上）", row(list, 4).getTitle());
        // Row 4 is the three-picture article, and row 1 gets the single-thumbnail layout.
        View threePictures = list.getAdapter().getView(4 + list.getHeaderViewsCount(), null, list);
        assertTrue(threePictures.findViewById(R.id.listview_item_news_type_multiple_thumb_2) != null);
        assertTrue(list.getAdapter().getView(1 + list.getHeaderViewsCount(), null, list)
                .findViewById(R.id.listview_item_news_type_single_thumb) != null);

        // scrolling to the end loads the last page; then the footer goes
        list.setSelection(list.getAdapter().getCount() - 2);
        // The footer disappears once the last page is loaded; 19 rows means the second page added
        // two.
        until(() -> list.getFooterViewsCount() == 0);
        assertEquals(19, list.getAdapter().getCount() - list.getHeaderViewsCount());
        assertEquals("健康码帮办（下）", row(list, 18).getTitle());

        // a new article, then a pull from the top reloads the first page
        server.list("portal_articles").put(new JSONObject().put("aid", "67").put("catid", "3")
                .put("title", "新到的消息").put("dateline", 1490000000).put("content", "<p>新</p>"));
        list.setSelection(0);
        until(() -> list.getFirstVisiblePosition() == 0);
        View frame = (View) list.getParent();
        // A drag from y 50 to 450 in steps of 30 is sent to the pull-to-refresh frame, all with
        // the same timestamp.
        long t = SystemClock.uptimeMillis();
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        for (int y = 60; y <= 450; y += 30) frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 450, 0));
        until(() -> "新到的消息".equals(row(list, 0).getTitle()));
        // The refresh replaces the list with page one instead of adding to it, so the count is
        // back at 17.
        assertEquals(17, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
    }

    @Test
    public void readAnArticle() throws Exception {
        NewsContentActivity screen = openFirstArticle();
        final WebView web = (WebView) screen.findViewById(R.id.news_content_web_view);
        // The article is shown through loadDataWithBaseURL; the assembled HTML must hold title,
        // source, author, date and body.
        until(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("公交卡新规（上）"));
        assertTrue(html.contains("来源:晚报"));
        assertTrue(html.contains("作者:编辑部"));
        assertTrue(html.contains("发布时间:2016-11-"));
        assertTrue(html.contains("正文：公交卡新规（上）"));
    }

    @Test
    public void readAPictureArticle() throws Exception {
        NewsImageContentActivity screen = tapRow(openTab(0), 4, NewsImageContentActivity.class);
        final TextView caption = (TextView) screen.findViewById(R.id.news_image_content_text);
        TextView index = (TextView) screen.findViewById(R.id.news_image_content_index);
        ViewPager pager = (ViewPager) screen.findViewById(R.id.news_image_content_viewpager);
        until(() -> pager.getAdapter() != null);
        // Four pages: three pictures plus the comment page, so the index below counts to 3, not 4.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals("第1张图的说明。", caption.getText().toString());
        assertEquals("1/3", index.getText().toString());
        pager.setCurrentItem(2);
        // Moving the pager updates caption and index at once, with no wait.
        assertEquals("第3张图的说明。", caption.getText().toString());
        assertEquals("3/3", index.getText().toString());
        // after the pictures, the comment page
        pager.setCurrentItem(3);
        assertEquals(View.GONE, caption.getVisibility());
        assertEquals(View.GONE, index.getVisibility());
        final TextView none = (TextView) pager.findViewById(R.id.loading_finish_notice);
        until(() -> none.isShown());
        assertEquals("暂无评论，点击刷新", none.getText().toString());
    }

    @Test
    public void readTheComments() throws Exception {
        ListView list = openTab(1);
        // the banner's first item: the article with eleven comments
        ViewPager banner = (ViewPager) list.findViewById(R.id.infinite_scroll_viewpager);
        for (int i = 0; i < banner.getChildCount(); i++) {
            // The banner's current page is the child whose left edge equals the pager's scroll
            // position.
            if (banner.getChildAt(i).getLeft() == banner.getScrollX()) banner.getChildAt(i).performClick();
        }
        Intent intent = shadowOf(main).getNextStartedActivity();
        NewsContentActivity screen = Robolectric.buildActivity(NewsContentActivity.class, intent).setup().visible().get();
        assertEquals("太极拳入门（上）", ((News) intent.getSerializableExtra("news")).getTitle());
        final ListView comments = commentList(screen);
        until(() -> comments.getAdapter() != null);
        // The first page shows 8 of the 11 comments, newest first, so the first row is comment 11.
        assertEquals(8, comments.getAdapter().getCount() - comments.getFooterViewsCount());
        TextView first = (TextView) comments.getAdapter().getView(0, null, comments).findViewById(R.id.listview_item_news_comment_content);
        assertEquals("第11条评论：说得很好，学习了。", first.getText().toString());
        // Selecting the last row loads the rest; with the footer gone all 11 are shown.
        comments.setSelection(7);
        until(() -> comments.getFooterViewsCount() == 0);
        assertEquals(11, comments.getAdapter().getCount());
    }

    @Test
    public void commentOnAnArticle() throws Exception {
        logIn();
        final NewsContentActivity screen = openFirstArticle();
        final ListView comments = commentList(screen);
        final TextView none = (TextView) screen.findViewById(R.id.loading_finish_notice);
        // The notice shows because the first article has no comments yet.
        until(() -> none.isShown());
        assertEquals("暂无评论，点击刷新", none.getText().toString());

        // A comment of only spaces is refused with a toast.
        assertEquals("请输入评论内容", toastAfter(() -> send(screen, "  ")));

        assertEquals("评论成功", toastAfter(() -> send(screen, "写得好")));
        until(() -> comments.getAdapter() != null);
        assertEquals(1, comments.getAdapter().getCount());
        TextView name = (TextView) comments.getAdapter().getView(0, null, comments).findViewById(R.id.listview_item_news_comment_username);
        assertEquals("demo", name.getText().toString());
        // The stored comment belongs to aid 26, the first article of tab 0.
        assertEquals("写得好", server.find("portal_comments", "aid", "26").getString("message"));
    }

    @Test
    public void favoriteAnArticle() throws Exception {
        logIn();
        final NewsContentActivity screen = openFirstArticle();
        assertEquals("收藏成功", toastAfter(() -> shadowOf(screen).clickMenuItem(R.id.action_favorite)));

        final List<FavoriteNews> favorites = new ArrayList<>();
        // A separate favorites request checks the server side: page 1, size 20.
        NetworkEngine.getEngine(screen).addToRequestQueue(new MineFavoriteNewsRequest("1", "20", response -> {
            favorites.addAll(((DBasePageModel) response).getList());
        }, null));
        until(() -> !favorites.isEmpty());
        assertEquals("26", favorites.get(0).getId());
        assertEquals("公交卡新规（上）", favorites.get(0).getTitle());
    }

    @Test
    public void shareAnArticle() throws Exception {
        NewsContentActivity screen = openFirstArticle();
        shadowOf(screen).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("公交卡新规（上）", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // The shared text is the title, a colon, the summary, a newline and the article's view
        // address with aid 26.
        assertEquals("公交卡新规（上）：公交卡新规的要点，写给中老年朋友。\n" + server.base + "/portal.php?mod=view&aid=26",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refusalsToastTheServersMessage() throws Exception {
        final NewsContentActivity screen = openFirstArticle();
        // Logged out, both the comment and the favorite get the server's refusal as a toast.
        assertEquals("请先登录", toastAfter(() -> send(screen, "没登录也想说")));
        assertNull(server.find("portal_comments", "aid", "26"));
        assertEquals("请先登录", toastAfter(() -> shadowOf(screen).clickMenuItem(R.id.action_favorite)));

        logIn();
        assertEquals("收藏成功", toastAfter(() -> shadowOf(screen).clickMenuItem(R.id.action_favorite)));
        // A second favorite of the same article is refused with its own message; the server then
        // holds three favorites in all.
        assertEquals("您已收藏过这篇文章", toastAfter(() -> shadowOf(screen).clickMenuItem(R.id.action_favorite)));
        assertEquals(3, server.list("portal_favorites").length());
    }

    @Test
    public void aPictureArticleThatFailsToLoadCanBeRetried() throws Exception {
        ListView list = openTab(0);
        JSONObject article = server.find("portal_articles", "aid", "30");
        // Removing aid 30, the picture article at row 4, makes its screen fail to load and show
        // the retry view.
        server.remove("portal_articles", article);
        NewsImageContentActivity screen = tapRow(list, 4, NewsImageContentActivity.class);
        final View retry = screen.findViewById(R.id.news_image_content_loading).findViewById(R.id.loading_content_finish);
        until(() -> retry.isShown());

        // The article is put back before retrying, so the retry must load the pager and hide the
        // retry view.
        server.list("portal_articles").put(article);
        retry.performClick();
        final ViewPager pager = (ViewPager) screen.findViewById(R.id.news_image_content_viewpager);
        until(() -> pager.getAdapter() != null);
        assertEquals(4, pager.getAdapter().getCount());
        assertFalse(retry.isShown());
    }

    @Test
    public void loadsThatAStopCancelledAreSentAgainOnReturn() throws Exception {
        ActivityController<MainActivity> app;
        synchronized (server) { // nothing is answered before the app stops
            app = Robolectric.buildActivity(MainActivity.class).setup().visible();
            app.pause().stop();
        }
        main = app.restart().resume().get();
        final LoadMoreListView list = (LoadMoreListView) tab(0);
        synchronized (server) {
            // With the server held again, the page-2 load cannot be answered before the stop
            // cancels it.
            list.setSelection(list.getAdapter().getCount() - 2);
            until(list::isLoadingMore);
            app.pause().stop();
        }
        app.restart().resume();
        // After restart the cancelled load must be sent again, bringing the list to 19 rows.
        until(() -> list.getFooterViewsCount() == 0);
        assertEquals(19, list.getAdapter().getCount() - list.getHeaderViewsCount());
    }

    @Test
    public void refusedLoadsEndTheirSpinners() throws Exception {
        final LoadMoreListView list = (LoadMoreListView) openTab(0);
        Runnable restore = TestUtil.refuse(server, "portal.list");
        // The first refused list request is a pull-down refresh.
        TestUtil.pullDown((PtrFrameLayout) list.getParent(), () -> true);
        final int toasts = ShadowToast.shownToastCount();
        list.setSelection(list.getAdapter().getCount() - 2);
        // The refused load-more must both toast and leave loading state, or later scrolls would
        // not load again.
        until(() -> ShadowToast.shownToastCount() > toasts && !list.isLoadingMore());
        restore.run();
        list.setSelection(0);
        until(() -> list.getFirstVisiblePosition() == 0);
        list.setSelection(list.getAdapter().getCount() - 2);
        until(() -> list.getFooterViewsCount() == 0);
        // With the module restored, scrolling to the end again fetches page 2.
        assertEquals(19, list.getAdapter().getCount() - list.getHeaderViewsCount()); // page 2 again

        Runnable comments = TestUtil.refuse(server, "portal.comment"), article = TestUtil.refuse(server, "portal.detail");
        // With comments and details refused, the article screen must show the comment retry and
        // hide the loading view; both are restored after.
        final NewsContentActivity screen = tapRow(list, 0, NewsContentActivity.class);
        final View retry = screen.findViewById(R.id.news_comment_loading).findViewById(R.id.loading_content_finish);
        until(() -> retry.isShown() && screen.findViewById(R.id.loading).getVisibility() == View.GONE);
        comments.run();
        article.run();
    }

    @Test
    public void aNewViewOfTheTabBuildsItsPagesAgain() throws Exception {
        openTab(0);
        // Removing category 4 leaves the server with two categories, so each new view of the tab
        // must show two.
        server.remove("portal_categories", server.find("portal_categories", "catid", "4"));
        NewsFragment news = (NewsFragment) main.getSupportFragmentManager().findFragmentByTag("MAIN_TAB_0");
        for (int i = 0; i < 2; i++) { // the second view's pages meet the slots that the first one's reply left empty
            main.getSupportFragmentManager().beginTransaction().detach(news).commitNow();
            main.getSupportFragmentManager().beginTransaction().attach(news).commitNow();
            final ViewGroup strip = (ViewGroup) ((ViewGroup) news.getView().findViewById(R.id.news_fragment_tab)).getChildAt(0);
            until(() -> strip.getChildCount() == 2);
        }
    }
}

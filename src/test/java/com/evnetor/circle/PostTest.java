/*
 * Exercises a circle's thread list, thread detail, new threads and replies with pictures,
 * favorites and paging, all through Robolectric against StubServer. Tests start from the circle
 * tab via CircleBase and open screens through the intents the app starts, building each target
 * activity from that intent. Results from the send and picker screens are handed back by hand with
 * receiveResult, because Robolectric does not deliver them. TestUtil.refuse, the server's remove
 * and list calls, and pullDown shape server answers and user gestures to reach refusal, empty-page
 * and refresh paths.
 */
package com.evnetor.circle;

import static com.evnetor.TestUtil.pullDown;
import static com.evnetor.TestUtil.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.evnetor.R;
import com.evnetor.TestUtil;
import com.evnetor.circle.activity.CirclePostListActivity;
import com.evnetor.common.activity.PostDetailActivity;
import com.evnetor.common.activity.PostSendActivity;
import com.evnetor.common.adapter.PostDetailListAdapter;
import com.evnetor.mine.activity.MineFavoriteActivity;
import com.evnetor.views.LoadMoreListView;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import in.srain.cube.views.ptr.PtrFrameLayout;
import nl.changer.polypicker.ImagePickerActivity;
import stubserver.StubServer;

/** A circle's threads: the list, a new thread with images, reading, replying, favoriting. */
@RunWith(RobolectricTestRunner.class)
public class PostTest extends CircleBase {

    /**
     * Turns Unix seconds into the displayed text using the JVM's default zone; Date needs
     * milliseconds, so 1479992800 becomes 1479992800000 before formatting.
     */
    private static String time(long unix) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(unix * 1000));
    }

    /** Opens thread row n of 书法绘画's list (row 0 is the banner). */
    private PostDetailActivity openThread(int n) throws Exception {
        // Category page 1, row 0 is the 书法绘画 circle in the seeded data.
        CirclePostListActivity posts = openCircle(1, 0);
        ListView list = list(posts, R.id.circle_post_list_activity_list_view);
        // The thread row's position is passed as both position and id.
        list.performItemClick(row(list, n), n, n);
        return Robolectric.buildActivity(PostDetailActivity.class, shadowOf(posts).getNextStartedActivity()).setup().visible().get();
    }

    /** Taps the grid's add cell and picks count pictures through the picker. */
    private void pickImages(PostSendActivity send, int count) throws Exception {
        // The add cell is the grid's last item, so it is built from the adapter and its add button
        // clicked.
        GridView grid = (GridView) send.findViewById(R.id.post_send_activity_grid_view_image);
        grid.getAdapter().getView(grid.getAdapter().getCount() - 1, null, grid)
                .findViewById(R.id.grid_view_item_post_send_add).performClick();
        Intent toPicker = shadowOf(send).getNextStartedActivity();
        ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class, toPicker).setup().get();
        ClipData clip = null;
        for (int i = 0; i < count; i++) {
            File f = File.createTempFile("pick", ".png");
            // Each temp file holds the PNG bytes that StubServer.png returns for its index, so
            // every pick is a distinct readable image.
            Files.write(f.toPath(), StubServer.png(i));
            ClipData.Item item = new ClipData.Item(Uri.fromFile(f));
            // The first item creates the ClipData with a PNG type; the rest are appended, giving
            // one multi-item selection.
            if (clip == null) clip = new ClipData("images", new String[] {"image/png"}, item);
            else clip.addItem(item);
        }
        Intent picked = new Intent();
        picked.setClipData(clip);
        // Answers the picker's own request with the clip, then its result is forwarded to the send
        // screen.
        shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked);
        shadowOf(send).receiveResult(toPicker, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /**
     * Reads the HTML the row's WebView last got through loadDataWithBaseURL, which is where the
     * post body and images are rendered.
     */
    private static String html(ListView list, int position) {
        View row = row(list, position);
        return shadowOf((WebView) row.findViewById(R.id.lisetview_item_post_detail_webview)).getLastLoadDataWithBaseURL().data;
    }

    /**
     * Reads the thread list of 书法绘画: the banner is a header view, the pinned thread comes first
     * with its author, time, reply and visit counts and a visible pinned marker, and a plain
     * thread hides that marker.
     */
    @Test
    public void aCirclesThreadListShowsBannerAuthorTimeCountsAndPinnedMarker() throws Exception {
        openCircleTab();
        CirclePostListActivity posts = openCircle(1, 0);
        ListView list = list(posts, R.id.circle_post_list_activity_list_view);
        assertEquals(1, list.getHeaderViewsCount());
        // With a header, the list's adapter wraps the app's one, so position 0 returns the banner
        // ImageView.
        assertTrue(row(list, 0) instanceof ImageView);
        View pinned = row(list, 1);
        assertEquals("圈子规则，请先阅读", text(pinned, R.id.listview_item_circle_post_title));
        assertEquals("lisi", text(pinned, R.id.listview_item_circle_post_author));
        assertEquals(time(1479992800), text(pinned, R.id.listview_item_circle_post_time));
        assertEquals("2", text(pinned, R.id.listview_item_circle_post_reply));
        assertEquals("13", text(pinned, R.id.listview_item_circle_post_visit));
        assertEquals(View.VISIBLE, pinned.findViewById(R.id.listview_item_circle_post_display_order).getVisibility());
        View plain = row(list, 2);
        assertEquals("我的第一幅山水画", text(plain, R.id.listview_item_circle_post_title));
        assertEquals(View.GONE, plain.findViewById(R.id.listview_item_circle_post_display_order).getVisibility());
    }

    /**
     * As demo, a new thread in the second circle needs a message, keeps at most eight of ten
     * picked pictures, uploads all eight, and after the result is handed back heads the thread
     * list.
     */
    @Test
    public void aNewThreadWithUpToEightPicturesHeadsTheCirclesList() throws Exception {
        login("demo");
        openCircleTab();
        CirclePostListActivity posts = openCircle(1, 1);
        posts.onOptionsItemSelected(new RoboMenuItem(R.id.action_new_post));
        Intent intent = shadowOf(posts).getNextStartedActivity();
        PostSendActivity send = Robolectric.buildActivity(PostSendActivity.class, intent).setup().visible().get();
        ((EditText) send.findViewById(R.id.post_send_activity_input_title)).setText("颐和园的荷花");
        send.onOptionsItemSelected(new RoboMenuItem(R.id.action_send));
        // A title alone is refused; the message check runs before any request.
        assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());

        pickImages(send, 10);
        GridView grid = (GridView) send.findViewById(R.id.post_send_activity_grid_view_image);
        // Ten picks leave eight cells, all pictures: the add button in cell 7 is hidden because
        // the limit is reached.
        assertEquals(8, grid.getAdapter().getCount());
        assertEquals(View.GONE, grid.getAdapter().getView(7, null, grid).findViewById(R.id.grid_view_item_post_send_add).getVisibility());
        ImageView preview = (ImageView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.grid_view_item_post_send_image);
        // Picture decoding is asynchronous, so the test waits until a bitmap is set.
        waitUntil(() -> preview.getDrawable() instanceof BitmapDrawable); // a picked picture shows in its cell
        ((EditText) send.findViewById(R.id.post_send_activity_input_message)).setText("今天拍的荷花，请大家欣赏。");
        send.onOptionsItemSelected(new RoboMenuItem(R.id.action_send));
        waitUntil(send::isFinishing);
        JSONObject thread = server.find("threads", "subject", "颐和园的荷花");
        // fid 22 is the circle at row 1 of category page 1.
        assertEquals("22", thread.getString("fid"));
        JSONObject first = server.find("posts", "tid", thread.getString("tid"));
        assertEquals(8, first.getJSONArray("imagelist").length());
        // The eighth picture's path, with a leading slash, is among the server's stored uploads.
        assertTrue(server.uploads.containsKey("/" + first.getJSONArray("imagelist").getString(7)));

        shadowOf(posts).receiveResult(intent, shadowOf(send).getResultCode(), null);
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
        final ListView list = list(posts, R.id.circle_post_list_activity_list_view);
        // Four items: the banner plus three threads, the new one at row 1.
        waitUntil(() -> list.getAdapter().getCount() == 4);
        assertEquals("颐和园的荷花", text(row(list, 1), R.id.listview_item_circle_post_title));
        assertEquals("demo", text(row(list, 1), R.id.listview_item_circle_post_author));
    }

    /**
     * Thread 2 has two posts: the first shows the title, counts, author, floor label, time and
     * HTML body with its image under the server base; the reply hides the title block and shows
     * the next floor label.
     */
    @Test
    public void readingAThreadShowsTitleCountsAndEachPostWithFloorTimeAndPictures() throws Exception {
        openCircleTab();
        PostDetailActivity detail = openThread(2);
        ListView list = list(detail, R.id.post_detail_activity_list_view);
        assertEquals(2, list.getAdapter().getCount());
        View main = row(list, 0);
        assertEquals("我的第一幅山水画", text(main, R.id.listview_item_post_detail_title));
        assertEquals("17", text(main, R.id.listview_item_post_detail_visit_num));
        assertEquals("1", text(main, R.id.listview_item_post_detail_reply_num));
        assertEquals("wangwu", text(main, R.id.listview_item_post_detail_author));
        // Floor labels come from position: the first post gets 楼主, the next 沙发, the third 板凳.
        assertEquals("楼主", text(main, R.id.listview_item_post_detail_sort));
        assertEquals(time(1479985600), text(main, R.id.listview_item_post_detail_time));
        assertTrue(html(list, 0).contains("<p>我的第一幅山水画：大家好，欢迎讨论。</p>"));
        assertTrue(html(list, 0).contains("<img src=\"" + server.base + "/static/t2_1.png\" />"));
        View reply = row(list, 1);
        assertEquals(View.GONE, reply.findViewById(R.id.listview_item_post_detail_main).getVisibility());
        assertEquals("沙发", text(reply, R.id.listview_item_post_detail_sort));
        assertEquals("lisi", text(reply, R.id.listview_item_post_detail_author));
    }

    /**
     * A reply with one picture must still finish when the send screen goes through pause, stop and
     * resume mid-send; after the result is handed back the thread reloads with a third post and
     * the reply count goes from 1 to 2.
     */
    @Test
    public void aReplyWithAPictureShowsInTheThreadAfterTheRefresh() throws Exception {
        login("demo");
        openCircleTab();
        PostDetailActivity detail = openThread(2);
        list(detail, R.id.post_detail_activity_list_view);
        detail.findViewById(R.id.post_detail_fab).performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        ActivityController<PostSendActivity> sending = Robolectric.buildActivity(PostSendActivity.class, intent).setup().visible();
        PostSendActivity send = sending.get();
        // In reply mode the title input is hidden, so only the message is required.
        assertEquals(View.GONE, send.findViewById(R.id.post_send_activity_input_title).getVisibility());
        ((EditText) send.findViewById(R.id.post_send_activity_input_message)).setText("画得真好！");
        pickImages(send, 1);
        send.onOptionsItemSelected(new RoboMenuItem(R.id.action_send));
        sending.pause().stop().restart().start().resume(); // the user leaves the app briefly while it sends
        waitUntil(send::isFinishing);

        shadowOf(detail).receiveResult(intent, shadowOf(send).getResultCode(), null);
        assertEquals("回复成功", ShadowToast.getTextOfLatestToast());
        final ListView list = list(detail, R.id.post_detail_activity_list_view);
        waitUntil(() -> list.getAdapter().getCount() == 3);
        assertEquals("demo", text(row(list, 2), R.id.listview_item_post_detail_author));
        assertEquals("板凳", text(row(list, 2), R.id.listview_item_post_detail_sort));
        assertEquals("2", text(row(list, 0), R.id.listview_item_post_detail_reply_num));
        // The picture is appended after the text and a line break, served from the server's
        // attachment path.
        assertTrue(html(list, 2).contains("画得真好！<br/> <img src=\"" + server.base + "/data/attachment/forum/"));
    }

    /**
     * A favorite added from the thread screen is listed on the mine tab's favorites screen, opened
     * from item 4 of that tab's list.
     */
    @Test
    public void aFavoritedThreadShowsAmongMyFavoritePosts() throws Exception {
        login("demo");
        openCircleTab();
        PostDetailActivity detail = openThread(2);
        list(detail, R.id.post_detail_activity_list_view);
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.action_favorite));
        waitUntil(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));

        ((RadioGroup) main.findViewById(R.id.main_activity_tabs)).check(R.id.main_activity_tab_mine);
        ((ListView) main.findViewById(R.id.mine_fragment_list_view)).performItemClick(null, 4, 4);
        MineFavoriteActivity favorites = Robolectric.buildActivity(MineFavoriteActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().visible().get();
        ListView list = list(favorites, R.id.mine_favorite_post_fragment_list_view);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("我的第一幅山水画", text(row(list, 0), R.id.listview_item_mine_favorite_post_title));
    }

    @Test
    public void theThreadListLoadsMorePagesUntilTheLast() throws Exception {
        openCircleTab();
        CirclePostListActivity posts = openCircle(1, 0);
        final LoadMoreListView list = (LoadMoreListView) list(posts, R.id.circle_post_list_activity_list_view);
        // The loading footer is added only once the reply arrives, so a cached first page can show
        // without it.
        waitUntil(list::hasOnLoadMoreListener); // a cached first page may show before the reply adds the footer
        // Twelve: one banner, ten threads from the first page and the loading footer.
        assertEquals(1 + 10 + 1, list.getAdapter().getCount()); // banner, first page, loading footer
        list.setSelection(10);
        // Scrolling takes effect on the next layout, which this idle lets run so load more fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the next frame lays the list out
        // Thirteen is the banner plus twelve threads; the footer is gone because page 2 was the
        // last.
        waitUntil(() -> list.getAdapter().getCount() == 1 + 12);
        assertFalse(list.hasOnLoadMoreListener());
        assertEquals("行书练习打卡", text(row(list, 12), R.id.listview_item_circle_post_title));
    }

    /**
     * With thread requests refused, a pull-down and a load-more scroll must each end their
     * spinners; after restoring, scrolling to the end again loads page 2.
     */
    @Test
    public void refusedReloadsOfTheThreadListEndTheirSpinners() throws Exception {
        openCircleTab();
        final LoadMoreListView list = (LoadMoreListView) list(openCircle(1, 0), R.id.circle_post_list_activity_list_view);
        waitUntil(list::hasOnLoadMoreListener);
        Runnable restore = TestUtil.refuse(server, "thread");
        TestUtil.pullDown((PtrFrameLayout) list.getParent(), () -> true);
        final int toasts = ShadowToast.shownToastCount();
        list.setSelection(10);
        TestUtil.waitFrames(() -> ShadowToast.shownToastCount() > toasts && !list.isLoadingMore());
        restore.run();
        list.setSelection(0);
        TestUtil.waitFrames(() -> list.getFirstVisiblePosition() == 0);
        list.setSelection(10);
        TestUtil.waitFrames(() -> list.getAdapter().getCount() == 1 + 12); // page 2 again
    }

    /**
     * Logged out, an empty reply is refused locally and a non-empty one gets the server's login
     * refusal without closing the screen; a new-thread screen refuses a missing title, and thread
     * 2 keeps one reply.
     */
    @Test
    public void sendingRefusesEmptyFieldsAndShowsTheServersRefusalWhenLoggedOut() throws Exception {
        openCircleTab();
        PostDetailActivity detail = openThread(2);
        list(detail, R.id.post_detail_activity_list_view);
        detail.findViewById(R.id.post_detail_fab).performClick();
        PostSendActivity reply = Robolectric.buildActivity(PostSendActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        reply.onOptionsItemSelected(new RoboMenuItem(R.id.action_send));
        assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
        ((EditText) reply.findViewById(R.id.post_send_activity_input_message)).setText("路过");
        reply.onOptionsItemSelected(new RoboMenuItem(R.id.action_send));
        waitUntil(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(reply.isFinishing());

        // KEY_TYPE New switches the send screen to new-thread mode, which checks the title before
        // anything else.
        Intent toNew = new Intent(detail, PostSendActivity.class).putExtra(PostSendActivity.KEY_TYPE, PostSendActivity.Type.New);
        PostSendActivity send = Robolectric.buildActivity(PostSendActivity.class, toNew).setup().get();
        ((EditText) send.findViewById(R.id.post_send_activity_input_message)).setText("没有标题");
        send.onOptionsItemSelected(new RoboMenuItem(R.id.action_send));
        assertEquals("请输入标题", ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.find("threads", "tid", "2").getInt("replies"));
    }

    /**
     * A second favorite of the same thread gets the server's already-favorited refusal; opening a
     * thread removed from the server shows its not-found toast and leaves the retry view visible.
     */
    @Test
    public void aMissingThreadAndASecondFavoriteShowTheServersRefusal() throws Exception {
        login("demo");
        openCircleTab();
        PostDetailActivity detail = openThread(2);
        list(detail, R.id.post_detail_activity_list_view);
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.action_favorite));
        waitUntil(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.action_favorite));
        waitUntil(() -> "您已收藏过该帖子".equals(ShadowToast.getTextOfLatestToast()));

        server.remove("threads", server.find("threads", "tid", "2"));
        Intent intent = new Intent(detail, PostDetailActivity.class).putExtra(PostDetailActivity.KEY_POST_ID, "2");
        PostDetailActivity gone = Robolectric.buildActivity(PostDetailActivity.class, intent).setup().get();
        waitUntil(() -> "主题不存在或已被删除".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, gone.findViewById(R.id.loading_content_finish).getVisibility());
    }

    @Test
    public void aRefusedOrEmptyNextPageLetsTheThreadPageOnAndReload() throws Exception {
        // Adds twelve replies to thread 2 at positions 3 to 14, so the detail list has a second
        // page to load.
        for (int i = 0; i < 12; i++) {
            server.list("posts").put(new JSONObject().put("pid", String.valueOf(100 + i)).put("tid", "2").put("first", 0)
                    .put("author", "lisi").put("authorid", "2").put("message", "回复").put("dateline", 1479990000 + i).put("position", 3 + i));
        }
        ActivityController<PostDetailActivity> c = Robolectric.buildActivity(PostDetailActivity.class,
                new Intent().putExtra(PostDetailActivity.KEY_POST_ID, "2")).setup().visible();
        LoadMoreListView list = (LoadMoreListView) list(c.get(), R.id.post_detail_activity_list_view);
        waitUntil(list::hasOnLoadMoreListener);
        Runnable restore = TestUtil.refuse(server, "thread");
        list.setSelection(9);
        // The server-error toast plus a stopped spinner show the refused load more was ended.
        waitUntil(() -> "服务器错误".equals(ShadowToast.getTextOfLatestToast()) && !list.isLoadingMore());
        restore.run();
        for (int i = 0; i < 12; i++) server.remove("posts", server.find("posts", "pid", String.valueOf(100 + i)));
        // With the extra replies removed, page 2 returns nothing, so the listener is removed and
        // no spinner stays.
        list.setSelection(9); // page 2 comes back empty
        waitUntil(() -> !list.hasOnLoadMoreListener());
        assertFalse(list.isLoadingMore());

        login("demo");
        c.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_favorite));
        // The favorite reply must still be shown after the screen goes through pause, stop and
        // resume.
        c.pause().stop().restart().start().resume(); // the user leaves the app briefly
        waitUntil(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
        list.setSelection(0);
        TestUtil.idleFor(50);
        // Pulls down until the list holds just the two original posts, with no footer.
        pullDown((PtrFrameLayout) c.get().findViewById(R.id.post_detail_activity_pull_refresh_frame), () -> list.getCount() == 2);
    }

    /**
     * A WebView row's height is measured 600 ms after its page finishes; if the row has been
     * rebound to another post by then, that measurement must not be stored for the old post or
     * change the new one.
     */
    @Test
    public void aRecycledPostRowTakesItsOwnHeight() throws Exception {
        ListView list = list(Robolectric.buildActivity(PostDetailActivity.class,
                new Intent().putExtra(PostDetailActivity.KEY_POST_ID, "2")).setup().visible().get(), R.id.post_detail_activity_list_view);
        PostDetailListAdapter posts = (PostDetailListAdapter) list.getAdapter();
        // Post 0 already has a stored height of 500, so rebinding the row to it sets that height.
        posts.webViewHeightMap.put("0", 500);
        View row = posts.getView(1, null, list);
        WebView web = (WebView) row.findViewById(R.id.lisetview_item_post_detail_webview);
        shadowOf(web).getWebViewClient().onPageFinished(web, null); // measured 600 ms later
        posts.getView(0, row, list); // the row shows post 0 by then
        assertEquals(500, web.getLayoutParams().height);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        // The measurement scheduled for post 1 ran after the row showed post 0, so no height was
        // stored under "1".
        assertFalse(posts.webViewHeightMap.containsKey("1"));
        posts.getView(1, row, list);
        // Without a stored height, binding post 1 falls back to WRAP_CONTENT.
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, web.getLayoutParams().height);
    }
}

/*
 * Tests the Mine tab's screens under Robolectric against StubServer. Each test seeds server
 * tables, picks the current user with as(), then opens a screen in one of two ways: by clicking a
 * Mine row on MainActivity through mineRow, or by building the screen directly. It then waits on
 * list counts, row text, toasts and the server's tables. The row helpers ask the adapter for a
 * fresh view, so rows scrolled off screen can still be read. send() pushes one of the app's
 * requests through NetworkEngine and blocks until either listener fires. pagingRecovers and
 * pagesEnd drive pull-to-refresh and load-more through refused and empty pages.
 */
package com.evnetor.mine;

import static com.evnetor.TestUtil.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evnetor.MainActivity;
import com.evnetor.R;
import com.evnetor.TestUtil;
import com.evnetor.common.activity.ChatActivity;
import com.evnetor.common.activity.PostDetailActivity;
import com.evnetor.mine.activity.FriendNotificationActivity;
import com.evnetor.mine.activity.MineChatActivity;
import com.evnetor.mine.activity.MineFavoriteActivity;
import com.evnetor.mine.activity.MineFriendActivity;
import com.evnetor.mine.activity.MineNotificationActivity;
import com.evnetor.mine.activity.MinePostActivity;
import com.evnetor.mine.activity.PostNotificationActivity;
import com.evnetor.mine.activity.RewardNotificationActivity;
import com.evnetor.mine.activity.ServerNotificationActivity;
import com.evnetor.mine.activity.SystemNotificationActivity;
import com.evnetor.network.NetworkEngine;
import com.evnetor.network.model.DUser;
import com.evnetor.network.model.Friend;
import com.evnetor.network.model.News;
import com.evnetor.network.request.PostReplyRequest;
import com.evnetor.network.request.QaaBestAnswerRequest;
import com.evnetor.news.activity.NewsContentActivity;
import com.evnetor.views.LoadMoreListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import in.srain.cube.views.ptr.PtrFrameLayout;
import stubserver.StubServer;

/** The Mine tab's own screens (notices, chat and friends, requests, posts, favorites, marks), driven from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MineTest {
    /**
     * Started and reset for every test; tests write seed rows into its tables before opening a
     * screen and read the same tables afterwards to check what the app changed.
     */
    private StubServer server;
    /**
     * Kept beside main so a test can pause and resume MainActivity, which makes it re-read the
     * Mine row badges.
     */
    private ActivityController<MainActivity> mainController;
    /**
     * Stays null until startMain runs, so tests that build a screen directly never create
     * MainActivity at all.
     */
    private MainActivity main;

    /**
     * Runs after each test and cancels, through TestUtil, the requests it tracks as pending,
     * before the next test's setup resets the server.
     */
    @After
    public void cancelRequests() throws Exception {
        TestUtil.cancelRequests();
    }

    @Before
    public void setUp() throws Exception {
        // Reset comes right after start so each test begins from the server's seeded tables rather
        // than rows an earlier test added or removed.
        server = StubServer.start();
        server.reset();
        // With Runnable::run as the executor, each AsyncTask's background work runs synchronously
        // on the thread that executes the task.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // cached lists load in step, before their network reply
        // Every test starts logged in as demo; rows seeded with uid "1" are demo's, and tests that
        // need another user call as() again before sending or opening a screen.
        as("demo");
    }

    /**
     * The looper is idled after the tab switch so the Mine fragment's list is laid out before any
     * row is clicked.
     */
    private void startMain() {
        mainController = Robolectric.buildActivity(MainActivity.class).setup().visible();
        main = mainController.get();
        ((RadioGroup) main.findViewById(R.id.main_activity_tabs)).check(R.id.main_activity_tab_mine);
        idle();
    }

    /** Clicks row pos of the Mine tab and builds the screen it starts. */
    private <T extends Activity> ActivityController<T> mineRow(int pos, Class<T> cls) {
        // Building main only when absent lets a test call startMain itself after seeding data;
        // later mineRow calls then reuse that same activity and controller.
        if (main == null) startMain();
        ListView list = (ListView) main.findViewById(R.id.mine_fragment_list_view);
        // getChildAt(pos) takes the laid-out child at that index, so pos is counted from the first
        // visible row and that row must already be on screen.
        list.performItemClick(list.getChildAt(pos), pos, pos);
        // The started screen is returned as a controller, not an activity, so callers can later
        // pause and resume it.
        return started(main, cls);
    }

    /**
     * Takes the next intent started by from, removing it from the shadow's queue, checks its
     * target class, and builds the screen with that exact intent so its extras reach the new
     * activity.
     */
    private <T extends Activity> ActivityController<T> started(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().visible();
    }

    /**
     * Logs in without the login screen: the uid comes from the server's users table and the token
     * from the server, and only id, token and user name are set on the new DUser.
     */
    private void as(String name) throws Exception {
        JSONObject u = server.find("users", "username", name);
        DUser user = new DUser();
        user.setId(u.getString("uid"));
        user.setToken(server.tokenFor(name));
        user.setUserName(name);
        DUser.setCurrentUser(user);
    }

    /** Sends one of the app's requests and waits for its answer; returns the error, or null. */
    private VolleyError send(java.util.function.BiFunction<Response.Listener, Response.ErrorListener, Request> make) throws Exception {
        // One-element arrays let the lambdas below write results that this method reads after
        // waiting, since lambdas can only capture effectively final locals.
        final Object[] done = {null};
        final VolleyError[] error = {null};
        // The request is built from the two listeners passed to make. On an error, the chained
        // assignment sets error[0] before done[0], so the error is already recorded when the wait
        // sees done.
        NetworkEngine.getEngine(org.robolectric.RuntimeEnvironment.getApplication()).addToRequestQueue(make.apply(
                r -> done[0] = "ok", e -> done[0] = error[0] = e));
        // Waits on done alone, so success and failure both end the wait. error[0] stays null on
        // success, which is why callers assertNull a successful send.
        waitUntil(() -> done[0] != null);
        return error[0];
    }

    /**
     * Runs every task posted to the main looper so far, such as layout and listener callbacks.
     */
    private static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Reads a TextView inside row pos through row(), so the position counts headers as the adapter
     * does.
     */
    private static String text(ListView list, int pos, int id) {
        return ((TextView) row(list, pos).findViewById(id)).getText().toString();
    }

    /**
     * A new view is built from the adapter with no convertView. Positions include header rows, so
     * row(friends, 2) is the second friend below the header, and rows off screen can be read. The
     * view is never attached, so a click on it reaches only listeners that getView itself set.
     */
    private static View row(ListView list, int pos) {
        return list.getAdapter().getView(pos, null, list);
    }

    /**
     * Only VISIBLE counts as shown; INVISIBLE and GONE both count as hidden.
     */
    private static boolean shown(ListView list, int pos, int id) {
        return row(list, pos).findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Collects one text per data row, skipping header and footer rows. For example, one header,
     * two friends and no footer give a count of 3, so i runs over 1 and 2. The null-adapter check
     * makes it return an empty list before the adapter is set, so wait conditions can call it
     * early.
     */
    private static List<String> texts(ListView list, int id) {
        List<String> out = new ArrayList<>();
        for (int i = list.getHeaderViewsCount(); list.getAdapter() != null && i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            out.add(text(list, i, id));
        }
        return out;
    }

    /**
     * Confirms the most recently shown dialog, which must be a MaterialDialog, then idles so work
     * posted by the click runs.
     */
    private static void tapPositive() {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        idle();
    }

    /**
     * Compares only the latest toast, so a toast followed by another one no longer matches.
     */
    private static boolean toast(String text) {
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    /**
     * Returns the first notice whose uid and type both match, or null. optString gives "" for a
     * missing field, so a row lacking either field never matches a non-empty argument.
     */
    private JSONObject notice(String uid, String type) {
        for (JSONObject n : server.all("notices")) {
            if (uid.equals(n.optString("uid")) && type.equals(n.optString("type"))) return n;
        }
        return null;
    }

    /**
     * With two pages of each list, the screen's pull-down and load-more are refused, then the next
     * page comes back empty: each time the header closes, load-more ends and the page steps back.
     */
    private void pagingRecovers(Class<? extends Activity> cls, int frameId, int listId, String mod) throws Exception {
        // Eleven rounds give each list eleven rows, two pages at ten a page: eleven notices of
        // each type for demo, eleven friend rows all pointing at uid 7, and eleven messages from
        // senders 100 to 110.
        for (int i = 0; i < 11; i++) {
            for (String type : new String[] {"system", "post", "reward"}) {
                server.list("notices").put(new JSONObject().put("id", server.nextId("notices", "id")).put("uid", "1")
                        .put("type", type).put("note", "通知").put("dateline", "1480400000"));
            }
            server.list("friends").put(new JSONObject().put("uid", "1").put("fuid", "7"));
            server.list("pms").put(new JSONObject().put("pmid", server.nextId("pms", "pmid")).put("from", "" + (100 + i))
                    .put("to", "1").put("message", "在吗").put("dateline", "1480200000"));
        }
        // Built directly rather than through the Mine tab, so no MainActivity is involved.
        Activity screen = Robolectric.buildActivity(cls).setup().visible().get();
        final LoadMoreListView list = (LoadMoreListView) screen.findViewById(listId);
        // The load-more listener is used as the sign that the first page has arrived and a second
        // page may follow.
        waitUntil(list::hasOnLoadMoreListener);
        // Makes the server refuse mod; the returned Runnable lets it answer again.
        Runnable restore = TestUtil.refuse(server, mod);
        // The condition is always true, so this only needs the refused pull to finish.
        TestUtil.pullDown((PtrFrameLayout) screen.findViewById(frameId), () -> true);
        for (int i = 0; i < 2; i++) { // refused, then empty
            // Scrolls back up first so the downward scrolls cross the end of the list again and
            // start a fresh load-more, even when an earlier pass already left the list at its end.
            list.scrollListBy(-list.getHeight());
            for (int j = 0; j < 5; j++) list.scrollListBy(list.getHeight());
            // The scrolling must have started a load-more before the wait below can prove that it
            // ended.
            assertTrue(list.isLoadingMore());
            // currentPage is read by name through reflection, so renaming that private field in
            // these screens breaks this check only at run time. A value of 1 shows the refused or
            // empty page did not advance the paging.
            waitUntil(() -> !list.isLoadingMore() && (Integer) ReflectionHelpers.getField(screen, "currentPage") == 1);
            // After the first pass the server answers again but its tables are emptied, so the
            // second pass gets an empty page rather than a refusal.
            restore.run();
            for (String table : new String[] {"notices", "friends", "pms"}) server.state.put(table, new JSONArray());
        }
    }

    @Test
    public void pagedMineScreensCloseTheHeaderAndEndLoadMoreOnARefusedOrEmptyPage() throws Exception {
        // The three notice screens share the "user.notice" mod. Each call leaves notices, friends
        // and messages empty, so every later call starts from just its own eleven seeded rows in
        // those tables.
        pagingRecovers(ServerNotificationActivity.class, R.id.server_notification_activity_pull_refresh_frame,
                R.id.server_notification_activity_list_view, "user.notice");
        pagingRecovers(PostNotificationActivity.class, R.id.post_notification_activity_pull_refresh_frame,
                R.id.post_notification_activity_list_view, "user.notice");
        pagingRecovers(RewardNotificationActivity.class, R.id.reward_notification_activity_pull_refresh_frame,
                R.id.reward_notification_activity_list_view, "user.notice");
        pagingRecovers(MineFriendActivity.class, R.id.mine_friend_activity_pull_refresh_frame,
                R.id.mine_friend_activity_list_view, "user.friend");
        pagingRecovers(MineNotificationActivity.class, R.id.mine_notification_activity_pull_refresh_frame,
                R.id.mine_notification_activity_list_view, "user.pm");
    }

    @Test
    public void systemNotificationsListSystemNoticesRepliesAndRewardsWithTheUnreadMarked() throws Exception {
        // lisi replies to thread 4, which the post notice below shows to be demo's, so demo gets
        // one post notice to list.
        as("lisi");
        assertNull(send((ok, err) -> new PostReplyRequest("4", "毛笔用完要洗净", null, ok, err)));
        as("demo");
        // Mine row 1 opens a screen holding three notice lists, one per type.
        SystemNotificationActivity screen = mineRow(1, SystemNotificationActivity.class).get();
        final ListView system = (ListView) screen.findViewById(R.id.notification_server_fragment_list_view);
        final ListView posts = (ListView) screen.findViewById(R.id.notification_post_fragment_list_view);
        final ListView rewards = (ListView) screen.findViewById(R.id.notification_reward_fragment_list_view);
        // Expects the two seeded system notices, lisi's fresh reply and one seeded reward notice.
        waitUntil(() -> system.getCount() == 2 && posts.getCount() == 1 && rewards.getCount() == 1);
        int message = R.id.listview_item_server_notification_message, flag = R.id.listview_item_server_notification_red_flag;
        assertEquals("您的帖子 毛笔怎么保养 被推荐到首页", text(system, 0, message));
        // The newest system notice is still unread and shows its red flag; the older one is
        // already read.
        assertTrue(shown(system, 0, flag));
        assertEquals("欢迎来到老友圈", text(system, 1, message));
        assertFalse(shown(system, 1, flag));
        assertEquals("lisi 回复了您的帖子 毛笔怎么保养", text(posts, 0, R.id.listview_item_post_notification_message));
        assertTrue(shown(posts, 0, R.id.listview_item_post_notification_red_flag));
        assertEquals("lisi 回复了您的帖子 微信怎么发语音消息？", text(rewards, 0, R.id.listview_item_post_notification_message));
        // Checks every notice in the table, not only demo's, so listing must leave none marked
        // new.
        for (JSONObject n : server.all("notices")) assertEquals("0", n.getString("isnew")); // now read
    }

    @Test
    public void chatRowListsSessionsAndFriendsWithChatAndDelete() throws Exception {
        // Adds a friendship between demo and uid 7 in both directions, on top of the seeded
        // friends.
        server.list("friends").put(new JSONObject().put("uid", "1").put("fuid", "7")).put(new JSONObject().put("uid", "7").put("fuid", "1"));
        MineChatActivity screen = mineRow(2, MineChatActivity.class).get();
        final ListView sessions = (ListView) screen.findViewById(R.id.chat_session_fragment_list_view);
        final ListView friends = (ListView) screen.findViewById(R.id.mine_friend_fragment_list_view);
        // The friends list is counted through texts() so its header row is left out.
        waitUntil(() -> sessions.getCount() == 1 && texts(friends, R.id.listview_item_mine_friend_name).size() == 2);
        assertEquals("zhangmei", text(sessions, 0, R.id.listview_item_mine_notification_type_chat_author));
        assertEquals("11条对话", text(sessions, 0, R.id.listview_item_mine_notification_type_chat_count));
        assertEquals("第11条消息", text(sessions, 0, R.id.listview_item_mine_notification_type_chat_message));
        assertFalse(shown(sessions, 0, R.id.listview_item_mine_notification_type_chat_red_flag));
        // The session list has no header, so position 0 is its first session, which opens a chat
        // with user 4.
        sessions.performItemClick(null, 0, 0);
        assertEquals("4", ((Friend) shadowOf(screen).getNextStartedActivity().getSerializableExtra(ChatActivity.KEY_FRIEND)).getId());

        assertEquals("[liuqiang, zhouhua]", texts(friends, R.id.listview_item_mine_friend_name).toString());
        // Position 2 is the second friend after the header, zhouhua, so the chat it opens carries
        // the fuid 7 just added.
        row(friends, 2).findViewById(R.id.listview_item_mine_friend_send_message).performClick();
        assertEquals("7", ((Friend) shadowOf(screen).getNextStartedActivity().getSerializableExtra(ChatActivity.KEY_FRIEND)).getId());
        // Deleting asks first; tapPositive confirms, and only then does the request go out and the
        // row leave the list.
        row(friends, 2).findViewById(R.id.listview_item_mine_friend_stop_follow).performClick();
        assertEquals("确定要删除好友吗？", ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
        tapPositive();
        waitUntil(() -> toast("删除成功") && texts(friends, R.id.listview_item_mine_friend_name).size() == 1);
        assertEquals("[liuqiang]", texts(friends, R.id.listview_item_mine_friend_name).toString());
        // Two rows remain of the four, so deleting removes both directions of the pair added
        // above.
        assertEquals(2, server.all("friends").size());
    }

    @Test
    public void friendRequestsAreAcceptedOrRefusedAndTheFriendListReloads() throws Exception {
        // Adds a request to demo on top of a seeded one, so two requests are listed and the
        // header's new flag shows.
        server.list("friend_requests").put(new JSONObject().put("uid", "1").put("fuid", "8").put("dateline", "1480300000").put("note", ""));
        ActivityController<MineChatActivity> chat = mineRow(2, MineChatActivity.class);
        final ListView friends = (ListView) chat.get().findViewById(R.id.mine_friend_fragment_list_view);
        // The flag sits in the list's header view, which is row 0.
        final View newFlag = friends.findViewById(R.id.listview_header_mine_friend_new_flag);
        waitUntil(() -> newFlag.getVisibility() == View.VISIBLE && texts(friends, R.id.listview_item_mine_friend_name).size() == 1);
        // Position 0 here is the header, which starts the request screen for a result.
        friends.performItemClick(friends.getChildAt(0), 0, 0); // the header
        // peek leaves the intent queued, so started() below can still take and build it.
        Intent by = shadowOf(chat.get()).peekNextStartedActivityForResult().intent;
        assertEquals(99, shadowOf(chat.get()).peekNextStartedActivityForResult().requestCode); // reloads on return
        FriendNotificationActivity requests = started(chat.get(), FriendNotificationActivity.class).get();
        final ListView list = (ListView) requests.findViewById(R.id.friend_notification_activity_list_view);
        waitUntil(() -> list.getCount() == 2);
        assertEquals("sunli", text(list, 0, R.id.listview_item_friend_notification_author));
        assertEquals("chenfang", text(list, 1, R.id.listview_item_friend_notification_author));

        row(list, 1).findViewById(R.id.listview_item_friend_notification_accept).performClick();
        waitUntil(() -> toast("已添加好友") && list.getCount() == 1);
        row(list, 0).findViewById(R.id.listview_item_friend_notification_refuse).performClick();
        waitUntil(() -> toast("已拒绝") && list.getCount() == 0);
        assertEquals(0, server.all("friend_requests").size());
        assertEquals(4, server.all("friends").size()); // demo and chenfang, each way

        // Robolectric does not pass the result between separately built activities, so it is
        // handed back with the intent that carried request code 99; pausing and resuming then
        // makes the screen reload its friends.
        shadowOf(chat.get()).receiveResult(by, shadowOf(requests).getResultCode(), null);
        chat.pause().resume();
        // With no requests left, the reload also hides the new flag.
        waitUntil(() -> texts(friends, R.id.listview_item_mine_friend_name).size() == 2 && newFlag.getVisibility() == View.GONE);
        assertEquals("[liuqiang, chenfang]", texts(friends, R.id.listview_item_mine_friend_name).toString());
    }

    @Test
    public void myPostsListMyThreadsAndMyRepliesEachOpeningThePost() throws Exception {
        MinePostActivity screen = mineRow(3, MinePostActivity.class).get();
        final ListView threads = (ListView) screen.findViewById(R.id.mine_post_primary_fragment_list_view);
        final ListView replies = (ListView) screen.findViewById(R.id.mine_post_reply_fragment_list_view);
        // Expects nine threads and four replies for demo from the seed data.
        waitUntil(() -> threads.getCount() == 9 && replies.getCount() == 4);
        assertEquals("膝盖疼适合做什么锻炼？", text(threads, 0, R.id.listview_item_mine_post_primary_title));
        assertEquals("健康养生", text(threads, 0, R.id.listview_item_mine_post_primary_parent_title));
        assertEquals("毛笔怎么保养", text(threads, 2, R.id.listview_item_mine_post_primary_title));
        assertEquals("书法绘画", text(threads, 2, R.id.listview_item_mine_post_primary_parent_title));
        // The thread list has no header, so position 2 is its third row, thread 4.
        threads.performItemClick(null, 2, 2);
        assertEquals("4", shadowOf(screen).getNextStartedActivity().getStringExtra(PostDetailActivity.KEY_POST_ID));

        assertEquals("高血压平时饮食要注意什么？", text(replies, 1, R.id.listview_item_mine_post_reply_title));
        assertEquals("lisi", text(replies, 1, R.id.listview_item_mine_post_reply_author));
        assertEquals("健康养生", text(replies, 1, R.id.listview_item_mine_post_reply_parent_title));
        assertTrue(text(replies, 1, R.id.listview_item_mine_post_reply_content).endsWith("]少吃咸菜腌肉。"));
        replies.performItemClick(null, 1, 1);
        // Row 1 of the replies list opens the thread replied to, whose id is 901.
        assertEquals("901", shadowOf(screen).getNextStartedActivity().getStringExtra(PostDetailActivity.KEY_POST_ID));
    }

    @Test
    public void favoritesListNewsAndPostsEachOpeningItAndUnlikeRemovesIt() throws Exception {
        // Adds one post favorite for demo; the two news favorites come from the seed data.
        server.list("thread_favorites").put(new JSONObject().put("favid", "1").put("uid", "1").put("tid", "13").put("dateline", "1480000000"));
        MineFavoriteActivity screen = mineRow(4, MineFavoriteActivity.class).get();
        final ListView news = (ListView) screen.findViewById(R.id.mine_favorite_news_fragment_list_view);
        final ListView posts = (ListView) screen.findViewById(R.id.mine_favorite_post_fragment_list_view);
        waitUntil(() -> news.getCount() == 2 && posts.getCount() == 1);
        assertEquals("[退休金调整（上）, 秋冬进补（上）]", texts(news, R.id.listview_item_mine_favorite_news_title).toString());
        news.performItemClick(null, 1, 1);
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(NewsContentActivity.class.getName(), opened.getComponent().getClassName());
        // The news item is passed as a serializable News under the "news" key, not as an id
        // string.
        assertEquals("2", ((News) opened.getSerializableExtra("news")).getNewsId());
        row(news, 0).findViewById(R.id.listview_item_mine_favorite_news_unlike).performClick();
        waitUntil(() -> toast("取消收藏成功") && news.getCount() == 1);
        assertEquals("秋冬进补（上）", text(news, 0, R.id.listview_item_mine_favorite_news_title));

        assertEquals("秋天的香山红叶", text(posts, 0, R.id.listview_item_mine_favorite_post_title));
        posts.performItemClick(null, 0, 0);
        assertEquals("13", shadowOf(screen).getNextStartedActivity().getStringExtra(PostDetailActivity.KEY_POST_ID));
        row(posts, 0).findViewById(R.id.listview_item_mine_favorite_post_unlike).performClick();
        // Once its last row goes, the post list is hidden rather than shown empty.
        waitUntil(() -> toast("取消收藏成功") && posts.getVisibility() == View.GONE);
        assertEquals(1, server.all("portal_favorites").size());
        assertEquals(0, server.all("thread_favorites").size());
    }

    @Test
    public void chatRowShowsTheUnreadCountThenTheRequestFlagAndBothClearOnceReadAndHandled() throws Exception {
        // An unread message to demo is seeded before MainActivity starts, so the badge's first
        // load already counts it.
        server.list("pms").put(new JSONObject().put("pmid", "12").put("from", "2").put("to", "1").put("message", "在吗")
                .put("dateline", "1480200000").put("isnew", "1"));
        startMain();
        ListView mine = (ListView) main.findViewById(R.id.mine_fragment_list_view);
        // The chat row is child 2 of the Mine list; its badge holds the flag dot as child 0 and
        // the count as child 1.
        final ViewGroup badge = (ViewGroup) mine.getChildAt(2).findViewById(R.id.listview_item_mine_fragment_info_badge);
        final View dot = badge.getChildAt(0), count = badge.getChildAt(1);
        waitUntil(() -> count.getVisibility() == View.VISIBLE);
        assertEquals("1", ((TextView) count).getText().toString());
        assertEquals(View.GONE, dot.getVisibility()); // the count hides the flag

        ActivityController<MineChatActivity> chat = mineRow(2, MineChatActivity.class);
        final ListView sessions = (ListView) chat.get().findViewById(R.id.chat_session_fragment_list_view);
        // Two sessions: the seeded one and the unread one just added, which is listed first with
        // its red flag.
        waitUntil(() -> sessions.getCount() == 2);
        assertTrue(shown(sessions, 0, R.id.listview_item_mine_notification_type_chat_red_flag));
        sessions.performItemClick(null, 0, 0);
        final ListView talk = (ListView) started(chat.get(), ChatActivity.class).get().findViewById(R.id.chat_activity_list_view);
        // Waiting for the single message to load leaves the session read before MainActivity
        // re-checks its badge.
        waitUntil(() -> talk.getCount() == 1);
        // Resuming MainActivity makes it reload the badge: with no unread messages the count
        // hides, and the pending friend request now shows the dot.
        mainController.pause().resume();
        waitUntil(() -> count.getVisibility() == View.GONE && dot.getVisibility() == View.VISIBLE);

        final ListView friends = (ListView) chat.get().findViewById(R.id.mine_friend_fragment_list_view);
        friends.performItemClick(friends.getChildAt(0), 0, 0);
        final ListView requests = (ListView) started(chat.get(), FriendNotificationActivity.class).get()
                .findViewById(R.id.friend_notification_activity_list_view);
        waitUntil(() -> requests.getCount() == 1);
        // Refusing the only request leaves nothing pending, so the next resume hides the dot as
        // well.
        row(requests, 0).findViewById(R.id.listview_item_friend_notification_refuse).performClick();
        waitUntil(() -> toast("已拒绝"));
        mainController.pause().resume();
        waitUntil(() -> dot.getVisibility() == View.GONE);
        assertEquals(View.GONE, count.getVisibility());
    }

    @Test
    public void noticesComeTenToAPageNewestFirstAndEachIsReadOnceListed() throws Exception {
        // Eleven system notices with ids 10 to 20 and rising datelines, so id 20 with note 通知10 is
        // the newest. With the two seeded system notices there are thirteen in all.
        for (int i = 0; i < 11; i++) {
            server.list("notices").put(new JSONObject().put("id", String.valueOf(10 + i)).put("uid", "1").put("type", "system")
                    .put("note", "通知" + i).put("dateline", String.valueOf(1480400000 + i)).put("isnew", "1"));
        }
        final int message = R.id.listview_item_server_notification_message, flag = R.id.listview_item_server_notification_red_flag;
        final ListView system = (ListView) mineRow(1, SystemNotificationActivity.class).get().findViewById(R.id.notification_server_fragment_list_view);
        waitUntil(() -> texts(system, message).size() == 10);
        // The first page holds ten rows, 通知10 down to 通知1.
        assertEquals("通知10", text(system, 0, message));
        // Notice id 10 (通知0) is still unread, so notices are marked read only when their page is
        // listed.
        assertEquals("1", server.find("notices", "id", "10").getString("isnew")); // on the next page, not yet listed
        for (int i = 0; i < 5; i++) system.scrollListBy(system.getHeight()); // to the bottom, where the next page loads
        // The second page adds 通知0 and the two seeded notices: 10 + 3 = 13 rows.
        waitUntil(() -> texts(system, message).size() == 13);
        assertEquals("通知0", text(system, 10, message));
        assertTrue(shown(system, 10, flag));
        assertEquals("欢迎来到老友圈", text(system, 12, message));
        // After a short last page the list removes its load-more listener.
        assertFalse(((LoadMoreListView) system).hasOnLoadMoreListener()); // that was the last page
        assertEquals("0", server.find("notices", "id", "10").getString("isnew"));
    }

    @Test
    public void onlyOthersRepliesNotifyAndAChosenBestAnswerNotifiesItsAuthor() throws Exception {
        // demo replies to demo's own thread 4, which must not create a post notice for demo.
        assertNull(send((ok, err) -> new PostReplyRequest("4", "自己顶一下", null, ok, err)));
        assertNull(notice("1", "post")); // not for one's own thread
        as("lisi");
        assertNull(send((ok, err) -> new PostReplyRequest("903", "按住说话按钮就行", null, ok, err)));
        as("demo");
        // Choosing 9008 is refused; send returns the VolleyError, whose message carries the
        // server's reason.
        assertEquals("不能设置自己的回复为最佳答案", send((ok, err) -> new QaaBestAnswerRequest("903", "9008", ok, err)).getMessage());
        // The refused choice created no reward notice for uid 2.
        assertNull(notice("2", "reward"));
        // Choosing 9007 succeeds, which must notify that answer's author.
        assertNull(send((ok, err) -> new QaaBestAnswerRequest("903", "9007", ok, err)));

        as("lisi");
        // Now as lisi, whose reward list shows only the new notice, still unread.
        SystemNotificationActivity screen = mineRow(1, SystemNotificationActivity.class).get();
        final ListView rewards = (ListView) screen.findViewById(R.id.notification_reward_fragment_list_view);
        waitUntil(() -> rewards.getCount() == 1);
        assertEquals("您在悬赏提问 微信怎么发语音消息？ 中的回答被选为最佳答案", text(rewards, 0, R.id.listview_item_post_notification_message));
        assertTrue(shown(rewards, 0, R.id.listview_item_post_notification_red_flag));
        int demoRewards = 0;
        for (JSONObject n : server.all("notices")) demoRewards += n.getString("uid").equals("1") && n.getString("type").equals("reward") ? 1 : 0;
        assertEquals(2, demoRewards); // lisi's answer to demo's question, beside the seeded one
    }

    @Test
    public void aRefusalForAWithdrawnRequestOrAGoneFavoriteShowsTheReasonAndKeepsTheRow() throws Exception {
        // Built directly, without MainActivity; the seed data holds one request for demo.
        final ListView requests = (ListView) Robolectric.buildActivity(FriendNotificationActivity.class).setup().visible().get()
                .findViewById(R.id.friend_notification_activity_list_view);
        waitUntil(() -> requests.getCount() == 1);
        // The request is deleted on the server while the screen still lists it.
        server.remove("friend_requests", server.all("friend_requests").get(0)); // withdrawn meanwhile
        row(requests, 0).findViewById(R.id.listview_item_friend_notification_refuse).performClick();
        waitUntil(() -> toast("对方不是你的好友"));
        // The refusal shows the server's reason, and the row stays in the list.
        assertEquals(1, requests.getCount());

        final ListView news = (ListView) Robolectric.buildActivity(MineFavoriteActivity.class).setup().visible().get()
                .findViewById(R.id.mine_favorite_news_fragment_list_view);
        waitUntil(() -> news.getCount() == 2);
        // A favorite is removed on the server while the list still shows it, so the unlike below
        // is refused.
        server.remove("portal_favorites", server.all("portal_favorites").get(1));
        row(news, 0).findViewById(R.id.listview_item_mine_favorite_news_unlike).performClick();
        waitUntil(() -> toast("您没有收藏这篇文章"));
        assertEquals(2, news.getCount());

        // An empty DUser carries no id or token, so the server refuses demo's own lists.
        DUser.setCurrentUser(new DUser()); // logged out: my own lists are refused
        // Only the toast is checked, so the screen is built and not kept.
        Robolectric.buildActivity(MinePostActivity.class).setup().visible();
        waitUntil(() -> toast("请先登录"));
    }

    @Test
    public void myPostsEndAFailedOrEmptyPullOrLoadMore() throws Exception {
        // One reply by demo on every thread, and demo set as author of every opening post, give
        // both of demo's lists more than one page of twenty.
        for (JSONObject t : server.all("threads")) { // demo started and answered every thread: two pages of each
            server.list("posts").put(new JSONObject().put("pid", server.nextId("posts", "pid")).put("tid", t.getString("tid"))
                    .put("first", 0).put("author", "demo").put("authorid", "1").put("message", "顶").put("dateline", 1480500000));
        }
        // first equal to 1 marks a thread's opening post.
        for (JSONObject p : server.all("posts")) if (p.optInt("first") == 1) p.put("authorid", "1");
        MinePostActivity screen = Robolectric.buildActivity(MinePostActivity.class).setup().visible().get();
        pagesEnd(screen, R.id.mine_post_primary_fragment_pull_refresh_frame, R.id.mine_post_primary_fragment_list_view, "thread.me", 20);
        pagesEnd(screen, R.id.mine_post_reply_fragment_pull_refresh_frame, R.id.mine_post_reply_fragment_list_view, "thread.me", 20);
    }

    @Test
    public void favoritesEndAFailedOrEmptyPullOrLoadMore() throws Exception {
        // Eleven favorites of each kind give two pages at ten a page; favid runs "10" to "110" as
        // strings.
        for (int i = 0; i < 11; i++) {
            server.list("portal_favorites").put(new JSONObject().put("favid", "1" + i).put("uid", "1").put("aid", String.valueOf(3 + i)).put("dateline", "1480007000"));
            server.list("thread_favorites").put(new JSONObject().put("favid", "1" + i).put("uid", "1").put("tid", String.valueOf(1 + i)).put("dateline", "1480007000"));
        }
        MineFavoriteActivity screen = Robolectric.buildActivity(MineFavoriteActivity.class).setup().visible().get();
        pagesEnd(screen, R.id.mine_favorite_news_fragment_pull_refresh_frame, R.id.mine_favorite_news_fragment_list_view, "portal.favorite", 10);
        pagesEnd(screen, R.id.mine_favorite_post_fragment_pull_refresh_frame, R.id.mine_favorite_post_fragment_list_view, "thread.favorite", 10);
    }

    @Test
    public void friendsAndNoticesEndAFailedOrEmptyPullOrLoadMore() throws Exception {
        // i % 3 cycles the types, giving eleven notices of each. Friends get fuid 2 + i % 8, that
        // is 2 to 9 and then 2 and 3 again, ten rows on top of the seeded friend.
        for (int i = 0; i < 33; i++) {
            server.list("notices").put(new JSONObject().put("id", String.valueOf(10 + i)).put("uid", "1").put("type", new String[] {"system", "post", "reward"}[i % 3])
                    .put("note", "通知" + i).put("dateline", String.valueOf(1480400000 + i)));
            if (i < 10) server.list("friends").put(new JSONObject().put("uid", "1").put("fuid", String.valueOf(2 + i % 8)));
        }
        MineChatActivity chat = Robolectric.buildActivity(MineChatActivity.class).setup().visible().get();
        pagesEnd(chat, R.id.mine_friend_fragment_pull_refresh_frame, R.id.mine_friend_fragment_list_view, "user.friend", 10);
        SystemNotificationActivity screen = Robolectric.buildActivity(SystemNotificationActivity.class).setup().visible().get();
        pagesEnd(screen, R.id.notification_server_fragment_pull_refresh_frame, R.id.notification_server_fragment_list_view, "user.notice", 10);
        pagesEnd(screen, R.id.notification_post_fragment_pull_refresh_frame, R.id.notification_post_fragment_list_view, "user.notice", 10);
        pagesEnd(screen, R.id.notification_reward_fragment_pull_refresh_frame, R.id.notification_reward_fragment_list_view, "user.notice", 10);
    }

    /**
     * On a list showing its first page of rows: a refused pull closes its header, a refused load-more
     * ends and the next asks the same page, an empty next page ends it too, and a pull then replaces the list.
     */
    private void pagesEnd(Activity screen, int frameId, int listId, String mod, final int rows) throws Exception {
        // Each step relies on the one before: it starts from a full first page and ends with the
        // list reloaded.
        final LoadMoreListView list = (LoadMoreListView) screen.findViewById(listId);
        final PtrFrameLayout frame = (PtrFrameLayout) screen.findViewById(frameId);
        // Waits until the first page of rows has arrived and a second page may follow.
        TestUtil.waitFrames(() -> rows(list) == rows && list.hasOnLoadMoreListener());
        // Holds the page parameter of the last request mod received, so each load-more can be
        // checked against page 2.
        final String[] asked = {null};
        Runnable restore = TestUtil.refuse(server, mod);
        // The condition is always true, so this only needs the refused pull to finish.
        TestUtil.pullDown(frame, () -> true);
        // From here the mod answers with a failure, recording the page asked first, so the
        // load-more below reaches the server and fails.
        server.area(mod, r -> {
            asked[0] = r.get("page");
            throw new StubServer.Fail("error", "服务器错误");
        });
        loadMore(list, asked);
        // Then it answers with a null list, an empty page; asking page 2 again shows the failed
        // page did not advance.
        server.area(mod, r -> {
            asked[0] = r.get("page");
            return new JSONObject().put("list", JSONObject.NULL);
        });
        loadMore(list, asked);
        restore.run();
        // Back at the top so the pull below can start; it must leave exactly the first page, so
        // the refresh replaced the rows instead of appending to them.
        list.setSelection(0);
        TestUtil.waitFrames(() -> list.getFirstVisiblePosition() == 0);
        TestUtil.pullDown(frame, () -> rows(list) == rows);
    }

    /** Scrolls to the list's end and waits until the load-more of page 2 has ended. */
    private static void loadMore(final LoadMoreListView list, final String[] asked) throws Exception {
        // Cleared so the wait below only sees the request this load-more makes.
        asked[0] = null;
        // Selects the last data row: the adapter counts headers, so only footers are taken off.
        // With ten rows and one footer the count is 11 and position 9 is selected.
        list.setSelection(list.getCount() - list.getFooterViewsCount() - 1);
        // Ends once the request was seen and the list has left its loading state.
        TestUtil.waitFrames(() -> asked[0] != null && !list.isLoadingMore());
        assertEquals("2", asked[0]);
    }

    /**
     * Counts data rows only, and 0 before an adapter is set.
     */
    private static int rows(ListView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }
}

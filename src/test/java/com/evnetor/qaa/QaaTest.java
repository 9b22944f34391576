/*
 * Robolectric tests that drive the app's question-and-answer tab against a StubServer, checking
 * both what the list adapter renders and what the server stored. Most tests call start, which
 * seeds the server, sets the current DUser, builds MainActivity and switches to the tab. The
 * shared fields server, main and tab must be set before list, titles, row, select, openAsk or
 * openQuestion are used. Asynchronous work moves forward only inside waitFor, which idles the main
 * looper in 50 ms steps until a condition holds. Pending requests are cancelled after every test.
 */
package com.evnetor.qaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evnetor.MainActivity;
import com.evnetor.R;
import com.evnetor.TestUtil;
import com.evnetor.common.activity.PostDetailActivity;
import com.evnetor.common.activity.PostSendActivity;
import com.evnetor.database.SRDatabaseHelper;
import com.evnetor.network.model.DUser;
import com.evnetor.views.LoadMoreListView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import in.srain.cube.views.ptr.PtrFrameLayout;
import stubserver.StubServer;

/** The Q&A tab: browse, filter, ask, and choose the best answer, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class QaaTest {
    /**
     * The five seeded question titles in the order the list shows them, newest first; Q903 is the
     * one the best-answer tests also find on the server by tid 903.
     */
    private static final String Q905 = "【未解决】手机字体怎么调大？", Q904 = "【已解决】膝盖疼适合做什么锻炼？",
            Q903 = "【未解决】微信怎么发语音消息？", Q902 = "【未解决】老年卡在哪里办理？", Q901 = "【已解决】高血压平时饮食要注意什么？";

    /**
     * Used after the app acts to read back stored threads with find, and to issue tokens for named
     * users.
     */
    private StubServer server;
    private MainActivity main;
    /**
     * Root view of the fragment tagged MAIN_TAB_2; it must be looked up again whenever that
     * fragment recreates its view.
     */
    private View tab;

    @After
    public void cancelRequests() throws Exception {
        // Stops requests left over from one test from landing on the next test's server or views.
        TestUtil.cancelRequests();
    }

    /** Starts the app as the given user (or logged out), on the Q&A tab with its first list. */
    private void start(String user, String uid, JSONObject... moreThreads) throws Exception {
        server = StubServer.start();
        // Reset before seeding, so each test starts from the same thread data whatever earlier
        // tests posted.
        server.reset();
        // Extra threads are appended before the app starts, so they are already part of the first
        // list the tab fetches.
        for (JSONObject t : moreThreads) server.list("threads").put(t);
        // cached lists load in step, before their network reply, as on a phone
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A fresh DUser without a token is the logged-out case; only a non-null user gets a
        // server-issued token and the given id.
        DUser.setCurrentUser(new DUser());
        if (user != null) {
            DUser.getCurrentUser().setToken(server.tokenFor(user));
            DUser.getCurrentUser().setId(uid);
        }
        // visible() attaches the window, so views are measured and laid out and the adapters can
        // be read as on screen.
        main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        ((RadioGroup) main.findViewById(R.id.main_activity_tabs)).check(R.id.main_activity_tab_qaa);
        tab = main.getSupportFragmentManager().findFragmentByTag("MAIN_TAB_2").getView();
        // start returns only once at least one question title is rendered, so every test begins
        // with a loaded list.
        waitFor(() -> titles().size() > 0);
    }

    /** Runs the main looper, frames included, until the condition holds. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        TestUtil.waitUntil(() -> {
            // The looper is idled before the condition is checked, so runnables and frames posted
            // for those 50 ms have run by the time it is read.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.call();
        });
    }

    private ListView list() {
        return (ListView) tab.findViewById(R.id.qaa_fragment_list_view);
    }

    /** The titles of the question rows, as the list's adapter shows them. */
    private List<String> titles() {
        // titles returns an empty list while there is no adapter or the list is hidden, which lets
        // waitFor conditions read "not loaded yet".
        List<String> out = new ArrayList<>();
        ListAdapter a = list().getAdapter();
        for (int i = 0; a != null && list().getVisibility() == View.VISIBLE && i < a.getCount(); i++) {
            // Each row is inflated fresh, with a null convertView, so off-screen positions can be
            // read too; rows without a title view are skipped.
            TextView t = (TextView) a.getView(i, null, list()).findViewById(R.id.listview_item_qaa_title);
            if (t != null) out.add(t.getText().toString());
        }
        return out;
    }

    /**
     * Also builds a fresh view for position i instead of reading an on-screen child.
     */
    private View row(int i, int id) {
        return list().getAdapter().getView(i, null, list()).findViewById(id);
    }

    private String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private void select(int spinnerId, int position, String... expected) throws Exception {
        ((Spinner) tab.findViewById(spinnerId)).setSelection(position);
        // Waits for the exact titles in order, not just a change; for example, category position 3
        // must give Q905 then Q903.
        waitFor(() -> titles().equals(Arrays.asList(expected)));
    }

    @Test
    public void browseQuestions() throws Exception {
        // No user, so the tab is browsed logged out.
        start(null, null);
        assertEquals(View.VISIBLE, tab.findViewById(R.id.qaa_fragment_filter).getVisibility());
        Spinner categories = (Spinner) tab.findViewById(R.id.qaa_fragment_spinner_category);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < categories.getCount(); i++) {
            names.add(text(categories.getAdapter().getView(i, null, categories).findViewById(R.id.spinner_item_qaa_category_name)));
        }
        // Position 0 is the unfiltered entry, followed by the three categories; openAsk and
        // filterQuestions select by these positions.
        assertEquals(Arrays.asList("不限分类", "健康养生", "生活服务", "电脑手机"), names);
        assertEquals(Arrays.asList(Q905, Q904, Q903, Q902, Q901), titles()); // questions only, newest first
        assertEquals("lisi", text(row(0, R.id.listview_item_qaa_author)));
        // The expected time is built with the same pattern and the JVM's default time zone, so the
        // check does not depend on where the test runs.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(1480500000000L)), text(row(0, R.id.listview_item_qaa_time)));
        assertEquals("3", text(row(0, R.id.listview_item_qaa_visit_num)));
        assertEquals("0", text(row(0, R.id.listview_item_qaa_reply_num)));
        assertEquals("5", text(row(0, R.id.listview_item_qaa_price_num)));
        assertEquals("15", text(row(1, R.id.listview_item_qaa_price_num))); // a solved one shows its reward too
    }

    @Test
    public void filterQuestions() throws Exception {
        start(null, null);
        select(R.id.qaa_fragment_spinner_category, 3, Q905, Q903); // 电脑手机
        // Going back to position 0 brings all five back, so a new category replaces the last
        // filter rather than narrowing it.
        select(R.id.qaa_fragment_spinner_category, 0, Q905, Q904, Q903, Q902, Q901);
        select(R.id.qaa_fragment_spinner_status, 1, Q904, Q901); // 已解决
        // The two status positions split the five questions, 2 solved plus 3 unsolved.
        select(R.id.qaa_fragment_spinner_status, 2, Q905, Q903, Q902); // 未解决
    }

    /** Opens the new question screen from the tab's menu under the chosen category. */
    private PostSendActivity openAsk(int category, String... expected) throws Exception {
        // The category is chosen first because the new-question screen posts under it; askQuestion
        // finds fid 40 stored for position 3.
        select(R.id.qaa_fragment_spinner_category, category, expected);
        ((Toolbar) tab.findViewById(R.id.common_toolbar)).getMenu().performIdentifierAction(R.id.action_new_question, 0);
        // The menu action only records a start-for-result intent; the test checks its request code
        // and builds PostSendActivity from that intent itself.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PostSendActivity.INTENT_REQUEST_CODE, started.requestCode);
        return Robolectric.buildActivity(PostSendActivity.class, started.intent).setup().visible().get();
    }

    private void fill(PostSendActivity send, String title, String message, String price) {
        ((EditText) send.findViewById(R.id.post_send_activity_input_title)).setText(title);
        ((EditText) send.findViewById(R.id.post_send_activity_input_message)).setText(message);
        ((EditText) send.findViewById(R.id.post_send_activity_input_price)).setText(price);
        // Every call sets all three fields before tapping send, so each attempt fully replaces the
        // previous inputs.
        shadowOf(send).clickMenuItem(R.id.action_send);
    }

    @Test
    public void askQuestion() throws Exception {
        start("demo", "1");
        PostSendActivity send = openAsk(3, Q905, Q903);
        assertEquals(View.VISIBLE, send.findViewById(R.id.post_send_activity_price).getVisibility());
        fill(send, "电脑开不了机怎么办？", "按电源键没反应。", "");
        // This toast is read straight after the tap, with no waiting, and the next attempt's value
        // lies beyond the int range; both are refused and the screen stays open.
        assertEquals("请输入悬赏金额", ShadowToast.getTextOfLatestToast());
        fill(send, "电脑开不了机怎么办？", "按电源键没反应。", "10000000000");
        assertEquals("请输入有效的悬赏金额", ShadowToast.getTextOfLatestToast());
        assertFalse(send.isFinishing());

        fill(send, "电脑开不了机怎么办？", "按电源键没反应。", "50");
        // A valid reward finishes the screen with INTENT_RESULT_CODE_NEW.
        waitFor(send::isFinishing);
        assertEquals(PostSendActivity.INTENT_RESULT_CODE_NEW, shadowOf(send).getResultCode());
        // The result is handed back to main by hand with receiveResult; that call brings the
        // success toast and the reload checked next.
        shadowOf(main).receiveResult(send.getIntent(), shadowOf(send).getResultCode(), null);
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
        // The new question comes first, and the category filter chosen in openAsk still holds.
        waitFor(() -> titles().equals(Arrays.asList("【未解决】电脑开不了机怎么办？", Q905, Q903)));
        assertEquals("50", text(row(0, R.id.listview_item_qaa_price_num)));
        JSONObject t = server.find("threads", "subject", "电脑开不了机怎么办？");
        // Category position 3 maps to fid 40; special is 3 as for every other question here, and
        // the author comes from demo's token.
        assertEquals("40", t.getString("fid"));
        assertEquals("3", t.getString("special"));
        assertEquals("demo", t.getString("author"));
    }

    @Test
    public void askRefusedByServer() throws Exception {
        start("demo", "1");
        PostSendActivity send = openAsk(1, Q904, Q901);
        fill(send, "睡不着怎么办？", "晚上总醒。", "0");
        // A reward of 0 gets past the screen's own checks, so the refusal comes back from the
        // server asynchronously, hence the waitFor.
        waitFor(() -> "悬赏金额必须大于0".equals(ShadowToast.getTextOfLatestToast()));
        DUser.getCurrentUser().setToken(null); // logged out meanwhile
        fill(send, "睡不着怎么办？", "晚上总醒。", "20");
        waitFor(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(send.isFinishing());
        // Neither refused attempt may leave a thread on the server.
        assertNull(server.find("threads", "subject", "睡不着怎么办？"));
    }

    @Test
    public void askWithoutCategoryShowsTheRefusal() throws Exception {
        start("demo", "1");
        PostSendActivity send = openAsk(0, Q905, Q904, Q903, Q902, Q901); // 不限分类: no fid is sent
        fill(send, "睡不着怎么办？", "晚上总醒。", "20");
        // The server's refusal is shown to the user as the toast text.
        waitFor(() -> "缺少参数: fid".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(send.isFinishing());
        assertNull(server.find("threads", "subject", "睡不着怎么办？"));
    }

    /** Taps the question in the list and opens its detail screen, showing its posts. */
    private ListView openQuestion(int position, int posts) throws Exception {
        // Clicks with a freshly built row view; the position doubles as the item id.
        list().performItemClick(list().getAdapter().getView(position, null, list()), position, position);
        Intent intent = shadowOf(main).getNextStartedActivity();
        PostDetailActivity detail = Robolectric.buildActivity(PostDetailActivity.class, intent).setup().visible().get();
        ListView posted = (ListView) detail.findViewById(R.id.post_detail_activity_list_view);
        // Waits for at least as many rows as expected: row 0 is the question itself, then the
        // replies, so 3 means two replies.
        waitFor(() -> posted.getAdapter() != null && posted.getAdapter().getCount() >= posts);
        return posted;
    }

    private String postText(ListView posts, int row, int id) {
        return text(posts.getAdapter().getView(row, null, posts).findViewById(id));
    }

    private void tapAction(ListView posts, int row) throws Exception {
        posts.getAdapter().getView(row, null, posts).findViewById(R.id.lisetview_item_post_detail_action).performClick();
        // An always-true condition still idles the looper for one 50 ms step, letting work posted
        // by the click run.
        waitFor(() -> true);
    }

    @Test
    public void chooseBestAnswer() throws Exception {
        start("demo", "1");
        // Position 2 is Q903 in the unfiltered list.
        ListView posts = openQuestion(2, 3); // demo's own unsolved question: lisi's reply, then demo's
        assertEquals(Q903, postText(posts, 0, R.id.listview_item_post_detail_title));
        tapAction(posts, 1);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("将当前条目设置为最佳答案", dialog.getContentView().getText().toString());
        // Confirming the dialog sends the choice; the wait below ends when the question's title
        // switches to its solved form.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> postText(posts, 0, R.id.listview_item_post_detail_title).equals("【已解决】微信怎么发语音消息？"));
        // The chosen reply shows this label where its time would be.
        assertEquals("最佳答案", postText(posts, 1, R.id.listview_item_post_detail_time));
        assertEquals("lisi", postText(posts, 1, R.id.listview_item_post_detail_author));
        // The stored price goes from 30, as bestAnswerOnlyForTheAskerAndOthersReplies sees it
        // unsolved, to -30 once solved.
        assertEquals("-30", server.find("threads", "tid", "903").getString("price"));
    }

    @Test
    public void bestAnswerOnlyForTheAskerAndOthersReplies() throws Exception {
        start("demo", "1");
        ListView posts = openQuestion(2, 3);
        tapAction(posts, 0); // the question itself
        // Tapping the question row opens no dialog at all.
        assertNull(ShadowDialog.getLatestDialog());
        tapAction(posts, 2); // demo's own reply
        assertEquals("不能设置自己的回复为最佳答案", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        // Switching id and token without restarting makes lisi the reader; the same list is
        // reopened from main.
        DUser.getCurrentUser().setId("2"); // lisi reading demo's question cannot choose
        DUser.getCurrentUser().setToken(server.tokenFor("lisi"));
        posts = openQuestion(2, 3);
        tapAction(posts, 1);
        assertNull(ShadowDialog.getLatestDialog());
        // Since no choice was made, the price is still the unsolved 30.
        assertEquals("30", server.find("threads", "tid", "903").getString("price"));
    }

    /** Twenty more questions, older than the seeded ones, so the list has a second page. */
    private static JSONObject[] twentyMore() throws Exception {
        JSONObject[] more = new JSONObject[20];
        for (int i = 0; i < 20; i++) {
            // tids 1 to 20 with datelines from 1470000000 upward sort after the seeded five, with
            // question 0, the oldest, last at index 24.
            more[i] = new JSONObject("{tid:'" + (1 + i) + "',fid:'39',subject:'问题" + i + "',author:'lisi',authorid:'2',"
                    + "dateline:'" + (1470000000 + i) + "',replies:'0',views:'0',special:'3',price:'1'}");
        }
        return more;
    }

    @Test
    public void pagingEndsOnTheLastPage() throws Exception {
        start(null, null, twentyMore());
        LoadMoreListView list = (LoadMoreListView) list();
        // The first page holds 20 of the 25 questions, so a load-more listener is in place.
        assertEquals(20, titles().size());
        assertTrue(list.hasOnLoadMoreListener());
        list.setSelection(19); // scrolls to the end: page 2 follows
        // Page 2 adds the remaining 5; after that last page the listener is gone.
        waitFor(() -> titles().size() == 25);
        assertEquals("【未解决】问题0", titles().get(24));
        assertFalse(list.hasOnLoadMoreListener());
    }

    @Test
    public void refusedReloadsEndTheirSpinners() throws Exception {
        start(null, null, twentyMore());
        final LoadMoreListView list = (LoadMoreListView) list();
        // The returned Runnable ends the refusal of thread.search.
        Runnable restore = TestUtil.refuse(server, "thread.search");
        TestUtil.pullDown((PtrFrameLayout) list.getParent(), () -> true);
        // Toasts are counted before scrolling so the wait below needs a new one.
        final int toasts = ShadowToast.shownToastCount();
        list.setSelection(19);
        // The refused load must still clear isLoadingMore, or no later page load could start.
        waitFor(() -> ShadowToast.shownToastCount() > toasts && !list.isLoadingMore());
        restore.run();
        // Scrolling back to the top and then to the end again triggers a fresh page-2 load, which
        // now succeeds.
        list.setSelection(0);
        waitFor(() -> list.getFirstVisiblePosition() == 0);
        list.setSelection(19);
        waitFor(() -> titles().size() == 25); // page 2 again
    }

    @Test
    public void aRetryAfterRefusedCategoriesAsksForThemAgain() throws Exception {
        server = StubServer.start();
        server.reset();
        DUser.setCurrentUser(new DUser());
        // Clearing the static instance makes the app build a new database helper.
        ReflectionHelpers.setStaticField(SRDatabaseHelper.class, "instance", null); // no cached lists from earlier tests
        // With forum refused, the categories fail to load and the tab offers its retry view
        // instead of the list.
        Runnable restore = TestUtil.refuse(server, "forum");
        main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        tab = main.getSupportFragmentManager().findFragmentByTag("MAIN_TAB_2").getView();
        View retry = tab.findViewById(R.id.loading_content_finish);
        waitFor(() -> retry.getVisibility() == View.VISIBLE);
        restore.run();
        // The retry must request the categories again, after which the five questions and the
        // filter bar appear.
        retry.performClick();
        waitFor(() -> titles().size() == 5);
        assertEquals(View.VISIBLE, tab.findViewById(R.id.qaa_fragment_filter).getVisibility());
    }

    @Test
    public void aNewViewOfTheTabShowsTheListAgain() throws Exception {
        start(null, null);
        Fragment qaa = main.getSupportFragmentManager().findFragmentByTag("MAIN_TAB_2");
        // Detaching and reattaching destroys and recreates the fragment's view, so tab is read
        // again from the fragment.
        main.getSupportFragmentManager().beginTransaction().detach(qaa).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(qaa).commitNow();
        tab = qaa.getView();
        waitFor(() -> titles().size() == 5);
    }

    @Test
    public void aRecycledRowShowsNoTimeForAQuestionWithoutOne() throws Exception {
        // An empty dateline is the case under test; the question is appended after the five seeded
        // ones.
        start(null, null, new JSONObject("{tid:'1',fid:'39',subject:'无时间',author:'lisi',authorid:'2',dateline:'',"
                + "replies:'0',views:'0',special:'3',price:'1'}"));
        ListAdapter rows = list().getAdapter();
        // Row 0's view, which shows a time, is passed as convertView for position 5, so the old
        // time must be cleared and not left in place.
        View recycled = rows.getView(5, rows.getView(0, null, list()), list());
        assertEquals("", text(recycled.findViewById(R.id.listview_item_qaa_time)));
    }
}

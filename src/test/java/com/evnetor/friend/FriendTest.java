/*
 * Drives MainActivity's friend tab under Robolectric against a StubServer whose seeded records
 * each test may add to, then checks the list rows, dialogs, toasts, started intents or the
 * server's records. setUp resets the server and leaves an empty DUser as the current user, which
 * the tests treat as logged out. login swaps in a DUser filled from a server record, so one test
 * can act as several users in turn without a login screen. openFriendTab must run before any
 * helper that reads main, since it is the only place main is assigned.
 */
package com.evnetor.friend;

import static com.evnetor.TestUtil.idleFor;
import static com.evnetor.TestUtil.pullDown;
import static com.evnetor.TestUtil.waitFrames;
import static com.evnetor.TestUtil.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Response;
import com.evnetor.MainActivity;
import com.evnetor.R;
import com.evnetor.TestUtil;
import com.evnetor.common.activity.ChatActivity;
import com.evnetor.database.SRDatabaseHelper;
import com.evnetor.friend.activity.FriendDetailActivity;
import com.evnetor.friend.fragment.FriendFragment;
import com.evnetor.mine.activity.LoginActivity;
import com.evnetor.mine.activity.UserDetailActivity;
import com.evnetor.network.NetworkEngine;
import com.evnetor.network.discuz.DBasePageModel;
import com.evnetor.network.model.ChatNotification;
import com.evnetor.network.model.DUser;
import com.evnetor.network.model.Friend;
import com.evnetor.network.model.Message;
import com.evnetor.network.model.Notification;
import com.evnetor.network.request.ChatNotificationRequest;
import com.evnetor.network.request.FriendNotificationRequest;
import com.evnetor.views.LoadMoreListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import in.srain.cube.views.ptr.PtrFrameLayout;
import qc.utillibrary.TimeUtil;
import stubserver.StubServer;

/** The Friend tab's jobs, driven from MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class FriendTest {
    /**
     * Started and reset before each test; tests add rows to its "users" list and read back
     * "users", "friends" and "friend_requests" to check what the app sent.
     */
    private StubServer server;
    /**
     * Assigned only by openFriendTab, and replaced on each call; friendTab, openProfile,
     * openConditionPanel and the shadowOf(main) checks all read it.
     */
    private MainActivity main;

    /**
     * Runs after every test and hands over to TestUtil.cancelRequests, so no request a test queued
     * is left for the next one.
     */
    @After
    public void cancelRequests() throws Exception {
        TestUtil.cancelRequests();
    }

    @Before
    public void setUp() {
        server = StubServer.start();
        // Resetting after start restores the seeded records, so joins, friend requests and
        // messages written by an earlier test are not seen here.
        server.reset();
        // An empty DUser has no id or token; the join test relies on this to get the "未登录" dialog
        // on its first tap.
        DUser.setCurrentUser(new DUser());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // cached lists load in step, before their network reply
        ReflectionHelpers.setStaticField(SRDatabaseHelper.class, "instance", null); // no cached lists from earlier tests
    }

    @Test
    public void friendTabListsJoinedMembersPageByPage() throws Exception {
        // Each copy is made by reparsing user 5's JSON, so the seven new members (uids 20 to 26,
        // nicknames "会员0" to "会员6") are separate objects that share every other field.
        for (int i = 0; i < 7; i++) {
            server.list("users").put(new JSONObject(server.find("users", "uid", "5").toString())
                    .put("uid", String.valueOf(20 + i)).put("field2", "会员" + i));
        }
        final ListView list = openFriendTab();
        // Six seeded members plus seven copies make 13, so the first page holds 10 and one more
        // page holds the other 3.
        assertEquals(10, names(list).size());
        assertFalse(names(list).contains("李姐")); // not joined
        View row = list.getChildAt(0);
        assertEquals("老顽童", text(row, R.id.listview_item_friend_name));
        assertEquals("男", text(row, R.id.listview_item_friend_sex));
        // The expected age is worked out from the birth year 1955 at run time, so the assertion
        // stays right in later years.
        assertEquals((TimeUtil.getCurrentYear() - 1955) + "岁", text(row, R.id.listview_item_friend_age));
        assertEquals("北京海淀区", text(row, R.id.listview_item_friend_area));
        assertEquals("退休教师，喜欢太极拳和摄影。", text(row, R.id.listview_item_friend_description));
        assertTrue(((Friend) list.getItemAtPosition(0)).getPhoto().endsWith("avatar.php?uid=1&size=middle"));

        list.setSelection(list.getCount() - 2); // the last member; the spinner footer follows
        // 10 plus the last page's 3 gives 13, and the seventh copy, "会员6", lands at index 12.
        waitUntil(() -> names(list).size() == 13);
        assertEquals("会员6", names(list).get(12));
        assertFalse(((LoadMoreListView) list).hasOnLoadMoreListener()); // that was the last page
    }

    @Test
    public void searchListsOnlyMembersMatchingTheChosenConditions() throws Exception {
        final ListView list = openFriendTab();
        View panel = openConditionPanel();
        ListView conditions = (ListView) panel.findViewById(R.id.friend_condition_list_view);
        // Row 1 has one picker column, so one value is passed; row 2 has two, province then city.
        choose(conditions, 1, "女");
        choose(conditions, 2, "浙江省", "杭州市");
        assertEquals("女", text(conditions.getChildAt(1), R.id.listview_item_friend_condition_content));
        // The row joins province and city with no separator.
        assertEquals("浙江省杭州市", text(conditions.getChildAt(2), R.id.listview_item_friend_condition_content));

        panel.findViewById(R.id.friend_condition_btn_search).performClick();
        // Searching hides the condition panel and shows the list again, so both visibilities are
        // part of what is waited for, along with the two matches.
        waitUntil(() -> panel.getVisibility() == View.GONE && list.getVisibility() == View.VISIBLE && names(list).size() == 2);
        assertEquals(Arrays.asList("梅姐", "孙姐"), names(list));
    }

    @Test
    public void tappingAMemberOpensTheirProfile() throws Exception {
        ListView list = openFriendTab();
        // The click only records an intent; buildActivity then starts that intent by hand so the
        // profile screen can be inspected.
        list.performItemClick(list.getChildAt(1), 1, 1);
        FriendDetailActivity detail = Robolectric.buildActivity(FriendDetailActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().visible().get();
        ListView rows = (ListView) detail.findViewById(R.id.friend_detail_activity_list_view);
        assertEquals("梅姐", text(rows.getChildAt(0), R.id.listview_item_friend_detail_header_name));
        assertEquals("女", text(rows.getChildAt(0), R.id.listview_item_friend_detail_header_sex));
        assertEquals((TimeUtil.getCurrentYear() - 1958) + "岁", text(rows.getChildAt(0), R.id.listview_item_friend_detail_header_age));
        assertEquals("自我介绍", text(rows.getChildAt(1), R.id.listview_section_friend_detail_title));
        assertEquals("爱唱越剧，每天去西湖边散步。", text(rows.getChildAt(2), R.id.listview_item_friend_detail_description));
        assertEquals("基本资料", text(rows.getChildAt(3), R.id.listview_section_friend_detail_title));
        String[] details = {"找老伴", "丧偶", "1958年5月1日", "浙江省杭州市", "160cm"};
        for (int i = 0; i < details.length; i++) {
            // Rows from index 4 may be below the screen, so they are built straight from the
            // adapter rather than read as list children; rows 0 to 3 are header, section,
            // description and section.
            View row = rows.getAdapter().getView(4 + i, null, rows);
            assertEquals(details[i], text(row, R.id.listview_item_friend_detail_info_content));
        }
    }

    @Test
    public void joiningTheFriendModuleNeedsLoginThenAddsTheUserToTheMembers() throws Exception {
        ListView list = openFriendTab();
        // Logged out, the first row is the logged-out view's first member; the follow button asks
        // for a login before anything is sent.
        list.getChildAt(0).findViewById(R.id.listview_item_friend_follow).performClick();
        tapPositive("未登录");
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // "lisi" has not joined, so the same tap now brings up the "未加入" dialog instead of a login
        // prompt.
        login("lisi");
        list.getChildAt(0).findViewById(R.id.listview_item_friend_follow).performClick();
        tapPositive("未加入");
        waitUntil(() -> "加入成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(DUser.getCurrentUser().isJoinedFriendModule());
        // Joining is stored on the server as field1 set to "是", the value login reads back as
        // joined.
        assertEquals("是", server.find("users", "username", "lisi").getString("field1"));
        assertFalse(names(list).contains("李姐")); // not among the members she sees herself

        login("demo");
        // Only after demo's list is refreshed by a pull does the newly joined member appear, which
        // shows the join reached the member search.
        pullDown((PtrFrameLayout) friendTab().findViewById(R.id.friend_fragment_pull_refresh_frame),
                () -> names(list).contains("李姐"));
    }

    @Test
    public void addingAFriendSendsARequestTheOtherUserSees() throws Exception {
        login("demo");
        ListView list = openFriendTab();
        // Logged in as demo, demo is left out of the list, so row 0 is another member.
        list.getChildAt(0).findViewById(R.id.listview_item_friend_follow).performClick(); // 梅姐
        waitUntil(() -> "已完成".equals(dialogTitle()));
        assertEquals("申请加为好友，请等待验证通过", ((MaterialDialog) dialog()).getContentView().getText().toString());

        login("zhangmei");
        final List<Notification> requests = new ArrayList<>();
        // The request is queued straight on the engine as the other user, so what demo sent is
        // checked from the receiving side without opening another screen.
        NetworkEngine.getEngine(main).addToRequestQueue(new FriendNotificationRequest(null, "1", "10", null,
                new Response.Listener<DBasePageModel>() {
                    @Override
                    public void onResponse(DBasePageModel page) {
                        requests.addAll(page.getList());
                    }
                }, null));
        waitUntil(() -> requests.size() == 1);
        assertEquals("demo", requests.get(0).getAuthor());
    }

    @Test
    public void chattingWithAMemberShowsTheTalkAndLeavesItUnreadForThem() throws Exception {
        login("demo");
        ListView list = openFriendTab();
        list.getChildAt(0).findViewById(R.id.listview_item_friend_send_message).performClick(); // 梅姐
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), intent.getComponent().getClassName());
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().visible().get();
        final ListView talk = (ListView) chat.findViewById(R.id.chat_activity_list_view);
        // The chat opens with the latest 10 of 11 messages, so the oldest one is not yet loaded.
        waitUntil(() -> talk.getCount() == 10);
        assertEquals("第2条消息", message(talk, 0));
        assertEquals("第11条消息", message(talk, 9));

        talk.setSelection(0);
        // The list is scrolled to its first row and given time to settle before the pull, so the
        // pull loads older messages rather than being ignored.
        idleFor(50);
        // One older message makes 11, and it goes above the others at index 0.
        pullDown((PtrFrameLayout) chat.findViewById(R.id.chat_activity_pull_refresh_frame), () -> talk.getCount() == 11);
        assertEquals("第1条消息", message(talk, 0)); // the older one, above
        assertEquals("第11条消息", message(talk, 10));

        ((EditText) chat.findViewById(R.id.comment_input)).setText("梅姐，周末一起去西湖吧");
        chat.findViewById(R.id.comment_send).performClick();
        waitFrames(() -> "发送成功".equals(ShadowToast.getTextOfLatestToast()));
        // After a send the talk shows 10 messages again, the new one last at index 9.
        waitFrames(() -> talk.getCount() == 10 && "梅姐，周末一起去西湖吧".equals(message(talk, 9)));

        login("zhangmei");
        final List<ChatNotification> sessions = new ArrayList<>();
        NetworkEngine.getEngine(main).addToRequestQueue(new ChatNotificationRequest(null, "1", "10", null,
                new Response.Listener<DBasePageModel>() {
                    @Override
                    public void onResponse(DBasePageModel page) {
                        sessions.addAll(page.getList());
                    }
                }, null));
        waitUntil(() -> sessions.size() == 1);
        assertEquals("demo", sessions.get(0).getAuthorMessageTo());
        assertEquals("梅姐，周末一起去西湖吧", sessions.get(0).getMessage());
        // The receiver's session lists demo as the other party and stays unread because the
        // receiver has not opened it yet.
        assertFalse(sessions.get(0).isRead());
    }

    @Test
    public void searchWantsAConditionCancelClosesAndAgeBoundsTheBirthYear() throws Exception {
        final ListView list = openFriendTab();
        final View panel = openConditionPanel();
        panel.findViewById(R.id.friend_condition_btn_search).performClick();
        // Checked at once, with no wait: a search with no condition is refused before the list is
        // ever hidden.
        assertEquals(View.VISIBLE, list.getVisibility()); // a search would hide the list at once
        assertEquals("请选择搜索条件", ShadowToast.getTextOfLatestToast());
        panel.findViewById(R.id.friend_condition_btn_cancel).performClick();
        waitUntil(() -> panel.getVisibility() == View.GONE);

        ListView conditions = (ListView) openConditionPanel().findViewById(R.id.friend_condition_list_view);
        // With the current year minus 1955 as the lowest age and no upper bound, only members born
        // in 1955 or earlier match.
        String age = String.valueOf(TimeUtil.getCurrentYear() - 1955);
        choose(conditions, 0, age, main.getString(R.string.unlimited));
        assertEquals(age + " ~ " + main.getString(R.string.unlimited), text(conditions.getChildAt(0), R.id.listview_item_friend_condition_content));
        // The panel view found earlier is the same view the second openConditionPanel call shows,
        // so its search button can still be used.
        panel.findViewById(R.id.friend_condition_btn_search).performClick();
        waitUntil(() -> list.getVisibility() == View.VISIBLE && names(list).size() == 4);
        assertEquals(Arrays.asList("老顽童", "强哥", "周老", "孙姐"), names(list)); // born 1955 or before
    }

    @Test
    public void aSecondRequestIsRefusedAndAddingWhoAskedYouMakesFriends() throws Exception {
        login("demo");
        ListView list = openFriendTab();
        FriendDetailActivity profile = openProfile(list, 0); // 梅姐
        profile.findViewById(R.id.friend_detail_activity_btn_follow).performClick();
        waitUntil(() -> "已完成".equals(dialogTitle()));
        profile.findViewById(R.id.friend_detail_activity_btn_follow).performClick();
        waitUntil(() -> "已经发送过好友请求，请等待验证".equals(ShadowToast.getTextOfLatestToast()));
        // A repeat request from demo adds nothing: the count stays at the seeded request plus
        // demo's first.
        assertEquals(2, server.all("friend_requests").size()); // the seeded one and demo's first

        // Position 2 is chosen because that member has a request pending to demo, so following
        // them accepts it instead of sending a new one.
        profile = openProfile(list, 2); // 芳姨, who asked demo
        profile.findViewById(R.id.friend_detail_activity_btn_follow).performClick();
        waitUntil(() -> server.find("friends", "fuid", "6") != null);
        assertEquals("1", server.find("friends", "fuid", "6").getString("uid"));
        // Accepting writes a friends row with uid 1 and fuid 6 and removes the matching pending
        // request.
        assertNull(server.find("friend_requests", "fuid", "6"));
    }

    @Test
    public void joiningWithAnIncompleteProfileSendsToTheProfileScreen() throws Exception {
        login("wangwu");
        ListView list = openFriendTab();
        // The first row's send-message button is used here; for a user who has not joined, it goes
        // through the same join check as the follow button.
        list.getChildAt(0).findViewById(R.id.listview_item_friend_send_message).performClick();
        tapPositive("未加入");
        // The join is refused on the client with this toast because "wangwu" has no sex set; a
        // second dialog then offers the profile screen.
        assertEquals("必须选择性别", ShadowToast.getTextOfLatestToast());
        tapPositive("资料不完整");
        assertEquals(UserDetailActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // field1 is still empty, so nothing was joined on the server.
        assertEquals("", server.find("users", "username", "wangwu").optString("field1"));
    }

    @Test
    public void chatRefusedLoggedOutRetriesOnceLoggedInAndStopsAtTheOldest() throws Exception {
        ListView list = openFriendTab();
        // Logged out, the list includes demo, so this member sits at position 1 instead of 0.
        FriendDetailActivity profile = openProfile(list, 1); // 梅姐
        profile.findViewById(R.id.friend_detail_activity_btn_send_message).performClick();
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                shadowOf(profile).getNextStartedActivity()).setup().visible().get();
        final ListView talk = (ListView) chat.findViewById(R.id.chat_activity_list_view);
        // The chat is opened before login, so loading fails with this toast and shows the retry
        // view checked below.
        waitUntil(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
        View retry = chat.findViewById(R.id.loading_content_finish);
        assertTrue(retry.isShown());

        login("demo");
        retry.performClick();
        waitUntil(() -> talk.getCount() == 10);
        talk.setSelection(0);
        idleFor(50);
        PtrFrameLayout frame = (PtrFrameLayout) chat.findViewById(R.id.chat_activity_pull_refresh_frame);
        // TestUtil.refuse blocks "user.pm" on the server and returns a Runnable that lifts the
        // block; it is run before the next pull.
        Runnable restore = TestUtil.refuse(server, "user.pm");
        // While refused, the pull only has to end; the count is checked on the next pull.
        pullDown(frame, () -> true); // refused: the header closes
        restore.run();
        pullDown(frame, () -> talk.getCount() == 11);
        talk.setSelection(0);
        // A third pull at the top finds nothing older, so the count stays at 11 with the oldest
        // message first.
        pullDown(frame, () -> true); // nothing older
        assertEquals(11, talk.getCount());
        assertEquals("第1条消息", message(talk, 0));
    }

    @Test
    public void aRefusedPullOrPageEndsAndConditionResultsPageOn() throws Exception {
        // Twenty copies of user 5 with uids 20 to 39 bring the joined members to 26, enough for
        // several pages.
        for (int i = 0; i < 20; i++) {
            server.list("users").put(new JSONObject(server.find("users", "uid", "5").toString()).put("uid", String.valueOf(20 + i)));
        }
        final LoadMoreListView list = (LoadMoreListView) openFriendTab(); // 10 of 26
        Runnable restore = TestUtil.refuse(server, "user.search");
        // With "user.search" refused the pull just has to end, and the 10 rows already shown stay.
        pullDown((PtrFrameLayout) friendTab().findViewById(R.id.friend_fragment_pull_refresh_frame), () -> true);
        // The toast count is taken before scrolling, so the wait below needs a new toast from the
        // failed page load.
        int toasts = ShadowToast.shownToastCount();
        // Row 9 is the last of the first 10, which starts a load of the next page.
        list.setSelection(9);
        waitUntil(() -> ShadowToast.shownToastCount() > toasts && !list.isLoadingMore());
        restore.run();
        list.setSelection(9);
        // Once the block is lifted, the same scroll loads the next page, bringing 10 to 20.
        waitUntil(() -> names(list).size() == 20);

        View panel = openConditionPanel();
        choose((ListView) panel.findViewById(R.id.friend_condition_list_view), 1, "男");
        panel.findViewById(R.id.friend_condition_btn_search).performClick();
        waitUntil(() -> list.getVisibility() == View.VISIBLE && names(list).size() == 20);
        list.setSelection(19);
        // Scrolling to the last result row loads more matches, from 20 to 23.
        waitUntil(() -> list.getVisibility() == View.VISIBLE && names(list).size() == 23);
    }

    // ---- helpers ----

    /** Scrolls to a member and taps them. */
    private FriendDetailActivity openProfile(ListView list, int position) throws Exception {
        // The row must be laid out before it is clicked, so the list is scrolled to it and idled
        // first.
        list.setSelection(position);
        idleFor(50);
        // ListView children hold only the visible rows, so the child index is the position minus
        // the first visible position; position 2 with row 0 at the top is child 2.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        return Robolectric.buildActivity(FriendDetailActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().visible().get();
    }

    private static String message(ListView talk, int i) {
        return ((Message) talk.getItemAtPosition(i)).getContent();
    }

    /** Acts as the named user logged in, with the profile the login screen would keep. */
    private void login(String username) throws Exception {
        // Only the server's "users" record is read; no login screen or request is involved.
        JSONObject u = server.find("users", "username", username);
        DUser user = new DUser();
        user.setId(u.getString("uid"));
        user.setToken(server.tokenFor(username));
        user.setUserName(username);
        user.setSex(u.optString("gender"));
        // A missing birth year gives age "0"; otherwise the age is the current year minus the
        // birth year, so 1955 gives the current year minus 1955.
        user.setAge(u.optString("birthyear").isEmpty() ? "0" : String.valueOf(TimeUtil.getCurrentYear() - u.getInt("birthyear")));
        user.setProvince(u.optString("resideprovince"));
        user.setCity(u.optString("residecity"));
        // Joined means field1 is "是", the value the join flow writes.
        user.setIsJoinedFriendModule("是".equals(u.optString("field1")));
        DUser.setCurrentUser(user);
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static String dialogTitle() {
        // The instanceof check yields null when no dialog has been shown or the latest is not a
        // MaterialDialog, so callers can wait on it safely.
        return dialog() instanceof MaterialDialog ? ((MaterialDialog) dialog()).getTitleView().getText().toString() : null;
    }

    private static void tapPositive(String title) throws Exception {
        // The idle before lets the dialog appear; the idle after lets the positive action's
        // dialog, toast or started activity happen before the caller checks.
        idleFor(50);
        assertEquals(title, dialogTitle());
        ((MaterialDialog) dialog()).getActionButton(DialogAction.POSITIVE).performClick();
        idleFor(50);
    }

    private View friendTab() {
        // The tab's view is found through its FriendFragment; the AssertionError means the tab was
        // never added to main.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof FriendFragment) return f.getView();
        }
        throw new AssertionError("no friend tab");
    }

    private View openConditionPanel() throws Exception {
        Toolbar toolbar = (Toolbar) friendTab().findViewById(R.id.common_toolbar);
        // The panel opens through the toolbar's search menu item, as a tap on that item would.
        toolbar.getMenu().performIdentifierAction(R.id.action_search, 0);
        final View panel = friendTab().findViewById(R.id.friend_condition);
        waitUntil(() -> panel.getVisibility() == View.VISIBLE);
        return panel;
    }

    /** Taps a condition row, turns the picker's columns to the given values, and confirms. */
    private static void choose(ListView conditions, int row, String... values) throws Exception {
        // The popup's content view has its picker columns in the second child, one NumberPicker
        // per value in order, and a top bar in the first child whose third view confirms.
        conditions.performItemClick(conditions.getChildAt(row), row, row);
        idleFor(50);
        ViewGroup root = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < values.length; i++) {
            NumberPicker column = (NumberPicker) ((ViewGroup) root.getChildAt(1)).getChildAt(i);
            // Each value is turned to by its index among the column's displayed values.
            turn(column, Arrays.asList(column.getDisplayedValues()).indexOf(values[i]));
        }
        ((ViewGroup) root.getChildAt(0)).getChildAt(2).performClick();
        idleFor(50);
    }

    /** As a user's scroll does: a new value, and the change reported. */
    private static void turn(NumberPicker picker, int value) {
        // The old value is read first so the listener gets the same old and new pair a user's
        // scroll reports.
        int old = picker.getValue();
        picker.setValue(value);
        NumberPicker.OnValueChangeListener l = shadowOf(picker).getOnValueChangeListener();
        // NumberPicker.setValue does not call the value-change listener, so it is called here; a
        // column with no listener is left as set.
        if (l != null) l.onValueChange(picker, old, value);
    }

    private ListView openFriendTab() throws Exception {
        // Each call builds a new MainActivity, so a test that calls this twice works with the
        // newer one.
        main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        ((RadioGroup) main.findViewById(R.id.main_activity_tabs)).check(R.id.main_activity_tab_friend);
        final ListView list = (ListView) main.findViewById(R.id.friend_fragment_list_view);
        // The wait ends once the list is visible and has at least one row laid out, so callers can
        // read getChildAt(0) at once.
        waitUntil(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() > 0);
        return list;
    }

    private static List<String> names(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Items that are not Friend, such as the loading footer's position, are skipped, so
            // sizes count members only.
            if (list.getItemAtPosition(i) instanceof Friend) out.add(((Friend) list.getItemAtPosition(i)).getNickName());
        }
        return out;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}

/*
 * Drives the Mine tab's account flows through MainActivity: login and restart, register and its
 * checks, profile edits, avatar upload and logout. Each test acts on the screens MainActivity
 * starts and then reads both the views and the server's user record from serverUser. The screens
 * come up through open, and back returns their results using the intent kept in started; these and
 * main, server, mineList, row and clickRow come from AccountTestBase. editText, pick and saved
 * wait for both the server's record and the closing of the saving dialog, since each profile
 * change is sent as its own request.
 */
package com.evnetor.mine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bigkoo.pickerview.OptionsPopupWindow;
import com.evnetor.MainApplication;
import com.evnetor.R;
import com.evnetor.TestUtil;
import com.evnetor.mine.activity.LoginActivity;
import com.evnetor.mine.activity.MineChatActivity;
import com.evnetor.mine.activity.MineFavoriteActivity;
import com.evnetor.mine.activity.MinePostActivity;
import com.evnetor.mine.activity.RegisterActivity;
import com.evnetor.mine.activity.SettingActivity;
import com.evnetor.mine.activity.SystemNotificationActivity;
import com.evnetor.mine.activity.UserDetailActivity;
import com.evnetor.mine.adapters.RegisterListAdapter;
import com.evnetor.network.model.DUser;
import com.evnetor.utils.AccountUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Tests start logged out; login("demo", "123456", null) is what each logged-in test calls first.
 */
public class AccountTest extends AccountTestBase {

    @Test
    public void mineHeaderLoggedOutOffersLoginAndRegisterAndRowsOpenTheUsersScreens() {
        // Row 0 of the Mine list is the header, and which of its two parts shows depends on
        // whether a user is logged in.
        View header = row(mineList(), 0);
        assertEquals(View.VISIBLE, header.findViewById(R.id.listview_item_mine_fragment_header_not_logged_in).getVisibility());
        assertEquals(View.GONE, header.findViewById(R.id.listview_item_mine_fragment_header_logged_in).getVisibility());
        header.findViewById(R.id.listview_item_mine_fragment_header_btn_login).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        header.findViewById(R.id.listview_item_mine_fragment_header_btn_register).performClick();
        assertEquals(RegisterActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        header.findViewById(R.id.listview_item_mine_fragment_header_photo).performClick();
        assertEquals(UserDetailActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        Class<?>[] screens = {SystemNotificationActivity.class, MineChatActivity.class, MinePostActivity.class,
                MineFavoriteActivity.class, UserDetailActivity.class, SettingActivity.class};
        for (int i = 0; i < screens.length; i++) {
            // Rows 1 to 6 follow the header, so list row i + 1 opens screens[i].
            clickRow(mineList(), i + 1);
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void loginShowsTheUserOnTheMineTabAndSurvivesARestart() throws Exception {
        // A wrong password shows the given toast and keeps the login screen open.
        assertFalse(login("demo", "wrong", "用户名或密码错误").isFinishing());
        login("demo", "123456", null);
        assertTrue(ShadowToast.showedToast("登录成功"));
        // The saved token is the one the server issued for demo.
        assertEquals(serverUser("demo").getString("token"), AccountUtil.getToken());
        assertHeaderShowsDemo();

        // a new start of the program restores the saved user
        DUser.setCurrentUser(null);
        ((MainApplication) RuntimeEnvironment.getApplication()).onCreate();
        startMain();
        assertHeaderShowsDemo();
    }

    @Test
    public void registerSavesTheNewUserAddsItToMessagingAndOpensTheProfile() throws Exception {
        final RegisterActivity register = openRegister();
        // started is read before filling, since back needs the intent that opened the register
        // screen.
        Intent by = started;
        fillRegister(register, "zhaoliu", "abc123", "abc123");
        TestUtil.waitUntil(register::isFinishing);
        back(register, by);
        assertTrue(ShadowToast.showedToast("注册成功"));
        final JSONObject u = serverUser("zhaoliu");
        // The server keeps the password exactly as typed.
        assertEquals("abc123", u.getString("password"));
        assertEquals(u.getString("token"), AccountUtil.getToken());
        assertEquals(u.getString("uid"), AccountUtil.loadUserInfo(main.getSp()).getId());
        // Adding the user to messaging happens after the register screen closes, so it is waited
        // for.
        TestUtil.waitUntil(() -> server.find("im_users", "userid", u.getString("uid")) != null);
        UserDetailActivity detail = open(main, UserDetailActivity.class);
        assertEquals("zhaoliu", text(row((ListView) detail.findViewById(R.id.user_detail_activity_listview), 1),
                R.id.listview_item_user_detail_content));
        View header = row(mineList(), 0);
        assertEquals("zhaoliu", text(header, R.id.listview_item_mine_fragment_header_name));
        // A new user with no sex, birth year or area shows "保密", "0岁" and "未知".
        assertEquals("保密 0岁 未知", text(header, R.id.listview_item_mine_fragment_header_sex) + " "
                + text(header, R.id.listview_item_mine_fragment_header_age) + " " + text(header, R.id.listview_item_mine_fragment_header_area));
    }

    @Test
    public void registerRefusesAShortOrRepeatedWrongPasswordAndATakenName() throws Exception {
        final RegisterActivity register = openRegister();
        // "abc12" has only 5 characters, and the toast is checked with no wait, since the check
        // happens on the device.
        fillRegister(register, "newbie", "abc12", "abc12");
        assertTrue(ShadowToast.showedToast("密码必须大于6个字符"));
        fillRegister(register, "newbie", "abc123", "abc124");
        assertTrue(ShadowToast.showedToast("两次输入的密码不一致"));
        // Neither refused attempt reached the server.
        assertNull(serverUser("newbie"));
        fillRegister(register, "demo", "abc123", "abc123");
        // A taken name is refused by the server, so the toast is waited for and the screen stays
        // open.
        TestUtil.waitUntil(() -> ShadowToast.showedToast("该用户名已被注册"));
        assertFalse(register.isFinishing());
        // demo's password is still the seeded one, so the refused register changed nothing.
        assertEquals("123456", serverUser("demo").getString("password"));
    }

    private RegisterActivity openRegister() {
        row(mineList(), 0).findViewById(R.id.listview_item_mine_fragment_header_btn_register).performClick();
        return open(main, RegisterActivity.class);
    }

    /** Types account, password and repeat, and presses the register button under them. */
    private static void fillRegister(RegisterActivity register, String... inputs) {
        ListView list = (ListView) register.findViewById(R.id.register_activity_listview);
        for (int i = 0; i < inputs.length; i++) {
            ((EditText) row(list, i).findViewById(R.id.listview_item_register_type_input_edit)).setText(inputs[i]);
        }
        ((ViewGroup) row(list, 3)).getChildAt(0).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void aReboundRegisterRowKeepsEachInputInItsOwnSlotAndNoMobileIsReadAsNone() {
        RegisterListAdapter adapter = new RegisterListAdapter(main);
        ListView list = new ListView(main);
        View row = adapter.getView(0, null, list);
        EditText input = (EditText) row.findViewById(R.id.listview_item_register_type_input_edit);
        input.setText("zhaoliu");
        // Rebinding the account row's view as the password row must clear it, not carry "zhaoliu"
        // into the password slot.
        adapter.getView(1, row, list); // the account row recycled for the password
        assertEquals("", input.getText().toString());
        input.setText("abc123");
        adapter.getView(0, row, list);
        // Rebinding to row 0 puts back the account text kept for that row.
        assertEquals("zhaoliu", input.getText().toString());
        assertEquals("zhaoliu", adapter.getAccountInput());
        // A mobile that was never entered is read as null, not as an empty string.
        assertNull(adapter.getMobileInput());
    }

    @Test
    public void profileChangesAreSavedAndThereAfterLoggingInAgain() throws Exception {
        login("demo", "123456", null);
        // Row 5 of the Mine list opens the profile screen.
        clickRow(mineList(), 5);
        UserDetailActivity detail = open(main, UserDetailActivity.class);
        ListView list = (ListView) detail.findViewById(R.id.user_detail_activity_listview);
        final JSONObject u = serverUser("demo");
        editText(list, 4, "新昵称");
        editText(list, 5, "13900000009");
        editText(list, 11, "喜欢下棋");
        // Spinner rows are 6 (sex), 9 and 10; each pick waits for the server record to change.
        pick(list, 6, 2);
        pick(list, 9, 2);
        pick(list, 10, 3);
        clickRow(list, 7);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so month 0 is saved as birthmonth 1 and shown as
        // "1950年1月2日".
        date.updateDate(1950, 0, 2);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        saved(() -> u.getString("birthyear").equals("1950"));
        clickRow(list, 8);
        OptionsPopupWindow area = (OptionsPopupWindow) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Options 2 and 1 are the province and city that the server saves as "河北省" and "唐山市".
        area.setSelectOptions(2, 1);
        ((ViewGroup) ((ViewGroup) area.getContentView()).getChildAt(0)).getChildAt(2).performClick();
        // each change is its own request, and their replies may come in any order
        saved(() -> "新昵称 13900000009 2 1950 1 2 河北省 唐山市 未婚 恋爱 喜欢下棋".equals(fields(u, "field2", "mobile", "gender",
                "birthyear", "birthmonth", "birthday", "resideprovince", "residecity", "affectivestatus", "lookingfor", "bio")));

        detail.findViewById(R.id.user_detail_activity_btn_logout).performClick();
        back(detail, started);
        login("demo", "123456", null);
        clickRow(mineList(), 5);
        list = (ListView) open(main, UserDetailActivity.class).findViewById(R.id.user_detail_activity_listview);
        StringBuilder shown = new StringBuilder();
        for (int pos : new int[] {4, 5, 6, 7, 8, 9, 10, 11}) {
            View v = row(list, pos).findViewById(R.id.listview_item_user_detail_spinner);
            // Spinner rows give their selected position and other rows their text, each followed
            // by a space, which is why the expected string ends with one.
            shown.append(v == null ? text(row(list, pos), R.id.listview_item_user_detail_content) : ((Spinner) v).getSelectedItemPosition()).append(' ');
        }
        // Logging out and in again shows every change still there, read back from the server.
        assertEquals("新昵称 13900000009 2 1950年1月2日 河北省唐山市 2 3 喜欢下棋 ", shown.toString());
    }

    @Test
    public void avatarPickedFromTheProfileIsUploadedAndServed() throws Exception {
        login("demo", "123456", null);
        clickRow(mineList(), 5);
        UserDetailActivity detail = open(main, UserDetailActivity.class);
        final ListView list = (ListView) detail.findViewById(R.id.user_detail_activity_listview);
        clickRow(list, 2);
        Intent pick = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT + " image/*", pick.getAction() + " " + pick.getType());
        File picked = new File(detail.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // A 40x30 PNG is written to the cache dir, so the height later shown can be traced
            // back to this file.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The file's Uri is given back as the picker's result, which starts the upload.
        shadowOf(detail).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        final JSONObject u = serverUser("demo");
        TestUtil.waitUntil(() -> u.getString("avatarstatus").equals("1"));
        byte[] uploaded = server.uploads.get("/avatar/1");
        try (InputStream in = new URL(DUser.getCurrentUser().getPhoto()).openStream()) {
            // The bytes the server received under "/avatar/1" must equal those served from the
            // user's photo URL.
            assertArrayEquals(uploaded, in.readAllBytes());
        }
        // A height of 30 means the row shows the picked image, not a default icon.
        TestUtil.waitUntil(() -> ((BitmapDrawable) ((ImageView) row(list, 2).findViewById(R.id.listview_item_user_detail_photo))
                .getDrawable()).getBitmap().getHeight() == 30);
    }

    @Test
    public void logoutFromTheProfileForgetsTheUserAndTheMineTabOffersLoginAgain() throws Exception {
        login("demo", "123456", null);
        clickRow(mineList(), 5);
        UserDetailActivity detail = open(main, UserDetailActivity.class);
        detail.findViewById(R.id.user_detail_activity_btn_logout).performClick();
        // Logout finishes the profile screen at once; back then returns to main.
        assertTrue(detail.isFinishing());
        back(detail, started);
        assertTrue(ShadowToast.showedToast("注销成功"));
        // Both the saved user and the token are cleared.
        assertNull(AccountUtil.loadUserInfo(main.getSp()));
        assertNull(AccountUtil.getToken());
        View header = row(mineList(), 0);
        assertEquals(View.VISIBLE, header.findViewById(R.id.listview_item_mine_fragment_header_not_logged_in).getVisibility());
        assertEquals(View.GONE, header.findViewById(R.id.listview_item_mine_fragment_header_logged_in).getVisibility());
    }

    @Test
    public void profileNeedsALoginAndARefusedChangeKeepsTheSavedValue() throws Exception {
        clickRow(mineList(), 5);
        // Logged out, the profile screen closes itself with a "请先登录" toast.
        assertTrue(open(main, UserDetailActivity.class).isFinishing());
        assertTrue(ShadowToast.showedToast("请先登录"));
        login("demo", "123456", null);
        clickRow(mineList(), 5);
        ListView list = (ListView) open(main, UserDetailActivity.class).findViewById(R.id.user_detail_activity_listview);
        // Replacing demo's token on the server makes the next change fail as if the session had
        // ended.
        serverUser("demo").put("token", "ended");
        // Clearing toasts first keeps the earlier "请先登录" toast from ending the wait below.
        ShadowToast.reset();
        Spinner sex = (Spinner) row(list, 6).findViewById(R.id.listview_item_user_detail_spinner);
        sex.setSelection(2);
        TestUtil.waitUntil(() -> ShadowToast.showedToast("请先登录"));
        // The refused change is undone: the spinner returns to position 1 and the user and server
        // both keep gender "1".
        assertEquals(1, ((Spinner) row(list, 6).findViewById(R.id.listview_item_user_detail_spinner)).getSelectedItemPosition());
        assertEquals("1 1", DUser.getCurrentUser().getSex() + " " + serverUser("demo").getString("gender"));
    }

    /** Enters value in the text dialog that row pos opens, and waits for the server to have it. */
    private void editText(ListView list, int pos, final String value) throws Exception {
        clickRow(list, pos);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getInputEditText().setText(value);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // The record is searched for the value as a quoted JSON string, so a value that is part of
        // a longer one does not end the wait.
        saved(() -> serverUser("demo").toString().contains("\"" + value + "\""));
    }

    /** Picks entry index in the spinner of row pos, and waits for the reply. */
    private void pick(ListView list, int pos, int index) throws Exception {
        // The record is taken as text before the pick, and the wait ends on any change to it.
        final String before = serverUser("demo").toString();
        ((Spinner) row(list, pos).findViewById(R.id.listview_item_user_detail_spinner)).setSelection(index);
        saved(() -> !serverUser("demo").toString().equals(before));
    }

    /** Waits until the server has the change and the screen has its reply (the saving dialog is gone). */
    private static void saved(Callable<Boolean> serverHas) throws Exception {
        // Both must hold, so the next change starts only after this one's reply has reached the
        // screen.
        TestUtil.waitUntil(() -> serverHas.call() && !ShadowDialog.getLatestDialog().isShowing());
    }

    private static String fields(JSONObject o, String... keys) {
        StringBuilder b = new StringBuilder();
        // Values are joined with single spaces, and a missing key adds an empty string, so the
        // expected text has a fixed number of spaces.
        for (String k : keys) b.append(b.length() > 0 ? " " : "").append(o.optString(k));
        return b.toString();
    }

    private void assertHeaderShowsDemo() throws Exception {
        final View header = row(mineList(), 0);
        assertEquals(View.VISIBLE, header.findViewById(R.id.listview_item_mine_fragment_header_logged_in).getVisibility());
        assertEquals(View.GONE, header.findViewById(R.id.listview_item_mine_fragment_header_not_logged_in).getVisibility());
        assertEquals("demo", text(header, R.id.listview_item_mine_fragment_header_name));
        assertEquals("男", text(header, R.id.listview_item_mine_fragment_header_sex));
        // The age is the current year minus demo's birth year, 1955.
        assertEquals((Calendar.getInstance().get(Calendar.YEAR) - 1955) + "岁", text(header, R.id.listview_item_mine_fragment_header_age));
        assertEquals("北京海淀区", text(header, R.id.listview_item_mine_fragment_header_area));
        // the photo is the served avatar (64x48), not the 96x96 default icon
        TestUtil.waitUntil(() -> ((BitmapDrawable) ((ImageView) header.findViewById(R.id.listview_item_mine_fragment_header_photo))
                .getDrawable()).getBitmap().getHeight() == 48);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}

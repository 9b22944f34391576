/*
 * Tests the settings screen reached from the Mine list. Notification switches must reach shared
 * preferences and the messaging singleton, and the version row must compare against the server's
 * version record. The about row must start a view intent, and feedback must post a thread. Every
 * test enters through openSettings, which clicks Mine row 6 and takes the list of the
 * SettingActivity that click started; openFeedback builds on it. Server data is read and changed
 * through the inherited server field's state and find.
 */
package com.evnetor.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.widget.EditText;
import android.widget.ListView;

import com.evnetor.R;
import com.evnetor.TestUtil;
import com.evnetor.common.activity.PostSendActivity;
import com.evnetor.im.IMUtil;
import com.evnetor.mine.activity.SettingActivity;
import com.evnetor.network.ServerUrlList;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

public class SettingTest extends AccountTestBase {

    @Test
    public void notificationSwitchesAreKeptAndPassedToMessaging() throws Exception {
        ListView list = openSettings();
        // Rows 1 to 3 each carry a switch that must start checked; one click on each turns it off.
        for (int pos = 1; pos <= 3; pos++) {
            SwitchCompat on = (SwitchCompat) row(list, pos).findViewById(R.id.listview_item_setting_switch);
            assertTrue(on.isChecked());
            on.performClick();
        }
        // Each key is read with a default of true, so a key that was never written fails the
        // check; only a stored false passes.
        for (String key : new String[] {"notification", "notificationSound", "notificationVibrator"}) {
            assertFalse(key, main.getSp().getBoolean(key, true));
        }
        // Row 2's description text follows its switch, so it changes once the switch is off.
        assertEquals("收到消息时响铃已关闭", AccountTest.text(row(list, 2), R.id.listview_item_setting_desc));
        for (String flag : new String[] {"needSound", "needVibrator"}) {
            // needSound and needVibrator are read by reflection from the IMUtil singleton, which
            // shows the switches reached messaging and not only the preferences.
            Field f = IMUtil.class.getDeclaredField(flag);
            f.setAccessible(true);
            assertFalse(flag, f.getBoolean(IMUtil.getInstance()));
        }
        // A fresh settings list is built here, so unchecked switches show the state was read back
        // from what was stored, not kept in the old views.
        list = openSettings();
        for (int pos = 1; pos <= 3; pos++) {
            assertFalse(((SwitchCompat) row(list, pos).findViewById(R.id.listview_item_setting_switch)).isChecked());
        }
    }

    @Test
    public void versionRowSaysWhetherTheServerHasANewerVersion() throws Exception {
        ListView list = openSettings();
        assertEquals("当前版本：1.0.0", AccountTest.text(row(list, 5), R.id.listview_item_setting_content));
        // The update check is asynchronous, so the toast is waited for, not asserted at once.
        clickRow(list, 5);
        TestUtil.waitUntil(() -> ShadowToast.showedToast("发现新版本：1.1.0"));
        // With the server's currentVersionCode lowered to 1, the same click reports the app as up
        // to date, so the check turns on that code.
        server.state.getJSONObject("version").put("currentVersionCode", "1");
        clickRow(list, 5);
        TestUtil.waitUntil(() -> ShadowToast.showedToast("已是最新版本"));
    }

    @Test
    public void feedbackLandsAsAThreadInTheFeedbackForum() throws Exception {
        // The login here is what the last test leaves out to get the refusal.
        login("demo", "123456", null);
        final PostSendActivity send = openFeedback();
        send.onOptionsItemSelected(new RoboMenuItem(R.id.action_send));
        // On a successful send the activity finishes, so isFinishing marks the request as done.
        TestUtil.waitUntil(send::isFinishing);
        assertTrue(ShadowToast.showedToast("感谢您的反馈！"));
        JSONObject thread = server.find("threads", "subject", "建议");
        JSONObject post = server.find("posts", "tid", thread.getString("tid"));
        // The thread's subject is the title typed in openFeedback, its post carries the message,
        // and it must sit in forum 36 with author demo.
        assertEquals("36 demo 字大一些", thread.getString("fid") + " " + thread.getString("author") + " " + post.getString("message"));
    }

    @Test
    public void aboutRowOpensTheAboutPage() throws Exception {
        ListView list = openSettings();
        clickRow(list, 7);
        // The about row starts an outside view intent rather than an in-app screen, so the intent
        // is taken from the activity's shadow.
        Intent view = shadowOf((SettingActivity) list.getContext()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " " + ServerUrlList.URL_ABOUT, view.getAction() + " " + view.getDataString());
        // The address is really opened, so the about page must be served and contain its heading.
        try (InputStream in = new URL(view.getDataString()).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("关于我们"));
        }
    }

    @Test
    public void feedbackNeedsAMessageAndALoginAndABrokenVersionFileIsReported() throws Exception {
        final PostSendActivity send = openFeedback();
        ((EditText) send.findViewById(R.id.post_send_activity_input_message)).setText("");
        // The toast is asserted with no wait, so an empty message is refused before anything is
        // sent.
        send.onOptionsItemSelected(new RoboMenuItem(R.id.action_send));
        assertTrue(ShadowToast.showedToast("请输入内容"));
        ((EditText) send.findViewById(R.id.post_send_activity_input_message)).setText("字大一些");
        send.onOptionsItemSelected(new RoboMenuItem(R.id.action_send));
        // This refusal arrives asynchronously; after it the screen stays open and no thread
        // exists.
        TestUtil.waitUntil(() -> ShadowToast.showedToast("请先登录"));
        assertFalse(send.isFinishing());
        assertNull(server.find("threads", "subject", "建议"));

        // With currentVersionCode removed from the server's version record, the update check must
        // end in a failure toast.
        server.state.getJSONObject("version").remove("currentVersionCode");
        clickRow(openSettings(), 5);
        TestUtil.waitUntil(() -> ShadowToast.showedToast("检查更新失败"));
    }

    private ListView openSettings() {
        clickRow(mineList(), 6);
        return (ListView) open(main, SettingActivity.class).findViewById(R.id.setting_activity_listview);
    }

    /** Opens feedback from the settings and fills in subject and message. */
    private PostSendActivity openFeedback() {
        ListView list = openSettings();
        // Settings row 6 must start PostSendActivity with the Feedback type and the feedback forum
        // id as parent, as checked on the started intent below.
        clickRow(list, 6);
        PostSendActivity send = open((SettingActivity) list.getContext(), PostSendActivity.class);
        assertEquals(PostSendActivity.Type.Feedback + " " + ServerUrlList.FEEDBACK_FORUM_ID,
                started.getSerializableExtra(PostSendActivity.KEY_TYPE) + " " + started.getStringExtra(PostSendActivity.KEY_PARENT_ID));
        ((EditText) send.findViewById(R.id.post_send_activity_input_title)).setText("建议");
        ((EditText) send.findViewById(R.id.post_send_activity_input_message)).setText("字大一些");
        // The form is filled but not sent; each caller decides how to send it.
        return send;
    }
}

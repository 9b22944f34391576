package com.evnetor.mine;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.evnetor.MainActivity;
import com.evnetor.R;
import com.evnetor.TestUtil;
import com.evnetor.mine.activity.LoginActivity;
import com.evnetor.network.model.DUser;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Drives the app from the Mine tab against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public abstract class AccountTestBase {
    StubServer server;
    MainActivity main;
    /** The intent of the screen last opened by open(). */
    Intent started;

    @After
    public void cancelRequests() throws Exception {
        TestUtil.cancelRequests();
    }

    @Before
    public void startApp() {
        server = StubServer.start();
        server.reset();
        DUser.setCurrentUser(null);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // cached lists load in step, before their network reply
        // a fresh device: no pictures cached by earlier tests
        ImageLoader.getInstance().clearMemoryCache();
        ImageLoader.getInstance().clearDiskCache();
        startMain();
    }

    /** Starts the main screen and shows its Mine tab. */
    void startMain() {
        main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        ((RadioGroup) main.findViewById(R.id.main_activity_tabs)).check(R.id.main_activity_tab_mine);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Row pos of the list (laid out). */
    static View row(ListView list, int pos) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        if (pos < list.getFirstVisiblePosition() || pos > list.getLastVisiblePosition()) {
            list.setSelection(pos);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        return list.getChildAt(pos - list.getFirstVisiblePosition());
    }

    static void clickRow(ListView list, int pos) {
        list.performItemClick(row(list, pos), pos, pos);
    }

    ListView mineList() {
        return (ListView) main.findViewById(R.id.mine_fragment_list_view);
    }

    /** The screen from's last click started, built and shown. */
    <T extends Activity> T open(Activity from, Class<T> cls) {
        started = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(cls, started).setup().visible().get();
    }

    /** Hands the finished screen's result to the main screen, as the system does. */
    void back(Activity child, Intent startedBy) {
        shadowOf(main).receiveResult(startedBy, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Logs in through the Mine tab's login button; waits until the screen finishes, or shows refused. */
    LoginActivity login(String name, String password, String refused) throws Exception {
        row(mineList(), 0).findViewById(R.id.listview_item_mine_fragment_header_btn_login).performClick();
        final LoginActivity login = open(main, LoginActivity.class);
        Intent by = started;
        ((EditText) login.findViewById(R.id.login_activity_input_account)).setText(name);
        ((EditText) login.findViewById(R.id.login_activity_input_password)).setText(password);
        login.findViewById(R.id.login_activity_btn_login).performClick();
        TestUtil.waitUntil(() -> refused == null ? login.isFinishing() : ShadowToast.showedToast(refused));
        if (refused == null) back(login, by);
        return login;
    }

    JSONObject serverUser(String name) {
        return server.find("users", "username", name);
    }
}

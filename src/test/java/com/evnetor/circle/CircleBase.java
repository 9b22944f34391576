package com.evnetor.circle;

import static com.evnetor.TestUtil.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.evnetor.MainActivity;
import com.evnetor.R;
import com.evnetor.TestUtil;
import com.evnetor.circle.activity.CirclePostListActivity;
import com.evnetor.circle.fragment.CircleFragment;
import com.evnetor.database.SRDatabaseHelper;
import com.evnetor.network.model.DUser;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/** Starts the program on the circle tab against the stand-in server; helpers for the circle tests. */
public abstract class CircleBase {
    protected StubServer server;
    protected MainActivity main;
    protected CircleFragment circles;

    @Before
    public void setUp() {
        server = StubServer.start();
        server.reset();
        DUser.setCurrentUser(new DUser());
        // cached pages are read before the reply arrives, as on a device, not after it
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // no cached lists from earlier tests: the categories' reply would rebuild the pages that
        // cached ones built, and a test may already hold a list of those
        ReflectionHelpers.setStaticField(SRDatabaseHelper.class, "instance", null);
    }

    @After
    public void tearDown() throws Exception {
        TestUtil.cancelRequests();
    }

    protected void login(String name) {
        DUser.getCurrentUser().setToken(server.tokenFor(name));
        DUser.getCurrentUser().setId(server.find("users", "username", name).optString("uid"));
    }

    protected void openCircleTab() throws Exception {
        // the app opens its database on its own thread, and each tab takes it when start makes the
        // tab: start once it is open, so the tabs keep their caches (a plain wait: waitUntil runs the
        // main looper, which would make the tabs now)
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        for (long deadline = System.currentTimeMillis() + 30_000; controller.get().getDb() == null
                && System.currentTimeMillis() < deadline; ) {
            Thread.sleep(10);
        }
        main = controller.start().postCreate(null).resume().visible().get();
        ((RadioGroup) main.findViewById(R.id.main_activity_tabs)).check(R.id.main_activity_tab_circle);
        circles = (CircleFragment) main.getSupportFragmentManager().findFragmentByTag("MAIN_TAB_1");
        waitUntil(() -> circles.getCircleCategories() != null);
    }

    /** The list of pager page n (0 = my circles), once it has rows. */
    protected ListView page(int n) throws Exception {
        final View view = circles.getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.circle_fragment_viewpager + ":" + n).getView();
        final ListView list = (ListView) view.findViewById(n == 0 ? R.id.circle_mine_list_view : R.id.circle_list_view);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount());
        return list;
    }

    /** Taps a circle on category page n and opens its thread list, once it has rows. */
    protected CirclePostListActivity openCircle(int n, int position) throws Exception {
        ListView list = page(n);
        list.performItemClick(row(list, position), position, position);
        CirclePostListActivity posts = Robolectric.buildActivity(CirclePostListActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().visible().get();
        list(posts, R.id.circle_post_list_activity_list_view);
        return posts;
    }

    /** The list view with this id, once it has rows. */
    protected static ListView list(android.app.Activity activity, int id) throws Exception {
        final ListView list = (ListView) activity.findViewById(id);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount());
        return list;
    }

    protected static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    protected static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}

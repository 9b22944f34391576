package com.evnetor;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.android.volley.RequestQueue;
import com.evnetor.network.NetworkEngine;

import java.time.Duration;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import in.srain.cube.views.ptr.PtrFrameLayout;
import stubserver.StubServer;

/** Runs the main looper until a condition holds (network replies arrive on other threads). */
public class TestUtil {
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 30_000; // a loaded machine is slow
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Cancels what a test left in the app's request queue, so no late reply reaches the next test,
     * and drops the queue: a cancelled request finishes only when its reply is delivered on the
     * main looper, which the test's end resets, and all the app's requests share one URL, so
     * Volley would hold every later request behind it.
     */
    public static void cancelRequests() throws Exception {
        RequestQueue requests = requestQueue();
        requests.cancelAll(r -> true);
        requests.stop();
        ReflectionHelpers.setStaticField(NetworkEngine.class, "engine", null);
    }

    /** Waits until the app has no request in flight, as when one action sends two alike. */
    public static void repliesLand() throws Exception {
        final Set<?> inFlight = ReflectionHelpers.getField(requestQueue(), "mCurrentRequests");
        waitUntil(() -> {
            synchronized (inFlight) {
                return inFlight.isEmpty();
            }
        });
    }

    private static RequestQueue requestQueue() {
        return ReflectionHelpers.getField(NetworkEngine.getEngine(RuntimeEnvironment.getApplication()), "requestQueue");
    }

    /** Lets replies that nobody waits on by name arrive. */
    public static void idleFor(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        waitUntil(() -> System.currentTimeMillis() > end);
    }

    /** A finger drags down the pull-to-refresh frame and lets go; waits for the reply and the header to close. */
    public static void pullDown(final PtrFrameLayout frame, final Callable<Boolean> loaded) throws Exception {
        long t = SystemClock.uptimeMillis();
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        for (int y = 60; y <= 620; y += 40) {
            frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 620, 0));
        if (!frame.isRefreshing()) throw new AssertionError("not refreshing");
        // the closing header's scroller posts itself until its time is up
        waitFrames(() -> loaded.call() && !frame.isRefreshing() && frame.getContentView().getTop() == 0
                && shadowOf(Looper.getMainLooper()).isIdle());
    }

    /**
     * Like waitUntil, but time passes 16 ms a step and tasks run one at a time, so the pull
     * header's scroller, which posts itself until its time is up, can finish.
     */
    public static void waitFrames(Callable<Boolean> condition) throws Exception {
        ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            for (int i = 0; i < 100 && !looper.isIdle(); i++) looper.runOneTask();
            Thread.sleep(5);
        }
    }

    /**
     * Makes the stand-in server refuse every request of a mod (or "mod.do") as a failed reply,
     * until the returned Runnable puts the old area back.
     */
    public static Runnable refuse(StubServer server, String mod) {
        Map<String, StubServer.Area> areas = ReflectionHelpers.getField(server, "areas");
        StubServer.Area old = areas.get(mod);
        server.area(mod, r -> {
            throw new StubServer.Fail("error", "服务器错误");
        });
        return () -> {
            if (old == null) areas.remove(mod);
            else server.area(mod, old);
        };
    }
}

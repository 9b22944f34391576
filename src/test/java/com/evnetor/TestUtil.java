package com.evnetor;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import com.android.volley.RequestQueue;
import com.evnetor.network.NetworkEngine;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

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
        Field queue = NetworkEngine.class.getDeclaredField("requestQueue");
        queue.setAccessible(true);
        RequestQueue requests = (RequestQueue) queue.get(NetworkEngine.getEngine(RuntimeEnvironment.getApplication()));
        requests.cancelAll(r -> true);
        requests.stop();
        ReflectionHelpers.setStaticField(NetworkEngine.class, "engine", null);
    }

    /** Lets replies that nobody waits on by name arrive. */
    public static void idleFor(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        waitUntil(() -> System.currentTimeMillis() > end);
    }
}

package com.evnetor;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import com.android.volley.RequestQueue;
import com.evnetor.network.NetworkEngine;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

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

    /** Cancels what a test left in the app's request queue, so no late reply reaches the next test. */
    public static void cancelRequests() throws Exception {
        Field queue = NetworkEngine.class.getDeclaredField("requestQueue");
        queue.setAccessible(true);
        ((RequestQueue) queue.get(NetworkEngine.getEngine(RuntimeEnvironment.getApplication()))).cancelAll(r -> true);
    }

    /** Lets replies that nobody waits on by name arrive. */
    public static void idleFor(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        waitUntil(() -> System.currentTimeMillis() > end);
    }
}

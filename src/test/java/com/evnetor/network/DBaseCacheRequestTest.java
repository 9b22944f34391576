/*
 * Tests NewsCategoryRequest and CircleCategoryRequest against the stub server, through
 * NetworkEngine's queue. The first test runs a request twice on the app's database. The first run
 * fills the cache; the second is built after the server's data changes, so its cache listener must
 * report the old name before the network listener reports the new one. The second test shows
 * categories come back sorted by their display order read as numbers. Listeners append to a shared
 * list, and the tests wait on its contents.
 */
package com.evnetor.network;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;

import com.android.volley.Response;
import com.evnetor.TestUtil;
import com.evnetor.database.SRDatabaseHelper;
import com.evnetor.network.model.NewsCategory;
import com.evnetor.network.request.CircleCategoryRequest;
import com.evnetor.network.request.NewsCategoryRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** A cached reply reaches the cache listener first; the network's newer reply follows. */
@RunWith(RobolectricTestRunner.class)
public class DBaseCacheRequestTest {

    /**
     * Each listener tags its reply with its source and the first category's name, so the order in
     * events shows which reply came first.
     */
    private static NewsCategoryRequest request(SQLiteDatabase db, final List<String> events) {
        Response.Listener<ArrayList<NewsCategory>> cache = r -> events.add("cache " + r.get(0).getCategoryName());
        Response.Listener<ArrayList<NewsCategory>> network = r -> events.add("network " + r.get(0).getCategoryName());
        return new NewsCategoryRequest(db, cache, network, null);
    }

    @Test
    public void cacheRoundTrip() throws Exception {
        StubServer server = StubServer.start();
        server.reset();
        // The database comes from the helper's shared instance, so the cache persists between
        // requests in this test.
        SQLiteDatabase db = SRDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        final List<String> events = new ArrayList<>();
        NetworkEngine engine = NetworkEngine.getEngine(RuntimeEnvironment.getApplication());
        // The wait is for the network event, not for a count, because a cache event may or may not
        // arrive first.
        engine.addToRequestQueue(request(db, events));
        TestUtil.waitUntil(() -> events.contains("network 时事要闻")); // an earlier test may have left a cache
        TestUtil.idleFor(300); // the cache is written in the background

        // Renaming the third portal category makes the network reply differ from what the cache
        // now holds.
        server.state.getJSONArray("portal_categories").getJSONObject(2).put("catname", "要闻");
        events.clear();
        NewsCategoryRequest second = request(db, events); // starts loading the cache
        // The request is queued only after its cache event has arrived, which fixes the expected
        // order of the two events.
        TestUtil.waitUntil(() -> events.size() == 1);
        engine.addToRequestQueue(second);
        TestUtil.waitUntil(() -> events.size() == 2);
        assertEquals("cache 时事要闻", events.get(0));
        assertEquals("network 要闻", events.get(1));
    }

    @Test
    public void categoriesFollowTheirDisplayOrderAsNumbers() throws Exception {
        StubServer server = StubServer.start();
        server.reset();
        // As text "10" sorts before "9", but as numbers it sorts after; the expected list puts
        // 旅游休闲 (9) before 健康养生 (10), which only a numeric comparison gives.
        server.state.getJSONArray("portal_categories").getJSONObject(1).put("displayorder", "10"); // 健康养生
        server.state.getJSONArray("portal_categories").getJSONObject(3).put("displayorder", "9"); // 旅游休闲
        server.state.getJSONArray("group_categories").getJSONObject(0).put("displayorder", "10"); // 兴趣爱好
        final List<String> names = new ArrayList<>();
        NetworkEngine engine = NetworkEngine.getEngine(RuntimeEnvironment.getApplication());
        // No database and no cache listener are given, so only the network listener fires.
        engine.addToRequestQueue(new NewsCategoryRequest(null, null, r -> r.forEach(c -> names.add(c.getCategoryName())), null));
        TestUtil.waitUntil(() -> names.size() == 3);
        engine.addToRequestQueue(new CircleCategoryRequest(null, null, r -> r.forEach(c -> names.add(c.getCategoryName())), null));
        TestUtil.waitUntil(() -> names.size() == 6);
        // The first three names come from the news request and the last three from the circle
        // request; 健康养生 appears in both.
        assertEquals(Arrays.asList("时事要闻", "旅游休闲", "健康养生", "健康养生", "同城活动", "兴趣爱好"), names);
    }
}

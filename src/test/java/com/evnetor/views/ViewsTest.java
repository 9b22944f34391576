package com.evnetor.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evnetor.R;
import com.evnetor.TestUtil;
import com.evnetor.common.activity.WebActivity;
import com.evnetor.views.viewPagerIndicator.CirclePageIndicator;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    /** Pages titled "P0".."Pn-1". */
    private static PagerAdapter pages(final int[] count) {
        return new PagerAdapter() {
            @Override
            public int getCount() {
                return count[0];
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View v = new View(container.getContext());
                container.addView(v);
                return v;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return "P" + position;
            }
        };
    }

    @Test
    public void loadMoreIsAskedOnceUntilComplete() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LoadMoreListView list = new LoadMoreListView(activity);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, Arrays.asList("a", "b")));
        final AtomicInteger asked = new AtomicInteger();
        list.setOnLoadMoreListener(asked::incrementAndGet);
        activity.setContentView(list);
        TestUtil.idleFor(50);
        assertEquals(1, asked.get());

        list.requestLayout();
        TestUtil.idleFor(50);
        assertEquals("not again while loading", 1, asked.get());

        list.onLoadMoreComplete();
        list.requestLayout();
        TestUtil.idleFor(50);
        assertEquals(2, asked.get());

        list.onLoadMoreComplete();
        list.removeOnLoadMoreListener();
        list.requestLayout();
        TestUtil.idleFor(50);
        assertEquals("not after the listener is removed", 2, asked.get());
    }

    @Test
    public void aWebPageIsRefusedTheLocation() throws Exception {
        WebActivity web = Robolectric.buildActivity(WebActivity.class).setup().get();
        boolean[] allowed = {true};
        shadowOf((WebView) web.findViewById(R.id.web_view)).getWebChromeClient()
                .onGeolocationPermissionsShowPrompt("http://example.com", (origin, allow, retain) -> allowed[0] = allow);
        assertFalse(allowed[0]);
    }

    @Test
    public void slidingTabsAreRebuiltFromThePagerEachTime() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewPager pager = new ViewPager(activity);
        int[] count = {2};
        pager.setAdapter(pages(count));
        SlidingTabLayout tabs = new SlidingTabLayout(activity);
        tabs.setViewPager(pager);
        count[0] = 3;
        pager.getAdapter().notifyDataSetChanged();
        tabs.setViewPager(pager);
        ViewGroup strip = (ViewGroup) tabs.getChildAt(0);
        assertEquals(3, strip.getChildCount());
        assertEquals("P2", ((TextView) strip.getChildAt(2)).getText().toString());

        strip.getChildAt(2).performClick();
        assertEquals(2, pager.getCurrentItem());
    }

    /** The x of the filled (last drawn) dot and of dot i. */
    private static float[] drawn(CirclePageIndicator indicator, int dot) {
        indicator.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        indicator.layout(0, 0, indicator.getMeasuredWidth(), indicator.getMeasuredHeight());
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        indicator.draw(canvas);
        int circles = shadowOf(canvas).getCirclePaintHistoryCount();
        return new float[]{shadowOf(canvas).getDrawnCircle(circles - 1).centerX,
                shadowOf(canvas).getDrawnCircle(dot).centerX, circles};
    }

    @Test
    public void loopIndicatorDrawsOneDotPerRealPage() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewPager pager = new ViewPager(activity);
        pager.setAdapter(pages(new int[]{5})); // 3 pages with a copy at each end
        CirclePageIndicator indicator = new CirclePageIndicator(activity);
        indicator.setViewPager(pager);
        indicator.setIsLoopViewPager(true);
        indicator.setSnap(true);

        pager.setCurrentItem(4); // the copy of the first page
        assertEquals(4, indicator.getCurrentItem());
        float[] d = drawn(indicator, 0);
        assertEquals(3 + 1, (int) d[2]);
        assertEquals(d[1], d[0], 0.01);

        pager.setCurrentItem(0); // the copy of the last page
        d = drawn(indicator, 2);
        assertEquals(d[1], d[0], 0.01);
    }
}

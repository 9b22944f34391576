/*
 * Tests paging in DBasePageRequest and DBasePageModel. It covers the form parameters a list
 * request writes into its body and the page index changeStartToPage derives from a reply's start
 * and page size. It also covers how isLast and isAvailable answer for a given count, size and
 * index. PageRequest is a small subclass that exists only to reach the protected
 * changeStartToPage.
 */
package com.evnetor.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evnetor.network.discuz.DBaseModel;
import com.evnetor.network.discuz.DBasePageModel;
import com.evnetor.network.discuz.DBasePageRequest;
import com.evnetor.network.request.NewsListRequest;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Paging: the parameters a page request sends, the page number read back, and the last page. */
@RunWith(RobolectricTestRunner.class)
public class DBasePageTest {

    private static String body(DBasePageRequest request) throws Exception {
        // The body is form text, decoded as UTF-8 so its parameters can be searched as strings.
        return new String(request.getBody(), "UTF-8");
    }

    @Test
    public void pageParametersGiveStartFromPageAndSize() throws Exception {
        // Page 3 with page size 10 must produce start=20, that is (3 − 1) × 10.
        String second = body(new NewsListRequest(null, "2", null, "3", "10", null, null, null));
        assertTrue(second, second.contains("page=3"));
        assertTrue(second, second.contains("perpage=10"));
        assertTrue(second, second.contains("start=20"));
        // This shorter constructor gives no page size, so perpage falls back to 20, and page 1
        // gives start=0.
        String noSize = body(new NewsListRequest(null, "2", null, "1", null, null, null));
        assertTrue(noSize, noSize.contains("perpage=20"));
        assertTrue(noSize, noSize.contains("start=0"));
    }

    /** Exposes the page number that a reply's start gives. */
    private static class PageRequest extends DBasePageRequest {
        PageRequest() {
            // Built with nulls, it is never queued; it is only used for changeStartToPage.
            super(null, null, null, null);
        }

        int pageOf(int start, int pageSize) {
            // A page model with only the size set; changeStartToPage fills in its page index.
            DBasePageModel page = new DBasePageModel();
            page.setPageSize(pageSize);
            changeStartToPage(start, page);
            return page.getPageIndex();
        }

        @Override
        protected void parseResponse(JSONObject response, DBaseModel model, com.android.volley.Response.Listener l) {
        }
    }

    @Test
    public void startIsTurnedIntoAPageNumber() {
        assertEquals(1, new PageRequest().pageOf(0, 10));
        // Start 20 with size 10 gives 20 / 10 + 1 = 3; start 0 gives page 1.
        assertEquals(3, new PageRequest().pageOf(20, 10));
        // A page size of 0 must give page 0 instead of throwing on division.
        assertEquals(0, new PageRequest().pageOf(20, 0));
    }

    @Test
    public void lastAndAvailable() {
        DBasePageModel page = new DBasePageModel();
        // A new model with no list or count counts as last and not available.
        assertTrue(page.isLast());
        assertFalse(page.isAvailable());
        page.setList(new ArrayList<>(Arrays.asList("a")));
        page.setCount(21);
        page.setPageSize(10);
        page.setPageIndex(2);
        // Count 21 with size 10 spans three pages, so page 2 is not last and page 3 is.
        assertFalse(page.isLast());
        assertTrue(page.isAvailable());
        page.setPageIndex(3);
        assertTrue(page.isLast());
    }
}

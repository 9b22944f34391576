/*
 * Runs a portal keyword search for one page of articles and turns the reply into a page model of
 * News items. Unlike the cached list requests, it takes no database or cache listener and starts
 * no cache task. getParams adds the search keys, and parseResponse reads the paging numbers and
 * builds each News the same way as the category list. A JSONException from any field goes to
 * deliverParseError instead of the listener.
 */
package com.evnetor.network.request;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.evnetor.network.discuz.DBaseModel;
import com.evnetor.network.discuz.DBasePageModel;
import com.evnetor.network.discuz.DBasePageRequest;
import com.evnetor.network.model.News;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import qc.utillibrary.DebugFlag;
import qc.utillibrary.StringUtil;

public class NewsSearchRequest extends DBasePageRequest {
    private static final String TAG = NewsSearchRequest.class.toString();
    private String keyword;

    public NewsSearchRequest(String keyword, String pageIndex, String pageSize, Response.Listener listener, Response.ErrorListener errorListener) {
        // Passes null for both the database and the cache listener, so only the network listener
        // is given.
        super(null, null, listener, errorListener);
        this.keyword = keyword;
        this.pageIndex = pageIndex;
        this.pageSize = pageSize;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // Local keys go in before super.getParams(), so a key that call also writes keeps the
        // superclass value. The shared params field is returned, not the superclass result.
        params.put("mod", "portal");
        params.put("do", "search");
        params.put("keyword", keyword);
        super.getParams();
        return params;
    }

    @Override
    protected void parseResponse(JSONObject response, DBaseModel baseModel, Response.Listener listener) {
        DebugFlag.print(TAG, response.toString());
        try {
            // count is parsed from a string with parseInt, while perpage and start are read as
            // ints.
            JSONObject pageObj = new JSONObject(baseModel.getData());
            DBasePageModel page = new DBasePageModel();
            page.setCount(Integer.parseInt(pageObj.getString("count")));
            page.setPageSize(pageObj.getInt("perpage"));
            changeStartToPage(pageObj.getInt("start"), page);

            // Paging is set before this check, so an empty or null list still reports count, page
            // size and page.
            if (pageObj.isNull("list")) {
                listener.onResponse(page);
                return;
            }
            ArrayList<News> list = new ArrayList<News>();
            JSONArray array = pageObj.getJSONArray("list");
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                News news = new News();
                news.setNewsId(obj.getString("aid"));
                news.setTitle(StringUtil.removeHtmlTag(obj.getString("title")));
                news.setTitlePicUrl(obj.getString("pic"));
                news.setDesc(StringUtil.removeHtmlTag(obj.getString("summary")));
                news.setTime(obj.getString("dateline"));
                news.setTimeStamp(obj.getString("timestamp"));
                news.setViewNum(obj.getString("viewnum"));
                news.setCommentNum(obj.getString("commentnum"));
                if (!obj.isNull("tags")) {
                    Map<String, Boolean> tags = new HashMap<String, Boolean>();
                    JSONObject tagsObj = obj.getJSONObject("tags");
                    // Keys 1 to 8 are kept only when present and not null, each mapped to whether
                    // its integer equals 1. Example: {"3":1,"8":2} gives {3=true, 8=false}.
                    if (!tagsObj.isNull("1"))
                        tags.put("1", tagsObj.getInt("1") == 1);
                    if (!tagsObj.isNull("2"))
                        tags.put("2", tagsObj.getInt("2") == 1);
                    if (!tagsObj.isNull("3"))
                        tags.put("3", tagsObj.getInt("3") == 1);
                    if (!tagsObj.isNull("4"))
                        tags.put("4", tagsObj.getInt("4") == 1);
                    if (!tagsObj.isNull("5"))
                        tags.put("5", tagsObj.getInt("5") == 1);
                    if (!tagsObj.isNull("6"))
                        tags.put("6", tagsObj.getInt("6") == 1);
                    if (!tagsObj.isNull("7"))
                        tags.put("7", tagsObj.getInt("7") == 1);
                    if (!tagsObj.isNull("8"))
                        tags.put("8", tagsObj.getInt("8") == 1);
                    news.setTags(tags);
                }
                if (!obj.isNull("pics")) {
                    ArrayList<String> pics = new ArrayList<String>();
                    JSONArray picsArray = obj.getJSONArray("pics");
                    for (int j = 0; j < picsArray.length(); j++) {
                        pics.add(picsArray.getString(j));
                    }
                    news.setPics(pics);
                }
                // getTags() is read only after confirming tags was present. MULTIPLE needs tag 3
                // true and at least three pics. For example, tag 3 true with two pics gives
                // SINGLE.
                if (!obj.isNull("tags") && Boolean.TRUE.equals(news.getTags().get("3")) && news.getPics() != null && news.getPics().size() >= 3) {
                    news.setType(News.NEWS_TYPE.NEWS_TYPE_MULTIPLE);
                } else {
                    news.setType(News.NEWS_TYPE.NEWS_TYPE_SINGLE);
                }
                list.add(news);
            }
            page.setList(list);
            listener.onResponse(page);
        } catch (JSONException e) {
            // Any JSONException discards the whole page, and only the parse error is delivered.
            deliverParseError(e, listener);
        }
    }

    @Override
    public int compareTo(Object another) {
        // Every comparison returns 0, so these requests are treated as equal.
        return 0;
    }
}

/*
 * Fetches one page of portal articles for a category, optionally narrowed to one tag, and turns
 * the reply into a page model of News items. The constructor stores the query fields and starts
 * the inherited cache task. getParams adds the query keys. parseResponse reads the paging numbers
 * and builds one News per list entry, then hands the page to the listener. A JSONException from
 * any field goes to deliverParseError instead.
 */
package com.evnetor.network.request;

import android.database.sqlite.SQLiteDatabase;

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

public class NewsListRequest extends DBasePageRequest {

    private static final String TAG = NewsListRequest.class.toString();
    private String parentId, tag;

    public NewsListRequest(SQLiteDatabase db, String parentId, String tag, String pageIndex, Response.Listener cacheListener, Response.Listener listener, Response.ErrorListener errorListener) {
        // Same as the full constructor with pageSize passed as null.
        this(db, parentId, tag, pageIndex, null, cacheListener, listener, errorListener);
    }

    public NewsListRequest(SQLiteDatabase db, String parentId, String tag, String pageIndex, String pageSize, Response.Listener cacheListener, Response.Listener listener, Response.ErrorListener errorListener) {
        super(db, cacheListener, listener, errorListener);
        this.parentId = parentId;
        this.tag = tag;
        this.pageIndex = pageIndex;
        this.pageSize = pageSize;
        // Runs last so parentId, tag, pageIndex and pageSize are already assigned when the
        // inherited cache task starts.
        loadCacheAsyncTask.execute();
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // Local keys are written before super.getParams(), so any key that call also writes keeps
        // the superclass value. The superclass return value is ignored and the shared params field
        // is returned.
        params.put("mod", "portal");
        params.put("do", "list");
        params.put("catid", parentId);
        // tags[] is sent only when StringUtil.isEmpty(tag) is false.
        if (!StringUtil.isEmpty(tag))
            params.put("tags[]", tag);
        // Sends maxpicsnum 3, the same picture count the NEWS_TYPE_MULTIPLE check below requires.
        params.put("maxpicsnum", "3");
        super.getParams();
        return params;
    }

    @Override
    protected void parseResponse(JSONObject response, DBaseModel baseModel, Response.Listener listener) {
        DebugFlag.print(TAG, response.toString());
        try {
            // The payload is the base model's data string, parsed again as JSON. count arrives as
            // a string and goes through parseInt, while perpage is read directly as an int.
            JSONObject pageObj = new JSONObject(baseModel.getData());
            DBasePageModel page = new DBasePageModel();
            page.setCount(Integer.parseInt(pageObj.getString("count")));
            page.setPageSize(pageObj.getInt("perpage"));
            changeStartToPage(pageObj.getInt("start"), page);

            // Paging is filled before this check, so a null or absent list still delivers count,
            // page size and page, just with no list set.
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
                    // Each key from 1 to 8 is stored only when present and not null, with true
                    // only for the integer 1. Example: {"3":1,"5":0} gives {3=true, 5=false}, and
                    // the other keys stay absent. A non-integer value throws and drops the whole
                    // page.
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
                // Testing obj.isNull("tags") first means getTags() is read only when the block
                // above set it. Example: tag 3 = 1 with pics [a,b,c] gives MULTIPLE. Two pics, tag
                // 3 = 0, or no tag 3 at all (get returns null) gives SINGLE.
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
            // One bad field aborts the whole page, so no partial list reaches the listener.
            deliverParseError(e, listener);
        }
    }

    @Override
    public int compareTo(Object another) {
        // Reports every pair as equal, so this method puts no order among these requests.
        return 0;
    }
}

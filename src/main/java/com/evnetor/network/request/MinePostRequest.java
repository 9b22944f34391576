/*
 * Fetches a page of threads the user started, or with isReply set the threads they replied to, and
 * builds MinePost items with forum names and their replies attached. parseResponse works in three
 * passes: it turns the forumnames object into fid and name maps, turns the posts array into pid,
 * tid, message and dateline maps, then walks list and joins each thread to its forum by fid and to
 * its posts by tid. The two lookup lists live only for one parse call.
 */
package com.evnetor.network.request;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.evnetor.network.discuz.DBaseModel;
import com.evnetor.network.discuz.DBasePageModel;
import com.evnetor.network.discuz.DBasePageRequest;
import com.evnetor.network.model.MinePost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import qc.utillibrary.DebugFlag;

public class MinePostRequest extends DBasePageRequest {

    private static final String TAG = MinePostRequest.class.toString();

    /**
     * Fixed at construction; it only changes the request parameters, and the same parsing handles
     * both modes.
     */
    private boolean isReply;

    public MinePostRequest(boolean isReply, String pageIndex, String pageSize,
                           Response.Listener listener, Response.ErrorListener errorListener) {
        super(null, null, listener, errorListener);

        this.isReply = isReply;

        this.pageIndex = pageIndex;
        this.pageSize = pageSize;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        params.put("mod", "thread");
        params.put("do", "me");

        // When the flag is false no type key is sent at all.
        if (isReply) {
            params.put("type", "reply");
        }

        super.getParams();

        return params;
    }

    @Override
    protected void parseResponse(JSONObject response, DBaseModel baseModel, Response.Listener listener) {
        DebugFlag.print(TAG, response.toString());
        try {
            JSONObject pageObj = new JSONObject(baseModel.getData());

            DBasePageModel page = new DBasePageModel();

            if (pageObj.isNull("list")) {
                listener.onResponse(page);
            } else {
                // count arrives as text or number and is parsed; a non-numeric value throws
                // NumberFormatException, which the JSONException handler does not catch.
                page.setCount(Integer.parseInt(pageObj.getString("count")));
                page.setPageSize(pageObj.getInt("perpage"));
                changeStartToPage(pageObj.getInt("start"), page);

                ArrayList<HashMap<String, String>> forumArray = new ArrayList<HashMap<String,String>>();
                // forumnames is optional; without it forumArray stays empty and no thread gets a
                // parent title.
                if (!pageObj.isNull("forumnames")) {
                    JSONObject forumObj = pageObj.getJSONObject("forumnames");

                    Iterator<String> iterator = forumObj.keys();

                    while (iterator.hasNext()) {
                        String key = iterator.next();

                        // Each value under forumnames must be a JSON object holding fid and name;
                        // any other value throws ClassCastException, outside the JSONException
                        // handler.
                        JSONObject obj = (JSONObject) forumObj.get(key);

                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("fid", obj.getString("fid"));
                        map.put("name", obj.getString("name"));

                        forumArray.add(map);
                    }
                }

                ArrayList<HashMap<String, String>> postArray = new ArrayList<HashMap<String,String>>();
                // posts is optional too; without it every thread receives an empty reply list.
                if (!pageObj.isNull("posts")) {
                    JSONArray array = pageObj.getJSONArray("posts");

                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);

                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("pid", obj.getString("pid"));
                        map.put("tid", obj.getString("tid"));
                        map.put("message", obj.getString("message"));
                        map.put("dateline", obj.getString("dateline"));

                        postArray.add(map);
                    }
                }

                ArrayList<MinePost> list = new ArrayList<MinePost>();

                JSONArray array = pageObj.getJSONArray("list");

                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);

                    MinePost minePost = new MinePost();
                    minePost.setId(obj.getString("tid"));
                    minePost.setTitle(obj.getString("subject"));
                    minePost.setParentId(obj.getString("fid"));

                    // Linear search in which the first forum with a matching fid wins; with no
                    // match parentTitle is left unset.
                    for (HashMap<String, String> map : forumArray) {
                        if (minePost.getParentId().equals(map.get("fid"))) {
                            minePost.setParentTitle(map.get("name"));
                            break;
                        }
                    }

                    // Thread time comes from dbdateline, while the post maps keep their own
                    // dateline key.
                    minePost.setTime(obj.getString("dbdateline"));
                    minePost.setAuthorId(obj.getString("authorid"));
                    minePost.setAuthor(obj.getString("author"));

                    ArrayList<HashMap<String, String>> replyArray = new ArrayList<HashMap<String,String>>();

                    // Gathers every post whose tid equals this thread's id, in posts array order;
                    // for example posts with pid 5 and 7 under tid "12" both land in thread 12's
                    // reply list, and a post whose tid matches no thread is dropped. Each thread
                    // scans the whole post list, so work grows with threads times posts.
                    for (HashMap<String, String> map : postArray) {
                        if (map.get("tid").equals(minePost.getId())) {
                            replyArray.add(map);
                        }
                    }
                    minePost.setReplyList(replyArray);

                    list.add(minePost);
                }

                page.setList(list);

                // The listener runs only after every thread has been joined.
                listener.onResponse(page);
            }
        } catch (JSONException e) {
            deliverParseError(e, listener);
        }
    }

    @Override
    public int compareTo(Object another) {
        // Returns 0 for any other object.
        return 0;
    }
}

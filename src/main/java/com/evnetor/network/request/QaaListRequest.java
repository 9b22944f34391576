/*
 * Fetches a page of reward-question threads, optionally filtered by board and by solved state, and
 * maps them to Qaa items. There are three constructors: two deprecated ones that carry orderBy,
 * ascDesc and password, and the current one that takes a status instead. Each path assigns its
 * fields before the inherited cache task starts. getParams builds the search query ahead of the
 * base parameters. parseResponse derives the solved flag and reward amount from each thread's
 * price.
 */
package com.evnetor.network.request;

import android.database.sqlite.SQLiteDatabase;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.evnetor.network.discuz.DBaseModel;
import com.evnetor.network.discuz.DBasePageModel;
import com.evnetor.network.discuz.DBasePageRequest;
import com.evnetor.network.model.Qaa;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import qc.utillibrary.DebugFlag;
import qc.utillibrary.StringUtil;

/**
 * 问答列表请求
 */
public class QaaListRequest extends DBasePageRequest {

    private static final String TAG = QaaListRequest.class.toString();

    /**
     * These values are passed as status and sent as the price parameter: 1 asks for unresolved
     * questions, -1 for solved ones.
     */
    public static final String KEY_STATUS_UNRESOLVED = "1"; // 未解决的
    public static final String KEY_STATUS_SOLVED = "-1";   // 已解决的

    private String parentId;//版块id
    /**
     * Optional filter, set only by the current constructor; null or empty sends no price key.
     */
    private String status;

    @Deprecated
    public QaaListRequest(SQLiteDatabase db, String parentId, String pageIndex, String pageSize, Response.Listener cacheListener, Response.Listener listener,
                          Response.ErrorListener errorListener) {
        // Delegates with orderBy, ascDesc and password all null.
        this(db, parentId, pageIndex, pageSize, null, null, null, cacheListener, listener, errorListener);
    }

    @Deprecated
    public QaaListRequest(SQLiteDatabase db, String parentId, String pageIndex, String pageSize, String orderBy, String ascDesc, String password, Response.Listener cacheListener,
                          Response.Listener listener, Response.ErrorListener errorListener) {
        super(db, cacheListener, listener, errorListener);
        this.parentId = parentId;
        this.pageIndex = pageIndex;
        this.pageSize = pageSize;
        // orderBy, ascDesc and password are inherited fields that only the deprecated constructors
        // set.
        this.orderBy = orderBy;
        this.ascDesc = ascDesc;
        this.password = password;

        loadCacheAsyncTask.execute();
    }

    /**
     * Leaves orderBy, ascDesc and password unset; status is only sent when non-empty.
     */
    public QaaListRequest(SQLiteDatabase db, String parentId, String status, String pageIndex, String pageSize, Response.Listener cacheListener,
                          Response.Listener listener, Response.ErrorListener errorListener) {
        super(db, cacheListener, listener, errorListener);
        this.parentId = parentId;
        this.status = status;
        this.pageIndex = pageIndex;
        this.pageSize = pageSize;

        loadCacheAsyncTask.execute();
    }


    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        this.params.put("mod", "thread");
        this.params.put("do", "search");
        // special=3 limits the search to reward-question threads, while fid and price are added
        // only when non-empty.
        this.params.put("special", "3");
        if (!StringUtil.isEmpty(parentId)) {
            this.params.put("fid", parentId);
        }
        if (!StringUtil.isEmpty(status)) {
            this.params.put("price", status);
        }
        super.getParams();

        return this.params;
    }

    @Override
    protected void parseResponse(JSONObject response, DBaseModel baseModel, Response.Listener listener) {
        DebugFlag.print(TAG, response.toString());
        try {
            // The page is parsed from the base model's data string; malformed data reaches
            // deliverParseError.
            JSONObject pageObj = new JSONObject(baseModel.getData());

            DBasePageModel page = new DBasePageModel();
            // When list is null or missing, the listener gets an empty page with no count, since
            // count is only set in the other branch.
            if (pageObj.isNull("list")) {
                listener.onResponse(page);
            } else {
                // Parsing count from a string accepts both 12 and "12", but a non-numeric string
                // throws NumberFormatException outside the JSONException handler.
                page.setCount(Integer.parseInt(pageObj.getString("count")));
                page.setPageSize(pageObj.getInt("perpage"));
                changeStartToPage(pageObj.getInt("start"), page);
                ArrayList<Qaa> list = new ArrayList<Qaa>();
                JSONArray array = pageObj.getJSONArray("list");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    Qaa qaa = new Qaa();
                    qaa.setQaaId(obj.getString("tid"));
                    qaa.setTitle(obj.getString("subject"));
                    qaa.setTime(obj.getString("dateline"));
                    qaa.setAuthorId(obj.getString("authorid"));
                    qaa.setAuthor(obj.getString("author"));
                    qaa.setVisitNum(obj.getString("views"));
                    qaa.setReplyNum(obj.getString("replies"));

                    // A missing special key throws JSONException, and the whole page is dropped
                    // for the error listener.
                    if ("3".equals(obj.getString("special"))) {
                        // 悬赏问答的话，price不大于0表示已经解决
                        String price = obj.getString("price");
                        // A price of -30 marks the question solved and stores 30 as the reward; a
                        // price of 30 stays unsolved and also stores 30. An empty price leaves
                        // both unset, and non-special threads never get them.
                        if (!StringUtil.isEmpty(price)) {
                            int iPrice = Integer.parseInt(price);
                            qaa.setIsSolved(iPrice <= 0);
                            // 获取悬赏金额
                            price = String.valueOf(Math.abs(iPrice));
                            qaa.setPriceNum(price);
                        }
                    }

                    // avatar is read after the price logic, and a missing avatar still throws
                    // JSONException and drops the whole page.
                    qaa.setAuthorPhoto(obj.getString("avatar"));

                    list.add(qaa);
                }
                page.setList(list);
                listener.onResponse(page);
            }
        } catch (JSONException e) {
            deliverParseError(e, listener);
        }
    }

    @Override
    public int compareTo(Object another) {
        // Returns 0 for any other request, so no ordering is imposed.
        return 0;
    }
}

/*
 * Builds a paged thread search for a keyword and turns the reply's data into a DBasePageModel of
 * Qaa entries. getParams adds the search entries to the shared params map before the base request
 * adds its own. parseResponse reads the data string held by the DBaseModel, fills the paging
 * fields and one Qaa per list element, then hands the model to the listener. A JSONException while
 * parsing goes to deliverParseError instead of the listener.
 */
package com.evnetor.network.request;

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

public class QaaSearchRequest extends DBasePageRequest {
    private static final String TAG = QaaSearchRequest.class.toString();

    /**
     * Search text, sent unchanged as the keyword parameter.
     */
    private String keyword;

    public QaaSearchRequest(String serverUrl, String keyword, String pageIndex, String pageSize,
                            Response.Listener listener, Response.ErrorListener errorListener) {
        super(serverUrl, null, null, listener, errorListener);
        this.keyword = keyword;
        // pageIndex and pageSize are inherited fields set after super returns, so the base
        // getParams can read them when the request is sent.
        this.pageIndex = pageIndex;
        this.pageSize = pageSize;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        params.put("mod", "thread");
        params.put("do", "search");
        params.put("keyword", keyword);
        // Called for its effect on the shared params map; its return value is dropped and params
        // itself is returned.
        super.getParams();
        return params;
    }

    @Override
    protected void parseResponse(JSONObject response, DBaseModel baseModel, Response.Listener listener) {
        DebugFlag.print(TAG, response.toString());
        try {
            JSONObject data = new JSONObject(baseModel.getData());
            DBasePageModel pageModel = new DBasePageModel();
            // A null or absent list yields an empty page model with default fields, delivered
            // without reading count, perpage or start.
            if (data.isNull("list")) {
                listener.onResponse(pageModel);
            } else {
                // count arrives as a string and is parsed here, while perpage and start are read
                // directly as ints.
                pageModel.setCount(Integer.parseInt(data.getString("count")));
                pageModel.setPageSize(data.getInt("perpage"));
                // The server reports a start offset rather than a page number, so it is passed
                // with the model to changeStartToPage.
                changeStartToPage(data.getInt("start"), pageModel);

                ArrayList<Qaa> qaaList = new ArrayList<Qaa>();
                JSONArray qaaArr = data.getJSONArray("list");
                for (int i = 0; i < qaaArr.length(); i++) {
                    JSONObject qaaObj = qaaArr.getJSONObject(i);
                    Qaa qaa = new Qaa();
                    qaa.setQaaId(qaaObj.getString("tid"));
                    qaa.setTitle(qaaObj.getString("subject"));
                    qaa.setTime(qaaObj.getString("dateline"));
                    qaa.setAuthorId(qaaObj.getString("authorid"));
                    qaa.setAuthor(qaaObj.getString("author"));
                    qaa.setVisitNum(qaaObj.getString("views"));
                    qaa.setReplyNum(qaaObj.getString("replies"));
                    // Only when special is "3" is priceStr replaced by the price field; for any
                    // other value solved and priceNum are never set.
                    String priceStr = qaaObj.getString("special");
                    if ("3".equals(priceStr)) { // 悬赏
                        priceStr = qaaObj.getString("price");
                        // An empty price leaves both the solved flag and the price unset.
                        if (!StringUtil.isEmpty(priceStr)) {
                            Integer price = Integer.parseInt(priceStr);
                            // The sign of price carries the solved state: "-20" gives solved true
                            // and priceNum "20", "15" gives unsolved and "15", and "0" counts as
                            // solved.
                            qaa.setIsSolved(price <= 0);
                            price = Math.abs(price);
                            priceStr = String.valueOf(price);
                            qaa.setPriceNum(priceStr);
                        }
                    }
                    qaa.setAuthorPhoto(qaaObj.getString("avatar"));
                    qaaList.add(qaa);
                }
                pageModel.setList(qaaList);
                listener.onResponse(pageModel);
            }
        } catch (JSONException e) {
            deliverParseError(e, listener);
        }
    }

    @Override
    public int compareTo(Object another) {
        return 0;
    }
}

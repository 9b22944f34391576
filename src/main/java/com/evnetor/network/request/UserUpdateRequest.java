/*
 * Collects profile changes in the shared params map through its update methods, then sends them
 * with the user update action. The update methods must be called before the request is queued,
 * because getParams only adds mod, do and the base entries to what the map already holds. Each
 * method overwrites an earlier value under the same key. The listener receives the whole
 * DBaseModel.
 */
package com.evnetor.network.request;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.evnetor.network.discuz.DBaseModel;
import com.evnetor.network.discuz.DBaseRequest;

import java.util.Map;

import org.json.JSONObject;

import qc.utillibrary.DebugFlag;

public class UserUpdateRequest extends DBaseRequest {
    private static final String TAG = UserUpdateRequest.class.toString();

    public UserUpdateRequest(Response.Listener listener, Response.ErrorListener errorListener) {
        super(listener, errorListener);
    }

    public void updateNickName(String nickName) {
        // The nickname goes to the generic field2 key, not a named one.
        params.put("field2", nickName);
    }

    public void updateMobile(String mobile) {
        params.put("mobile", mobile);
    }

    public void updateSex(String sex) {
        params.put("gender", sex);
    }

    /**
     * Year, month and day are always set together, as three separate keys.
     */
    public void updateBirth(String year, String month, String day) {
        params.put("birthyear", year);
        params.put("birthmonth", month);
        params.put("birthday", day);
    }

    public void updateMarriageStatus(String status) {
        params.put("affectivestatus", status);
    }

    public void updateLookingFor(String lookingFor) {
        params.put("lookingfor", lookingFor);
    }

    public void updateDescription(String description) {
        params.put("bio", description);
    }

    public void updateArea(String province, String city) {
        params.put("resideprovince", province);
        params.put("residecity", city);
    }

    public void updateJoinFriendStatus(boolean status) {
        // The flag is sent in field1 as one of two fixed strings, not as true or false.
        params.put("field1", status ? "是" : "否");
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        params.put("mod", "user");
        params.put("do", "update");
        super.getParams();
        return params;
    }

    @Override
    protected void parseResponse(JSONObject response, DBaseModel baseModel, Response.Listener listener) {
        DebugFlag.print(TAG, response.toString());
        // The whole model is passed, rather than just its data string as the other requests do.
        listener.onResponse(baseModel);
    }

    @Override
    public int compareTo(Object another) {
        return 0;
    }
}

/*
 * Logs a user in with a name and password. On success it builds a DUser from the reply, makes it
 * the current user and passes it to the listener. getParams fills the shared map with the login
 * entries. parseResponse reads the base model's data string and sends any JSON failure to
 * deliverParseError.
 */
package com.evnetor.network.request;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.evnetor.network.discuz.DBaseModel;
import com.evnetor.network.discuz.DBaseRequest;
import com.evnetor.network.model.DUser;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import qc.utillibrary.DebugFlag;
import qc.utillibrary.StringUtil;
import qc.utillibrary.TimeUtil;

public class LoginRequest extends DBaseRequest {

    private static final String TAG = LoginRequest.class.toString();

    private String userName;
    private String password;

    public LoginRequest(String userName, String password, Response.Listener listener, Response.ErrorListener errorListener) {
        super(listener, errorListener);

        this.userName = userName;
        this.password = password;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {

        // Returns the map without calling super.getParams, unlike the other requests, so only
        // these four entries are set here.
        params.put("mod", "user");
        params.put("do", "login");
        params.put("username", userName);
        params.put("password", password);
        return params;
    }

    @Override
    protected void parseResponse(JSONObject response, DBaseModel baseModel, Response.Listener listener) {

        // The response carries the token and password, so it is not logged.
        DebugFlag.print(TAG, "login response received");

        try {
            // The reply data is a JSON string and is parsed again into an object.
            JSONObject result = new JSONObject(baseModel.getData());

            // Fields are written into a new user, which becomes the current user only once the
            // whole reply has been read; a missing key leaves the current user as it was.
            DUser user = new DUser();

            user.setId(result.getString("uid"));
            user.setToken(result.getString("token"));
            user.setUserName(result.getString("username"));
            // The password stored on the user is the one the server returns, not the one this
            // request sent.
            user.setPassword(result.getString("password"));

            user.setPhoto(result.getString("avatar"));
            user.setMail(result.getString("email"));
            user.setMobile(result.getString("mobile"));

            user.setBirthYear(result.getString("birthyear"));
            user.setBirthMonth(result.getString("birthmonth"));
            user.setBirthDay(result.getString("birthday"));
            user.setAge("0");

            // Age stays "0" unless birthyear is non-empty and not "0"; with birthyear B and
            // current year Y it becomes Y - B.
            if(!StringUtil.isEmpty(user.getBirthYear()) && !"0".equals(user.getBirthYear())) {
                user.setAge(String.valueOf(TimeUtil.getCurrentYear() - Integer.parseInt(user.getBirthYear())));
            }

            user.setSex(result.getString("gender"));
            user.setMarriageStatus(result.getString("affectivestatus"));
            user.setLookingFor(result.getString("lookingfor"));
            user.setHeight(result.getString("height"));
            user.setBlood(result.getString("bloodtype"));
            user.setWeight(result.getString("weight"));
            user.setCountry(result.getString("nationality"));
            user.setProvince(result.getString("resideprovince"));
            user.setCity(result.getString("residecity"));
            user.setDistrict(result.getString("residedist"));

            String description = result.getString("bio");
            if(StringUtil.isEmpty(description)) {
                description = "暂无简介";
            }
            user.setDescription(description);

            // field1 compared with a fixed literal sets the friend-module flag, and field2 fills
            // the nickname.
            user.setIsJoinedFriendModule("是".equals(result.getString("field1")));
            user.setNickName(result.getString("field2"));

            // The current user is replaced before the listener runs, so the listener already sees
            // the new user through DUser.getCurrentUser.
            DUser.setCurrentUser(user);
            listener.onResponse(user);

        } catch (JSONException e) {

            deliverParseError(e, listener);
        }
    }

    @Override
    public int compareTo(Object another) {
        return 0;
    }
}

/*
 * Sends a registration with a user name, a password and a generated email address, then turns the
 * reply's data into a DUser for the listener. The reply supplies id, token, name, password, avatar
 * and email; every other profile field is set to a fixed default. A JSONException goes to
 * deliverParseError.
 */
package com.evnetor.network.request;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.evnetor.network.discuz.DBaseModel;
import com.evnetor.network.discuz.DBaseRequest;
import com.evnetor.network.model.DUser;

import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import qc.utillibrary.DebugFlag;
import qc.utillibrary.MD5Util;

public class RegisterRequest extends DBaseRequest {
    private static final String TAG = RegisterRequest.class.toString();

    private String userName, password;

    public RegisterRequest(String userName, String password,
                           Response.Listener listener, Response.ErrorListener errorListener) {
        super(listener, errorListener);
        this.userName = userName;
        this.password = password;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        params.put("mod", "user");
        params.put("do", "register");
        params.put("username", userName);
        params.put("password", password);
        // The address comes from the name: characters 8 to 23 of the lowercased MD5Util.encrypt
        // result, so that result must be at least 24 characters long, then one random digit, then
        // the fixed domain.
        String emailPrefix = MD5Util.encrypt(userName).toLowerCase().substring(8, 24);
        Random random = new Random();
        // nextInt(10) already lies in 0 to 9, so abs leaves it unchanged; the same name can thus
        // give up to ten different addresses across attempts.
        emailPrefix += Math.abs(random.nextInt(10));
        String email = emailPrefix + "@mail.example";
        params.put("email", email);
        return params;
    }

    @Override
    protected void parseResponse(JSONObject response, DBaseModel baseModel, Response.Listener listener) {
        DebugFlag.print(TAG, response.toString());
        try {
            JSONObject data = new JSONObject(baseModel.getData());
            // A new user goes to the listener, which makes it the current user; a missing key
            // leaves the current user as it was.
            DUser user = new DUser();
            user.setId(data.getString("uid"));
            user.setToken(data.getString("token"));
            user.setUserName(data.getString("username"));
            user.setPassword(data.getString("password"));
            user.setPhoto(data.getString("avatar"));
            user.setMail(data.getString("email"));
            // Age and sex start as "0" and the remaining profile fields as DUser.UNKNOWN, because
            // registration returns none of them.
            user.setAge("0");
            user.setSex("0");
            user.setMobile(DUser.UNKNOWN);
            user.setMarriageStatus(DUser.UNKNOWN);
            user.setLookingFor(DUser.UNKNOWN);
            user.setHeight(DUser.UNKNOWN);
            user.setBlood(DUser.UNKNOWN);
            user.setWeight(DUser.UNKNOWN);
            user.setCountry(DUser.UNKNOWN);
            user.setProvince(DUser.UNKNOWN);
            user.setCity(DUser.UNKNOWN);
            user.setDistrict(DUser.UNKNOWN);
            user.setIsJoinedFriendModule(false);
            // The nickname starts empty rather than UNKNOWN.
            user.setNickName("");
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

/*
 * Searches users for the friend feature and returns one page of Friend objects, skipping the
 * signed-in user. Three constructors all end in the full one, which stores the filters and paging
 * values and starts loadCacheAsyncTask. The cache form passes no filters, and the filter form
 * passes no database or cache listener. getParams turns ages into birth-year bounds and adds only
 * the filters that are set. parseResponse walks the keys of the list object to build the page it
 * hands to the listener.
 */
package com.evnetor.network.request;

import android.database.sqlite.SQLiteDatabase;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.evnetor.network.discuz.DBaseModel;
import com.evnetor.network.discuz.DBasePageModel;
import com.evnetor.network.discuz.DBasePageRequest;
import com.evnetor.network.model.DUser;
import com.evnetor.network.model.Friend;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import qc.utillibrary.DebugFlag;
import qc.utillibrary.StringUtil;
import qc.utillibrary.TimeUtil;

public class FriendSearchRequest extends DBasePageRequest {

    private static final String TAG = FriendSearchRequest.class.toString();

    private String ageMin;
    private String ageMax;
    private String province;
    private String city;
    private String sex;

    public FriendSearchRequest(SQLiteDatabase dBase, String pageIndex, String pageSize, Response.Listener cacheListener, Response.Listener listener, Response.ErrorListener errorListener) {
        // Cache constructor: every filter is null, so getParams adds none of the optional filter
        // entries.
        this(dBase, pageIndex, pageSize, null, null, null, null, null, cacheListener, listener, errorListener);
    }

    public FriendSearchRequest(String pageIndex, String pageSize, String ageMin, String ageMax, String sex, String province, String city, Response.Listener listener, Response.ErrorListener errorListener) {
        // Filter constructor: the database and cache listener are null, and the arguments put sex
        // before province and city, matching the full constructor.
        this(null, pageIndex, pageSize, ageMin, ageMax, sex, province, city, null, listener, errorListener);
    }

    public FriendSearchRequest(SQLiteDatabase dBase, String pageIndex, String pageSize, String ageMin, String ageMax, String sex, String province, String city, Response.Listener cacheListener, Response.Listener listener, Response.ErrorListener errorListener) {
        super(dBase, cacheListener, listener, errorListener);

        this.pageIndex = pageIndex;
        this.pageSize = pageSize;
        this.ageMin = ageMin;
        this.ageMax = ageMax;
        this.sex = sex;
        this.province = province;
        this.city = city;

        // Started from every constructor, because both short ones delegate here.
        loadCacheAsyncTask.execute();
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        params.put("mod", "user");
        params.put("do", "search");
        // Always sent, so results are limited to users whose field1 equals this literal, the same
        // value parseResponse treats as having joined the friend module.
        params.put("field1", "是");

        // A minimum age caps the birth year from above: with current year Y and ageMin 20,
        // birthyear[max] is Y - 20, so anyone born later, and thus younger, is left out.
        if(!StringUtil.isEmpty(ageMin)) {
            int maxYear = TimeUtil.getCurrentYear() - Integer.parseInt(ageMin);
            params.put("birthyear[max]", String.valueOf(maxYear));
        }

        // Likewise ageMax 30 gives birthyear[min] Y - 30; an empty or null value adds no bound.
        if(!StringUtil.isEmpty(ageMax)) {
            int minYear = TimeUtil.getCurrentYear() - Integer.parseInt(ageMax);
            params.put("birthyear[min]", String.valueOf(minYear));
        }

        if(!StringUtil.isEmpty(sex)) {
            params.put("gender", sex);
        }

        if(!StringUtil.isEmpty(province)) {
            params.put("resideprovince", province);
        }

        if(!StringUtil.isEmpty(city)) {
            params.put("residecity", city);
        }

        super.getParams();

        return params;
    }

    @Override
    protected void parseResponse(JSONObject response, DBaseModel baseModel, Response.Listener listener) {

        DebugFlag.print(TAG, response.toString());

        try {
            JSONObject pageObj = new JSONObject(baseModel.getData());

            DBasePageModel pageModel = new DBasePageModel();

            // No list means an empty model with no paging values set.
            if(pageObj.isNull("list")) {

                listener.onResponse(pageModel);
            }
            else {

                pageModel.setCount(Integer.parseInt(pageObj.getString("count")));
                pageModel.setPageSize(pageObj.getInt("perpage"));
                changeStartToPage(pageObj.getInt("start"), pageModel);

                ArrayList<Friend> arrayList = new ArrayList<>();
                // Here list is a JSON object keyed by entry rather than an array, so rows are read
                // through its keys.
                JSONObject listObj = pageObj.getJSONObject("list");
                Iterator<String> iterator = listObj.keys();

                while(iterator.hasNext()) {
                    JSONObject obj = (JSONObject)listObj.get(iterator.next());
                    // Rows whose uid matches the current user's id are dropped, so a page can hold
                    // fewer entries than perpage; DUser.getCurrentUser must return a user here or
                    // getId throws.
                    if(obj.getString("uid").equals(DUser.getCurrentUser().getId())) {

                        continue;
                    }

                    Friend friend = new Friend();

                    friend.setId(obj.getString("uid"));
                    friend.setUserName(obj.getString("username"));

                    friend.setPhoto(obj.getString("avatar"));
                    friend.setMobile(obj.getString("mobile"));
                    friend.setMail(obj.getString("email"));

                    friend.setBirthYear(obj.getString("birthyear"));
                    friend.setBirthMonth(obj.getString("birthmonth"));
                    friend.setBirthDay(obj.getString("birthday"));
                    // Age defaults to "0" and is replaced only when birthyear is non-empty and not
                    // "0"; for example, birthyear B with current year Y gives Y - B.
                    friend.setAge("0");

                    if(!StringUtil.isEmpty(friend.getBirthYear()) && !"0".equals(friend.getBirthYear())) {
                        friend.setAge(String.valueOf(TimeUtil.getCurrentYear() - Integer.parseInt(friend.getBirthYear())));
                    }

                    friend.setSex(obj.getString("gender"));
                    friend.setMarriageStatus(obj.getString("affectivestatus"));
                    friend.setLookingFor(obj.getString("lookingfor"));
                    friend.setHeight(obj.getString("height"));
                    friend.setBlood(obj.getString("bloodtype"));
                    friend.setWeight(obj.getString("weight"));
                    friend.setCountry(obj.getString("nationality"));
                    friend.setProvince(obj.getString("resideprovince"));
                    friend.setCity(obj.getString("residecity"));
                    friend.setDistrict(obj.getString("residedist"));

                    String description = obj.getString("bio");
                    if(StringUtil.isEmpty(description)) {
                        // An empty bio is replaced by a fixed placeholder text.
                        description = "暂无简介";
                    }

                    friend.setDescription(description);
                    // field1 equal to the literal sent in getParams sets the friend-module flag,
                    // and field2 is taken as the nickname.
                    friend.setIsJoinedFriendModule("是".equals(obj.getString("field1")));
                    friend.setNickName(obj.getString("field2"));
                    friend.setIsFriend(false);

                    // Only presence matters: any non-null isfriend value, whatever it holds, marks
                    // the user as a friend.
                    if(!obj.isNull("isfriend")) {

                        friend.setIsFriend(true);
                    }

                    arrayList.add(friend);
                }

                pageModel.setList(arrayList);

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

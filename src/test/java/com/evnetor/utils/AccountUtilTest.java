package com.evnetor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import com.evnetor.network.model.City;
import com.evnetor.network.model.DUser;
import com.evnetor.network.model.Province;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import qc.utillibrary.TimeUtil;

@RunWith(RobolectricTestRunner.class)
public class AccountUtilTest {

    @Test
    public void savedUserLoadsBackAndClearForgetsIt() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences sp = context.getSharedPreferences("SUNSET_R", Context.MODE_PRIVATE);
        DUser user = new DUser();
        user.setId("7");
        user.setToken("t-7");
        user.setNickName("小李");
        AccountUtil.saveUserInfo(sp, user);

        DUser loaded = AccountUtil.loadUserInfo(sp);
        assertEquals("7", loaded.getId());
        assertEquals("小李", loaded.getNickName());
        DUser.setCurrentUser(loaded);
        assertEquals("t-7", AccountUtil.getToken());

        AccountUtil.clearUserInfo(sp);
        assertNull(AccountUtil.loadUserInfo(sp));
        assertNull(AccountUtil.getToken());
    }

    @Test
    public void cityTableHoldsProvincesAndTheirCities() {
        Context context = RuntimeEnvironment.getApplication();
        ArrayList<Province> provinces = AccountUtil.getProvinceList(context);
        ArrayList<City> cities = AccountUtil.getCityList(context);
        assertEquals(34, provinces.size());
        Province guangdong = null;
        for (Province p : provinces) {
            if (p.getName().equals("广东省")) {
                guangdong = p;
            }
        }
        int inGuangdong = 0;
        boolean guangzhou = false;
        for (City c : cities) {
            if (c.getParentId().equals(guangdong.getId())) {
                inGuangdong++;
                guangzhou |= c.getName().equals("广州市");
            }
        }
        assertEquals(21, inGuangdong);
        assertTrue(guangzhou);
    }

    @Test
    public void aTimeHasHoursMinutesAndSeconds() {
        assertTrue(TimeUtil.getTime(1480000200).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }
}

/*
 * Keeps the last login result, parsed as JSON, in a shared instance so that stats reports can
 * attach uid and username; clear drops it.
 */
package com.mellerel.bcore.platform.internal;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 登录成功后保存的渠道账号数据，统计上报时附带 uid 与 username
 */
public class PlatformData {
    private static final PlatformData mInstance = new PlatformData();
    private JSONObject mLoginData;

    public static PlatformData getInstance() {
        return mInstance;
    }

    public void updateLoginData(String result) {
        // fastjson throws on a malformed string, which leaves the previous login data in place.
        mLoginData = JSON.parseObject(result);
    }

    public Map<String, String> getStatsData() {
        // Builds a new map on each call. Before login or after clear the map is empty, and a key
        // missing from the login JSON is stored with a null value.
        Map<String, String> stats = new HashMap<String, String>();
        if (mLoginData != null) {
            stats.put("uid", mLoginData.getString("uid"));
            stats.put("username", mLoginData.getString("username"));
        }
        return stats;
    }

    public void clear() {
        mLoginData = null;
    }
}

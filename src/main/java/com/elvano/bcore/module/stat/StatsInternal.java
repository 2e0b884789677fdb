/*
 * Turns an internal event into a LogInfo of type INTERNAL_NORMAL and hands it to LogCollector.save
 * through one shared instance. The params map becomes a JSON string in the extras field, and null
 * params leave extras null.
 */
package com.elvano.bcore.module.stat;

import com.alibaba.fastjson.JSON;
import com.elvano.sdk.log.LogCollector;
import com.elvano.sdk.log.LogInfo;
import com.elvano.sdk.log.LogType;

import java.util.Map;

/**
 * 模块内部统计，通过 LogCollector 保存上报
 */
public class StatsInternal {
    private static final StatsInternal mInstance = new StatsInternal();

    public static StatsInternal getInstance() {
        return mInstance;
    }

    public void report(String action, String desc, String error, Map<String, String> params) {
        LogInfo info = new LogInfo(LogType.INTERNAL_NORMAL);
        info.setEvent(action);
        info.setDescription(desc);
        info.setDetail(error);
        info.setExtras(params == null ? null : JSON.toJSONString(params));
        LogCollector.save(info);
    }
}

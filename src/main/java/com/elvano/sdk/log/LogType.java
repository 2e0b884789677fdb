/*
 * Log kinds, each a distinct bit so that masks combine: a level of 3 (1 | 2) passes CRASH and
 * INTERNAL_NORMAL but not DEBUG, since 8 & 3 is 0. getName returns the lower-case wire name, not
 * the enum's name().
 */
package com.elvano.sdk.log;

/**
 * 日志类型：value 是与上传级别按位与的位，name 作为 event_type 上报
 */
public enum LogType {
    CRASH(1, "crash"),
    INTERNAL_NORMAL(2, "internal_normal"),
    EXTERNAL_NORMAL(4, "external_normal"),
    DEBUG(8, "debug"),
    CMD(128, "cmd");

    private final int value;
    private final String name;

    LogType(int value, String name) {
        this.value = value;
        this.name = name;
    }

    public int getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}

/*
 * Singleton holding one flag, false until setForeign sets it; BCoreModuleManager sets it in
 * attachBaseContext and reads it in appOnCreate.
 */
package com.elvano.bcore.base;

/**
 * 国内/海外版本开关，由 BCoreModuleManager 从配置文件的 "foreign" 读入
 */
public class BCoreUrls {
    private static final BCoreUrls mInstance = new BCoreUrls();
    private boolean mForeign;

    public static BCoreUrls getInstance() {
        return mInstance;
    }

    public boolean isForeign() {
        return mForeign;
    }

    public void setForeign(boolean foreign) {
        mForeign = foreign;
    }
}

package com.elvano.bcore.base;

/**
 * 模块回调，result 为 JSON 字符串
 */
public interface OnModuleListener {
    /**
     * module and function name the call that produced the result.
     */
    void onModule(String module, String function, String result);
}

/*
 * Holds the collection server's reply code. isSuccess accepts exactly 200, so a reply without a
 * code keeps the default 0 and counts as a failure.
 */
package com.elvano.sdk.log;

/**
 * 收集服务器的应答：{"code": 200} 表示已收到
 */
public class UploadResponse {
    private int code;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public boolean isSuccess() {
        return code == 200;
    }
}

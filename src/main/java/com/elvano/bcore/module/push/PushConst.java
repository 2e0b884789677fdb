/*
 * String keys for the push module: the name it reports and the function names a caller passes to
 * callFunction.
 */
package com.elvano.bcore.module.push;

public class PushConst {
    public static final String MODULE_NAME = "push";
    public static final String FUNC_REGISTER = "registerPush";
    public static final String FUNC_PUSH = "receiveRemoteNotification";
    public static final String FUNC_BIND_USER = "bindUser";
}

/*
 * Stand-in for the framework library's database exception (the library is not served anywhere).
 */
package com.elvano.android.framework.exception;

public class DbException extends Exception {

    public DbException(Throwable cause) {
        super(cause);
    }
}

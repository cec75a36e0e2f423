// Stand-in for xUtils' DbException, written for this app: the checked exception every DbUtils operation declares.
package com.lidroid.xutils.exception;

/**
 * Thrown by {@link com.lidroid.xutils.DbUtils} when a statement fails, for example when save()
 * meets a duplicate key. Checked, as callers catch it around every DbUtils call.
 */
public class DbException extends Exception {

    private static final long serialVersionUID = 1L;

    public DbException(String message) {
        super(message);
    }

    public DbException(Throwable cause) {
        super(cause);
    }

    public DbException(String message, Throwable cause) {
        super(message, cause);
    }
}

// Stand-in for xUtils' HttpException, written for this app: the failure handed to RequestCallBack.onFailure.
package com.lidroid.xutils.exception;

/**
 * A failed HTTP transfer. The code is the HTTP status when the server answered with an error
 * (416 when the requested range starts past the end of the file), or 0 when no answer came.
 */
public class HttpException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int exceptionCode;

    public HttpException(int exceptionCode, String message) {
        super(message);
        this.exceptionCode = exceptionCode;
    }

    public HttpException(String message, Throwable cause) {
        super(message, cause);
        this.exceptionCode = 0;
    }

    public int getExceptionCode() {
        return exceptionCode;
    }
}

/*
 * Unchecked business error that carries an integer code next to its message; the one-argument
 * constructor sets that code to 500.
 */
package com.af.v4.system.common.core.exception;

/**
 * 业务异常
 */
public class ServiceException extends RuntimeException {
    /**
     * 错误码
     */
    private final int code;

    public ServiceException(String message) {
        this(message, 500);
    }

    public ServiceException(String message, int code) {
        super(message);
        this.code = code;
    }

    /**
     * 获取错误码
     */
    public int getCode() {
        return code;
    }
}

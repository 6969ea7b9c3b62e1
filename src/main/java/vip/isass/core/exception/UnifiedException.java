/*
 * A runtime exception carrying an integer status beside its message; the enum-based constructors
 * take the status from a StatusMessageEnum constant and the message either from it or from the
 * caller.
 */
package vip.isass.core.exception;

import vip.isass.core.exception.code.StatusMessageEnum;

/**
 * 统一异常，带状态码
 */
@SuppressWarnings(value = "all")
public class UnifiedException extends RuntimeException {

    private final Integer status;

    public UnifiedException(StatusMessageEnum statusMessage) {
        this(statusMessage.getStatus(), statusMessage.getMsg());
    }

    public UnifiedException(StatusMessageEnum statusMessage, String message) {
        this(statusMessage.getStatus(), message);
    }

    public UnifiedException(Integer status, String message) {
        super(message);
        this.status = status;
    }

    public Integer getStatus() {
        return status;
    }
}

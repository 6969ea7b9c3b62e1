/*
 * Generic response wrapper pairing a success flag, status code and message with a payload of type
 * T, exposed read-only through getters.
 */
package vip.isass.core.web;

/**
 * web 服务的统一返回
 */
@SuppressWarnings(value = "all")
public class Resp<T> {

    private Boolean success;

    private Integer status;

    private String message;

    private T data;

    public Boolean getSuccess() {
        return success;
    }

    public Integer getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}

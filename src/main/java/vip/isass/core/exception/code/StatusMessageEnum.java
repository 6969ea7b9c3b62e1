/*
 * Fixed pairs of a numeric status and a default message; UnifiedException reads both through the
 * getters when built from a constant.
 */
package vip.isass.core.exception.code;

/**
 * 状态码与提示信息
 */
@SuppressWarnings(value = "all")
public enum StatusMessageEnum {

    FAIL(400, "请求失败"),

    NOT_FOUND_404(404, "资源不存在"),

    FEIGN_ERROR(10500, "远程调用异常");

    private final Integer status;

    private final String msg;

    StatusMessageEnum(Integer status, String msg) {
        this.status = status;
        this.msg = msg;
    }

    public Integer getStatus() {
        return status;
    }

    public String getMsg() {
        return msg;
    }
}

/*
 * Supplies one named header value for outgoing remote calls whose method and URL it supports.
 */
package vip.isass.core.web.header;

/**
 * 远程调用时附加的请求头，由应用实现
 */
public interface AdditionalRequestHeaderProvider {

    boolean support(String method, String url);

    /**
     * 是否覆盖请求中已有的同名头
     */
    boolean override();

    String getHeaderName();

    String getValue();
}

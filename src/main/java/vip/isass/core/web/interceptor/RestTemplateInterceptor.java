package vip.isass.core.web.interceptor;

/**
 * RestTemplate 拦截器
 */
@SuppressWarnings(value = "all")
public class RestTemplateInterceptor {
}

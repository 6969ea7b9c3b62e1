/*
 * Registers a Feign RequestInterceptor bean that adds headers to each outgoing Feign request. It
 * looks up the servlet request bound to the current thread, if there is one, and forwards its
 * isass-authorization header. It then asks each AdditionalRequestHeaderProvider whether it applies
 * to the outgoing method and URL. A matching provider's header is added either always or only when
 * the incoming request lacks a header of that name.
 */
package vip.isass.core.web.rpc.feign;

import feign.RequestInterceptor;

import java.util.Enumeration;
import java.util.List;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import vip.isass.core.web.header.AdditionalRequestHeaderProvider;

@Component
@SuppressWarnings(value = "all")
public class FeignRequestInterceptor {

    /**
     * With required set to false, this list stays null when no provider beans exist, which is why
     * the lambda checks it for null.
     */
    @Autowired(required = false)
    private List<AdditionalRequestHeaderProvider> additionalHeaderProviders;

    /**
     * 把请求的isass-authorization头传递给被调用方
     */
    @Bean
    public RequestInterceptor headerInterceptor() {
        return requestTemplate -> {
            // The holder is empty on a thread with no servlet request, such as a scheduled task.
            // The request is then null, and only the providers add headers.
            HttpServletRequest httpServletRequest =
                    Optional.ofNullable(RequestContextHolder.getRequestAttributes()).map(ServletRequestAttributes.class::cast)
                            .map(ServletRequestAttributes::getRequest).orElse(null);
            if (httpServletRequest != null) {
                Enumeration<String> headerNames = httpServletRequest.getHeaderNames();
                if (headerNames != null) {
                    while (headerNames.hasMoreElements()) {
                        String headerName = headerNames.nextElement();
                        // The match ignores case, and the header is sent under the name as the
                        // incoming request spelled it. The loop stops at the first match.
                        if ("isass-authorization".equalsIgnoreCase(headerName)) {
                            requestTemplate.header(headerName, httpServletRequest.getHeader(headerName));
                            break;
                        }
                    }
                }
            }
            if (this.additionalHeaderProviders != null) {
                this.additionalHeaderProviders.forEach(provider -> {
                    if (!provider.support(requestTemplate.method(), requestTemplate.url())) {
                        return;
                    }
                    if (provider.override()) {
                        requestTemplate.header(provider.getHeaderName(), provider.getValue());
                    } else {
                        if (httpServletRequest == null || httpServletRequest.getHeaderNames() == null) {
                            requestTemplate.header(provider.getHeaderName(), provider.getValue());
                            return;
                        }
                        // A fresh enumeration is taken because an Enumeration can be walked only
                        // once.
                        Enumeration<String> headerNames = httpServletRequest.getHeaderNames();
                        while (headerNames.hasMoreElements()) {
                            if (provider.getHeaderName().equalsIgnoreCase(headerNames.nextElement())) {
                                // 已经有了
                                return;
                            }
                        }
                        requestTemplate.header(provider.getHeaderName(), provider.getValue());
                    }
                });
            }
        };
    }
}

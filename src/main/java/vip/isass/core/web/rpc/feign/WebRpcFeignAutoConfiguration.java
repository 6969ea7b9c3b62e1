/*
 * Activates remote calls. Component scanning of this package registers the error decoder and the
 * header interceptor bean, Feign clients are enabled for annotated interfaces under vip.isass, and
 * a message converter is added so that Feign can read a response into an array of MultipartFile.
 */
package vip.isass.core.web.rpc.feign;

import feign.form.spring.converter.SpringManyMultipartFilesReader;

import javax.annotation.Resource;

import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.web.multipart.MultipartFile;

import vip.isass.core.web.interceptor.RestTemplateInterceptor;

/**
 * 微服务远程调用
 */
@Configuration
@ComponentScan
@EnableFeignClients(basePackages = {"vip.isass"})
@SuppressWarnings(value = "all")
public class WebRpcFeignAutoConfiguration {

    @Resource
    private RestTemplateInterceptor restTemplateInterceptor;

    @Bean
    public HttpMessageConverter<MultipartFile[]> springManyMultipartFilesReader() {
        return new SpringManyMultipartFilesReader(4096);
    }
}

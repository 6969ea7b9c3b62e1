/*
 * Turns a failed Feign response into a UnifiedException, which Feign then throws to the calling
 * code. A 404 stops at once by throwing from decode itself. Otherwise a response with a body is
 * read as UTF-8, logged and parsed as a Resp, so the remote status and message carry over. A body
 * that does not look like a Resp, a body that cannot be read, and a response with no body each map
 * to a fixed status.
 */
package vip.isass.core.web.rpc.feign;

import cn.hutool.core.io.IoUtil;

import feign.Response;
import feign.codec.ErrorDecoder;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

import vip.isass.core.exception.UnifiedException;
import vip.isass.core.exception.code.StatusMessageEnum;
import vip.isass.core.support.JsonUtil;
import vip.isass.core.web.Resp;

/**
 * 异常处理器
 */
@Component
@SuppressWarnings(value = "all")
public class FeignErrorDecoder implements ErrorDecoder {

    private static final Logger log = LoggerFactory.getLogger(FeignErrorDecoder.class);

    @Override
    public Exception decode(String methodKey, Response response) {
        // HttpStatus.resolve gives null for a status code it does not know; such a status is not 2xx.
        // Feign calls the decoder for non-2xx statuses; their body is read as the remote error.
        HttpStatus responseStatus = HttpStatus.resolve(response.status());

        // This exception is thrown rather than returned, so it leaves decode directly instead of
        // being handed back for Feign to throw.
        if (responseStatus == HttpStatus.NOT_FOUND) {
            // 如果远程调用404，不需要获取内容了，直接抛出404
            throw new UnifiedException(StatusMessageEnum.NOT_FOUND_404);
        }
        if (response.body() != null && (responseStatus == null || !responseStatus.is2xxSuccessful())) {
            try (Reader reader = response.body().asReader(StandardCharsets.UTF_8)) {
                String content = IoUtil.read(reader);
                log.error("feign请求异常：{}, {}", methodKey, content);
                Resp<?> resp = JsonUtil.DEFAULT_INSTANCE.readValue(content, Resp.class);
                // A body that parses but sets none of success, message or data, such as "{}", is
                // not treated as a Resp. Its raw text is sent on under FAIL instead.
                if (resp.getSuccess() != null || resp.getMessage() != null || resp.getData() != null) {
                    // 是自定义请求返回
                    return new UnifiedException(resp.getStatus(), resp.getMessage());
                }
                return new UnifiedException(StatusMessageEnum.FAIL, content);

            } catch (IOException e) {
                // The message joins the FEIGN_ERROR text, the method key and the cause's message,
                // with spaces between them.
                return new UnifiedException(StatusMessageEnum.FEIGN_ERROR, StatusMessageEnum.FEIGN_ERROR.getMsg() + " " + methodKey + " " + e.getMessage());
            }
        } else {
            // 如果是2xx开头的或没有响应体，返回feign异常
            return new UnifiedException(StatusMessageEnum.FEIGN_ERROR, StatusMessageEnum.FEIGN_ERROR.getMsg() + " " + methodKey + " 被调用方返回状态码：" + response.status());
        }
    }
}

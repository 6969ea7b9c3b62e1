package vip.isass.core.support;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * json 工具
 */
@SuppressWarnings(value = "all")
public class JsonUtil {

    /**
     * 忽略未知字段
     */
    public static final ObjectMapper DEFAULT_INSTANCE = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
}

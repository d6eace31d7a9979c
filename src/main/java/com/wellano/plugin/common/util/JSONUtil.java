/*
 * Static Jackson helpers that share one ObjectMapper; both directions catch every exception, log
 * it and return null, so callers must treat null as failure.
 */
package com.wellano.plugin.common.util;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JSON 工具（Jackson），未知字段忽略：页面和接口可能多传字段
 */
public final class JSONUtil {

    private static final Logger logger = LoggerFactory.getLogger(JSONUtil.class);

    /**
     * Configured once here and reused by every call; unknown JSON properties are skipped instead
     * of failing the parse.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private JSONUtil() {}

    public static String objectToJson(Object object) {
        try {
            return MAPPER.writeValueAsString(object);
        } catch (Exception e) {
            logger.error("对象转JSON失败", e);
            return null;
        }
    }

    /** 文本无法解析时返回 null */
    public static <T> T jsonToObject(String json, TypeReference<T> type) {
        // Null or whitespace-only input returns null before Jackson sees it, so "   " gives null
        // rather than a logged parse error.
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        try {
            return MAPPER.readValue(json, type);
        } catch (Exception e) {
            logger.warn("JSON解析失败: {}", e.getMessage());
            return null;
        }
    }
}

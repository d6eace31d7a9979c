/*
 * Network helpers: one picks the host's LAN IPv4 address, the other splits a raw query string into
 * URL-decoded parameters.
 */
package com.wellano.plugin.common.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class NetUtils {

    private static final Logger logger = LoggerFactory.getLogger(NetUtils.class);

    private NetUtils() {}

    /** 本机局域网 IPv4 地址（第一个非回环的内网地址），取不到时为 127.0.0.1 */
    public static String getIpv4HostIP() {
        try {
            // Interfaces are scanned in the order the JVM returns them, so with two active network
            // cards the first site-local IPv4 address in that order wins.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress() && address.isSiteLocalAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            logger.warn("获取本机IP失败", e);
        }
        // Reached both when no site-local IPv4 address exists and when enumeration throws.
        return "127.0.0.1";
    }

    /** 解析查询串（未解码的 a=1&b=2）为参数表，键和值都做 URL 解码 */
    public static Map<String, String> queryParams(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery == null) {
            return params;
        }
        // Empty pairs from "a=1&&b=2" or a trailing & are skipped, a pair without = maps to an
        // empty value, and a repeated key keeps its last value, e.g. "a=1&a=2" gives a=2.
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            // Only the first = splits the pair, so "k=a=b" yields key k and value a=b.
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }
}

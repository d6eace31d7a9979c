package com.wellano.plugin.common.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class NetUtils {

    private static final Logger logger = LoggerFactory.getLogger(NetUtils.class);

    private NetUtils() {}

    /** 本机局域网 IPv4 地址（第一个非回环的内网地址），取不到时为 127.0.0.1 */
    public static String getIpv4HostIP() {
        try {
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
        return "127.0.0.1";
    }
}

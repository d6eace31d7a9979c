/*
 * Constant holder that cannot be instantiated and defines only CACHE_FILE_MAX_DAY.
 */
package com.wellano.plugin.print.util;

public final class ConstantUtil {

    private ConstantUtil() {}

    /**
     * 缓存文件保留天数
     */
    public static final int CACHE_FILE_MAX_DAY = 3;
}

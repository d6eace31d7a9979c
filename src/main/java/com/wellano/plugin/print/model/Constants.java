/*
 * Shared values for the print service: listening port, thread-pool size, config file names, result
 * strings, notify modes, action names and a print type code.
 */
package com.wellano.plugin.print.model;

import java.util.Random;

/**
 * VERSION_CACHE_URL is not final. Its random query suffix, 0 to 99,999, is picked once when the
 * class loads and then stays fixed.
 */
public class Constants {

    /**
     * 端口
     */
    public static final int PORT = 8936;

    /**
     * 线程池容量
     */
    public static final int CACHE_THREAD_NUM = 3;

    /**
     * 打印的相关设置
     */
    public static final String USER_CONFIG_FILE = "config.properties";

    /**
     * 加加快递单和星标规则
     */
    public static final String PAPER_CONFIG_FILE = "paper.properties";

    /**
     * 成功
     */
    public static final String SUCCESS = "success";
    /**
     * Paired with SUCCESS as the two result strings.
     */
    public static final String FAILED = "failed";

    /**
     * Preload版本号下载地址
     */
    public static String VERSION_CACHE_URL = "http://dl.plugin-vendor.example/tool/cache_version.txt?v=" + new Random().nextInt(100000);

    /**
     * 通知模式 (逐单通知)
     */
    public static final String NOTIFY_MODEL_ONE_BY_ONE = "oneByOne";

    /**
     * 通知模式 (全部通知)
     */
    public static final String NOTIFY_MODEL_ALL_IN_ONE = "allInOne";

    ///////////////////
    // 打印的Action //
    //////////////////

    public static final String ACTION_GET_PRINTERS = "getPrinters";
    public static final String ACTION_PRELOAD = "preload";
    public static final String ACTION_PRINT = "print";
    public static final String ACTION_NOTIFY_PRINT_RESULT = "notifyPrintResult";
    public static final String ACTION_SET_USER = "setUser";
    public static final String ACTION_SET_WAVE_USER = "setWaveUser";
    /**
     * Boxed Integer like WebSocketTask.printType; compare them with equals.
     */
    public static final Integer PRINT_TYPE_TEMU_Y2 = 2; // temu y2打印类型


}

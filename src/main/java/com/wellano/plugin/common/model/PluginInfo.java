/*
 * Holds application-wide static values: resource paths for the window and tray icons, the
 * endpoints for the version check and the installer download, and a writable version number that
 * stays null until it is assigned.
 */
package com.wellano.plugin.common.model;

public final class PluginInfo {

    /**
     * The private constructor makes this a holder of static values that cannot be instantiated.
     */
    private PluginInfo() {
    }

    /** 版本号 */
    public static Integer version;

    /** 应用图标路径 */
    public static final String LOGO_PATH = "image/jf_logo_1024.png";

    /** 托盘图标路径 */
    public static final String TRAY_LOGO_PATH = "image/jf_logo_16.png";

    /** 版本检查地址 */
    public static final String VERSION_URL = "https://download.printplugin.example/print/plugin/java/version.json";

    /** 最新安装包下载地址 */
    public static final String DOWNLOAD_URL = "https://download.printplugin.example/print/plugin/java/jf_printer.exe";

}

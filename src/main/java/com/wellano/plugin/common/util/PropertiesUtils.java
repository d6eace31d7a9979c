/*
 * Loads and saves .properties files, preferring a copy in the application directory over the
 * bundled classpath resource. A read falls back to the classpath when the external file is missing
 * or unreadable. If that also fails, it returns an empty Properties, so callers never receive
 * null. A write always targets the application directory. That directory comes from the jpackage
 * launcher path, else the classpath root, else the working directory.
 */
package com.wellano.plugin.common.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PropertiesUtils {

    private static final Logger logger = LoggerFactory.getLogger(PropertiesUtils.class);

    private PropertiesUtils() {}

    public static Properties readPropertiesByFileName(String fileName) {
        File external = new File(applicationDirectory(), fileName);
        if (!external.isFile()) {
            return readPropertiesFromClassPath(fileName);
        }
        Properties properties = new Properties();
        try (InputStream in = new BufferedInputStream(new FileInputStream(external))) {
            properties.load(in);
            return properties;
        } catch (IOException exception) {
            // Anything partly loaded is discarded, and the classpath copy is read into a fresh
            // Properties.
            logger.debug("本地配置不可读，改用安装包配置: {}", fileName);
            return readPropertiesFromClassPath(fileName);
        }
    }

    /** jpackage 环境取启动器所在目录；否则取 classpath 根目录，再退回工作目录 */
    public static File applicationDirectory() {
        String appPath = System.getProperty("jpackage.app-path", "");
        if (!appPath.isEmpty()) {
            // getAbsoluteFile is applied first so that a relative launcher path still yields a
            // parent directory.
            return new File(appPath).getAbsoluteFile().getParentFile();
        }
        try {
            URL rootUrl = PropertiesUtils.class.getClassLoader().getResource("");
            // Only a plain directory on disk qualifies. A non-file URL, such as a jar root, or a
            // non-directory falls through to user.dir.
            if (rootUrl != null && "file".equals(rootUrl.getProtocol())) {
                File root = new File(rootUrl.toURI());
                if (root.isDirectory()) {
                    return root;
                }
            }
        } catch (Exception exception) {
            // Any failure converting the URL to a file is logged at debug level, and the working
            // directory is used instead.
            logger.debug("classpath 根目录不可用: {}", exception.getClass().getSimpleName());
        }
        return new File(System.getProperty("user.dir", "."));
    }

    public static Properties readPropertiesFromClassPath(String fileName) {
        Properties properties = new Properties();
        try (InputStream in = PropertiesUtils.class.getClassLoader().getResourceAsStream(fileName)) {
            if (in == null) {
                logger.error("配置资源不存在: {}", fileName);
                // A missing resource yields an empty Properties rather than null.
                return properties;
            }
            properties.load(in);
        } catch (IOException exception) {
            logger.error("读取配置资源失败: {}", fileName, exception);
        }
        return properties;
    }

    public static void writePropertiesByFileName(String fileName, Map<String, String> dataMap) {
        Properties properties = new Properties();
        // The whole file is replaced by the map's entries, so keys absent from dataMap are not
        // kept.
        properties.putAll(dataMap);
        // 覆盖写到应用目录
        File target = new File(applicationDirectory(), fileName);
        try (OutputStream out = new FileOutputStream(target)) {
            // store writes the comment line and a timestamp line before the entries.
            properties.store(out, "DXM printer modify " + new Date());
            logger.info("配置已保存: {}", target.getAbsolutePath());
        } catch (IOException exception) {
            logger.error("写入配置失败: {}", fileName, exception);
        }
    }
}

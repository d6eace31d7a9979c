/*
 * Keeps the current user's Windows login Run entry in line with a saved on/off preference by
 * running the reg command. initialize reads the saved preference and applies it. On a packaged
 * first run with nothing saved, it uses whether the Run value already exists, then returns that
 * state. setEnabled applies a new choice and saves it only when reg succeeds. Outside the packaged
 * launcher, every registry step is skipped and the preference is simply passed through.
 */
package com.wellano.plugin.common.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 描述：开机自启，读写当前用户登录启动项。
 * 可执行文件路径取自 jpackage 注入的 {@code jpackage.app-path}；非打包环境（开发调试）不操作，仅透传开关值。
 */
public final class AutoStart {

    private static final Logger logger = LoggerFactory.getLogger(AutoStart.class);

    private AutoStart() {
    }

    private static final String RUN_KEY = "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Run";
    private static final String VALUE_NAME = "JFPrinter";
    private static final String PREF_KEY = "enabled";

    /**
     * This per-user preferences node holds only the enabled flag. It is read as a string so that a
     * missing key can mark a first run.
     */
    private static final Preferences PREFS = Preferences.userNodeForPackage(AutoStart.class);

    /** 按当前选项应用并返回最终状态（打包环境首次启动以注册表现状为准）。 */
    public static boolean initialize() {
        if (!packaged()) {
            // Development runs never touch the registry, and they default to enabled when nothing
            // has been stored.
            return PREFS.getBoolean(PREF_KEY, true);
        }
        String stored = PREFS.get(PREF_KEY, null);
        // When nothing is stored yet, the registry's current state is adopted, so an existing
        // entry counts as on. apply(true) then rewrites that entry with the current executable
        // path.
        boolean enabled = stored == null ? runKeyExists() : Boolean.parseBoolean(stored);
        apply(enabled);
        return enabled;
    }

    /** 切换开关；注册表写入失败时返回原值，避免界面显示与实际不符。 */
    public static boolean setEnabled(boolean enabled) {
        if (apply(enabled)) {
            PREFS.putBoolean(PREF_KEY, enabled);
            return enabled;
        }
        // Example: if enabling ends with a nonzero reg exit, false is returned and the stored
        // preference stays as it was.
        return !enabled;
    }

    private static boolean runKeyExists() {
        // reg query exits with 0 only when the value exists. A timeout or launch error yields -1,
        // so it counts as absent.
        return reg("query", RUN_KEY, "/v", VALUE_NAME) == 0;
    }

    private static int reg(String... args) {
        List<String> command = new ArrayList<>();
        command.add("reg");
        command.addAll(Arrays.asList(args));
        try {
            // Output and errors are merged and sent to the Windows null device, because only the
            // exit code is used.
            Process process = new ProcessBuilder(command)
                    .redirectOutput(new File("NUL"))
                    .redirectErrorStream(true)
                    .start();
            // 最多等待 3 秒，超时强制结束并返回 -1
            if (!process.waitFor(3, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                logger.warn("托盘注册超时, args={}", String.join(" ", args));
                return -1;
            }
            return process.exitValue();
        } catch (Exception e) {
            logger.warn("托盘注册失败, args={}", String.join(" ", args), e);
            return -1;
        }
    }

    private static boolean apply(boolean enabled) {
        if (!packaged()) {
            return true;
        }
        // 关闭时启动项本就不存在：无需删除
        if (!enabled && !runKeyExists()) {
            return true;
        }
        List<String> args = new ArrayList<>();
        args.add(enabled ? "add" : "delete");
        args.add(RUN_KEY);
        args.add("/v");
        args.add(VALUE_NAME);
        if (enabled) {
            args.add("/t");
            args.add("REG_SZ");
            args.add("/d");
            // The executable path is quoted so that a path containing spaces stays a single
            // command in the Run entry.
            args.add("\"" + executable() + "\"");
        }
        // /f makes reg overwrite or delete without asking for confirmation.
        args.add("/f");
        int code = reg(args.toArray(new String[0]));
        if (code != 0) {
            logger.warn("托盘自启注册失败, exit={}", code);
        }
        return code == 0;
    }

    private static boolean packaged() {
        // "Packaged" means the launcher path property ends with the installer's executable name,
        // compared without regard to case. An empty property fails this test.
        return executable().toLowerCase(Locale.ROOT).endsWith("jf_printer.exe");
    }

    private static String executable() {
        return System.getProperty("jpackage.app-path", "");
    }
}

/*
 * Holds the interface language for the whole process. The saved choice is read once when the class
 * loads, kept in a volatile string for plain reads and mirrored in a JavaFX property for bindings.
 * Text comes from UTF-8 i18n/messages bundles looked up by language tag, and is formatted with
 * MessageFormat only when arguments are given. Selecting a language rewrites the preference file
 * first, and changes both fields only after the write succeeds.
 */
package com.wellano.plugin.common.i18n;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleStringProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 集中维护界面语言、资源读写和文本格式化。
 *
 * <p>{@link #select(String)} 将用户的语言选择保存到工作目录下的 {@code app.properties}，
 * 同时更新内存中的当前语言与可观察语言属性；UI 控件通过 {@link #binding(String, Object...)}
 * 绑定同一个属性后自行响应变化。
 */
public final class I18n {

    private static final Logger LOGGER = LoggerFactory.getLogger(I18n.class);

    public static final List<String> LANGUAGES = Collections.unmodifiableList(Arrays.asList("zh-CN", "en"));
    /**
     * Index i here names the same language as LANGUAGES at index i, which nativeName relies on.
     */
    private static final List<String> NAMES = Arrays.asList("简体中文", "English");

    /**
     * Bundle loader that reads only .properties files, decodes them as UTF-8 through a Reader and
     * never falls back to the JVM default locale.
     */
    private static final ResourceBundle.Control UTF8 = new ResourceBundle.Control() {
        @Override
        public List<String> getFormats(String base) {
            return Collections.singletonList("java.properties");
        }

        @Override
        public ResourceBundle newBundle(String base, Locale locale, String format, ClassLoader loader,
                                        boolean reload) throws IOException {
            // E.g. base i18n.messages with zh-CN becomes i18n/messages_zh_CN.properties, and with
            // en becomes i18n/messages_en.properties.
            String path = toResourceName(toBundleName(base, locale), "properties");
            URL url = loader.getResource(path);
            if (url == null) {
                return null;
            }
            URLConnection connection = url.openConnection();
            connection.setUseCaches(!reload);
            try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                return new PropertyResourceBundle(reader);
            }
        }

        @Override
        public Locale getFallbackLocale(String base, Locale locale) {
            // Returning null stops the search from trying the default locale, so an unknown tag
            // ends at the base bundle rather than at the machine's language.
            return null;
        }
    };

    /**
     * Declared before LANGUAGE because static fields initialize in text order and the property
     * copies this value; volatile because text() is also called off the JavaFX thread, e.g. from
     * the AWT tray code.
     */
    private static volatile String currentLanguage = readLanguage();
    private static final SimpleStringProperty LANGUAGE = new SimpleStringProperty(currentLanguage);

    private I18n() {
    }

    /**
     * @return 当前语言标签的可观察值
     */
    public static ReadOnlyStringProperty languageProperty() {
        return LANGUAGE;
    }

    /**
     * @return 当前语言标签
     */
    public static String language() {
        return currentLanguage;
    }

    /**
     * 返回语言自身的标准显示名称，供选择器使用。
     *
     * @param language 受支持的语言标签
     * @return 该语言的固定名称
     */
    public static String nativeName(final String language) {
        int index = LANGUAGES.indexOf(language);
        return index < 0 ? language : NAMES.get(index);
    }

    /**
     * @return 跟随当前语言的资源集合
     */
    public static ResourceBundle bundle() {
        return bundle(language());
    }

    /**
     * @param language 受支持的语言标签
     * @return 指定语言的资源集合
     */
    public static ResourceBundle bundle(final String language) {
        return ResourceBundle.getBundle("i18n.messages", Locale.forLanguageTag(language), UTF8);
    }

    /**
     * 按当前语言读取并格式化文本。
     *
     * @param key 资源键
     * @param args 格式化参数
     * @return 已替换参数的当前语言文本
     */
    public static String text(final String key, final Object... args) {
        return textIn(language(), key, args);
    }

    /**
     * 按指定语言读取并格式化文本。
     *
     * @param language 受支持的语言标签
     * @param key 资源键
     * @param args 格式化参数
     * @return 已替换参数的指定语言文本
     */
    public static String textIn(final String language, final String key, final Object... args) {
        String pattern = bundle(language).getString(key);
        // Without arguments the pattern is returned as written, so quotes and braces in it are not
        // treated as MessageFormat syntax.
        if (args.length == 0) {
            return pattern;
        }
        // Arguments are turned into strings first, with null becoming empty, so MessageFormat does
        // no number or date formatting; e.g. 1234 stays 1234 instead of 1,234.
        Object[] values = Arrays.stream(args).map(value -> Objects.toString(value, "")).toArray();
        return new MessageFormat(pattern, Locale.forLanguageTag(language)).format(values);
    }

    /**
     * 创建随语言变化更新的文本绑定。
     *
     * @param key 资源键
     * @param args 格式化参数
     * @return 文本绑定
     */
    public static StringBinding binding(final String key, final Object... args) {
        // The value reads the property, not currentLanguage, so it matches the change that
        // invalidated it; the arguments are captured once, at creation.
        return Bindings.createStringBinding(() -> textIn(LANGUAGE.get(), key, args), LANGUAGE);
    }

    /**
     * 保存语言选择并通知所有文本绑定重新读取。
     *
     * @param language 受支持的语言标签
     * @throws IOException 偏好设置无法写入时抛出
     */
    public static void select(final String language) throws IOException {
        if (!LANGUAGES.contains(language)) {
            throw new IllegalArgumentException("不支持的界面语言: " + language);
        }
        File file = new File(System.getProperty("user.dir"), "app.properties").getAbsoluteFile();
        Properties properties = new Properties();
        if (file.isFile()) {
            try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                properties.load(reader);
            }
        }
        properties.setProperty("ui.language", language);
        // The temporary file lives beside the target, so the preference file is replaced in one
        // move within the same directory rather than written in place.
        File temporary = File.createTempFile("app-language-", ".tmp", file.getParentFile());
        try {
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(temporary), StandardCharsets.UTF_8)) {
                properties.store(writer, "界面偏好");
            }
            Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move there is nothing left to delete; after a failure this
            // removes the leftover temporary file.
            Files.deleteIfExists(temporary.toPath());
        }
        // Reached only when the file was replaced, so a failed write leaves the in-memory language
        // unchanged; setting the property notifies every binding.
        currentLanguage = language;
        LANGUAGE.set(language);
    }

    /**
     * @return Windows 中文图形界面的默认字体族
     */
    public static String fontFamily() {
        return "Microsoft YaHei UI";
    }

    /**
     * 将已知 {@link I18nException} 提取为当前语言消息；未知错误使用通用兜底消息。
     *
     * @param error 需要展示给用户的异常
     * @return 可展示的本地化消息
     */
    public static String error(final Throwable error) {
        // The first I18nException in the cause chain wins, so a wrapper around one still shows its
        // localized message; anything else gets the generic error.operation text.
        for (Throwable cause = error; cause != null; cause = cause.getCause()) {
            if (cause instanceof I18nException) {
                return cause.getLocalizedMessage();
            }
        }
        return text("error.operation");
    }

    private static String readLanguage() {
        File file = new File(System.getProperty("user.dir"), "app.properties");
        if (!file.isFile()) {
            return "zh-CN";
        }
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            Properties properties = new Properties();
            properties.load(reader);
            String saved = properties.getProperty("ui.language");
            // A missing key gives null, which the list does not contain, so it falls back to zh-CN
            // just like an unknown tag or a missing file.
            return LANGUAGES.contains(saved) ? saved : "zh-CN";
        } catch (IOException exception) {
            LOGGER.warn("读取界面语言失败，使用简体中文", exception);
            return "zh-CN";
        }
    }
}

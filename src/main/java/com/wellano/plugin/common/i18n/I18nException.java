/*
 * Carries a message key and its format arguments. getMessage is fixed Simplified Chinese text
 * built at construction, while getLocalizedMessage re-renders the key in whatever language is
 * current when it is called.
 */
package com.wellano.plugin.common.i18n;

/**
 * 保存资源键与格式化参数的异常。消息本身使用简体中文，本地化消息按当前语言展开。
 */
public final class I18nException extends IllegalArgumentException {

    private final String key;
    private final Object[] arguments;

    /**
     * @param key 资源键
     * @param arguments 格式化参数
     */
    public I18nException(final String key, final Object... arguments) {
        super(I18n.textIn("zh-CN", key, arguments));
        this.key = key;
        this.arguments = arguments.clone();
    }

    @Override
    public String getLocalizedMessage() {
        return I18n.text(key, arguments);
    }

    @Override
    public String toString() {
        return getClass().getName() + ": " + getMessage();
    }
}

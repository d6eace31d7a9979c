/*
 * Message subclass that returns formatMessage's output unchanged.
 */
package com.wellano.plugin.print.model;

public class ErrorMessage extends Message {

    @Override
    public String getMessage(int httpCode, String content, String contentType) {
        return formatMessage(httpCode, content, contentType);
    }
}

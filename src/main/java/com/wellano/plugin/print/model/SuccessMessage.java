/*
 * Message subclass that returns formatMessage's output unchanged.
 */
package com.wellano.plugin.print.model;

public class SuccessMessage extends Message {

    @Override
    public String getMessage(int httpCode, String content, String contentType) {
        return formatMessage(httpCode, content, contentType);
    }

}

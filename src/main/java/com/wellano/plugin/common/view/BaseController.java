/*
 * Base class for view controllers. It exposes the properties read and write helpers and a check
 * that keeps numeric text fields either valid or at their stored value.
 */
package com.wellano.plugin.common.view;

import com.wellano.plugin.common.util.PropertiesUtils;

import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseController {

    /**
     * Matches ASCII digits only, so a sign, a decimal point or an empty string does not match.
     */
    private static final Pattern NUMBER = Pattern.compile("[0-9]+");
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    public Properties readPropertiesByFileName(String fileName) {
        return PropertiesUtils.readPropertiesByFileName(fileName);
    }

    public Properties readPropertiesFromClassPath(String fileName) {
        return PropertiesUtils.readPropertiesFromClassPath(fileName);
    }

    protected void writePropertiesByFileName(String fileName, Map<String, String> dataMap) {
        PropertiesUtils.writePropertiesByFileName(fileName, dataMap);
    }

    protected static boolean isNumeric(String str) {
        return NUMBER.matcher(str).matches();
    }

    /**
     * Returns the trimmed input when it is all digits, otherwise the property's current value, so
     * invalid input reverts. Example: " 42 " gives "42", while "4a" or "" gives the stored value,
     * or null if the property is unset.
     */
    protected String checkNumberInputValue(Properties properties, String property, String value) {
        if (isNumeric(value.trim())) {
            return value.trim();
        }
        return properties.getProperty(property);
    }

}

/*
 * Stand-in for the HQ agent's plug-in kit, which no registry serves: only the members called here.
 */
package org.hyperic.hq.product;

import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Metric {

    private static final String ATTR_AVAIL = "Availability";

    private final String objectName;
    private final String attributeName;
    private final Properties properties;

    public Metric(String objectName, String attributeName, Properties properties) {
        this.objectName = objectName;
        this.attributeName = attributeName;
        this.properties = properties;
    }

    public String getObjectName() {
        return objectName;
    }

    public String getAttributeName() {
        return attributeName;
    }

    public Properties getProperties() {
        return properties;
    }

    public boolean isAvail() {
        return ATTR_AVAIL.equals(attributeName);
    }

    @Override
    public String toString() {
        return objectName + ":" + attributeName;
    }

    //Undo %XX escapes, e.g. "a%3Db" to "a=b"
    public static String decode(String value) {
        Matcher matcher = Pattern.compile("%([0-9A-Fa-f]{2})").matcher(value);
        StringBuffer decoded = new StringBuffer();
        while (matcher.find()) {
            char c = (char) Integer.parseInt(matcher.group(1), 16);
            matcher.appendReplacement(decoded, Matcher.quoteReplacement(String.valueOf(c)));
        }
        matcher.appendTail(decoded);
        return decoded.toString();
    }
}

/*
 * Stand-in for the HQ agent's plug-in kit, which no registry serves: only the members called here.
 */
package org.hyperic.hq.product;

public class MetricNotFoundException extends PluginException {

    public MetricNotFoundException(String message) {
        super(message);
    }

    public MetricNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}

/*
 * Stand-in for the HQ agent's plug-in kit, which no registry serves: only the members called here.
 */
package org.hyperic.hq.product;

public class MetricInvalidException extends PluginException {

    public MetricInvalidException(String message, Throwable cause) {
        super(message, cause);
    }
}

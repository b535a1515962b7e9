/*
 * Stand-in for the HQ agent's plug-in kit, which no registry serves: only the members called here.
 */
package org.hyperic.hq.product;

public class MetricUnreachableException extends PluginException {

    public MetricUnreachableException(String message, Throwable cause) {
        super(message, cause);
    }
}

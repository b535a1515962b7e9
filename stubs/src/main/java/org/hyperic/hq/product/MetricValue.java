/*
 * Stand-in for the HQ agent's plug-in kit, which no registry serves: only the members called here.
 */
package org.hyperic.hq.product;

public class MetricValue {

    private final double value;

    public MetricValue(double value) {
        this.value = value;
    }

    public double getValue() {
        return value;
    }
}

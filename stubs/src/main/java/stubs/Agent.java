/*
 * Stand-in for the HQ agent, the host that loads the plug-in: "Agent <jmx.url> <object name>
 * <attribute>..." asks the real plug-in for each attribute and prints the value or the exception.
 */
package stubs;

import java.util.Properties;

import org.hyperic.hq.product.Metric;
import org.hyperic.hq.product.jmx.MxUtil;

import com.pelrazo.hq.plugin.insight.measurement.InsightMeasurementPlugin;

public class Agent {

    public static void main(String[] args) {
        Properties properties = new Properties();
        properties.setProperty(MxUtil.PROP_JMX_URL, args[0]);
        InsightMeasurementPlugin plugin = new InsightMeasurementPlugin();
        for (int i = 2; i < args.length; i++) {
            try {
                Metric metric = new Metric(args[1], args[i], properties);
                System.out.println(args[i] + " = " + plugin.getValue(metric).getValue());
            } catch (Exception e) {
                System.out.println(args[i] + ": " + e);
            }
        }
    }
}

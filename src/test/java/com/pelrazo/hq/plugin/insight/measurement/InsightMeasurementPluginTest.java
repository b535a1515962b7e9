/*
 * Checks the plug-in's getValue end to end over JMX. InsightServer is started once for the whole
 * class from stubs/insight.txt, and every assertion builds a Metric whose jmx.url property points
 * at it, so the expected numbers are those of that data file. The success cases cover
 * availability, plain attributes, composite elements selected by key, ratios and health values,
 * and the error cases pin which PluginException subclass each failure maps to.
 */
package com.pelrazo.hq.plugin.insight.measurement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Properties;

import org.hyperic.hq.product.Metric;
import org.hyperic.hq.product.MetricInvalidException;
import org.hyperic.hq.product.MetricNotFoundException;
import org.hyperic.hq.product.MetricUnreachableException;
import org.hyperic.hq.product.PluginException;
import org.hyperic.hq.product.jmx.MxUtil;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.InsightServer;

//Runs the plug-in as the stand-in agent does, against the stand-in server serving stubs/insight.txt
public class InsightMeasurementPluginTest {

    private static final String METRICS = "insight:type=Metrics";

    private static String jmxUrl;

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs once per class, because a second start in the same JVM would register the same
        // object names in the platform MBean server again and create another RMI registry on a
        // port already taken, and both of those throw.
        jmxUrl = InsightServer.start("stubs/insight.txt", 19999);
    }

    private static double value(String url, String objectName, String attributeName) throws PluginException {
        Properties properties = new Properties();
        properties.setProperty(MxUtil.PROP_JMX_URL, url);
        return new InsightMeasurementPlugin().getValue(new Metric(objectName, attributeName, properties)).getValue();
    }

    private static double value(String attributeName) throws PluginException {
        return value(jmxUrl, METRICS, attributeName);
    }

    private static void assertFails(Class<?> expected, String url, String objectName, String attributeName) {
        // assertThrows also accepts subclasses, so comparing getClass pins the exact type. For
        // example, the last error case fails if a MetricNotFoundException comes back instead of a
        // plain PluginException.
        assertEquals(expected, assertThrows(PluginException.class, () -> value(url, objectName, attributeName)).getClass());
    }

    @Test
    public void availability() throws Exception {
        assertEquals(1.0, value("Availability"), 0);
        // An unregistered object name gives 0.0 for Availability rather than an error, while the
        // same name queried for a real attribute in the errors test must fail with
        // MetricNotFoundException.
        assertEquals(0.0, value(jmxUrl, "insight:type=None", "Availability"), 0);
    }

    @Test
    public void plainAttribute() throws Exception {
        assertEquals(512.0, value("requestCount"), 0);
    }

    @Test
    public void compositeElement() throws Exception {
        assertEquals(120.0, value("billingTimeMillis[resourceId=.*,metric=CALLS].accrued"), 0);
        assertEquals(45.0, value("billingTimeMillis[resourceId=app2,metric=CALLS].accrued"), 0);
    }

    @Test
    public void ratio() throws Exception {
        assertEquals(0.25, value("billingTimeMillis[resourceId=app1,metric=ERRORS/CALLS].accrued"), 0);
        assertEquals(0.0, value("billingTimeMillis[resourceId=app2,metric=CALLS/ERRORS].accrued"), 0);
    }

    @Test
    public void health() throws Exception {
        assertEquals(0.85, value("Health[resourceId=app1].value"), 0);
        assertEquals(0.6, value("Health[resourceId=app2].value"), 0);
        assertEquals(1.0, value("Health[resourceId=app3].value"), 0);
    }

    @Test
    public void errors() {
        // a partial match is no match
        assertFails(MetricNotFoundException.class, jmxUrl, METRICS, "billingTimeMillis[resourceId=app].accrued");
        assertFails(MetricNotFoundException.class, jmxUrl, METRICS, "missing[resourceId=app1].accrued");
        assertFails(MetricNotFoundException.class, jmxUrl, "insight:type=None", "billingTimeMillis[resourceId=app1].accrued");
        // "insight" has no key properties, so the ObjectName constructor rejects it as malformed.
        assertFails(MetricInvalidException.class, jmxUrl, "insight", "billingTimeMillis[resourceId=app1].accrued");
        // Nothing listens on port 19998, so the connection itself fails rather than the lookup.
        assertFails(MetricUnreachableException.class, jmxUrl.replace("19999", "19998"), METRICS,
            "billingTimeMillis[resourceId=app1].accrued");
        assertFails(PluginException.class, jmxUrl, METRICS, "requestCount[resourceId=app1].accrued");
    }
}

/*
 * Stand-in for the HQ agent's plug-in kit, which no registry serves: only the members called here.
 */
package org.hyperic.hq.product.jmx;

import java.io.IOException;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.JMException;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.hyperic.hq.product.Metric;
import org.hyperic.hq.product.MetricInvalidException;
import org.hyperic.hq.product.MetricNotFoundException;
import org.hyperic.hq.product.MetricUnreachableException;
import org.hyperic.hq.product.MetricValue;
import org.hyperic.hq.product.PluginException;

public class MxMeasurementPlugin {

    //Availability is 1.0 when the MBean is registered, any other attribute is read as a number
    public MetricValue getValue(Metric metric) throws PluginException, MetricNotFoundException,
        MetricUnreachableException {
        try {
            MBeanServerConnection mServer = MxUtil.getMBeanServer(metric.getProperties());
            ObjectName objectName = new ObjectName(Metric.decode(metric.getObjectName()));
            if (metric.isAvail()) {
                return new MetricValue(mServer.isRegistered(objectName) ? 1.0 : 0.0);
            }
            Number value = (Number) mServer.getAttribute(objectName, metric.getAttributeName());
            return new MetricValue(value.doubleValue());
        } catch (IOException e) {
            throw new MetricUnreachableException("Can't connect to MBeanServer [" + metric + "]: " + e, e);
        } catch (AttributeNotFoundException | InstanceNotFoundException e) {
            throw new MetricNotFoundException("Metric not found [" + metric + "]: " + e, e);
        } catch (MalformedObjectNameException e) {
            throw new MetricInvalidException("Malformed ObjectName [" + metric + "]", e);
        } catch (JMException e) {
            throw new PluginException("Invocation error [" + metric + "]: " + e, e);
        }
    }
}

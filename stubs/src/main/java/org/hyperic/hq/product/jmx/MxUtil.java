/*
 * Stand-in for the HQ agent's plug-in kit, which no registry serves: only the members called here.
 */
package org.hyperic.hq.product.jmx;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Properties;

import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

public class MxUtil {

    public static final String PROP_JMX_URL = "jmx.url";

    //Connect to the MBean server that the jmx.url property names
    public static MBeanServerConnection getMBeanServer(Properties properties)
        throws MalformedURLException, IOException {
        JMXServiceURL url = new JMXServiceURL(properties.getProperty(PROP_JMX_URL));
        return JMXConnectorFactory.connect(url).getMBeanServerConnection();
    }
}

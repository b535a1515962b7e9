/*
 * Stand-in for the HQ agent's plug-in kit, which no registry serves: only the members called here.
 */
package org.hyperic.hq.product.jmx;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

public class MxUtil {

    public static final String PROP_JMX_URL = "jmx.url";

    private static final Map<String, JMXConnector> connectors = new HashMap<String, JMXConnector>();

    //Connect to the MBean server that the jmx.url property names, reusing a connection that still answers
    public static synchronized MBeanServerConnection getMBeanServer(Properties properties)
        throws MalformedURLException, IOException {
        String url = properties.getProperty(PROP_JMX_URL);
        JMXConnector connector = connectors.get(url);
        try {
            if (connector != null) {
                connector.getConnectionId();
                return connector.getMBeanServerConnection();
            }
        } catch (IOException e) {
            connectors.remove(url);
            connector.close();
        }
        connector = JMXConnectorFactory.connect(new JMXServiceURL(url));
        connectors.put(url, connector);
        return connector.getMBeanServerConnection();
    }
}

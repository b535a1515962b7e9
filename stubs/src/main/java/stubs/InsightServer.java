/*
 * Stand-in for the Insight server's JMX side, which no registry serves: it serves the MBeans of a
 * data file (see insight.txt) over JMX. "InsightServer <data file> <port>" prints the URL and serves
 * until killed.
 */
package stubs;

import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.rmi.registry.LocateRegistry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

public class InsightServer {

    public static void main(String[] args) throws Exception {
        System.out.println(start(args[0], Integer.parseInt(args[1])));
        Thread.currentThread().join();
    }

    //Register the data file's MBeans in the platform MBean server and serve them at the returned URL
    public static String start(String dataFile, int port) throws Exception {
        // object name -> attribute -> its elements, in file order
        Map<String, Map<String, List<String>>> beans = new LinkedHashMap<>();
        for (String line : Files.readAllLines(Paths.get(dataFile))) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                String[] parts = line.split("\\|", 3);
                beans.computeIfAbsent(parts[0], k -> new LinkedHashMap<>())
                    .computeIfAbsent(parts[1], k -> new ArrayList<>()).add(parts[2]);
            }
        }
        MBeanServer mServer = ManagementFactory.getPlatformMBeanServer();
        for (Map.Entry<String, Map<String, List<String>>> bean : beans.entrySet()) {
            Map<String, Object> attributes = new HashMap<>();
            for (Map.Entry<String, List<String>> attribute : bean.getValue().entrySet()) {
                attributes.put(attribute.getKey(), toAttributeValue(attribute.getValue()));
            }
            mServer.registerMBean(new InsightBean(attributes), new ObjectName(bean.getKey()));
        }
        LocateRegistry.createRegistry(port);
        String url = "service:jmx:rmi:///jndi/rmi://localhost:" + port + "/jmxrmi";
        JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL(url), null, mServer).start();
        return url;
    }

    //An element without "=" is a plain number, else the elements make a CompositeData[] whose type
    //holds every key of the attribute, null where an element lacks it
    private static Object toAttributeValue(List<String> elements) throws OpenDataException {
        if (!elements.get(0).contains("=")) {
            return parse(elements.get(0));
        }
        Map<String, OpenType<?>> types = new LinkedHashMap<>();
        List<Map<String, Object>> items = new ArrayList<>();
        for (String element : elements) {
            Map<String, Object> item = new HashMap<>();
            for (String pair : element.split(",")) {
                String[] keyValue = pair.split("=", 2);
                Object value = parse(keyValue[1]);
                item.put(keyValue[0], value);
                types.putIfAbsent(keyValue[0], value instanceof Long ? SimpleType.LONG
                    : value instanceof Double ? SimpleType.DOUBLE
                    : value instanceof Boolean ? SimpleType.BOOLEAN : SimpleType.STRING);
            }
            items.add(item);
        }
        String[] names = types.keySet().toArray(new String[0]);
        CompositeType type = new CompositeType("element", "element", names, names,
            types.values().toArray(new OpenType<?>[0]));
        CompositeData[] datas = new CompositeData[items.size()];
        for (int i = 0; i < datas.length; i++) {
            datas[i] = new CompositeDataSupport(type, names, Arrays.stream(names).map(items.get(i)::get).toArray());
        }
        return datas;
    }

    //A Long if it parses as one, else a Double, else a Boolean for true/false, else the text
    private static Object parse(String text) {
        try {
            return Long.valueOf(text);
        } catch (NumberFormatException e) {
        }
        try {
            return Double.valueOf(text);
        } catch (NumberFormatException e) {
        }
        return text.equals("true") || text.equals("false") ? (Object) Boolean.valueOf(text) : text;
    }

    //One MBean of the data file, its attributes read only
    private static class InsightBean implements DynamicMBean {

        private final Map<String, Object> attributes;

        InsightBean(Map<String, Object> attributes) {
            this.attributes = attributes;
        }

        public Object getAttribute(String name) throws AttributeNotFoundException {
            if (!attributes.containsKey(name)) {
                throw new AttributeNotFoundException(name);
            }
            return attributes.get(name);
        }

        public AttributeList getAttributes(String[] names) {
            AttributeList list = new AttributeList();
            for (String name : names) {
                if (attributes.containsKey(name)) {
                    list.add(new Attribute(name, attributes.get(name)));
                }
            }
            return list;
        }

        public void setAttribute(Attribute attribute) {
            throw new UnsupportedOperationException("read only");
        }

        public AttributeList setAttributes(AttributeList list) {
            return new AttributeList();
        }

        public Object invoke(String action, Object[] params, String[] signature) {
            throw new UnsupportedOperationException("no operations");
        }

        public MBeanInfo getMBeanInfo() {
            return new MBeanInfo(getClass().getName(), "Insight stand-in", null, null, null, null);
        }
    }
}

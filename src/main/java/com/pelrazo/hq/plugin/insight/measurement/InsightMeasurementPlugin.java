/*
 * Reads numeric values out of array-valued MBean attributes for Hyperic metrics whose attribute
 * name has the form name[key=regex,...].field, and hands other metrics to the parent JMX plugin.
 * getValue splits the attribute name and fetches the CompositeData[] attribute.
 * getCompositeArrayMatchValues turns the bracketed selector into a key-to-regex map, and
 * getMatchingCompositeData picks the first element matching it, or two elements when the metric
 * selector holds a slash. calcMetricValue reads the field from each chosen element, divides the
 * first by the second when there are two, and applies a floor to health values flagged as small
 * samples.
 */
package com.pelrazo.hq.plugin.insight.measurement;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.openmbean.CompositeData;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hyperic.hq.product.Metric;
import org.hyperic.hq.product.MetricInvalidException;
import org.hyperic.hq.product.MetricNotFoundException;
import org.hyperic.hq.product.MetricUnreachableException;
import org.hyperic.hq.product.MetricValue;
import org.hyperic.hq.product.PluginException;
import org.hyperic.hq.product.jmx.MxMeasurementPlugin;
import org.hyperic.hq.product.jmx.MxUtil;

public class InsightMeasurementPlugin extends MxMeasurementPlugin {

    private final Log log = LogFactory.getLog(InsightMeasurementPlugin.class);

    private static final String ATTR_METRIC = "metric";
    private static final String ATTR_SMALL_SAMPLES = "smallSamples";

    /**
     * Appended to every metric regex from the selector, so the regex only matches metric names
     * that end literally in ":type=counter".
     */
    private static final String METRIC_SUFFIX = ":type=counter";

    private static final String ATTR_HEALTH = "Health";

    private static final String DIVIDE_SIGN = "/";

    /**
     * Health reported when the chosen element has no value under the composite key.
     */
    private static final double HEALTH_EXCELLENT = 1.0;
    /**
     * Floor for health values from elements whose smallSamples flag is true.
     */
    private static final double HEALTH_GOOD = 0.85;

    @Override
    public MetricValue getValue(Metric metric) throws PluginException, MetricNotFoundException,
        MetricUnreachableException {
        // Availability metrics always use the parent plugin's lookup, whatever their attribute
        // name.
        if (metric.isAvail()) {
            return super.getValue(metric);
        }
        String objectName = Metric.decode(metric.getObjectName());
        String attributeName = metric.getAttributeName();
        Properties metricProperties = metric.getProperties();
        //billingTimeMillis[resourceId=.*,metric=.*].accrued
        Pattern pattern = Pattern.compile("(.*)\\[(.*)\\]\\.(.*)");
        Matcher matcher = pattern.matcher(attributeName);
        boolean matched = matcher.find();
        // Attribute names without a bracketed selector are read as ordinary attributes by the
        // parent plugin.
        if (!matched) {
            return super.getValue(metric);
        }
        String jmxAttrName = matcher.group(1);
        String arrayIndexRegex = matcher.group(2);
        String compositeKey = matcher.group(3);
        String msg = null;
        try {
            
            MBeanServerConnection mServer = MxUtil.getMBeanServer(metricProperties);
            Object value = mServer.getAttribute(new ObjectName(objectName), jmxAttrName);
            // A null attribute value also fails this check and is reported as a PluginException.
            if (!(value instanceof CompositeData[])) {
                throw new PluginException("Expected attribute type CompositeData[] but received attribute " + value);
            }
            CompositeData[] attributeValues = (CompositeData[]) value;
            Map<String, String> compositeMap = getCompositeArrayMatchValues(arrayIndexRegex);
            CompositeData[] datas = getMatchingCompositeData(attributeValues, compositeMap);
            return calcMetricValue(datas, jmxAttrName, compositeKey);
        } catch (MalformedURLException e) {
            msg = "Malformed URL: [" + metricProperties.getProperty("jmx.url") + "]";
            throw new PluginException(msg, e);
        }
        catch (IOException e) {
            msg = "Can't connect to MBeanServer [" + metricProperties + "]: " + e;
            throw new MetricUnreachableException(msg, e);
        }
        catch (AttributeNotFoundException e) {
            msg = "Attribute not found [" + objectName + ":" + jmxAttrName + "]: " + e;
            throw new MetricNotFoundException(msg, e);
        }
        catch (InstanceNotFoundException e) {
            msg = "ObjectName not found [" + objectName + "]: " + e;
            throw new MetricNotFoundException(msg, e);
        }
        catch (MalformedObjectNameException e) {
            msg = "Malformed ObjectName [" + objectName + "]";
            throw new MetricInvalidException(msg, e);
        }
        catch (MBeanException e) {
            msg = "Invocation error [" + metric.toString() + "]: " + e;
            throw new PluginException(msg, e);
        }
        catch (ReflectionException e) {
            msg = "Invocation error [" + metric.toString() + "]: " + e;
            throw new PluginException(msg, e);
        } catch (MetricNotFoundException e) {
            throw new MetricNotFoundException("CompositeData array element matching expression " + arrayIndexRegex +
                    " was not found for Attribute[" + objectName + ":" + jmxAttrName + "]", e);
        }
    }

    /**
     * Returns the first element whose every listed key matches the expected regular expression as
     * a whole, or null if none does. An empty map matches the first element.
     */
    private CompositeData getDataMatchingAttrValues (CompositeData[] attributeValues, Map<String,String> keyValsToMatch) {
        CompositeData data = null;
        for (CompositeData attrValue : attributeValues) {
            boolean matches = true;
            for (Map.Entry<String, String> attrsToMatch : keyValsToMatch.entrySet()) {
                Object value = attrValue.get(attrsToMatch.getKey());
                // A composite value that is not a String never matches the expression, so that
                // element is skipped.
                if (!(value instanceof String) || !((String) value).matches(attrsToMatch.getValue())) {
                    matches=false;
                    break;
                }
            }
            if (matches) {
                data = attrValue;
                break;
            }
        }
        return data;
    }

    //Try and find matching CompositeData
    //If regex contains / then attempt to find  the two attrs and divide one by the other.
    private CompositeData[] getMatchingCompositeData(CompositeData[] attributeValues, Map<String,String> keyValsToMatch) {
        CompositeData[] datas = null;
        if (keyValsToMatch.containsKey(ATTR_METRIC)) {
            // Each slash-separated part is looked up on its own, so
            // "A:type=counter/B:type=counter" gives two lookups, the first being the numerator.
            String values[] = keyValsToMatch.get(ATTR_METRIC).split(DIVIDE_SIGN);
            datas = new CompositeData[values.length];
            for (int i=0; i < values.length; i++) {
                // A fresh copy per part keeps the other key regexes unchanged and leaves the
                // caller's map untouched.
                Map<String, String> temp = new HashMap<String, String>(keyValsToMatch);
                temp.put(ATTR_METRIC, values[i]);
                datas[i] = getDataMatchingAttrValues(attributeValues, temp);
            }               
        } else {
            //default behavior , find match on the entire list of attrs
            CompositeData data = getDataMatchingAttrValues(attributeValues, keyValsToMatch);
            // The single slot may hold null when nothing matched; calcMetricValue turns that into
            // MetricNotFoundException.
            datas = new CompositeData[] {data};   
        }
        return datas;
    }

    //Convert "resourceId=.*,metric=JVM_START_TIME"
    //to resourceId=.*,metric=JVM_START_TIME:type=counter
    private Map<String, String> getCompositeArrayMatchValues(String arrayIndexRegex) {
        // A regex in the selector cannot itself contain a comma, since each comma starts a new
        // key=regex pair.
        String[] regexes = arrayIndexRegex.split(",");
        // The first group is greedy, so "a=b=c" yields key "a=b" and regex "c".
        Pattern arrayIndexRegexPattern = Pattern.compile("(.*)=(.*)");
        Map<String, String> keyValsToMatch = new HashMap<String, String>(regexes.length);
        for (String regex : regexes) {
            Matcher arrayIndexMatcher = arrayIndexRegexPattern.matcher(regex);
            // Pieces with no "=" are dropped, and a repeated key keeps its last regex.
            if (arrayIndexMatcher.find()) {
                String key = arrayIndexMatcher.group(1);
                String value = arrayIndexMatcher.group(2);
                if (key.equals(ATTR_METRIC)) {
                    // "metric=A/B" becomes "A:type=counter/B:type=counter"; with three or more
                    // parts such as "A/B/C" only "A:type=counter" is kept.
                    String[] metricValues = value.split(DIVIDE_SIGN);
                    value = metricValues[0] + METRIC_SUFFIX;
                    if (metricValues.length == 2) {
                        value+= DIVIDE_SIGN + metricValues[1] + METRIC_SUFFIX;                       
                    }
                }
                keyValsToMatch.put(key, value);
                if(log.isDebugEnabled()){
                    log.debug("key=" + key + " value=" + value);
                }      
            }
        }
        return keyValsToMatch;
    }

    //Calculate metric value for a composite data
    //If there are two CompositeData elements, get the numberValue of both and divide them
    private MetricValue calcMetricValue(CompositeData[] datas, String jmxAttrName, String compositeKey) throws MetricNotFoundException {
        // Each array slot is one operand, and only a single value or one division is handled.
        if (datas.length > 2) {
            throw new MetricNotFoundException("Calculations for more than 2 metrics are currently not supported.");
        }
        Double calcVal=null;
        //if there was a / then there should be two datas to divide
        for (int i=0; i < datas.length; i++) {
            // A slot with no matching element makes the whole metric not found.
            if (datas[i] == null) throw new MetricNotFoundException("CompositeData is null");
            double doubleVal = getMetricDoubleValue(datas[i], jmxAttrName, compositeKey);
            // The first operand is kept as-is and the second divides it: 30 and 60 give 0.5.
            if (calcVal == null) {
                calcVal = new Double(doubleVal);
            } else if (doubleVal == 0) {
                calcVal = new Double(0);
            } else {
                calcVal = new Double(calcVal / doubleVal);
            }
        }
        return new MetricValue(calcVal);
    }


    
    //get double value for a particular composite data
    private double getMetricDoubleValue(CompositeData data, String jmxAttrName, String compositeKey) {
        double doubleVal =0d;
        // The "Health" attribute selects the specialised rule.
        if (ATTR_HEALTH.equals(jmxAttrName)) {
            doubleVal = getHealthMetricDoubleValue(data, compositeKey);
        } else {
            // The field must hold a Number; a null value counts as 0.
            Number numberVal = (Number)data.get(compositeKey);
            if (numberVal != null) doubleVal=numberVal.doubleValue();
        }
        return doubleVal;
    }

    //Specialized logic for calculating Health metrics
    private double getHealthMetricDoubleValue(CompositeData data, String compositeKey) {
        double doubleVal =HEALTH_EXCELLENT;
        // With no value under the key, the health stays at 1.0 and the smallSamples flag is not
        // read.
        Number numberVal = (Number)data.get(compositeKey);
        if (numberVal != null) {
            doubleVal=numberVal.doubleValue();
            // With smallSamples true, 0.6 is raised to 0.85 while 0.9 stays 0.9; a missing flag
            // leaves the value unchanged.
            Boolean isSmallSamples = (Boolean)data.get(ATTR_SMALL_SAMPLES);
            if(log.isDebugEnabled()){
                log.debug("smallSample=" + isSmallSamples +  ", health=" + doubleVal);
            }
            //health is raised to at least HEALTH_GOOD if smallSample is true
            if (isSmallSamples != null && isSmallSamples && doubleVal < HEALTH_GOOD) doubleVal = HEALTH_GOOD;
        }
        return doubleVal;
    }
}

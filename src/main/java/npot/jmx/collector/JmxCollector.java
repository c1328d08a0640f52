/*
 * Turns JMX reads into metric output for one endpoint. collectJvmMetrics reads heap and non-heap
 * usage, each memory pool's usage, and each collector's GC counters, all under one name prefix.
 * collectCustomMetrics parses each configured path expression and queries the matching MBeans. For
 * each match it builds a metric name and tags from its key properties, then prints one or several
 * attributes. Every read goes through JmxConnectionMgr by URL, so the connection must already be
 * open. JVM reads let any exception propagate, while custom reads catch JmxQueryException per
 * MBean so that one bad MBean does not stop the rest.
 */
package npot.jmx.collector;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.Attribute;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;

import npot.jmx.connection.JmxConnectionMgr;
import npot.jmx.connection.JmxQueryException;
import npot.jmx.output.StandardOutput;
import npot.jmx.util.ConfigUtils;
import npot.jmx.util.Const;
import npot.jmx.util.Utils;

public class JmxCollector {

    /**
     * These are the four keys of a MemoryUsage composite, printed as sub-metrics of each memory
     * group.
     */
    private static final String MEMORY_ATTR_NAMES[] = new String[]{"init", "committed", "used", "max"};

    private final JmxConnectionMgr connMgr;
    private final StandardOutput output;

    public JmxCollector(JmxConnectionMgr connMgr, StandardOutput output) {
        this.connMgr = connMgr;
        this.output = output;
    }

    /**
     * The steps run in order, and an exception in one skips the remaining ones for this pass.
     */
    public void collectJvmMetrics(String jmxUrl, String jvmPrefix, int timestamp, String tags) {
        printOutHeapMemoryUsage(jmxUrl, jvmPrefix, timestamp, tags);
        printOutNonHeapMemoryUsage(jmxUrl, jvmPrefix, timestamp, tags);
        printOutMemoryPool(jmxUrl, jvmPrefix, timestamp, tags);
        printOutGarbageCollector(jmxUrl, jvmPrefix, timestamp, tags);
    }

    void printOutHeapMemoryUsage(String jmxUrl, String jvmPrefix, int timestamp, String tags) {
        // The manager casts the attribute to CompositeData; a wrong type surfaces as
        // JmxQueryException.
        CompositeData heapMemoryUsage = connMgr.queryMbeanAttribute(jmxUrl, "java.lang:type=Memory", "HeapMemoryUsage");

        output.printOutMemoryMetrics(heapMemoryUsage, timestamp, jvmPrefix + ".HeapMemoryUsage", MEMORY_ATTR_NAMES, tags);
    }

    void printOutNonHeapMemoryUsage(String jmxUrl, String jvmPrefix, int timestamp, String tags) {
        CompositeData nonHeapMemoryUsage = connMgr.queryMbeanAttribute(jmxUrl, "java.lang:type=Memory", "NonHeapMemoryUsage");
        output.printOutMemoryMetrics(nonHeapMemoryUsage, timestamp, jvmPrefix + ".NonHeapMemoryUsage", MEMORY_ATTR_NAMES, tags);
    }

    /**
     * The wildcard query yields one ObjectName per pool, and each pool becomes its own metric
     * group named after its key property.
     */
    void printOutMemoryPool(String jmxUrl, String jvmPrefix, int timestamp, String tags) {
        Set<ObjectName> objectNames = connMgr.queryMbeanNames(jmxUrl, "java.lang:type=MemoryPool,name=*");
        for (ObjectName objectName : objectNames) {
            String name = objectName.getKeyProperty("name");

            // The canonical name is turned back into a string because queryMbeanAttribute takes a
            // path and parses it again.
            CompositeData data = connMgr.queryMbeanAttribute(jmxUrl, objectName.getCanonicalName(), "Usage");
            output.printOutMemoryMetrics(data, timestamp, jvmPrefix + "." + Utils.normalize(name), MEMORY_ATTR_NAMES, tags);
        }
    }

    void printOutGarbageCollector(String jmxUrl, String jvmPrefix, int timestamp, String tags) {
        Set<ObjectName> objectNames = connMgr.queryMbeanNames(jmxUrl, "java.lang:type=GarbageCollector,name=*");
        for (ObjectName objectName : objectNames) {
            String name = objectName.getKeyProperty("name");

            // The comma-separated names are split by the manager into a single getAttributes call.
            List<Attribute> attrList = connMgr.readMbeanObjectValues(jmxUrl, objectName, "CollectionCount,CollectionTime");
            output.printOutMetric(jvmPrefix + ".GarbageCollector." + Utils.normalize(name), attrList, timestamp, tags);
        }
    }

    /**
     * A rule without a metrics list collects nothing.
     */
    public void collectCustomMetrics(String jmxUrl, Map rule, int timestamp, String tags) {
        List<String> metricPathExpresses = (List<String>) rule.get(Const.CONF_METRICS_KEY);
        if (metricPathExpresses == null) {
            metricPathExpresses = Collections.emptyList();
        }
        for (String metricPathExpress : metricPathExpresses) {
            // An expression that parseRule cannot read is skipped without any log entry.
            RuleInfo ruleInfo = ConfigUtils.parseRule(metricPathExpress);
            if (ruleInfo == null) {
                continue; // invalid rule
            }

            String path = ruleInfo.getPath();
            Set<String> nodes = Utils.extractOrderedNames(path);
            String valueAttrName = ruleInfo.getAttrName();
            Set<String> tagNames = ruleInfo.getTagNames();
            List<String> excludeFilters = ruleInfo.getExcludes();

            // get metrics from this path
            Set<ObjectName> queryNames = connMgr.queryMbeanNames(jmxUrl, path);
            for (ObjectName objectName : queryNames) {
                // A null result means the MBean matched an exclude filter.
                String tagKeyValues = Utils.buildTagKeyValues(objectName, tagNames, excludeFilters, tags);
                // Const.SKIP_COLLECTING is null, so this is a null check.
                if (tagKeyValues == Const.SKIP_COLLECTING) {
                    continue; // skip collecting this mbean
                }

                String metric = Utils.buildMetricName(objectName, nodes, tagNames);

                // Read value from mbean object
                try {
                    // A multi-name attribute yields a list of attributes, while a single name
                    // yields one string value, which may be null.
                    if (ruleInfo.hasMultiAttrNames()) {
                        List<Attribute> attrList = connMgr.readMbeanObjectValues(jmxUrl, objectName, valueAttrName);
                        output.printOutMetric(metric, attrList, timestamp, tagKeyValues);
                    } else {
                        String value = connMgr.readMbeanObjectValue(jmxUrl, objectName, valueAttrName);
                        output.printOutMetric(metric, value, timestamp, tagKeyValues);
                    }
                } catch (JmxQueryException e) {
                    // The error is logged with URL, MBean and attribute, and the loop moves on to
                    // the next MBean. JmxConnectionException is not caught here, so it still
                    // reaches the caller.
                    output.error(jmxUrl + " / " + objectName.getCanonicalName() + " / " + valueAttrName + " / " + e.getMessage());
                }
            }
        }
    }

}

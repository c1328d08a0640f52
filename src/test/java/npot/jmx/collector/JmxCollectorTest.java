/*
 * Tests JmxCollector against the platform MBean server, exposed over a local RMI connector. Two
 * Sample MBeans, a and b, are registered once per class. Before each test, System.out and
 * System.err are swapped for in-memory buffers and a fresh connection manager connects to the
 * server. Each collect call clears the stdout buffer, runs one metric expression with 100 and the
 * tag app=t, and returns the printed lines, so assertions compare exact lines of the form name,
 * 100, value, tags.
 */
package npot.jmx.collector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.management.remote.JMXConnectorServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import npot.JmxTestServer;
import npot.jmx.connection.JmxConnectionMgr;
import npot.jmx.output.StandardOutput;

public class JmxCollectorTest {

    /**
     * Standard MBean interface: its getters become the attributes Count, Ratio and Broken.
     */
    public interface SampleMBean {
        long getCount();

        double getRatio();

        long getBroken();
    }

    public static class Sample implements SampleMBean {
        private final long count;

        Sample(long count) {
            this.count = count;
        }

        public long getCount() {
            return count;
        }

        public double getRatio() {
            // Gives a non-integer value, e.g. 0.5 for count 1.
            return count / 2.0;
        }

        public long getBroken() {
            // Reading Broken fails on b (count 2) and succeeds on a (count 1), so a test can check
            // that one failing MBean does not stop output for the others.
            if (count > 1) {
                throw new IllegalStateException("broken");
            }
            return count;
        }
    }

    /**
     * The sample MBeans live in the JVM-wide platform server, so they are registered once and must
     * be unregistered in stopServer.
     */
    private static final MBeanServer MBEAN_SERVER = ManagementFactory.getPlatformMBeanServer();
    private static JMXConnectorServer server;
    private static String jmxUrl;

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();
    private PrintStream stdout;
    private PrintStream stderr;
    private JmxCollector collector;

    @BeforeAll
    static void startServer() throws Exception {
        // a holds count 1 and b holds count 2; these are the values expected in the printed lines.
        MBEAN_SERVER.registerMBean(new StandardMBean(new Sample(1), SampleMBean.class), new ObjectName("test:type=Sample,name=a"));
        MBEAN_SERVER.registerMBean(new StandardMBean(new Sample(2), SampleMBean.class), new ObjectName("test:type=Sample,name=b"));
        server = JmxTestServer.start(MBEAN_SERVER, null);
        jmxUrl = server.getAddress().toString();
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.stop();
        MBEAN_SERVER.unregisterMBean(new ObjectName("test:type=Sample,name=a"));
        MBEAN_SERVER.unregisterMBean(new ObjectName("test:type=Sample,name=b"));
    }

    @BeforeEach
    void connect() {
        stdout = System.out;
        stderr = System.err;
        // Autoflush streams write straight into the buffers read by lines() and printed(); restore
        // puts the real streams back after each test.
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
        JmxConnectionMgr connMgr = new JmxConnectionMgr();
        Map<String, Object> rule = new HashMap<>();
        rule.put("jmxUrl", jmxUrl);
        // Registers one rule holding only the URL, with a 1000 ms reconnect interval; reconnect
        // then opens the connection before any collection.
        connMgr.prepareConnections(Collections.<Map>singletonList(rule), 1000);
        connMgr.reconnect(jmxUrl);
        collector = new JmxCollector(connMgr, new StandardOutput());
    }

    @AfterEach
    void restore() {
        System.setOut(stdout);
        System.setErr(stderr);
    }

    private List<String> collect(String metric) {
        // Only stdout is reset here; err keeps growing across calls within one test.
        out.reset();
        Map<String, Object> rule = new HashMap<>();
        rule.put("metrics", Collections.singletonList(metric));
        collector.collectCustomMetrics(jmxUrl, rule, 100, "app=t");
        return lines();
    }

    private List<String> lines() {
        // \R matches any line break, and split drops trailing empty strings, so a final line
        // separator adds no empty element.
        return Arrays.asList(out.toString().split("\\R"));
    }

    private boolean printed(String regex) {
        for (String line : lines()) {
            if (line.matches(regex)) {
                return true;
            }
        }
        return false;
    }

    @Test
    void collectJvmMetricsPrintsMemoryPoolAndGarbageCollectorLines() {
        collector.collectJvmMetrics(jmxUrl, "jvm", 100, "app=t");
        for (String attr : new String[]{"init", "committed", "used", "max"}) {
            // Composite memory values are expected as one line per key, tagged type=<key> before
            // the rule tags; -?\d+ allows a negative value such as -1 for an undefined max.
            assertTrue(printed("jvm\\.HeapMemoryUsage 100 -?\\d+ type=" + attr + " app=t"), attr);
            assertTrue(printed("jvm\\.NonHeapMemoryUsage 100 -?\\d+ type=" + attr + " app=t"), attr);
            assertTrue(printed("jvm\\.Metaspace 100 -?\\d+ type=" + attr + " app=t"), attr);
        }
        assertTrue(printed("jvm\\.GarbageCollector\\.\\S+\\.CollectionCount 100 \\d+ app=t"));
        assertTrue(printed("jvm\\.GarbageCollector\\.\\S+\\.CollectionTime 100 \\d+ app=t"));
    }

    @Test
    void collectCustomMetricsNamesSingleAndSeveralAttributesAndTags() {
        // With one attribute the name is domain.type.name with no attribute suffix; with two, each
        // line appends its attribute name.
        assertEquals(Arrays.asList("test.Sample.a 100 1 app=t"), collect("test:type=Sample,name=a Count"));
        assertEquals(Arrays.asList("test.Sample.a.Count 100 1 app=t", "test.Sample.a.Ratio 100 0.5 app=t"),
                collect("test:type=Sample,name=a Count,Ratio"));
        // Listing name as a tag key moves it out of the metric name into a name=... tag, and the *
        // pattern matches both a and b.
        List<String> tagged = collect("test:type=Sample,name=* Count name");
        assertEquals(2, tagged.size());
        assertTrue(tagged.containsAll(Arrays.asList("test.Sample 100 1 name=a app=t", "test.Sample 100 2 name=b app=t")));
    }

    @Test
    void collectCustomMetricsSkipsExcludedAndReportsFailingMBeans() {
        // The fourth part, name=b, is an exclude filter, so only a is printed.
        assertEquals(Arrays.asList("test.Sample 100 1 name=a app=t"), collect("test:type=Sample,name=* Count name name=b"));

        // Broken fails on b, yet a's line still prints; the failure goes to stderr as URL /
        // ObjectName / attribute / message, with the ObjectName's keys in sorted canonical order.
        assertEquals(Arrays.asList("test.Sample 100 1 name=a app=t"), collect("test:type=Sample,name=* Broken name"));
        assertTrue(err.toString().contains(jmxUrl + " / test:name=b,type=Sample / Broken / "));
    }

}

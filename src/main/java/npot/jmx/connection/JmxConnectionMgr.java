/*
 * Holds one JmxInfo per JMX URL and performs every MBean read through that entry's connector.
 * prepareConnections registers URLs with their credentials and back-off interval without
 * connecting, and reconnect opens the connector. The read methods turn IOException into
 * JmxConnectionException and other JMX errors into JmxQueryException, so callers can choose
 * between dropping the connection and just logging. closeConnectionWithFailure clears the
 * connector and stamps the failure time that isReconnectAllow checks.
 */
package npot.jmx.connection;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.openmbean.CompositeData;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import npot.jmx.util.Const;

public class JmxConnectionMgr {

    // key : JmxUrl / value : JmxInfo
    private transient Map<String, JmxInfo> connections = new HashMap<String, JmxInfo>();

    public JmxConnectionMgr() {
    }

    /**
     * The map is cleared first, so only URLs from the given rules remain. When two rules share a
     * URL, the later rule's credentials and entry win.
     */
    public void prepareConnections(List<Map> rules, int reconnectIntervalMs) {
        connections.clear();
        for (Map rule : rules) {
            String jmxUrl = (String) rule.get(Const.CONF_JMX_URL_KEY);
            String jmxUsername = (String) rule.get(Const.CONF_JMX_USERNAME);
            String jmxPassword = (String) rule.get(Const.CONF_JMX_PASSWORD);
            connections.put(jmxUrl, new JmxInfo(jmxUsername, jmxPassword, reconnectIntervalMs));
        }
    }

    public Set<ObjectName> queryMbeanNames(String jmxUrl, String path) {
        try {
            // A null query filter returns every name that matches the pattern.
            return getConnection(jmxUrl).queryNames(new ObjectName(path), null);
        } catch (IOException e) {
            throw new JmxConnectionException(e);
        } catch (MalformedObjectNameException e) {
            throw new JmxQueryException(e);
        }
    }

    public CompositeData queryMbeanAttribute(String jmxUrl, String path, String attrName) {
        try {
            // A non-composite attribute fails the cast with a RuntimeException, which becomes a
            // JmxQueryException.
            return (CompositeData) getConnection(jmxUrl).getAttribute(new ObjectName(path), attrName);
        } catch (IOException e) {
            throw new JmxConnectionException(e);
        } catch (ReflectionException | InstanceNotFoundException | AttributeNotFoundException | MBeanException
                | MalformedObjectNameException | RuntimeException e) {
            throw new JmxQueryException(e);
        }
    }

    public String readMbeanObjectValue(String jmxUrl, ObjectName objectName, String objectValueName) {
        try {
            Object valueObj = getConnection(jmxUrl).getAttribute(objectName, objectValueName);
            // A null attribute value is passed on as null rather than as a string.
            return (valueObj == null) ? null : valueObj.toString();
        } catch (IOException e) {
            throw new JmxConnectionException(e);
        } catch (ReflectionException | InstanceNotFoundException | AttributeNotFoundException | MBeanException | RuntimeException e) {
            throw new JmxQueryException(e);
        }
    }

    /**
     * @return List<Attribute>
     */
    public List<Attribute> readMbeanObjectValues(String jmxUrl, ObjectName objectName, String objectValueName) {
        try {
            // getAttributes returns only the attributes it could read, so unknown names are left
            // out instead of raising an error.
            AttributeList attrList = getConnection(jmxUrl).getAttributes(objectName, objectValueName.split(","));
            return (attrList == null) ? Collections.EMPTY_LIST : attrList.asList();
        } catch (IOException e) {
            throw new JmxConnectionException(e);
        } catch (ReflectionException | InstanceNotFoundException | RuntimeException e) {
            throw new JmxQueryException(e);
        }
    }

    /**
     * Precondition: the URL is registered and connected. Otherwise this dereferences null, which
     * most callers report as JmxQueryException.
     */
    private MBeanServerConnection getConnection(String jmxUrl) throws IOException {
        JmxInfo info = connections.get(jmxUrl);

        JMXConnector connection = info.getConnection();
        return connection.getMBeanServerConnection();
    }

    public boolean hasConnection(String jmxUrl) {
        JmxInfo info = connections.get(jmxUrl);
        return (info != null && info.getConnection() != null);
    }

    public boolean isReconnectAllow(String jmxUrl) {
        JmxInfo info = connections.get(jmxUrl);
        return info != null && info.isReconnectAllow();
    }

    /**
     * Any old connector is closed first, ignoring close errors, and cleared in finally. A failed
     * connect therefore leaves no connector, and hasConnection stays false.
     */
    public void reconnect(String jmxUrl) {
        JmxInfo info = connections.get(jmxUrl);

        if (info.getConnection() != null) {
            try {
                info.getConnection().close();
            } catch (IOException e) {
            } finally {
                info.setConnection(null);
            }
        }

        try {
            // A malformed URL raises MalformedURLException, an IOException, so it is reported as a
            // connection failure as well.
            JMXConnector connection = JMXConnectorFactory.connect(new JMXServiceURL(jmxUrl), info.getEnvironment());
            info.setConnection(connection);
        } catch (IOException e) {
            throw new JmxConnectionException(e);
        }
    }

    public void closeConnectionWithFailure(String jmxUrl) {
        JmxInfo info = connections.get(jmxUrl);

        if (info.getConnection() != null) {
            try {
                info.getConnection().close();
            } catch (IOException e) {
            }
        }

        // The connector is cleared even when close failed, and the failure time drives the
        // back-off.
        info.setConnection(null);
        info.updateLastFailedTime();
    }

}

/*
 * Per-URL state: the credentials, the current connector, and the back-off clock used to decide
 * when a reconnect may be tried.
 */
package npot.jmx.connection;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.management.remote.JMXConnector;

public class JmxInfo {
    /**
     * The standard JMX environment key under which a connector expects a username and password
     * pair.
     */
    public static final String JMX_CREDENTIALS = "jmx.remote.credentials";

    private final transient String user;
    private final transient String password;

    private JMXConnector connection;

    /**
     * The value -1 means "never failed", so the first check passes for any realistic interval.
     */
    private long lastFailedTimeMs = -1L;
    private int reconnectIntervalMs;

    public JmxInfo(String user, String password, int reconnectIntervalMs) {
        this.user = user;
        this.password = password;
        this.reconnectIntervalMs = reconnectIntervalMs;
    }

    public Map<String, Object> getEnvironment() {
        // Credentials are omitted only when both are null. If just one is set, the pair is still
        // sent with a null in it.
        if (user == null && password == null) {
            return Collections.EMPTY_MAP;
        }

        Map<String, Object> env = new HashMap<String, Object>();
        env.put(JMX_CREDENTIALS, new String[]{user, password});
        return env;
    }

    public JMXConnector getConnection() {
        return connection;
    }

    public void setConnection(JMXConnector connection) {
        this.connection = connection;
    }

    public void updateLastFailedTime() {
        this.lastFailedTimeMs = System.currentTimeMillis();
    }

    public boolean isReconnectAllow() {
        // For example, with an interval of 30000 and a failure at time T, a reconnect is allowed
        // once the clock reaches T+30000.
        return (System.currentTimeMillis() - this.lastFailedTimeMs) >= reconnectIntervalMs;
    }

}

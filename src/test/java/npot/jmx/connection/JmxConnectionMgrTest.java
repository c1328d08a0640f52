/*
 * Tests JmxConnectionMgr's reconnect throttling and its passing of credentials. Each manager is
 * built by prepare from one rule that holds the URL, user and password, plus a reconnect interval
 * in milliseconds. reconnect opens the connection. After closeConnectionWithFailure,
 * isReconnectAllow stays false until that interval has passed.
 */
package npot.jmx.connection;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.ManagementFactory;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXPrincipal;
import javax.security.auth.Subject;

import org.junit.jupiter.api.Test;

import npot.JmxTestServer;

public class JmxConnectionMgrTest {

    private static JmxConnectionMgr prepare(String jmxUrl, String user, String password, int reconnectIntervalMs) {
        Map<String, Object> rule = new HashMap<>();
        rule.put("jmxUrl", jmxUrl);
        rule.put("jmxUsername", user);
        rule.put("jmxPassword", password);
        JmxConnectionMgr connMgr = new JmxConnectionMgr();
        connMgr.prepareConnections(Collections.<Map>singletonList(rule), reconnectIntervalMs);
        return connMgr;
    }

    @Test
    void failedTargetWaitsForReconnectInterval() throws Exception {
        // A free port with nothing listening on it, so the connection attempt is bound to fail.
        String jmxUrl = "service:jmx:rmi:///jndi/rmi://localhost:" + JmxTestServer.freePort() + "/jmxrmi";
        JmxConnectionMgr connMgr = prepare(jmxUrl, null, null, 500);
        // A URL never registered through prepare is not allowed; a registered URL that has not yet
        // failed is.
        assertFalse(connMgr.isReconnectAllow("service:jmx:rmi:///jndi/rmi://localhost:1/jmxrmi"));
        assertTrue(connMgr.isReconnectAllow(jmxUrl));

        assertThrows(JmxConnectionException.class, () -> connMgr.reconnect(jmxUrl));
        connMgr.closeConnectionWithFailure(jmxUrl);
        assertFalse(connMgr.isReconnectAllow(jmxUrl));
        // 600 ms is longer than the 500 ms interval, so a new attempt is allowed again.
        Thread.sleep(600);
        assertTrue(connMgr.isReconnectAllow(jmxUrl));
    }

    @Test
    void credentialsAreSentToTheTarget() throws Exception {
        // Accepts only monitor/secret; the cast shows the user and password must arrive as a
        // two-element String array.
        JMXAuthenticator authenticator = credentials -> {
            String[] userPassword = (String[]) credentials;
            if (!"monitor".equals(userPassword[0]) || !"secret".equals(userPassword[1])) {
                throw new SecurityException("wrong credentials");
            }
            return new Subject(true, Collections.singleton(new JMXPrincipal("monitor")), Collections.emptySet(),
                    Collections.emptySet());
        };
        JMXConnectorServer server = JmxTestServer.start(ManagementFactory.getPlatformMBeanServer(),
                Collections.singletonMap(JMXConnectorServer.AUTHENTICATOR, authenticator));
        String jmxUrl = server.getAddress().toString();
        try {
            JmxConnectionMgr connMgr = prepare(jmxUrl, "monitor", "secret", 1000);
            connMgr.reconnect(jmxUrl);
            assertTrue(connMgr.hasConnection(jmxUrl));
            // A query over the authenticated connection finds the Memory MBean.
            assertFalse(connMgr.queryMbeanNames(jmxUrl, "java.lang:type=Memory").isEmpty());
            connMgr.closeConnectionWithFailure(jmxUrl);

            JmxConnectionMgr wrong = prepare(jmxUrl, "monitor", "wrong", 1000);
            // With a wrong password, the server's SecurityException reaches the caller as is, and
            // no connection is kept.
            assertThrows(SecurityException.class, () -> wrong.reconnect(jmxUrl));
            assertFalse(wrong.hasConnection(jmxUrl));
        } finally {
            server.stop();
        }
    }

}

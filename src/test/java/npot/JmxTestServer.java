/*
 * Starts a JMX RMI connector server for tests: a free port is found by briefly binding a socket,
 * an RMI registry is created on that port, and the connector is published there under the /jmxrmi
 * name. The caller owns the returned server and must stop it.
 */
package npot;

import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

/**
 * Test helper: a real RMI connector server on a free localhost port. It is stopped by the caller.
 */
public final class JmxTestServer {

    private JmxTestServer() {
    }

    public static int freePort() throws Exception {
        // Port 0 asks the OS for a free port; try-with-resources closes the socket on return so
        // the registry can bind the same port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public static JMXConnectorServer start(MBeanServer mbeanServer, Map<String, ?> env) throws Exception {
        int port = freePort();
        LocateRegistry.createRegistry(port);
        JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + port + "/jmxrmi");
        JMXConnectorServer server = JMXConnectorServerFactory.newJMXConnectorServer(url, env, mbeanServer);
        server.start();
        return server;
    }

}

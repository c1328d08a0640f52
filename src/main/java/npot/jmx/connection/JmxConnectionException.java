/*
 * Unchecked wrapper for an unreachable JMX endpoint; Main answers it with reconnect back-off.
 */
package npot.jmx.connection;

public class JmxConnectionException extends RuntimeException {

    public JmxConnectionException(Throwable e) {
        super(e);
    }

}

/*
 * Unchecked wrapper for a failed MBean lookup or read; callers log it and keep the connection.
 */
package npot.jmx.connection;

public class JmxQueryException extends RuntimeException {

    public JmxQueryException(Throwable e) {
        super(e);
    }

}

/*
 * Entry point of a polling JMX collector. It requires a configuration path as the first argument
 * and takes an exclusive file lock beside the jar so that a second copy exits. It then loops
 * forever over the activated rules. For each endpoint it skips any that is still in reconnect
 * back-off, connects lazily, collects JVM metrics when a prefix is set, collects the custom
 * metrics, and flushes the output. A connection failure closes the connector and starts back-off,
 * while a query failure is only logged.
 */
package npot;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import npot.jmx.collector.JmxCollector;
import npot.jmx.connection.JmxConnectionException;
import npot.jmx.connection.JmxConnectionMgr;
import npot.jmx.connection.JmxQueryException;
import npot.jmx.output.StandardOutput;
import npot.jmx.util.ConfigUtils;
import npot.jmx.util.Const;
import npot.jmx.util.Utils;

public class Main {

    /**
     * Any exception in this method is swallowed, so startup then goes on without the
     * single-process guard.
     */
    private static void checkOnlySingleProcessExecution() {
        try {
            String lockFileName = "jmx-collector.lock";
            // The code-source location is the jar when run from one, so its parent directory is
            // where the lock file lives.
            String jarpath = Main.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
            String basepath = new File(jarpath).getParent();
            File lockFile = new File(basepath, lockFileName);

            final FileChannel channel = new RandomAccessFile(lockFile, "rw").getChannel();

            // tryLock returns null when another process already holds a lock on the file, which is
            // the case treated as a running duplicate.
            final FileLock lock = channel.tryLock();
            if (lock == null) {
                channel.close();

                System.err.println("Jmx collector cannot be started due to " + lockFileName + " file exists. It seems to be running on another process.");
                System.exit(-1);
                return;
            }

            // Captured after locking, so the watcher below only reacts to a later change or to
            // deletion of the file.
            final long lastModified = lockFile.lastModified();

            // Periodically check the file
            Timer timer = new Timer();
            // The first check runs after 30 s and then every 30 000 ms. Deleting or touching the
            // lock file is therefore a way to stop a running collector from outside.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (!lockFile.exists() || lockFile.lastModified() > lastModified) {
                        System.err.println("Jmx collector is stopped due to that " + lockFileName + " has been deleted or changed.");
                        System.exit(-1);
                    }
                }
            }, 30 * 1000, 30 * 1000);

            // Add shutdown hook to release lock when application shutdown
            Runtime.getRuntime().addShutdownHook(new Thread() {
                // The lock is never null here, because the null case exits above. Release and
                // close come before delete so that the file is no longer locked when it is
                // removed.
                public void run() {
                    try {
                        if (lock != null) {
                            lock.release();
                            channel.close();

                            lockFile.delete();
                        }
                    } catch (Throwable e) {
                    }
                }
            });
        } catch (Throwable e) {
        }
    }

    public static void main(String[] args) throws Exception {
        // A missing or blank first argument stops the process before any lock is taken.
        if (args.length == 0 || args[0].trim().length() == 0) {
            System.err.println("ERROR: There is no configuration file in a parameter.");
            System.exit(-1);
        }

        checkOnlySingleProcessExecution();

        // Loop / endless
        new Main().runLoop(args[0].trim());
    }

    /**
     * Never returns normally. It ends only through an exception thrown by configuration parsing,
     * by connection setup, or by code outside the per-rule try block.
     */
    public void runLoop(String confPath) throws Exception {
        JmxConnectionMgr connMgr = new JmxConnectionMgr();
        StandardOutput output = new StandardOutput();
        JmxCollector collector = new JmxCollector(connMgr, output);

        // +++++ read configuration file
        Map<String, Object> config = ConfigUtils.readConfFile(confPath);
        // The interval is mandatory. If it is absent or not numeric, parseInt throws
        // NumberFormatException and the exception leaves runLoop.
        int intervalSec = Integer.parseInt((String) config.get(Const.CONF_INTERVAL_SEC_KEY));
        int reconnectIntervalSec;
        // Any failure here, whether a missing key or a non-numeric text, falls back to
        // Const.RECONNECT_INTERVAL_SEC.
        try {
            reconnectIntervalSec = Integer.parseInt((String) config.get(Const.CONF_RECONNECT_INTERVAL_SEC_KEY));
        } catch (Exception e) {
            reconnectIntervalSec = Const.RECONNECT_INTERVAL_SEC;
        }
        List<Map> rules = ConfigUtils.getActivatedRules(config);

        // Only registers the endpoints; no connection is opened yet. Seconds become milliseconds,
        // so for example 30 becomes 30000.
        connMgr.prepareConnections(rules, reconnectIntervalSec * 1000);

        while (true) {
            for (Map rule : rules) {
                String jmxUrl = (String) rule.get(Const.CONF_JMX_URL_KEY);
                // Epoch seconds are taken per rule, so rules in one pass can carry different
                // timestamps.
                int timestamp = (int) (System.currentTimeMillis() / 1000);
                String tags = Utils.nullSafe(rule, "tags", "");

                // This is false both during back-off and for a URL that was never registered.
                if (!connMgr.isReconnectAllow(jmxUrl)) {
                    // skip : Failed to connect and need to wait to reconnect
                    continue;
                }

                try {
                    // connect if there is no open connection
                    if (!connMgr.hasConnection(jmxUrl)) {
                        output.error("Connecting to a jmx : " + jmxUrl);

                        connMgr.reconnect(jmxUrl);
                    }

                    String jvmPrefix = Utils.nullSafe(rule, "jvmPrefix", "");
                    if (!jvmPrefix.isEmpty()) {
                        collector.collectJvmMetrics(jmxUrl, jvmPrefix, timestamp, tags);
                    }

                    collector.collectCustomMetrics(jmxUrl, rule, timestamp, tags);
                } catch (JmxConnectionException e) {
                    output.error("Cannot connect to a jmx : " + jmxUrl + ", it is waiting to reconnect after a while for " + reconnectIntervalSec + " seconds.");

                    connMgr.closeConnectionWithFailure(jmxUrl);
                } catch (JmxQueryException e) {
                    output.error("Error : " + Utils.getStackTraceString(e));
                } catch (Exception e) {
                    connMgr.closeConnectionWithFailure(jmxUrl);
                    output.error("Closed the jmx connection due to an error : " + Utils.getStackTraceString(e));
                }

                // flush the buffered output
                output.flush();
            }

            // pause given seconds
            Utils.sleep(intervalSec);
        }
    }

}

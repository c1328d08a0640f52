/*
 * Runs the collector's Main class in a separate JVM and checks its command-line behaviour. With no
 * argument it must exit with code 255 and print an error. With a config aimed at a live local JMX
 * server it must print metric lines, and while that instance runs, a second one with the same
 * config must refuse to start. The child's stdout is read as UTF-8 text line by line.
 */
package npot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.management.remote.JMXConnectorServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class MainTest {

    private static ProcessBuilder collector(String... args) {
        // Uses the java binary of the running JDK and passes the test's own class path, so the
        // child sees the same runtime and the same Main class.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        List<String> command = new ArrayList<>(Arrays.asList(java, "-cp", System.getProperty("java.class.path"), Main.class.getName()));
        command.addAll(Arrays.asList(args));
        return new ProcessBuilder(command);
    }

    private static BufferedReader reader(Process process) {
        return new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
    }

    private static String run(ProcessBuilder builder) throws Exception {
        // Stderr is merged into the captured text, so each contains check may match either stream;
        // all output is read before waitFor, so the child cannot stall on a full pipe.
        Process process = builder.redirectErrorStream(true).start();
        String out = reader(process).lines().collect(Collectors.joining("\n"));
        // Every process run through this helper is expected to fail with exit code 255.
        assertEquals(255, process.waitFor());
        return out;
    }

    @Test
    void noArgumentExitsWithError() throws Exception {
        assertTrue(run(collector()).contains("ERROR: There is no configuration file in a parameter."));
    }

    @Test
    void printsMetricsAndRefusesSecondStart(@TempDir Path dir) throws Exception {
        JMXConnectorServer server = JmxTestServer.start(ManagementFactory.getPlatformMBeanServer(), null);
        Path conf = dir.resolve("conf.yml");
        // The config collects only the rule named self, every second, with JVM metrics under the
        // jvm prefix, the tag app=test and one custom metric, ThreadCount on the Threading MBean.
        Files.write(conf, Arrays.asList(
                "intervalSec: 1",
                "collects: [self]",
                "rules:",
                "  - name: self",
                "    jmxUrl: " + server.getAddress(),
                "    jvmPrefix: jvm",
                "    tags: app=test",
                "    metrics:",
                "      - java.lang:type=Threading ThreadCount"));
        // Stderr goes to a file rather than an unread pipe, so the long-running child never blocks
        // writing errors.
        Process first = collector(conf.toString()).redirectError(dir.resolve("err.txt").toFile()).start();
        try {
            Set<String> metrics = new HashSet<>();
            BufferedReader reader = reader(first);
            // The loop runs in another thread and is aborted after 60 seconds, so a collector that
            // prints nothing cannot hang the build.
            assertTimeoutPreemptively(Duration.ofSeconds(60), () -> {
                String line;
                // Stops once both names are seen: jvm.HeapMemoryUsage from the jvm prefix and
                // java.lang.Threading from the custom metric. Each line must be a name, two
                // integers, then text ending in app=test.
                while (metrics.size() < 2 && (line = reader.readLine()) != null) {
                    if (line.matches("(jvm\\.HeapMemoryUsage|java\\.lang\\.Threading) \\d+ \\d+ .*app=test")) {
                        metrics.add(line.split(" ")[0]);
                    }
                }
            });
            assertEquals(2, metrics.size(), "metric lines printed");

            assertTrue(run(collector(conf.toString())).contains("Jmx collector cannot be started"));
        } finally {
            // The child is killed and awaited before the JMX server stops.
            first.destroy();
            first.waitFor();
            server.stop();
        }
    }

}

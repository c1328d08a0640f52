package npot.jmx.output;

import java.util.List;

import javax.management.Attribute;
import javax.management.openmbean.CompositeData;

import npot.jmx.util.Utils;

/**
 * Writes metric lines to STDOUT and errors to STDERR. Every value passes validateValue first, so
 * non-numeric values are dropped silently.
 */
public class StandardOutput {

  /**
   * Prints out metrics in the following format: <metric> <timestamp> <value> <tagk1=tagv1[
   * tagk2=tagv2 ...tagkN=tagvN]>
   *
   * @param metric       metric
   * @param value        value
   * @param timestamp    timestamp
   * @param tagKeyValues tag key-values
   */
  public void printOutMetric(String metric, String value, int timestamp,
                             String tagKeyValues) {
    if (validateValue(value)) {
      String output = String.format("%s %d %s %s", Utils.normalize(metric), timestamp, value,
        Utils.nvl(tagKeyValues));
      // Trim drops the trailing space left when there are no tags, e.g. "heap 1430926302 42 "
      // prints as "heap 1430926302 42".
      System.out.println(output.trim());
    }
  }

  /**
   * Prints out attributes in the following format: <metric>.<attribute> <timestamp>
   * <value> <tag> <br> ex: heap.committed 1430926302 4456448 type=Daemon_Thread_Count
   * heap.init 1430926302 0 type=Daemon_Thread_Count
   *
   * @param metric       metric
   * @param attributes   attributes
   * @param timestamp    timestamp
   * @param tagKeyValues tag key-values
   */
  public void printOutMetric(String metric, List<Attribute> attributes, int timestamp,
                             String tagKeyValues) {
    String strippedMetric = Utils.normalize(metric);
    for (Attribute attribute : attributes) {
      // Null values are skipped because calling toString on them would throw.
      if (attribute.getValue() == null) {
        continue;
      }
      String subMetric = attribute.getName();
      String value = attribute.getValue().toString();
      if (validateValue(value)) {
        String output = String.format("%s.%s %d %s %s", strippedMetric,
          Utils.normalize(subMetric), timestamp, value, Utils.nvl(tagKeyValues));
        System.out.println(output.trim());
      }
    }
  }

  /**
   * Prints heap/non heap memory metrics.
   *
   * @param memoryUsage (composite data) memory usage
   * @param timestamp   timestamp
   * @param metric      metric
   * @param attributes  attributes
   * @param tags        tags
   */
  public void printOutMemoryMetrics(CompositeData memoryUsage, int timestamp,
                                    String metric, String[] attributes, String tags) {
    for (String attr : attributes) {
      String value = String.valueOf(((Long) memoryUsage.get(attr)).longValue());
      if (validateValue(value)) {
        printOutMetric(metric, value, timestamp,
          "type=" + attr + (tags.isEmpty() ? tags : (" " + tags)));
      }
    }
  }

  /**
   * Output error to STDERR.
   *
   * @param error error
   */
  public void error(String error) {
    System.err.println(error);
  }

  /**
   * Flush the STDOUT.
   */
  public void flush() {
    System.out.flush();
  }

  /**
   * verify collected value
   *
   * @param value metric object value
   *
   * @return whether the given value is a finite number
   */
  public boolean validateValue(String value) {
    // Double.valueOf accepts forms such as "1e5". Null or non-numeric text such as "true" throws,
    // so false is returned.
    try {
      double doubleValue = Double.valueOf(value);
      // "NaN" and "Infinity" parse without error, so they are rejected here.
      if (Double.isInfinite(doubleValue) || Double.isNaN(doubleValue)) {
        return false;
      }
    } catch (Exception e) {
      return false;
    }
    return true;
  }

}

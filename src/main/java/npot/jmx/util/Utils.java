package npot.jmx.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.ObjectName;

public final class Utils {

  private Utils() {
  }

  /**
   * normalize name or tag: remove '"', replace ' ' with '_'
   *
   * @param string an input string
   *
   * @return normalized string
   */
  public static String normalize(String string) {
    // Null becomes "". A quoted "PS MarkSweep" becomes PS_MarkSweep.
    return string == null ? "" : string.replaceAll("\"", "").replaceAll(" ", "_");
  }

  /**
   * sleep given period
   *
   * @param sleepSeconds seconds to wait
   */
  public static void sleep(int sleepSeconds) {
    // Zero or negative values fall back to one second. The long multiply keeps large values such
    // as 3000000 from overflowing int.
    long sleepMillis = (sleepSeconds <= 0) ? 1000L : sleepSeconds * 1000L;
    try {
      Thread.sleep(sleepMillis);
    } catch (InterruptedException e) {
      // Restores the interrupt flag so the caller can still see the interrupt.
      Thread.currentThread().interrupt();
    }
  }

  /**
   * null-safe string conversion based on a given key
   *
   * @param map               map
   * @param key               key to find value
   * @param defaultString     return value if corresponding value of a given key does not exist
   *                          or not String
   *
   * @return corresponding value of a given key or defaultString
   */
  public static String nullSafe(Map map, String key, String defaultString) {
    Object string = map.get(key);
    return string instanceof String ? (String) string : defaultString;
  }

  /**
   * null value safe
   *
   * @param string input string
   *
   * @return input string if input string is not null, otherwise, empty string
   */
  public static String nvl(String string) {
    return string == null ? "" : string;
  }

  /**
   * @param e exception
   *
   * @return the stack trace as a String
   */
  public static String getStackTraceString(Throwable e) {
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    e.printStackTrace(pw);
    return sw.toString();
  }

  /**
   * Example: Normalized Rule Path
   * Non-Normalized Rule Path: *:java.lang:type=GarbageCollector,name=ParNew CollectionCount
   * --> java.lang.ParNew
   * --> name=ParNew
   *
   * @param objectName  object name extracted from rule
   * @param targetNames tag names to be extracted
   * @param excludeNames tag names to be excluded from metric name
   *
   * @return metric name without the value part
   */
  public static String buildMetricName(ObjectName objectName, Set<String> targetNames,
                                       Set<String> excludeNames) {
    StringBuilder buf = new StringBuilder(128);
    buf.append(objectName.getDomain()).append('.');
    for (String name : targetNames) {
      if (!excludeNames.contains(name)) {
        buf.append(objectName.getKeyProperty(name)).append('.');
      }
    }
    // Drops the trailing dot. Take domain java.lang with keys type=GarbageCollector,name=ParNew
    // and type excluded: the result is "java.lang.ParNew". With every name excluded it is just
    // "java.lang".
    return buf.substring(0, buf.length() - 1);
  }

  /**
   * building tag key/values by considering required tags and excluded filter.
   *
   * @param objectName       runtime object name
   * @param requiredTagNames required tag names
   *
   * @param excludeFilters   filters to be bypassed
   * @param additionalTagKvs additional tag key-value pairs
   * @return tag key-values
   */
  public static String buildTagKeyValues(ObjectName objectName, Set<String> requiredTagNames,
                                         List<String> excludeFilters, String additionalTagKvs) {
    StringBuilder tagKeyValues = new StringBuilder(128);
    for (String tagName : requiredTagNames) {
      String strippedTagName = normalize(tagName);
      // The key is looked up by its normalized name, and its value is normalized too.
      if (objectName.getKeyPropertyList().containsKey(strippedTagName)) {
        String strippedTagValue = normalize(objectName.getKeyProperty(
            strippedTagName));
        if (excludeFilters.contains(strippedTagName + '=' + strippedTagValue)) {
          // One matching filter skips the whole object, returning null rather than partial tags.
          return Const.SKIP_COLLECTING;
        }
        if (tagKeyValues.length() > 0) {
          tagKeyValues.append(' ');
        }
        tagKeyValues.append(strippedTagName).append('=').append(strippedTagValue);
      }

    }
    // additionalTagKvs must not be null. It is appended after the object's own tags.
    if (!additionalTagKvs.isEmpty()) {
      if (tagKeyValues.length() > 0) {
        tagKeyValues.append(' ');
      }
      tagKeyValues.append(additionalTagKvs);
    }
    return tagKeyValues.toString().trim();
  }

  /**
   * Example Path: *:java.lang:type=GarbageCollector,name=ParNew CollectionCount
   * --> returned Set:{type, name}
   *
   * @param path path
   *
   * @return ordered keys in input path.
   */
  public static Set<String> extractOrderedNames(String path) {
    Set<String> nodes = new LinkedHashSet<>();
    // Only the text after the last ':' before the first '=' is read, so a leading "*:" segment is
    // skipped, and each comma-separated part contributes the key before '='. The LinkedHashSet
    // keeps first-seen order and drops repeated keys.
    int firstEquals = path.indexOf('=');
    String[] pathParts = path.substring(path.lastIndexOf(':',
        firstEquals < 0 ? path.length() : firstEquals) + 1).split(",");
    for (String pathPart : pathParts) {
      String[] nameValue = pathPart.split("=");
      nodes.add(Utils.normalize(nameValue[0]));
    }
    return nodes;
  }

}

package npot.jmx.util;

import com.esotericsoftware.yamlbeans.YamlException;
import com.esotericsoftware.yamlbeans.YamlReader;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import npot.jmx.collector.RuleInfo;

public final class ConfigUtils {
  private ConfigUtils() {
  }

  /**
   * read config file and strip backslashes, except those escaping a space, from the metric paths
   * of each rule
   *
   * @param confPath config file path
   *
   * @return config object
   *
   * @throws FileNotFoundException file not found
   * @throws YamlException         parsing error
   * @throws IOException           closing error
   */
  public static Map<String, Object> readConfFile(String confPath) throws FileNotFoundException,
      YamlException, IOException {
    // The file is read as UTF-8. The result must be a map holding a "rules" list, otherwise the
    // cast or the loop throws.
    YamlReader reader = new YamlReader(new InputStreamReader(new FileInputStream(confPath),
        Charset.forName("UTF-8")));
    Map<String, Object> result;
    try {
      result = (Map<String, Object>) reader.read();
    } finally {
      reader.close();
    }
    List<Map> rules = (List<Map>) result.get(Const.CONF_RULE_KEY);
    for (Map rule : rules) {
      List<String> srcMetricPaths = (List<String>) rule.get(Const.CONF_METRICS_KEY);
      List<String> destMetricPaths = new ArrayList<>();
      if (srcMetricPaths != null) {
        for (String metric : srcMetricPaths) {
          // Every backslash is removed except one before a space, which parseRule reads as a space
          // inside the path, e.g. "name=PS\ MarkSweep". Rules with no metrics list are left
          // untouched.
          destMetricPaths.add(metric.replaceAll("\\\\(?! )", ""));
        }
        rule.put(Const.CONF_METRICS_KEY, destMetricPaths);
      }
    }
    return result;
  }

  /**
   * @param config configuration map
   * @return target metric names which are allowed to be collected
   */
  private static Set<String> parseCollectTarget(Map<String, Object> config) {
    // A missing "collects" entry, or one that is not a list, yields an empty set, so no rule is
    // activated.
    if (config == null || config.get("collects") == null || !(config.get("collects") instanceof
        List)) {
      return Collections.emptySet();
    }
    List<String> targets = (List<String>) config.get("collects");
    Set<String> targetSet = new HashSet<>();
    targetSet.addAll(targets);
    return targetSet;
  }

  /**
   * find activated rules from the rule configuration file
   *
   * @param config configuration map
   * @return activated rules from the rule configuration file
   */
  public static List<Map> getActivatedRules(Map<String, Object> config) {
    List<Map> filtered = new ArrayList<>();
    List<Map> rules = (List<Map>) config.get(Const.CONF_RULE_KEY);
    Set<String> collectTargets = parseCollectTarget(config);
    // Rules keep their config order, and a rule is kept only if its "name" appears in "collects".
    for (Map rule : rules) {
      String targetName = (String) rule.get("name");
      if (collectTargets.contains(targetName)) {
        filtered.add(rule);
      }
    }
    return filtered;
  }

  /**
   * the index of rule to be split by space
   */
  private static final int PATH_INDEX = 0;
  private static final int ATTR_NAME_INDEX = 1;
  private static final int TAG_NAMES_INDEX = 2;
  private static final int EXCLUDE_FILTER_INDEX = 3;

  /**
   * parse rule to rule information object
   * sample rule: java.lang:type=GarbageCollector,name=PS\ MarkSweep CollectionTime
   * [subscribedTagName, [excludedTagName]]
   *
   * @param rawRule sample rule described above
   *
   * @return rule information object or null if no attributes given
   */
  public static RuleInfo parseRule(String rawRule) {
    // Splits on runs of spaces that no backslash escapes. Fewer than two tokens means there is no
    // attribute, so null is returned. Tokens after the fourth are ignored.
    String[] objPathParts = rawRule.split("(?<!\\\\)[ ]+");
    int length = objPathParts.length;
    if (length <= 1) {
      return null;
    }

    RuleInfo ruleInfo = new RuleInfo();
    ruleInfo.setPath(objPathParts[PATH_INDEX].replace("\\ ", " ").trim());
    ruleInfo.setAttrName(objPathParts[ATTR_NAME_INDEX].trim());
    Set<String> tagNames = new HashSet<>();
    ruleInfo.setTagNames(tagNames);
    List<String> excludeFilters = new ArrayList<>();
    ruleInfo.setExcludes(excludeFilters);

    if (length > 2) {
      // Empty tag names are dropped, e.g. "type,,name" gives {type, name}.
      String[] tagSplits = objPathParts[TAG_NAMES_INDEX].split(",");
      for (String tagName : tagSplits) {
        String trimmedTag = tagName.trim();
        if (trimmedTag.length() > 0) {
          tagNames.add(trimmedTag);
        }
      }
    }

    if (length > 3) {
      // Unlike tag names, empty entries are kept here. Each filter is matched against a normalized
      // "key=value" pair.
      String[] excludes = objPathParts[EXCLUDE_FILTER_INDEX].split(",");
      for (String exclude : excludes) {
        excludeFilters.add(exclude.trim());
      }
    }

    return ruleInfo;
  }

}

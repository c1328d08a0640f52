/*
 * Tests ConfigUtils on YAML files written to a per-test temporary directory: reading a config
 * file, choosing the rules named under collects, and splitting a metric expression into a
 * RuleInfo.
 */
package npot.jmx.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import npot.jmx.collector.RuleInfo;

public class ConfigUtilsTest {

  @TempDir
  Path dir;

  private Map<String, Object> read(String... lines) throws Exception {
    Path conf = dir.resolve("conf.yml");
    Files.write(conf, Arrays.asList(lines));
    return ConfigUtils.readConfFile(conf.toString());
  }

  @Test
  void readConfFileStripsBackslashesAndKeepsEscapedSpacesInTheRulePath() throws Exception {
    // In the file the name reads PS\ Mark\Sweep. The expected path drops each backslash but keeps
    // the escaped space, so only the unescaped space before CollectionTime ends the path.
    Map<String, Object> config = read(
        "rules:",
        "  - name: a",
        "    metrics:",
        "      - java.lang:type=GarbageCollector,name=PS\\ Mark\\Sweep CollectionTime");
    Map rule = ((List<Map>) config.get("rules")).get(0);
    RuleInfo info = ConfigUtils.parseRule(((List<String>) rule.get("metrics")).get(0));
    assertEquals("java.lang:type=GarbageCollector,name=PS MarkSweep", info.getPath());
    assertEquals("CollectionTime", info.getAttrName());
  }

  @Test
  void getActivatedRulesKeepsCollectedRulesInConfigOrder() throws Exception {
    // collects names c before a, yet the result follows the rules order a, c; b is not listed, so
    // it is left out.
    Map<String, Object> config = read("collects: [c, a]", "rules:", "  - name: a", "  - name: b",
        "  - name: c");
    List<Map> activated = ConfigUtils.getActivatedRules(config);
    assertEquals(2, activated.size());
    assertEquals("a", activated.get(0).get("name"));
    assertEquals("c", activated.get(1).get("name"));

    // A config with no collects key activates no rule.
    assertTrue(ConfigUtils.getActivatedRules(read("rules:", "  - name: a")).isEmpty());
  }

  @Test
  void parseRuleSplitsAttributesTagsAndExcludes() {
    // An expression with no attribute part yields null.
    assertNull(ConfigUtils.parseRule("java.lang:type=Memory"));

    // Two spaces between the path and the attributes are accepted. The empty item in type,,name is
    // dropped, the tag names form a set, and the excludes stay a comma-split list in order.
    RuleInfo rule = ConfigUtils.parseRule("java.lang:type=GarbageCollector,name=*  CollectionCount,CollectionTime"
        + " type,,name name=Copy,name=G1_Old_Generation");
    assertEquals("java.lang:type=GarbageCollector,name=*", rule.getPath());
    assertEquals("CollectionCount,CollectionTime", rule.getAttrName());
    assertEquals(new HashSet<>(Arrays.asList("type", "name")), rule.getTagNames());
    assertEquals(Arrays.asList("name=Copy", "name=G1_Old_Generation"), rule.getExcludes());

    // The expected result is type then name, in the order the keys appear.
    assertEquals(Arrays.asList("type", "name"), new ArrayList<>(Utils.extractOrderedNames(
        "*:java.lang:type=GarbageCollector,name=ParNew")));
  }

}

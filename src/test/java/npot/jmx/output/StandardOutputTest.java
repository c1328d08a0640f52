/*
 * Checks StandardOutput's line format by capturing System.out and restoring it in finally.
 */
package npot.jmx.output;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import javax.management.Attribute;

import org.junit.jupiter.api.Test;

public class StandardOutputTest {

  @Test
  void dropsNonFiniteValuesAndTrailingSpace() {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream stdout = System.out;
    System.setOut(new PrintStream(out, true));
    try {
      StandardOutput output = new StandardOutput();
      for (String value : new String[]{"true", "NaN", "Infinity"}) {
        output.printOutMetric("m", value, 100, "");
      }
      output.printOutMetric("m", Arrays.asList(new Attribute("a", Double.NaN),
          new Attribute("b", "x"), new Attribute("c", 2)), 100, null);
      output.printOutMetric("m", "1e5", 100, null);
    } finally {
      System.setOut(stdout);
    }
    // Of seven values, only numeric finite ones print: true, NaN, Infinity and x are dropped. A
    // list attribute becomes name.attr, so c prints as m.c. "1e5" is printed exactly as given, and
    // empty or null tags leave no trailing space.
    assertEquals("m.c 100 2" + System.lineSeparator() + "m 100 1e5" + System.lineSeparator(),
        out.toString());
  }

}

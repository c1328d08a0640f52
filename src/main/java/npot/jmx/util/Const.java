package npot.jmx.util;

/**
 * Key names must match the YAML config: "rules" is read at the top level and "metrics" inside each
 * rule. SKIP_COLLECTING is null, so test for it with a null check.
 */
public final class Const {
  private Const() {
  }

  /*
   * configuration keys
   */

  /**
   * global interval configuration key
   */
  public static final String CONF_INTERVAL_SEC_KEY = "intervalSec";
  /**
   * reconnect interval configuration key
   */
  public static final String CONF_RECONNECT_INTERVAL_SEC_KEY = "reconnectIntervalSec";
  /**
   * rules key
   */
  public static final String CONF_RULE_KEY = "rules";
  /**
   * jmx URL key
   */
  public static final String CONF_JMX_URL_KEY = "jmxUrl";
  /**
   * user name to be used for JMX authentication. optional
   */
  public static final String CONF_JMX_USERNAME = "jmxUsername";
  /**
   * password to be used for JMX authentication. optional
   */
  public static final String CONF_JMX_PASSWORD = "jmxPassword";
  /**
   * metrics key
   */
  public static final String CONF_METRICS_KEY = "metrics";

  /**
   * skip collecting marker in rule
   */
  public static final String SKIP_COLLECTING = null;
  /**
   * reconnect to JMX server after given seconds
   */
  public static final int RECONNECT_INTERVAL_SEC = 60;
}

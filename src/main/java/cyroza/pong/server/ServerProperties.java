/*
 * Server settings read from and written to "pong-server.properties", with keys as constants and
 * defaults supplied by createDefaultProperties.
 */
package cyroza.pong.server;

/**
 * Holds the default Pong server properties variables and number values
 */
public class ServerProperties extends cyroza.pong.common.Properties {

  public ServerProperties() {
    super("pong-server.properties");
  }

  public static final String SERVER_DEBUG_PROP = "debug.prop";
  public static final String SERVER_PORT_PROP = "port.prop";

  public static final String WAIT_FOR_PROP = "wait.prop";
  public static final String COMP_SPEED_PROP = "speed.prop";
  public static final String COMP_BRAKE_PROP = "brake.prop";

  public void createDefaultProperties() {
    // Defaults are stored as strings: debug level 2, port 194, wait 15, speed 5 and brake 2.
    this.setProperty(SERVER_DEBUG_PROP,"2");
    this.setProperty(SERVER_PORT_PROP,"194");
    this.setProperty(WAIT_FOR_PROP,"15");
    this.setProperty(COMP_SPEED_PROP,"5");
    this.setProperty(COMP_BRAKE_PROP,"2");
  }
  public void readIn() {
    // Both readIn and writeOut only delegate to the parent class.
    super.readIn();
  }
  public void writeOut() {
    super.writeOut();
  }
}

package cyroza.pong.common;

/**
 * Sent when a client leaves the server.
 */
public class DisconnectMessage extends Message {

  private static final long serialVersionUID = 1L;

}

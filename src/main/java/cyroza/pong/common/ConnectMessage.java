package cyroza.pong.common;

/**
 * Sent when a client asks to log in; the sender is the wanted name.
 */
public class ConnectMessage extends Message {

  private static final long serialVersionUID = 1L;

}

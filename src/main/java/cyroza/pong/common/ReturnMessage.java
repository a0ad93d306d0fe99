package cyroza.pong.common;

/**
 * Sent when a client goes back to the sandbox after a game.
 */
public class ReturnMessage extends Message {

  private static final long serialVersionUID = 1L;

}

package cyroza.pong.common;

/**
 * Receiver of the messages exchanged between client and server.
 */
public interface MessageHandler {

  public boolean canHandle(Message msg);

  public void handleMessage(Message msg);

}

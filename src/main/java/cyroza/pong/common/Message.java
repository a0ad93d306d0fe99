/*
 * Base of every message: it carries the sender's name and renders as the class's simple name plus
 * that sender, which the log can indent.
 */
package cyroza.pong.common;

import java.io.Serializable;

/**
 * Base of every message sent between client and server.
 */
public class Message implements Serializable, LogFormatable {

  private static final long serialVersionUID = 1L;

  private String sender;


  public String getSender() {
    return sender;
  }


  public void setSender(String sender) {
    this.sender = sender;
  }


  @Override
  public String toString() {
    return this.toString(0);
  }


  public String toString(int s) {
    // s both presizes the buffer and counts the leading spaces: s = 2 on a ConnectMessage from ann
    // gives "  ConnectMessage [sender: ann]".
    StringBuffer sb = new StringBuffer(s);
    for (int x = 0; x < s; x++)
      sb.append(' ');
    sb.append(this.getClass().getSimpleName()).append(" [sender: ").append(sender).append(']');
    return sb.toString();
  }

}

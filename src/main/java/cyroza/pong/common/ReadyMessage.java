package cyroza.pong.common;

/**
 * Sent by a client: state "ready" asks for a game, any other state goes back to the sandbox.
 */
public class ReadyMessage extends Message {

  private static final long serialVersionUID = 1L;

  private String state;


  public String getState() {
    return state;
  }


  public void setState(String state) {
    this.state = state;
  }

}

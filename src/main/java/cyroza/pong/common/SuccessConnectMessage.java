package cyroza.pong.common;

/**
 * Answers a ConnectMessage that was accepted, with the user now logged in.
 */
public class SuccessConnectMessage extends Message {

  private static final long serialVersionUID = 1L;

  private User user;


  public User getUser() {
    return user;
  }


  public void setUser(User user) {
    this.user = user;
  }

}

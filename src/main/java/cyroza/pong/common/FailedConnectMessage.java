package cyroza.pong.common;

/**
 * Answers a ConnectMessage that was refused, with the reason in error.
 */
public class FailedConnectMessage extends Message {

  private static final long serialVersionUID = 1L;

  private String error;


  public String getError() {
    return error;
  }


  public void setError(String error) {
    this.error = error;
  }

}

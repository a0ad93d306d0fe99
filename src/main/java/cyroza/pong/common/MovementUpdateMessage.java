package cyroza.pong.common;

/**
 * Moves the sender's paddle to y.
 */
public class MovementUpdateMessage extends Message {

  private static final long serialVersionUID = 1L;

  private int y;


  public int getY() {
    return y;
  }


  public void setY(int y) {
    this.y = y;
  }

}

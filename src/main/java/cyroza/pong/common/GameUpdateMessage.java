/*
 * Holds one frame of play for the wire: both paddles as Rectangles and the ball as an Ellipse2D.
 * The setters keep the objects given, not copies, so the caller's later changes show through the
 * getters.
 */
package cyroza.pong.common;

import java.awt.Rectangle;
import java.awt.geom.Ellipse2D;

/**
 * Carries both paddles and the ball as they are now.
 */
public class GameUpdateMessage extends Message {

  private static final long serialVersionUID = 1L;

  private Rectangle player1;

  private Rectangle player2;

  private Ellipse2D ball;


  public Rectangle getPlayer1() {
    return player1;
  }


  public void setPlayer1(Rectangle player1) {
    this.player1 = player1;
  }


  public Rectangle getPlayer2() {
    return player2;
  }


  public void setPlayer2(Rectangle player2) {
    this.player2 = player2;
  }


  public Ellipse2D getBall() {
    return ball;
  }


  public void setBall(Ellipse2D ball) {
    this.ball = ball;
  }

}

package cyroza.pong.common;

/**
 * Names the winner of a game, or "tie".
 */
public class GameOverMessage extends Message {

  private static final long serialVersionUID = 1L;

  private String winner;


  public String getWinner() {
    return winner;
  }


  public void setWinner(String winner) {
    this.winner = winner;
  }

}

package cyroza.pong.common;

/**
 * Counts a round down with the scores; an empty message closes the game.
 */
public class RoundStartMessage extends GameUpdateMessage {

  private static final long serialVersionUID = 1L;

  private int score1;

  private int score2;

  private String message;


  public int getScore1() {
    return score1;
  }


  public void setScore1(int score1) {
    this.score1 = score1;
  }


  public int getScore2() {
    return score2;
  }


  public void setScore2(int score2) {
    this.score2 = score2;
  }


  public String getMessage() {
    return message;
  }


  public void setMessage(String message) {
    this.message = message;
  }

}

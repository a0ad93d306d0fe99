package cyroza.pong.common;

/**
 * Tells a player that a game starts: who the opponent is and which player (Player1 or Player2) it is.
 */
public class GameStartMessage extends Message {

  private static final long serialVersionUID = 1L;

  private User opponent;

  private String player;


  public User getOpponent() {
    return opponent;
  }


  public void setOpponent(User opponent) {
    this.opponent = opponent;
  }


  public String getPlayer() {
    return player;
  }


  public void setPlayer(String player) {
    this.player = player;
  }

}

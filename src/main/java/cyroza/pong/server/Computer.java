package cyroza.pong.server;

import java.awt.Rectangle;
import java.util.Random;

import cyroza.pong.common.GameStartMessage;
import cyroza.pong.common.GameUpdateMessage;
import cyroza.pong.common.Message;
import cyroza.pong.common.MovementUpdateMessage;
import cyroza.pong.common.RoundStartMessage;
import cyroza.pong.common.User;

/**
 * Computer-controlled opponent that moves its paddle in response to game updates.
 */
public class Computer extends ServerHandler {

  private Random rand = new Random();
  
  private boolean player1;
  
  /**
   * Accumulated paddle velocity. It persists between updates, so the paddle speeds up for as long
   * as the ball stays above or below it.
   */
  private int dy;

  private int speed;
  
  private int brake;


  /**
   * s is the bound for Random.nextInt, so it must be positive or every game update throws
   * IllegalArgumentException.
   */
  public Computer(Server svr, int s, int b) {
    super(null, svr);
    speed = s;
    brake = b;
  }

  
  @Override
  public boolean canHandle(Message msg) {
    return false;
  }

  
  @Override
  public String getName() {
    return "Computer";
  }
  
  
  @Override
  public User getUser() {
    User u = new User();
    u.setUsername(getName());
    return u;
  }
  
  
  @Override
  public void handleMessage(Message msg) {
    if (getHandlerList() != null)
      this.getHandlerList().handleMessage(msg);
  }
  
  
  /**
   * Overloaded from ServerHandler.  This method will ensure that the computer
   * somewhat intelligently follows the ball and acts either as player1 or
   * player2, as assigned by the game start message.  Note that this sendMessage
   * method does NOT pass the message to a client, as there is none; the resulting
   * movement is handed back to the game instead.
   *  
   * @param msg
   */
  @Override
  public void sendMessage(Message msg) {
    log(2, "Handling ->");
    log(2, msg, 6);
    // round start messages carry no movement to react to
    if (msg instanceof GameUpdateMessage && !(msg instanceof RoundStartMessage)) {
      GameUpdateMessage uMsg = (GameUpdateMessage)msg;
      // Stays false until a GameStartMessage arrives, so until then the computer follows the
      // player2 paddle.
      Rectangle p = player1 ? uMsg.getPlayer1() : uMsg.getPlayer2();
      Rectangle b = new Rectangle();
      b.setFrame(uMsg.getBall().getFrame());
      if (b.y < p.y) { //ball is above the paddle
        // Each update adds a random 0 to speed-1 to the velocity. For example, speed 5 changes dy
        // by 0 to 4.
        dy -= rand.nextInt(this.speed);
      } else if (p.y + p.height < b.y) { //ball is below the paddle
        dy += rand.nextInt(this.speed);
      } else if (p.y + b.height <= b.y || b.y <= p.y + p.height - b.height) {
        // ball level with paddle - slow down
        dy = Math.max(Math.abs(dy) - (this.brake * rand.nextInt(this.speed)), 0) * (int)Math.signum(dy);
      }
      
      MovementUpdateMessage mMsg = new MovementUpdateMessage();
      mMsg.setSender(this.getName());
      // The result is not clamped here. The receiving GameHandler limits the Y it applies.
      mMsg.setY(p.y + dy);
      this.handleMessage(mMsg);
    } else if (msg instanceof GameStartMessage) {
      GameStartMessage sMsg = (GameStartMessage)msg;
      // Any value other than "Player1" makes this the player2 side.
      player1 = "Player1".equals(sMsg.getPlayer());
    }
  }
  
}

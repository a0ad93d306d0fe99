package cyroza.pong.server;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Ellipse2D;
import java.util.Random;

import javax.swing.Timer;

import cyroza.pong.common.GameOverMessage;
import cyroza.pong.common.GameStartMessage;
import cyroza.pong.common.GameUpdateMessage;
import cyroza.pong.common.LogFormatable;
import cyroza.pong.common.Message;
import cyroza.pong.common.MovementUpdateMessage;
import cyroza.pong.common.RoundStartMessage;

/**
 * Runs a single game between two ServerHandlers: moves the ball, tracks
 * scores and sends game state to both players.
 */
public class GameHandler extends ServerHandlerList implements ActionListener, LogFormatable {

  /** used for sending Round Start updates with messages */
  private static final Timer ROUND_START_TIMER;

  /** used for game update sends (to all ServerHandlers in game) */
  private static final Timer GAME_UPDATE_TIMER;

  private static final long serialVersionUID = -358554970772914635L;

  private static final int BOARD_PADDING = 10;

  /** height of playing area in game window, excluding padding */
  private static final int BOARD_HEIGHT = 350;

  /** width of playing area in game window, excluding padding */
  private static final int BOARD_WIDTH = 620;

  /** height of paddle used to reflect ball, for segments see constants below */
  private static final int PADDLE_HEIGHT = 50;

  /** height of paddle section */
  private static final int PADDLE_SECTION = 10;

  /** start of upper paddle section, relative to paddle top-y */
  private static final int PADDLE_SECTION_UPPER = 0;

  /** start of middle paddle section, relative to paddle top-y */
  private static final int PADDLE_SECTION_MIDDLE = PADDLE_SECTION_UPPER
      + PADDLE_SECTION * 2;

  /** start of lower paddle section, relative to paddle top-y */
  private static final int PADDLE_SECTION_LOWER = PADDLE_SECTION_MIDDLE
      + PADDLE_SECTION * 2;

  /** width of paddle used to reflect ball */
  private static final int PADDLE_WIDTH = 10;

  /** size of ball used in pong */
  private static final int BALL_SIZE = 10;

  /** initial paddle1 X coordinate */
  private static final int PADDLE_1_X = BOARD_PADDING;

  /** initial paddle2 X coordinate */
  private static final int PADDLE_2_X = 600;

  /** initial ball X coordinate */
  private static final int BALL_X_INIT = PADDLE_1_X + 295;

  /** initial ball Y coordinate */
  private static final int BALL_Y_INIT = 170;

  /** initial paddle Y coordinate */
  private static final int PADDLE_Y_INIT = 150;

  /** utilized in ball rect computations */
  private static final int PADDLE_MIN_Y = 0;

  /** utilized in ball rect computations */
  private static final int PADDLE_MAX_Y = BOARD_HEIGHT - PADDLE_HEIGHT;

  /** utilized in ball rect computations */
  private static final int BALL_MIN_X = BOARD_PADDING;

  /** utilized in ball rect computations */
  private static final int BALL_MIN_Y = PADDLE_MIN_Y;

  /** utilized in ball rect computations */
  private static final int BALL_MAX_X = 600;

  /** utilized in ball rect computations */
  private static final int BALL_MAX_Y = 340;

  static {
    // The timers are shared by every game and started once at class load. A game ticks only while
    // it is registered as a listener. Round start fires every 1000 ms; updates fire every 33 ms,
    // about 30 per second.
    ROUND_START_TIMER = new Timer(1000, null);
    GAME_UPDATE_TIMER = new Timer(33, null);

    ROUND_START_TIMER.start();
    GAME_UPDATE_TIMER.start();
  }

  private Server server;

  private GameHandlerList list;

  private int score1, score2;

  private Rectangle player1, player2, ballRect;

  private Ellipse2D ball;

  private int dxBall, dyBall;
  
  private Random rand;

  private boolean inPlay;

  private ServerHandler one;

  private ServerHandler two;

  private int msgCount;


  public GameHandler(Server svr) {
    // The current time in milliseconds becomes this game's name.
    super(String.valueOf(System.currentTimeMillis()));
    server = svr;
    rand = new Random();
    ballRect = new Rectangle(BALL_X_INIT, BALL_Y_INIT, BALL_SIZE, BALL_SIZE);
    ball = new Ellipse2D.Double();
    player1 = new Rectangle(PADDLE_1_X, PADDLE_Y_INIT, PADDLE_WIDTH, PADDLE_HEIGHT);
    player2 = new Rectangle(PADDLE_2_X, PADDLE_Y_INIT, PADDLE_WIDTH, PADDLE_HEIGHT);
  }
  
  
  /*
   * (non-Javadoc)
   * 
   * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
   */
  @Override
  public void actionPerformed(ActionEvent event) {
    if (inPlay) {
      // Only Y is clamped, to 0..340 (board height 350 minus ball size 10). X moves freely so
      // scoring can be detected.
      ballRect.setLocation(ballRect.x + this.dxBall, Math.min(Math.max(ballRect.y + this.dyBall, BALL_MIN_Y), BALL_MAX_Y));
      ball.setFrame(ballRect);
      boolean player1Hit = ball.intersects(player1);
      boolean player2Hit = ball.intersects(player2);
      // Reaching the right edge (x >= 600) scores for player1, and the left edge (x <= 10) scores
      // for player2.
      boolean player1Scored = ballRect.x >= BALL_MAX_X;
      boolean player2Scored = ballRect.x <= BALL_MIN_X;
      // A paddle hit in the same tick takes precedence over a score.
      if (!player1Hit && !player2Hit && (player1Scored || player2Scored)) {
        if (player1Scored)
          score1++;
        if (player2Scored)
          score2++;
        roundStart();
      } else {
        if (player1Hit || player2Hit) {
          // Reversed before the section checks, so the middle-section speedup keeps the new
          // direction.
          this.dxBall = -this.dxBall;
          int px = player1Hit ? player1.x : player2.x;
          int py = player1Hit ? player1.y : player2.y;
          // The sections start at py+0, py+20 and py+40 and are 10 high each. Hits on rows 10-19
          // and 30-39 leave dyBall unchanged.
          Rectangle upper = new Rectangle(px, py + PADDLE_SECTION_UPPER, PADDLE_SECTION, PADDLE_SECTION);
          Rectangle middle = new Rectangle(px, py + PADDLE_SECTION_MIDDLE, PADDLE_SECTION, PADDLE_SECTION);
          Rectangle lower = new Rectangle(px, py + PADDLE_SECTION_LOWER, PADDLE_SECTION, PADDLE_SECTION);
          if (ball.intersects(middle)) {
            // The vertical speed drops by one, down to 0. Example: dyBall 5 becomes 4, dxBall -8
            // becomes -9.
            this.dyBall = Math.max(Math.abs(this.dyBall) - 1, 0) * (int)Math.signum(dyBall);
            this.dxBall = (Math.abs(this.dxBall) + 1) * (int)Math.signum(dxBall);
          } else if (ball.intersects(upper)) {
            // Adds 2 whichever way the ball was moving vertically.
            this.dyBall += 2;
          } else if (ball.intersects(lower)) {
            this.dyBall -= 2;
          }
        }
        // Works because the clamp above puts the ball exactly on 0 or 340 at the edges.
        if (ballRect.y == BALL_MIN_Y || ballRect.y == BALL_MAX_Y)
          this.dyBall = -this.dyBall;
        sendGameState(new GameUpdateMessage());
      }
    } else {
      // Countdown: msgCount goes 3, 2, 1, one message per second. The ball is launched when it
      // reaches 0.
      RoundStartMessage msg = new RoundStartMessage();
      msg.setScore1(this.score1);
      msg.setScore2(this.score2);
      msg.setMessage(String.valueOf(msgCount));
      sendGameState(msg);
      msgCount--;
      if (msgCount == 0) {
        // dxBall is in 6..15 and dyBall in 3..15, each given a random sign.
        this.dxBall = rand.nextInt(10) + 6;
        if (rand.nextBoolean())
          this.dxBall = -this.dxBall;
        this.dyBall = rand.nextInt(13) + 3;
        if (rand.nextBoolean())
          this.dyBall = -this.dyBall;
        // Moves this game from the countdown timer to the update timer.
        GAME_UPDATE_TIMER.addActionListener(this);
        ROUND_START_TIMER.removeActionListener(this);
        inPlay = true;
      }
    }
  }


  @Override
  public boolean canHandle(Message msg) {
    return msg instanceof MovementUpdateMessage;
  }


  /**
   * Applies a paddle movement from one of the players while the ball is in play
   * 
   * @param msg the movement message
   */
  @Override
  public synchronized void handleMessage(Message msg) {
    if (inPlay && this.canHandle(msg)) {
      MovementUpdateMessage mum = (MovementUpdateMessage) msg;
      // Paddle top is limited to 0..300 (board height 350 minus paddle height 50).
      int y = Math.max(Math.min(mum.getY(), PADDLE_MAX_Y), PADDLE_MIN_Y);
      // Only player one's name is matched. Any other sender moves paddle two.
      if (one.getName().equals(mum.getSender()))
        player1.setLocation(PADDLE_1_X, y);
      else
        this.player2.setLocation(PADDLE_2_X, y);
    }
  }

  /** count down */
  private void roundStart() {
    this.inPlay = false;
    this.ballRect.setLocation(BALL_X_INIT, BALL_Y_INIT);
    this.ball.setFrame(ballRect);
    this.player1.setLocation(PADDLE_1_X, PADDLE_Y_INIT);
    this.player2.setLocation(PADDLE_2_X, PADDLE_Y_INIT);
    // The game ends when it no longer has exactly two handlers or a score reaches 10.
    if (this.size() != 2 || score1 >= 10 || score2 >= 10) {
      ROUND_START_TIMER.removeActionListener(this);
      GAME_UPDATE_TIMER.removeActionListener(this);
      RoundStartMessage sMsg = new RoundStartMessage();
      sMsg.setScore1(this.score1);
      sMsg.setScore2(this.score2);
      // A final RoundStartMessage with an empty message carries the closing score.
      sMsg.setMessage("");
      sendGameState(sMsg);
      GameOverMessage oMsg = new GameOverMessage();
      oMsg.setSender("Server");
      oMsg.setWinner(score1 == score2 ? "tie" : score1 > score2 ? one.getName() : two.getName());
      sendToAll(oMsg);
      // Removes this game from the server and detaches it from its list. After this, server is
      // null, and any further roundStart would fail.
      server.removeGameHandler(server.getGameHandler(this.getName()));
      this.setHandlerList(null);
      this.server = null;
    } else {
      msgCount = 3;
      GAME_UPDATE_TIMER.removeActionListener(this);
      ROUND_START_TIMER.addActionListener(this);
    }
  }


  private synchronized void sendGameState(GameUpdateMessage msg) {
    msg.setSender("Server");
    // The paddles are cloned so later moves do not alter a message that has already been built.
    msg.setPlayer1((Rectangle) this.player1.clone());
    msg.setPlayer2((Rectangle) this.player2.clone());
    msg.setBall(this.ball);
    sendToAll(msg);
  }


  public synchronized void setHandlerList(GameHandlerList ghl) {
    // Leaves the previous list before switching. Passing null only detaches.
    if (list != null) this.list.remove(this);
    list = ghl;
  }


  public void startGame() {
    // Requires two handlers. Index 0 becomes Player1.
    this.one = this.get(0);
    this.two = this.get(1);
    GameStartMessage sMsg1 = new GameStartMessage();
    sMsg1.setSender("Server");
    sMsg1.setOpponent(two.getUser());
    sMsg1.setPlayer("Player1");
    GameStartMessage sMsg2 = new GameStartMessage();
    sMsg2.setSender("Server");
    sMsg2.setOpponent(one.getUser());
    sMsg2.setPlayer("Player2");
    this.one.sendMessage(sMsg1);
    this.two.sendMessage(sMsg2);
    this.roundStart();
  }

  
  @Override
  public String toString() {
    return this.toString(0);
  }
  

  @Override
  public String toString(int s) {
    // Builds an indent of s spaces that prefixes every line.
    StringBuffer sb = new StringBuffer(s);
    for (int x = 0; x < s; x++)
      sb.append(' ');
    String spacer = sb.toString();
    sb = new StringBuffer();
    sb.append(spacer).append(this.getClass().getSimpleName()).append(" [\n");
    sb.append(spacer).append("  Name: ").append(this.getName()).append('\n');
    sb.append(spacer).append("  In Play: ");
    if (this.inPlay) sb.append("yes"); else sb.append("no");
    sb.append('\n');
    sb.append(spacer).append("  List: ");
    if (list != null)
      sb.append(list.getName()).append('\n');
    else
      sb.append("null\n");
    sb.append(spacer).append("  Handlers:");
    if (this.size() == 0) {
      sb.append(spacer).append(" none\n");
    } else {
      sb.append('\n');
      for (ServerHandler sh : this) {
        sb.append(sh.toString(s + 4)).append('\n');
      }
    }
    sb.append(spacer).append(']');
    return sb.toString();
  }

}

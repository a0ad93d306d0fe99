/*
 * Runs the pong server as a separate JVM and drives it end to end: each test picks a port, starts
 * the process with -p and -d, and matches its console output with regular expressions. Client
 * objects speak the object-stream protocol to it. Each Client's reader thread queues what arrives,
 * and next skips messages until one of the wanted type and condition turns up or time runs out.
 */
package cyroza.pong.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import cyroza.pong.common.ConnectMessage;
import cyroza.pong.common.DisconnectMessage;
import cyroza.pong.common.FailedConnectMessage;
import cyroza.pong.common.GameOverMessage;
import cyroza.pong.common.GameStartMessage;
import cyroza.pong.common.GameUpdateMessage;
import cyroza.pong.common.Message;
import cyroza.pong.common.MovementUpdateMessage;
import cyroza.pong.common.ReadyMessage;
import cyroza.pong.common.ReturnMessage;
import cyroza.pong.common.RoundStartMessage;
import cyroza.pong.common.SuccessConnectMessage;

/**
 * Each test starts the real server as a user does, in its own working directory under
 * target/jobs on a free port, and talks to it over loopback as a client does.
 */
class ServerTest {

  /** put in a client's queue when the server closes the connection */
  private static final Message CLOSED = new Message();

  /**
   * Appended by the output reader thread and read by await on the test thread; StringBuffer's
   * locking keeps the two apart.
   */
  private final StringBuffer output = new StringBuffer();

  /**
   * End of the last await match; later awaits search only past it, so one log line never satisfies
   * two awaits.
   */
  private int outputPos;

  private int port;

  private Process server;


  @AfterEach
  void stopServer() {
    // Null when a test fails before starting anything; the process is killed so it does not
    // outlive the test.
    if (server != null)
      server.destroyForcibly();
  }


  @Test
  void startsAndWritesTheDefaultSettings() throws Exception {
    startServer("start", null, 2);
    java.util.Properties written = new java.util.Properties();
    try (Reader r = Files.newBufferedReader(Paths.get("target/jobs/start/pong-server.properties"))) {
      written.load(r);
    }
    // port.prop is expected at 194 although -p chose another port, so the -p value is not written
    // back; start deleted any old file, so these are defaults.
    assertEquals(Map.of("debug.prop", "2", "port.prop", "194", "wait.prop", "15", "speed.prop", "5",
        "brake.prop", "2"), written);
  }


  @Test
  void helpExitsZeroAndABusyPortExitsNonZero() throws Exception {
    Process help = start("help", null, "-h");
    assertTrue(help.waitFor(20, TimeUnit.SECONDS));
    assertEquals(0, help.exitValue());
    await("Help for Pong Server");
    // Holding this socket open keeps the port busy, so the server cannot bind it and must exit
    // non-zero; the try closes it afterwards.
    try (ServerSocket busy = new ServerSocket(0)) {
      port = busy.getLocalPort();
      Process failed = start("busy", null, "-p", String.valueOf(port));
      assertTrue(failed.waitFor(20, TimeUnit.SECONDS));
      assertNotEquals(0, failed.exitValue());
      await("Could not listen on port " + port + "\\.  Fatal error\\.");
    }
  }


  @Test
  void logsInAndRefusesANameInUse() throws Exception {
    startServer("login", null, 3);
    login("ann");
    // \\s+ spans the line break and indentation between the user line and its list in the level 3
    // log.
    await("User: ann\\s+List: Sandbox");
    Client other = new Client("ann");
    other.send(new ConnectMessage());
    assertEquals("dup.username", other.next(FailedConnectMessage.class).getError());
    // The same connection retries under a new name; send stamps the current name on each message.
    other.name = "bob";
    other.send(new ConnectMessage());
    assertEquals("bob", other.next(SuccessConnectMessage.class).getUser().getUsername());
  }


  @Test
  void readyMovesToReadyToPlayAndAnyOtherStateBack() throws Exception {
    startServer("ready", null, 3);
    Client ann = login("ann");
    ann.ready("ready");
    await("User: ann\\s+List: Ready To Play");
    ann.ready("later");
    await("User: ann\\s+List: Sandbox");
  }


  @Test
  void twoReadyPlayersArePairedCountedDownAndSentTheGame() throws Exception {
    startServer("pair", null, 2);
    Client ann = login("ann");
    Client bob = login("bob");
    ann.ready("ready");
    bob.ready("ready");
    GameStartMessage toAnn = ann.next(GameStartMessage.class);
    GameStartMessage toBob = bob.next(GameStartMessage.class);
    assertEquals("bob", toAnn.getOpponent().getUsername());
    assertEquals("ann", toBob.getOpponent().getUsername());
    // Which side each player gets is not fixed, so only the pair of roles is checked.
    assertEquals(Set.of("Player1", "Player2"), Set.of(toAnn.getPlayer(), toBob.getPlayer()));
    long start = 0;
    for (String count : new String[] { "3", "2", "1" }) {
      RoundStartMessage round = ann.next(RoundStartMessage.class);
      assertEquals(count, round.getMessage());
      assertEquals(0, round.getScore1() + round.getScore2());
      // The clock starts at the first count received, so for counts at 0, 1000 and 2000 ms the gap
      // is 2000, above the 1500 bound that allows for delay.
      if (start == 0)
        start = System.currentTimeMillis();
    }
    assertTrue(System.currentTimeMillis() - start > 1500, "the countdown is one second a step");
    // Two in-play updates with different ball x show that the ball moves.
    double x = ann.next(GameUpdateMessage.class, 5, ServerTest::inPlay).getBall().getX();
    assertNotEquals(x, ann.next(GameUpdateMessage.class, 5, ServerTest::inPlay).getBall().getX());
  }


  @Test
  void movementMovesTheSendersPaddleClampedTo0To300() throws Exception {
    startServer("move", null, 2);
    Client ann = login("ann");
    Client bob = login("bob");
    ann.ready("ready");
    bob.ready("ready");
    boolean annIsOne = "Player1".equals(ann.next(GameStartMessage.class).getPlayer());
    ann.next(GameUpdateMessage.class, 10, ServerTest::inPlay);
    ann.move(1000);
    // 1000 is expected to be clamped to 300; the wait skips updates sent before the move took
    // effect.
    ann.next(GameUpdateMessage.class, 5, u -> (annIsOne ? u.getPlayer1() : u.getPlayer2()).y == 300);
    ann.move(-40);
    ann.next(GameUpdateMessage.class, 5, u -> (annIsOne ? u.getPlayer1() : u.getPlayer2()).y == 0);
  }


  @Test
  void scoresUpToTenThenGameOverAndTheGameLeavesGamesInProgress() throws Exception {
    startServer("score", null, 3);
    Client ann = login("ann");
    Client bob = login("bob");
    // Both paddles move out of the ball's way, so each rally is meant to end in a point.
    ann.dodge = bob.dodge = true;
    ann.ready("ready");
    bob.ready("ready");
    String one = "Player1".equals(ann.next(GameStartMessage.class).getPlayer()) ? "ann" : "bob";
    await("Games in Progress\\s+Handlers:\\s+GameHandler");
    int score1 = 0, score2 = 0;
    double lastX = 0;
    while (true) {
      GameUpdateMessage update = ann.next(GameUpdateMessage.class, 10, u -> true);
      if (!(update instanceof RoundStartMessage)) {
        lastX = update.getBall().getX();
        continue;
      }
      RoundStartMessage round = (RoundStartMessage) update;
      // A changed score sum means a point was scored; the countdown steps of one round repeat the
      // same scores and are skipped.
      if (round.getScore1() + round.getScore2() != score1 + score2) {
        // the ball passed the right side (x >= 600): a point for Player1; the left: for Player2
        score1 += lastX > 300 ? 1 : 0;
        // Exactly one score rises per point: lastX 590 adds 1 to score1 and 0 here, lastX 8 adds 0
        // and 1.
        score2 += lastX > 300 ? 0 : 1;
        assertEquals(List.of(score1, score2), List.of(round.getScore1(), round.getScore2()));
      }
      // Any count text keeps the loop going; the empty one comes after the deciding point.
      if ("".equals(round.getMessage()))
        break;
    }
    assertEquals(10, Math.max(score1, score2));
    String two = one.equals("ann") ? "bob" : "ann";
    String winner = score1 == 10 ? one : two;
    assertEquals(winner, ann.next(GameOverMessage.class).getWinner());
    assertEquals(winner, bob.next(GameOverMessage.class).getWinner());
    ann.send(new ReturnMessage());
    // The test expects the game's handler gone once ann returns.
    await("Games in Progress\\s+Handlers: none");
  }


  @Test
  void aLonePlayerPlaysTheComputerWhosePaddleMoves() throws Exception {
    // wait.prop=1 replaces the default 15, so a lone ready player is given the computer sooner.
    startServer("computer", "wait.prop=1\n", 2);
    Client ann = login("ann");
    ann.ready("ready");
    GameStartMessage start = ann.next(GameStartMessage.class);
    assertEquals("Computer", start.getOpponent().getUsername());
    assertEquals("Player1", start.getPlayer());
    // Passes only after an in-play update shows Player2's paddle away from y 150, within 30
    // seconds.
    ann.next(GameUpdateMessage.class, 30, u -> inPlay(u) && u.getPlayer2().y != 150);
  }


  @Test
  void returnsToTheSandboxAfterAGameAndPlaysAgain() throws Exception {
    startServer("return", "wait.prop=1\n", 3);
    Client ann = login("ann");
    Client bob = login("bob");
    ann.ready("ready");
    bob.ready("ready");
    ann.next(GameStartMessage.class);
    await("Games in Progress\\s+Handlers:\\s+GameHandler");
    // bob leaves the game, which ends at the next point
    bob.socket.close();
    ann.next(GameOverMessage.class, 60, m -> true);
    ann.send(new ReturnMessage());
    await("User: ann\\s+List: Sandbox");
    ann.ready("ready");
    assertEquals("Computer", ann.next(GameStartMessage.class).getOpponent().getUsername());
  }


  @Test
  void leavingOrClosingTheConnectionFreesTheName() throws Exception {
    startServer("leave", null, 3);
    login("ann").socket.close();
    // The log first shows ann in the sandbox, then the sandbox with no handlers once the closed
    // connection is noticed.
    await("User: ann\\s+List: Sandbox");
    await("Name: Sandbox\\s+Handlers: none");
    Client again = login("ann");
    again.send(new DisconnectMessage());
    // The server is expected to close the connection, which the reader turns into CLOSED.
    again.next(Message.class, 10, m -> m == CLOSED);
    login("ann");
  }


  @Test
  void levelOneLogsStartAndConnectionsButNoLists() throws Exception {
    startServer("level", null, 1);
    login("ann");
    await("Connection to 127\\.0\\.0\\.1 on \\d+ setup");
    // Gives later output half a second to arrive before checking that no list was printed.
    Thread.sleep(500);
    assertFalse(output.toString().contains("Sandbox"), output.toString());
  }


  private static boolean inPlay(GameUpdateMessage u) {
    return !(u instanceof RoundStartMessage);
  }


  /** starts the server with the settings file text props (none when null) in target/jobs/dir */
  private Process start(String dir, String props, String... args) throws Exception {
    Path wd = Paths.get("target", "jobs", dir);
    Files.createDirectories(wd);
    // Deleting a file left by an earlier run makes the server start from its defaults unless props
    // supplies one.
    Files.deleteIfExists(wd.resolve("pong-server.properties"));
    if (props != null)
      Files.writeString(wd.resolve("pong-server.properties"), props);
    // Uses the Java installation running the tests, headless, with the compiled main classes as
    // classpath.
    List<String> cmd = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
        "-Djava.awt.headless=true", "-cp", Paths.get("target", "classes").toAbsolutePath().toString(),
        "cyroza.pong.server.Server"));
    cmd.addAll(List.of(args));
    // stderr is merged into stdout so stack traces and fatal errors reach output too.
    server = new ProcessBuilder(cmd).directory(wd.toFile()).redirectErrorStream(true).start();
    BufferedReader lines = new BufferedReader(new InputStreamReader(server.getInputStream()));
    // lines() ends when the process closes its output; the daemon flag keeps this thread from
    // holding the test JVM open.
    Thread reader = new Thread(() -> lines.lines().forEach(line -> output.append(line).append('\n')));
    reader.setDaemon(true);
    reader.start();
    return server;
  }


  private void startServer(String dir, String props, int level) throws Exception {
    // Binding port 0 lets the system pick a free port; the socket is closed before the server
    // starts so the server can take it.
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    start(dir, props, "-p", String.valueOf(port), "-d", String.valueOf(level));
    await("Status: started");
    await("Listening on port " + port);
  }


  /** waits for regex in the server's output after the last match */
  private void await(String regex) throws InterruptedException {
    Matcher m = Pattern.compile(regex).matcher("");
    // 400 tries 50 ms apart give the server about 20 seconds.
    for (int i = 0; i < 400; i++) {
      m.reset(output.toString());
      if (m.find(outputPos)) {
        outputPos = m.end();
        return;
      }
      Thread.sleep(50);
    }
    fail("no '" + regex + "' in the server's output:\n" + output);
  }


  private Client login(String name) throws Exception {
    Client c = new Client(name);
    c.send(new ConnectMessage());
    assertEquals(name, c.next(SuccessConnectMessage.class).getUser().getUsername());
    return c;
  }


  private class Client {

    String name;

    final Socket socket;

    final ObjectOutputStream out;

    final BlockingQueue<Message> received = new LinkedBlockingQueue<>();

    /** answers every update by moving the paddle out of the ball's way */
    volatile boolean dodge;

    Client(String name) throws Exception {
      this.name = name;
      socket = new Socket(InetAddress.getLoopbackAddress(), port);
      out = new ObjectOutputStream(socket.getOutputStream());
      // Flushing the header first lets the server open its input stream; the ObjectInputStream
      // constructor below then blocks until the server's header arrives.
      out.flush();
      ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
      Thread reader = new Thread(() -> {
        try {
          while (true) {
            Message m = (Message) in.readObject();
            // Dodging replies from the reader thread itself: ball y 100 sends the paddle to 300, y
            // 200 sends it to 0.
            if (dodge && m instanceof GameUpdateMessage && inPlay((GameUpdateMessage) m))
              move(((GameUpdateMessage) m).getBall().getY() < 175 ? 300 : 0);
            received.add(m);
          }
        } catch (Exception e) {
          // Any read failure, including the server closing the socket, ends the thread and queues
          // CLOSED once.
          received.add(CLOSED);
        }
      });
      reader.setDaemon(true);
      reader.start();
    }

    /**
     * Synchronized because the reader thread sends dodge moves while the test thread sends its own
     * messages.
     */
    synchronized void send(Message m) throws Exception {
      m.setSender(name);
      out.writeObject(m);
      out.flush();
    }

    void ready(String state) throws Exception {
      ReadyMessage m = new ReadyMessage();
      m.setState(state);
      send(m);
    }

    void move(int y) throws Exception {
      MovementUpdateMessage m = new MovementUpdateMessage();
      m.setY(y);
      send(m);
    }

    <T extends Message> T next(Class<T> type) throws InterruptedException {
      return next(type, 20, m -> true);
    }

    /** the next message of the type that meets cond, skipping the others */
    <T extends Message> T next(Class<T> type, int seconds, Predicate<T> cond) throws InterruptedException {
      // One deadline covers the whole search, so skipped messages use up the same time.
      long end = System.currentTimeMillis() + seconds * 1000L;
      while (true) {
        // Skipped messages leave the queue for good; once the deadline has passed, poll returns at
        // once.
        Message m = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
        assertNotNull(m, name + " got no fitting " + type.getSimpleName());
        if (type.isInstance(m) && cond.test(type.cast(m)))
          return type.cast(m);
      }
    }

  }

}

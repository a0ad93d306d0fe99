/*
 * Starts the pong server: the constructor reads startup properties, lets command-line flag/value
 * pairs override the debug level and port, builds the player lists and the game list, starts a
 * Monitor thread, then loops forever accepting sockets, each handed to a new ServerHandler.
 * Handlers register themselves through transferToSandbox or transferToReady, which also index them
 * by name. Every two seconds the Monitor pairs ready players into a GameHandler, or gives a lone
 * waiting player a Computer opponent once enough passes have gone by. The synchronized list
 * methods share the Server's lock, while the Monitor guards its game list additions with the
 * list's own lock.
 */
package cyroza.pong.server;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import cyroza.pong.common.LogFormatable;
import cyroza.pong.common.Logger;
import cyroza.pong.common.LoggerImpl;
import cyroza.pong.common.Message;
import cyroza.pong.common.User;

/**
 * Pong server: accepts connections and pairs ready players into games.
 */
public class Server implements Logger {

  private ServerSocket socket;

  /**
   * Field defaults are overwritten by the property values in the constructor.
   */
  private int debugLvl = 2;

  private int port = 194;
  
  /**
   * Counted in Monitor passes of two seconds each; since the test is passes > waitFor, a value of
   * 15 means a lone player is matched on the 16th pass, about 32 seconds.
   */
  private int waitFor = 15;
  
  private int compSpeed = 5;
  
  private int compBrake = 2;

  private Logger logger;

  private ServerProperties props = new ServerProperties();
  
  /**
   * Sandbox and ready hold handlers by role; the everyone map indexes the same handlers by name
   * for lookups.
   */
  private ServerHandlerList sandbox;

  private ServerHandlerList ready;

  /** dictionary of all players by name */
  private Map<String, ServerHandler> everyone;
  
  private GameHandlerList closed;

  private Monitor monitor;


  public Server(String[] args) {

    // process startup properties
    debugLvl = Integer.parseInt(props.getProperty(ServerProperties.SERVER_DEBUG_PROP));
    port = Integer.parseInt(props.getProperty(ServerProperties.SERVER_PORT_PROP));
    waitFor = Integer.parseInt(props.getProperty(ServerProperties.WAIT_FOR_PROP));
    compSpeed = Integer.parseInt(props.getProperty(ServerProperties.COMP_SPEED_PROP));
    compBrake = Integer.parseInt(props.getProperty(ServerProperties.COMP_BRAKE_PROP));
    
    // process any arguments
    for (int x = 0; x < args.length; x = x + 2) {
      // Arguments are read as flag/value pairs, so x advances by 2; a missing or non-numeric value
      // throws inside the try and the default is used instead.
      String arg = args[x].toLowerCase();
      if (arg.equals("-h") || arg.equals("--help")) {
        this.printHelp();
        System.exit(0);
      } else if (arg.startsWith("-d")) {
        try {
          debugLvl = Integer.parseInt(args[x + 1]);
        } catch (Exception e) {
          debugLvl = 2;
        }
      } else if (arg.startsWith("-p")) {
        try {
          port = Integer.parseInt(args[x + 1]);
        } catch (Exception e) {
          port = 194;
        }
      }
    }

    // initialize logger
    logger = new LoggerImpl("pong-server", debugLvl);

    // initialize all/ready lists
    sandbox = new ServerHandlerList("Sandbox");
    ready = new ServerHandlerList("Ready To Play");
    everyone = new HashMap<String, ServerHandler>();
    
    closed = new GameHandlerList("Games in Progress");

    // set name of main thread
    Thread.currentThread().setName("Pong Server");

    // initialize monitor and start thread
    monitor = new Monitor();
    monitor.start();

    // begin listening for connections
    try {
      socket = new ServerSocket(port);
      log(1, "Status: started");
      log(1, "Listening on port " + port);
      // The accept loop never ends, so this constructor, and main with it, does not return while
      // the server runs.
      while (true) {
        try {
          new ServerHandler(this.socket.accept(), this);
        } catch (Exception e) {
          this.log(2, "IOException on socket.accept(), drop and continue");
        }
      }
    } catch (Exception e) {
      log(1, "Could not listen on port " + port + ".  Fatal error.");
      System.exit(-1);
      log(1, "Status -  stoped");
    }
  }

  
  /**
   * Built with the configured speed and brake, which drive how far its paddle moves and slows on
   * each update.
   */
  public ServerHandler createComputer() {
    return new Computer(this, this.compSpeed, this.compBrake);
  }


  /**
   * Returns new GameHandler attached to the Server instance to which it belongs
   */
  private GameHandler createGameHandler() {
    return new GameHandler(this);
  }


  public synchronized GameHandler getGameHandler(String name) {
    return this.closed.get(name);
  }


  public int getLevel() {
    return logger.getLevel();
  }


  public synchronized ServerHandler getServerHandler(String name) {
    return this.everyone.get(name);
  }
  

  public synchronized void log(int lvl, LogFormatable lf) {
    logger.log(lvl, lf);
  }


  public synchronized void log(int lvl, LogFormatable lf, int s) {
    logger.log(lvl, lf, s);
  }


  public synchronized void log(int lvl, Object o) {
    logger.log(lvl, o);
  }


  public synchronized void log(int lvl, String s) {
    logger.log(lvl, s);
  }


  public synchronized void log(int lvl, Exception e) {
    logger.log(lvl, e);
  }


  public static void main(String[] args) {
    new Server(args);
  }


  private void printHelp() {
    System.out.println("");
    System.out.println("Help for Pong Server");
    System.out.println("  -d  start server in debug mode");
    System.out.println("  -h  generate this help");
    System.out.println("  -f  read server properties from file");
    System.out.println("");
  }

  
  public synchronized void removeGameHandler(GameHandler gh) {
    // Removal matches by equals through Dictionary.remove, then the lists are logged again.
    this.closed.remove(gh);
    this.updateUserList();
  }
  

  public synchronized void removeServerHandler(ServerHandler sh) {
    // A handler is removed from both lists, since it may sit in either.
    this.sandbox.remove(sh);
    this.ready.remove(sh);
    if (sh != null)
      this.everyone.remove(sh.getName());
    this.updateUserList();
  }
  
  
  public synchronized void sendToAll(Message msg) {
    this.sandbox.sendToAll(msg);
    this.ready.sendToAll(msg);
  }

  
  public void setLevel(int lvl) {
    // the level is fixed once the server has started
  }

  
  public synchronized void sendToAllExcept(Message msg, User u) {
    this.sandbox.sendToAllExcept(msg, u);
    this.ready.sendToAllExcept(msg, u);
  }
  

  public synchronized void transferToReady(ServerHandler sh) {
    this.ready.add(sh);
    // Keyed by name, so a handler with a name already in the map replaces the earlier entry.
    everyone.put(sh.getName(), sh);
    this.updateUserList();
  }


  public synchronized void transferToSandbox(ServerHandler sh) {
    this.sandbox.add(sh);
    everyone.put(sh.getName(), sh);
    this.updateUserList();
  }


  protected void updateUserList() {
    // All three lists are dumped at level 3 after each change.
    this.log(3, this.sandbox);
    this.log(3, this.ready);
    this.log(3, this.closed);
  }


  private class Monitor extends Thread {
    
    private Random rand;
    
    private int passes;
    
    public Monitor() {
      super("Monitor");
      rand = new Random();
    }
    
    @Override
    public void run() {
      while (true) {
        try {
          sleep(2000);
          if (ready.size() > 1) {
            GameHandler gh = createGameHandler();
            // Both players are picked from the ready list by independent random indexes.
            gh.add(ready.get(rand.nextInt(ready.size())));
            gh.add(ready.get(rand.nextInt(ready.size())));
            synchronized(closed) {
              // Adding the game also links it to this list, so it can remove itself when it
              // finishes.
              closed.add(gh);
              updateUserList();
            }
            gh.startGame();
            // Any game start resets the lone-player wait.
            passes = 0;
          } else if (ready.size() == 1) {
            passes++;
            if (passes > waitFor) {
              GameHandler gh = createGameHandler();
              // With one player waiting, the only entry is at index 0 and the second slot goes to
              // a Computer.
              gh.add(ready.get(0));
              gh.add(createComputer());
              synchronized(closed) {
                closed.add(gh);
                updateUserList();
              }
              gh.startGame();
              passes = 0;
            }
          }
        } catch (Exception e) {
          // Any failure during a pass is logged at level 2 and the loop carries on with the next
          // pass.
          log(2, e);
        }
      }
    }
  
  }
  
  
}

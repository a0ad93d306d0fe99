/*
 * Holds the running GameHandler games keyed by each game's name, so the server can look a game up
 * with get(name), and ties each added game back to this list through setHandlerList. The toString
 * methods render the list name and every game as an indented block for the logger.
 */
package cyroza.pong.server;

import cyroza.pong.common.LogFormatable;

/**
 * Named collection of running games.
 */
public class GameHandlerList extends Dictionary<GameHandler> implements LogFormatable {

  private static final long serialVersionUID = -5393141893060402177L;
  
  private String listName;
  
  public GameHandlerList() {
    this("unknown");
  }
  
  
  /** creates new GameHandlerList with name  */
  public GameHandlerList(String name) {
    this.listName = name;
  }
  

  @Override
  public boolean add(GameHandler gh) {
    // Dictionary.add keys the game by getId, so a game with a name already present replaces the
    // stored one.
    boolean b = super.add(gh);
    // Linking back lets the game call setHandlerList(null) when it ends, which takes it out of the
    // list it was linked to.
    gh.setHandlerList(this);
    return b;
  }


  /**
   * Games are keyed by name, the way the server looks them up.
   */
  @Override
  protected String getId(GameHandler gh) {
    // A null game gets a null key rather than the text that String.valueOf would give.
    return (gh != null ? gh.getName() : null);
  }


  public String getName() {
    return listName;
  }
  
  
  @Override
  public String toString() {
    return this.toString(0);
  }
  
  
  public String toString(int s) {
    // Builds a prefix of s spaces; nested games are printed with s + 4, so each level is indented
    // four more.
    StringBuffer sb = new StringBuffer(s);
    for (int x = 0; x < s; x++)
      sb.append(' ');
    String spacer = sb.toString();
    sb = new StringBuffer();
    sb.append(spacer).append(this.getClass().getSimpleName()).append(" [\n");
    sb.append(spacer).append("  Name: ").append(this.getName()).append('\n');
    sb.append(spacer).append("  Handlers:");
    if (this.size() == 0) {
      sb.append(spacer).append(" none\n");
    } else {
      sb.append('\n');
      for (GameHandler gh : this) {
        sb.append(gh.toString(s + 4)).append('\n');
      }
    }
    sb.append(spacer).append(']');
    return sb.toString();
  }

}

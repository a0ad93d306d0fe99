package cyroza.pong.common;

/**
 * Writes entries whose level is at or below the logger's level.
 */
public interface Logger {

  public int getLevel();

  public void setLevel(int lvl);

  public void log(int lvl, LogFormatable lf);

  public void log(int lvl, LogFormatable lf, int s);

  public void log(int lvl, Object o);

  public void log(int lvl, String s);

  public void log(int lvl, Exception e);

}

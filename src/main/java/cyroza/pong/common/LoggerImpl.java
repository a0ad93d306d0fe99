package cyroza.pong.common;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Logger writing to standard output, each entry marked with the logger's name.
 */
public class LoggerImpl implements Logger {

  private String name;

  private int level;


  public LoggerImpl(String name, int level) {
    this.name = name;
    this.level = level;
  }


  public int getLevel() {
    return level;
  }


  public void setLevel(int lvl) {
    level = lvl;
  }


  public void log(int lvl, LogFormatable lf) {
    log(lvl, lf, 0);
  }


  public void log(int lvl, LogFormatable lf, int s) {
    // The text is only built when the entry is written.
    if (lvl <= level)
      log(lvl, lf.toString(s));
  }


  public void log(int lvl, Object o) {
    log(lvl, String.valueOf(o));
  }


  public synchronized void log(int lvl, String s) {
    if (lvl <= level)
      System.out.println("[" + name + "] " + s);
  }


  public void log(int lvl, Exception e) {
    StringWriter sw = new StringWriter();
    e.printStackTrace(new PrintWriter(sw));
    log(lvl, sw.toString());
  }

}

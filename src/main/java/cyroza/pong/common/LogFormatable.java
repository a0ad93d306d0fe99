package cyroza.pong.common;

/**
 * Anything that can be written to the log as indented text.
 */
public interface LogFormatable {

  /**
   * Returns the text with every line indented by s spaces.
   */
  public String toString(int s);

}

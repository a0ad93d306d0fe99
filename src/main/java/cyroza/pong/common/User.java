package cyroza.pong.common;

import java.io.Serializable;
import java.util.Objects;

/**
 * A player. Users cross the wire as copies, so two users are equal when their names are.
 */
public class User implements Serializable {

  private static final long serialVersionUID = 1L;

  private String username;


  public String getUsername() {
    return username;
  }


  public void setUsername(String username) {
    this.username = username;
  }


  @Override
  public boolean equals(Object o) {
    return o instanceof User && Objects.equals(username, ((User) o).username);
  }


  @Override
  public int hashCode() {
    return Objects.hashCode(username);
  }

}

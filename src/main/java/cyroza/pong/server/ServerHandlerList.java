/*
 * Named group of server handlers held in a Dictionary whose id for each handler is its name.
 * Adding a handler also makes this its current list, which removes it from any previous list.
 * Messages can be broadcast to all members or to all but one user.
 */
package cyroza.pong.server;

import cyroza.pong.common.LogFormatable;
import cyroza.pong.common.Message;
import cyroza.pong.common.MessageHandler;
import cyroza.pong.common.User;

public class ServerHandlerList extends Dictionary<ServerHandler> 
  implements LogFormatable , MessageHandler 
{
  private static final long serialVersionUID = 4746440094170806131L;
  private String listName;
  
  public ServerHandlerList(String name) {
    this.listName = name;
  }
  
  public boolean add(ServerHandler sh) {
    // setHandlerList runs whatever super.add returns.
    boolean b = super.add(sh);
    sh.setHandlerList(this);
    return b;
  }
  
  public boolean canHandle(Message msg) {
    // Claims no message type.
    return false;
  }

  protected String getId(ServerHandler sh) {
    // The id is the username, or "unknown" before the handler has connected.
    return (sh != null ? sh.getName() : null);
  }
  
  public String getName() { return this.listName; }

  
  public void handleMessage(Message msg) {}
  
  public void sendToAll(Message msg) {
    // A null user matches no member, so every handler receives the message.
    this.sendToAllExcept(msg,null);
  }
  
  public void sendToAllExcept(Message msg,User u) {
    for( ServerHandler sh : this ) {
      // Exclusion relies on User equality with each member's user.
      if( !sh.getUser().equals(u) )
        sh.sendMessage(msg);
    }
  }
  
  public String toString() {
    return this.toString(0);
  }
  
  public String toString(int s) {
    StringBuffer sb = new StringBuffer(s);
    for( int x = 0 ; x < s ; x++ ) sb.append(' ');
    String spacer = sb.toString();
    
    sb = new StringBuffer();
    sb.append(spacer).append(this.getClass().getSimpleName()).append(" [\n");
    sb.append(spacer).append("  Name: ").append(this.getName()).append('\n');
    sb.append(spacer).append("  Handlers:");
    if( this.size() == 0 ) {
      sb.append(spacer).append(" none\n");
    }
    else {
      sb.append('\n');
      for( ServerHandler sh : this ) {
        // Nested handlers are indented four spaces deeper than the list itself.
        sb.append(sh.toString(s+4)).append('\n');
      }
    }
    sb.append(spacer).append(']');
    return sb.toString();    
  }
}

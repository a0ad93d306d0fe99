/*
 * Wraps one client socket as a connection that answers connect, disconnect, return and ready
 * messages, mostly by asking the server to move it between handler lists. After its own handling,
 * it forwards every incoming message to whatever list it currently belongs to. All logging is
 * passed through to the server. A handler has no user until a ConnectMessage with an unused name
 * arrives.
 */
package cyroza.pong.server;

import java.net.Socket;

import cyroza.pong.common.AbstractConnection;
import cyroza.pong.common.ConnectMessage;
import cyroza.pong.common.DisconnectMessage;
import cyroza.pong.common.FailedConnectMessage;
import cyroza.pong.common.LogFormatable;
import cyroza.pong.common.Logger;
import cyroza.pong.common.Message;
import cyroza.pong.common.ReadyMessage;
import cyroza.pong.common.ReturnMessage;
import cyroza.pong.common.SuccessConnectMessage;
import cyroza.pong.common.User;

/*****************************************************************************
 * This class holds a player's connection and current handler list and
 * handles input messages sent by the client.
 ****************************************************************************/
public class ServerHandler extends AbstractConnection 
  implements Logger , LogFormatable
{
  /**
   * Owning server; it receives list transfers, removal on disconnect and every log call.
   */
  private Server server;
  /**
   * Current list; setHandlerList keeps this in step by first removing the handler from the old
   * list.
   */
  private ServerHandlerList list;
  /**
   * Null until a ConnectMessage succeeds, so getName reports "unknown" before that.
   */
  private User user;
  
  public ServerHandler(Socket s, Server svr)
  {
    this.server = svr;
    this.list = null;
    this.user = null;
    try {
      // If any setup step throws, the catch resets the connection instead of propagating the
      // error.
      this.setSocket(s);
      this.initListenerThread();
      this.setListenerThreadName("unknown");
      String address = s.getInetAddress().toString();
      if (address.charAt(0) == '/') 
        address = address.substring(1);
      this.log(1 , "Connection to "+ address +" on "+s.getPort()+" setup");
    }
    catch( Exception e ) {
      this.reset();
    } 
  }
  
//##########################################################################
//#### Interface Implementations                                        ####
//##########################################################################

  public boolean canHandle(Message msg) {
    return( msg instanceof ConnectMessage ||
            msg instanceof DisconnectMessage ||
            msg instanceof ReturnMessage ||
            msg instanceof ReadyMessage );
  }

  /**
   * The user is cleared last, so getName still returns the username while the handler leaves its
   * list and the server and the socket is closed.
   */
  public synchronized void disconnect() {
    this.setHandlerList(null);
    this.server.removeServerHandler(this);
    super.disconnect();
    this.user = null;
  }

  public ServerHandlerList getHandlerList() {
    return this.list;
  }
    
  /**
   * The level always comes from the server; setLevel ignores its argument.
   */
  public int getLevel() {
    return this.server.getLevel();
  }
  
  public String getName() {
    return this.getUser() != null ? this.getUser().getUsername() : "unknown";
  }
  
  public User getUser() {
    return this.user;
  }
  
  public synchronized void handleMessage(Message msg) {
    if( this.canHandle(msg) ) {
      // Not chained with the checks below; a ReturnMessage only moves the handler to the sandbox.
      if( msg instanceof ReturnMessage ) {
        this.server.transferToSandbox(this);
      }
      if( msg instanceof ReadyMessage ) {
        ReadyMessage rMsg = (ReadyMessage)msg;
        // Any state other than exactly "ready", including null, sends the handler back to the
        // sandbox.
        if( "ready".equals(rMsg.getState()) ) {
          this.server.transferToReady(this);
        } 
        else {
          this.server.transferToSandbox(this);
        }
      }
        
      else if( msg instanceof DisconnectMessage ) {
        this.disconnect();
      }
      else if( msg instanceof ConnectMessage ) {
        ConnectMessage cMsg = (ConnectMessage)msg;
        
        // A name already held by a handler on the server is refused with "dup.username", and the
        // user stays unset.
        if( this.server.getServerHandler(cMsg.getSender()) != null )   {
          FailedConnectMessage fcMsg = new FailedConnectMessage();
          fcMsg.setError("dup.username");
          this.sendMessage(fcMsg);
        }
        else {
          this.user = new User();
          this.user.setUsername(msg.getSender());
          SuccessConnectMessage scMsg = new SuccessConnectMessage();
          scMsg.setUser(this.user);
          // The listener thread is renamed from "unknown" to the username.
          this.setListenerThreadName(this.user.getUsername());
          this.sendMessage(scMsg);
          this.server.transferToSandbox(this);
        }
      }
      
    }
    // If this peer is part of a list, send the message to the list
    if( this.list != null ) {
      this.list.handleMessage(msg);
    }
  }

  public void log(int lvl,LogFormatable lf) {
    this.server.log(lvl,lf);
  }
  
  public void log(int lvl,LogFormatable lf,int s) {
    this.server.log(lvl,lf,s);
  }

  public void log(int lvl,Object o) {
    this.server.log(lvl,o);
  }

  public void log(int lvl,String s) {
    this.server.log(lvl,s);
  }
  
  public void log(int lvl,Exception e) {  
    this.server.log(lvl,e);
  }
  
  /**
   * Null only detaches the handler from its current list.
   */
  public synchronized void setHandlerList(ServerHandlerList shl) {
    if( this.list != null ) {
      this.list.remove(this);
    }
    this.list = shl;
  }

  public void setLevel(int lvl) {}
  
  public String toString() {
    return this.toString(0);
  }
  
  public String toString(int s) {
    // Builds an indent of s spaces (e.g. s = 2 gives "  ") that prefixes every line of the output.
    StringBuffer sb = new StringBuffer(s);
    for( int x = 0 ; x < s ; x++ ) sb.append(' ');
    String spacer = sb.toString();
    
    sb = new StringBuffer();
    sb.append(spacer).append(this.getClass().getSimpleName()).append(" [\n");
    sb.append(spacer).append("  User: ").append(this.getName()).append('\n');
    sb.append(spacer).append("  List: ");
    // Prints the list's name, or "null" when the handler is in no list.
    if( this.list != null )
      sb.append(this.list.getName()).append('\n');
    else
      sb.append("null\n");
    sb.append(spacer).append(']');
    return sb.toString();
  }
}

// Stand-in for the Android build of Smack's class of this name: pings the server (XEP-0199) every
// default ping interval while the connection is up; a ping with no answer calls each listener.
package org.jivesoftware.smackx.ping;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;

public class PingManager {
  private final Connection connection;
  private final List<PingFailedListener> listeners = new CopyOnWriteArrayList<PingFailedListener>();

  /**
   * Nothing here answers the pings the server sends, while the Android build's PingManager replies
   * to them.
   */
  private PingManager(Connection connection) {
    this.connection = connection;
  }

  /**
   * Each call makes a new manager and starts a new pinging thread, while the Android build's
   * getInstanceFor returns one shared manager per connection.
   */
  public static PingManager getInstanceFor(Connection connection) {
    PingManager manager = new PingManager(connection);
    Thread t = new Thread(manager::pingWhileConnected, "ping-manager");
    t.setDaemon(true);
    t.start();
    return manager;
  }

  public void registerPingFailedListener(PingFailedListener listener) {
    listeners.add(listener);
  }

  private void pingWhileConnected() {
    try {
      while (true) {
        Thread.sleep(SmackConfiguration.getDefaultPingInterval() * 1000L);
        if (!connection.isConnected()) {
          return;
        }
        if (connection.isAuthenticated() && !ping()) {
          for (PingFailedListener listener : listeners) {
            listener.pingFailed();
          }
        }
      }
    } catch (InterruptedException e) {
      // stop pinging
    }
  }

  private boolean ping() {
    IQ ping = new IQ() {
      public String getChildElementXML() {
        return "<ping xmlns='urn:xmpp:ping'/>";
      }
    };
    ping.setTo(connection.getServiceName());
    PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(ping.getPacketID()));
    connection.sendPacket(ping);
    boolean answered = collector.nextResult(SmackConfiguration.getPacketReplyTimeout()) != null;
    collector.cancel();
    return answered;
  }
}

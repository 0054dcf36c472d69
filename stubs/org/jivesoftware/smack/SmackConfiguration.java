// Replaces Smack 3.2.1's class of this name: the members Smack itself calls, with its usual values,
// and the default ping interval of the Android build's PingManager.
package org.jivesoftware.smack;

public final class SmackConfiguration {
  private static int defaultPingInterval = 1800; // in seconds

  private SmackConfiguration() {
  }

  public static String getVersion() {
    return "3.2.1";
  }

  /**
   * These values are fixed here, while Smack's class starts from smack-config.xml and lets
   * setPacketReplyTimeout and setKeepAliveInterval change them.
   */
  public static int getPacketReplyTimeout() {
    return 5000;
  }

  public static int getKeepAliveInterval() {
    return 30000;
  }

  public static int getPacketCollectorSize() {
    return 10000;
  }

  public static int getDefaultPingInterval() {
    return defaultPingInterval;
  }

  public static void setDefaultPingInterval(int seconds) {
    defaultPingInterval = seconds;
  }
}

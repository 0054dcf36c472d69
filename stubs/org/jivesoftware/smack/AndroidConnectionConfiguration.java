// Stand-in for the Android build of Smack's class of this name: a plain ConnectionConfiguration.
package org.jivesoftware.smack;

public class AndroidConnectionConfiguration extends ConnectionConfiguration {
  public AndroidConnectionConfiguration(String host, int port, String serviceName) {
    super(host, port, serviceName);
  }
}

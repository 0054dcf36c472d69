// Stand-in for the Android build of Smack's interface of this name.
package org.jivesoftware.smackx.ping;

public interface PingFailedListener {
  void pingFailed();
}

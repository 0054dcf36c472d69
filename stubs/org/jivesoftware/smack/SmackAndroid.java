// Stand-in for the Android build of Smack's class of this name: Smack 3.2.1 needs no Android set-up on the JVM.
package org.jivesoftware.smack;

import android.content.Context;

public class SmackAndroid {
  public static SmackAndroid init(Context context) {
    // Ignores the context; the Android build's init registers a connectivity receiver with it.
    return new SmackAndroid();
  }

  public void onDestroy() {
  }
}

/*
 * Gathers static helpers: a null-or-empty string test, parsing of UTC timestamps to the
 * millisecond, and a check that the device has an active network that is connected.
 */
package com.avos.avospush.push;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class Utils {

  public static boolean isStringNullOrEmpty(String str) {
    return str == null || str.length() == 0;
  }

  /**
   * @return the UTC date in the form yyyy-MM-dd'T'HH:mm:ss.SSS'Z', or null when it can't be read
   */
  public static Date dateFromString(String content) {
    // A new formatter is made on each call, so calls from different threads never share one. The
    // quoted 'Z' only matches the letter, so the zone always comes from setTimeZone; for example,
    // "2000-01-01T00:00:00.000Z" parses to 946684800000 ms.
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    try {
      return format.parse(content);
    } catch (ParseException e) {
      return null;
    }
  }

  public static boolean isConnected(Context context) {
    ConnectivityManager manager = (ConnectivityManager) context
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    // This is null when no network is active, and the check then gives false.
    NetworkInfo info = manager.getActiveNetworkInfo();
    return info != null && info.isConnected();
  }
}

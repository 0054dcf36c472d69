/*
 * Keeps a table from channel to class name that several threads may share. A second add for the
 * same channel replaces the earlier name, and a channel never added, or since removed, reads as
 * null.
 */
package com.avos.avospush.push;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps a channel to the class name of the Activity that its notifications open.
 */
public class AVPushServiceAppManager {
  /**
   * Because this is a ConcurrentHashMap, a null channel or class name passed to put, get or
   * containsKey throws NullPointerException instead of being stored or looked up.
   */
  private final Map<String, String> defaultPushCallbacks = new ConcurrentHashMap<String, String>();

  public void addDefaultPushCallback(String channel, String className) {
    defaultPushCallbacks.put(channel, className);
  }

  public String getDefaultPushCallback(String channel) {
    return defaultPushCallbacks.get(channel);
  }

  public boolean containsDefaultPushCallback(String channel) {
    return defaultPushCallbacks.containsKey(channel);
  }

  public void removeDefaultPushCallback(String channel) {
    defaultPushCallbacks.remove(channel);
  }
}

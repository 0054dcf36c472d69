/*
 * Keeps one XMPP session open to a push server and turns incoming chat messages into Android
 * notifications or broadcasts. A single shared instance comes from getInstance. initConnection
 * builds a connection that requires TLS, logs in, and attaches a connection listener and a
 * chat-message listener; stop tears all of this down. Failures at connect, at login, on a failed
 * ping or on a connection closed on error all lead to tryReconnect, which schedules initConnection
 * on a single-thread executor with a growing delay. NotificationListener parses each message body
 * as JSON, resolves a channel, drops expired messages, then either broadcasts an intent when an
 * action is given or posts a notification that opens the channel's registered callback class.
 */
package com.avos.avospush.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.avos.avospush.notification.NotificationCompat;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.AndroidConnectionConfiguration;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackAndroid;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.ping.PingFailedListener;
import org.jivesoftware.smackx.ping.PingManager;
import org.json.JSONException;
import org.json.JSONObject;

public class AVPushConnectionManager {
  private final static String LOGTAG = AVPushConnectionManager.class
      .getName();

  /**
   * Host of the push server, assigned from outside this class; createNewConnection trims it, so it
   * must be set before the first initConnection call.
   */
  public static String pushServer;

  /**
   * interval of pings...
   *
   */
  public final static int PING_INTERVAL = 900; // in seconds

  /**
   * Milliseconds that cleanupConnection waits for the background disconnect thread before moving
   * on.
   */
  public final static int DISCON_TIMEOUT = 10000;
  /**
   * Shared source of notification ids, so each posted notification gets its own slot rather than
   * replacing the previous one.
   */
  private final static Random random = new Random();

  protected SmackAndroid smackAndroid;
  /**
   * currentRetryCount grows by one on each tryReconnect and sets that attempt's delay; only a
   * completed setupConnectionListener, after a successful login, resets it to zero.
   */
  private int pushPort,currentRetryCount = 0;
  private String pushServiceName, pushUsername,
      pushPassword, pushResource, applicationId;

  private static AVPushConnectionManager sPushConnectionManager = null;
  private AVPushServiceAppManager avPushServiceAppManager;
  private XMPPConnection xmppConnection = null;
  private PacketListener packetListener = null;
  private PingManager pingManager = null;

  private Context context;
  private ConnectionListener connectionListener;
  private ScheduledExecutorService reconnectService;
  private ScheduledFuture<?> reConnectTask;

  /**
   * Lazily creates the singleton; once it exists, the arguments of later calls are ignored and the
   * first instance is returned.
   */
  public static synchronized AVPushConnectionManager getInstance(Context ctx,
      AVPushServiceAppManager pushServiceAppManager, String applicationId, String userName) {
    if (sPushConnectionManager == null) {
      sPushConnectionManager = new AVPushConnectionManager(ctx,
          pushServiceAppManager, applicationId, userName);
    }
    return sPushConnectionManager;
  }

  /**
   * A null context is only logged, and construction goes on with it. The user name doubles as the
   * login password, and the port, service name and resource are fixed here.
   */
  private AVPushConnectionManager(Context context,
      AVPushServiceAppManager pushServiceAppManager, String applicationId, String username) {
    if (context == null) {
      Log.e(LOGTAG, "Please call Parse.initialize first");
    }
    pushPort = 5222;
    pushServiceName = "localhost";
    pushResource = "AV-PAAS";
    pushUsername = username;
    pushPassword = username;

    this.context = context;
    this.applicationId = applicationId;
    this.avPushServiceAppManager = pushServiceAppManager;
    packetListener = new NotificationListener(context);
    reconnectService = Executors.newSingleThreadScheduledExecutor();

    smackAndroid = SmackAndroid.init(context);

    SmackConfiguration.setDefaultPingInterval(PING_INTERVAL);
  }

  /**
   * Starts an xmpp client session
   *
   * @return true if the connection is established and logged in
   */
  public synchronized boolean initConnection() {
    if (xmppConnection != null && xmppConnection.isConnected()) {
      Log.d(LOGTAG, "already connected");
      return true;
    }
    try {
      cleanupConnection();
      xmppConnection = createNewConnection();
      if (!connect()) {
        Log.e(LOGTAG, "Failed to connect to push server");
        return false;
      }
      setupConnectionListener();
      Log.d(LOGTAG, "success to connect and auth");
      return true;
    } catch (XMPPException e) {
      Log.e(LOGTAG, "error when create connection", e);
      tryReconnect();
      return false;
    }
  }

  /**
   * Close the xmpp connection
   */
  public synchronized void stop() {
    tryStopReconnectTask();
    cleanupConnection();
    xmppConnection = null;
    smackAndroid.onDestroy();
  }

  /**
   * Called only after a successful connect and login. Only close-on-error schedules a reconnect;
   * the other reconnect callbacks just log, because createNewConnection disables Smack's own
   * reconnection. The packet filter passes only chat-type messages to NotificationListener.
   */
  private void setupConnectionListener() {
    connectionListener = new ConnectionListener() {

      @Override
      public void connectionClosed() {
        Log.d(LOGTAG, "connection closed");
      }

      @Override
      public void connectionClosedOnError(Exception e) {
        Log.d(LOGTAG, "xmpp disconnected due to error: " + e.getMessage());
        tryReconnect();
      }

      @Override
      public void reconnectingIn(int seconds) {
        Log.d(LOGTAG, "try to reconnect automatically , should not be here");
      }

      @Override
      public void reconnectionSuccessful() {
        Log.d(LOGTAG, "try to reconnect automatically , should not be here");
      }

      @Override
      public void reconnectionFailed(Exception e) {
        Log.d(LOGTAG, "try to reconnect automatically , should not be here");

      }

    };

    xmppConnection.addConnectionListener(connectionListener);

    PacketFilter filter = new MessageTypeFilter(Message.Type.chat);
    xmppConnection.addPacketListener(packetListener, filter);
    currentRetryCount = 0;
  }

  /**
   * The delay is 300000 / 60 * count, which is 5000 ms per retry: 5 s on the first try, 95 s on
   * the nineteenth, and a flat 300000 ms (5 minutes) from the twentieth on. Any earlier pending
   * task is cancelled, so only one reconnect is ever queued.
   */
  private synchronized void tryReconnect() {
    cleanupConnection();
    int timeout = 300000;// 5 minutes for maximum timeout interval
    currentRetryCount++;
    if (currentRetryCount < 20) {
      timeout = timeout / 60 * currentRetryCount;
    }
    tryStopReconnectTask();
    reConnectTask = reconnectService.schedule(reconnectHandler, timeout,
        TimeUnit.MILLISECONDS);
  }

  private void tryStopReconnectTask() {
    if (reConnectTask != null) {
      // Passing true also interrupts the task if it is already running on the executor thread.
      reConnectTask.cancel(true);
      reConnectTask = null;
    }
  }

  /**
   * Both listeners are removed before disconnecting, so closing this connection cannot reach the
   * error handler that schedules a reconnect.
   */
  private synchronized void cleanupConnection() {
    if (xmppConnection != null) {
      xmppConnection.removePacketListener(packetListener);
      if (connectionListener != null) {
        xmppConnection.removeConnectionListener(connectionListener);
      }
      if (xmppConnection.isConnected()) {
        // The disconnect runs on a daemon thread so that a hanging socket close cannot block the
        // caller for more than DISCON_TIMEOUT, nor keep the process alive.
        Thread t = new Thread(new Runnable() {
          @Override
          public void run() {
            try {
              xmppConnection.disconnect();
            } catch (Exception e) {
              // ignore
            }
          }
        }, "xmpp-disconnector");

        t.setDaemon(true);
        t.start();

        try {
          Log.d(LOGTAG, "try to disconnect");
          t.join(DISCON_TIMEOUT);
          Log.d(LOGTAG, "success to disconnect");
        } catch (InterruptedException e) {
          Log.d(LOGTAG, "failed to disconnect");
          xmppConnection = null;
          pingManager = null;
        }
      }
      connectionListener = null;
    }
  }

  private class NotificationListener implements PacketListener {

    private Context ctx;

    public NotificationListener(Context context) {
      this.ctx = context;
    }

    /**
     * Looks for top-level "alert", then for "data.message", and otherwise returns an empty string.
     * For example, {"alert":"hi"} gives "hi", and {"data":{"message":"m"}} gives "m".
     */
    private String getText(String msg) {
      String text = "";

      JsonParser parser = new JsonParser();
      JsonElement je = parser.parse(msg);

      if (je.isJsonNull())
        return text;

      JsonElement alert = je.getAsJsonObject().get("alert");
      if (alert != null && !alert.isJsonNull()) {
        text = alert.getAsString();
      } else {
        je = je.getAsJsonObject().get("data");
        if (je != null && !je.isJsonNull()) {
          je = je.getAsJsonObject().get("message");
          if (je != null && !je.isJsonNull()) {
            text = je.getAsString();
          }
        }
      }
      return text;
    }

    /**
     * Uses the app's label from the package manager, or the literal "Notification" when the
     * package cannot be looked up.
     */
    private String getApplicationName() {
      final PackageManager pm = ctx.getPackageManager();
      ApplicationInfo ai;
      try {
        ai = pm.getApplicationInfo(ctx.getPackageName(), 0);
      } catch (final PackageManager.NameNotFoundException e) {
        ai = null;
      }
      return (String) (ai != null ? pm
              .getApplicationLabel(ai) : "Notification");
    }

    /**
     * Same lookup order as getText: top-level "title", then "data.title", with the application
     * name as the default when neither is present.
     */
    private String getTitle(String msg) {
      String title = getApplicationName();
      JsonParser parser = new JsonParser();
      JsonElement je = parser.parse(msg);
      if (je.isJsonNull())
        return title;
      JsonElement titleElement = je.getAsJsonObject().get("title");
      if (titleElement != null && !titleElement.isJsonNull()) {
        title = titleElement.getAsString();
      } else {
        je = je.getAsJsonObject().get("data");
        if (je != null && !je.isJsonNull()) {
          je = je.getAsJsonObject().get("title");
          if (je != null && !je.isJsonNull()) {
            title = je.getAsString();
          }
        }
      }

      return title;
    }

    /**
     * from is the resolved channel, used to look up the callback activity class. For
     * "com.example.Main" the package becomes "com.example", and the notification's tap intent
     * opens that component. A name without a dot posts nothing and is only logged.
     */
    private void sendNotification(String from, String msg)
      throws IllegalArgumentException {

      String clsName = avPushServiceAppManager.getDefaultPushCallback(from);

      // get package name
      int lastIndex = clsName.lastIndexOf("."); // find the last index of the
                                                 // '.' character
      if (lastIndex != -1) {
        String packageName = clsName.substring(0, lastIndex);

        Log.d(LOGTAG, "packageName: " + packageName);

        Intent resultIntent = new Intent();
        ComponentName cn = new ComponentName(packageName, clsName); // Class
                                                                     // name
                                                                     // should
                                                                     // include
                                                                     // the
                                                                     // package
                                                                     // name + '.' + class name
        resultIntent.setComponent(cn);

        PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0,
                resultIntent, 0);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                ctx)
                .setSmallIcon(ctx.getApplicationInfo().icon)
                .setContentTitle(getTitle(msg)).setAutoCancel(true)
                .setContentIntent(contentIntent)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .setContentText(getText(msg));

        NotificationManager manager = (NotificationManager) ctx
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // 记得要用随机的 id
        manager.notify(random.nextInt(), mBuilder.build());
      } else {
        Log.e(LOGTAG, "Class name is invalid, which must contain '.': "+clsName);
      }
    }

    /**
     * Channel and payload are each put under both the com.avos.avoscloud and the com.parse extra
     * keys, so receivers that read either key set get the same values.
     */
    private void sendBroadcast(String channel, String msg, String action) {
      Intent updateIntent = new Intent();
      updateIntent.setAction(action);
      Log.d(LOGTAG, "action: " + updateIntent.getAction());
      updateIntent.putExtra("com.avos.avoscloud.Channel", channel);
      updateIntent.putExtra("com.parse.Channel", channel);
      updateIntent.putExtra("com.avos.avoscloud.Data", msg);
      updateIntent.putExtra("com.parse.Data", msg);

      ctx.sendBroadcast(updateIntent);
      Log.d(LOGTAG, "sent broadcast");
    }

    /**
     * Returns null when the body is JSON null or has no "_channel" key, which makes processPacket
     * fall back to applicationId.
     */
    private String getChannel(String msg) throws JsonSyntaxException {
      JsonParser parser = new JsonParser();
      JsonElement je = parser.parse(msg);

      if (je.isJsonNull())
        return null;

      je = je.getAsJsonObject().get("_channel");
      if (je == null)
        return null;
      return je.getAsString();
    }

    /*
     * action to describe a specific behavior for this push message
     */
    private String getAction(String msg) throws JsonSyntaxException {
      JsonParser parser = new JsonParser();
      JsonElement je = parser.parse(msg);

      if (je.isJsonNull())
        return null;

      je = je.getAsJsonObject().get("action");
      if (je == null)
        return null;
      return je.getAsString();
    }

    /*
     * get the expiration time of one push message if the push message has no
     * expiration time or the expiration time is invalid, then return null,
     * otherwise return the expiration time
     */
    private Date getExpiration(String msg) {
      // org.json's getString throws when the key is missing, so result stays empty and the method
      // returns null; a message without "_expiration_time" never expires.
      String result = "";
      
      try {
        JSONObject object = new JSONObject(msg);
        result = object.getString("_expiration_time");
       
      } catch (JSONException exp) {
        exp.printStackTrace();
      }
      
      if (Utils.isStringNullOrEmpty(result)) {
        return null;
      }
      return Utils.dateFromString(result);
    }

    public void processPacket(Packet packet) {
      // The sender address is cut at "@", so "app1@host/res" yields "app1". This value is used
      // only for logging and for removing a callback on failure.
      String msg = ((Message) packet).getBody();
      String from = packet.getFrom();
      String[] splits = from.split("@");
      from = splits[0];
      Log.d(LOGTAG, "msg: " + msg + ", from " + from);

      try {
        String channel = getChannel(msg);
        if (channel == null
            || !avPushServiceAppManager
            .containsDefaultPushCallback(channel)) {
          // fall back to the applicationId when the message has no
          // _channel or its channel has no registered callback
          channel = applicationId;
        }
        
        Date expiration = this.getExpiration(msg);
        // Expiry is checked before dispatch, so an expired message produces neither a broadcast
        // nor a notification.
        if (expiration != null && expiration.before(new Date())) {
          Log.d(LOGTAG, "message expired: " + msg);
          return;
        }
        
        String action = getAction(msg);
        if (action != null) {
            sendBroadcast(channel, msg, action);
        } else {
            sendNotification(channel, msg);
        }
      } catch (IllegalArgumentException e) {
        Log.d(LOGTAG, "Maybe the app has been uninstalled already: "+from);
        avPushServiceAppManager.removeDefaultPushCallback(from);
      } catch (Exception e) {
        Log.e(LOGTAG, "error when send notification", e);
      }
    }

  }

  /**
   * Runs on reconnectService's single thread; initConnection is synchronized, so a retry cannot
   * overlap a connection attempt made on another thread.
   */
  private Runnable reconnectHandler = new Runnable() {
    public void run() {
      Log.d(LOGTAG, "Reconnect to xmpp server");
      initConnection();
    }
  };

  private XMPPConnection createNewConnection() throws XMPPException {
    ConnectionConfiguration config = new AndroidConnectionConfiguration(
        pushServer.trim(), pushPort, pushServiceName);
    // From Ice Cream Sandwich on, the device's system CA store is used. Older devices use a BKS
    // store at javax.net.ssl.trustStore or, when that property is unset, under
    // java.home/etc/security/cacerts.bks.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      config.setTruststoreType("AndroidCAStore");
      config.setTruststorePassword(null);
      config.setTruststorePath(null);
    } else {
      config.setTruststoreType("BKS");
      String path = System.getProperty("javax.net.ssl.trustStore");
      if (path == null)
        path = System.getProperty("java.home") + File.separator + "etc"
            + File.separator + "security" + File.separator
            + "cacerts.bks";
      config.setTruststorePath(path);
    }
    config.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
    // We don't use smack's reconnection
    config.setReconnectionAllowed(false);

    return new XMPPConnection(config);
  }

  /**
   * Returns true only when the connection is up and logged in. If the transport connection fails,
   * a retry is scheduled and the connection is cleared.
   */
  private boolean connect() {
    try {
      xmppConnection.connect();

    } catch (XMPPException ex) {
      tryReconnect();
      xmppConnection = null;
      return false;
    }
    try {
      if (xmppConnection.isAuthenticated()) {
        Log.d(LOGTAG, "authenticated already");
        return true;
      }
      // The ping-failure listener is registered before login, so pings on this connection can
      // trigger a retry, but only while Utils.isConnected reports network access.
      pingManager = PingManager.getInstanceFor(xmppConnection);
      pingManager.registerPingFailedListener(new PingFailedListener() {
        @Override
        public void pingFailed() {
          Log.d(LOGTAG, "Ping failed, need to reconnect");
          // whether or not network is connected
          if (Utils.isConnected(context)) {
            tryReconnect();
          }
        }
      });
      xmppConnection.login(pushUsername, pushPassword,
          pushResource);
      Log.d(LOGTAG, "success to login");
    } catch (XMPPException ex) {
      cleanupConnection();
      // A login error whose message mentions SASL authentication clears the connection without a
      // retry, since the same credentials would fail again. Every other login error schedules a
      // reconnect.
      if (ex.getMessage().indexOf("SASL authentication") == -1) {
        // reconnect for other exceptions as well
        tryReconnect();
      } else {
        xmppConnection = null;
      }
      return false;
    }
    return true;
  }
}

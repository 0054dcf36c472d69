package com.avos.avospush.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Plays the library's caller against the local push server that stubs/prosody.sh starts. */
@RunWith(RobolectricTestRunner.class)
public class AVPushConnectionManagerTest {
  private static final String APP_ID = "app1", USER = "device1";
  /**
   * logged and logCount only search entries under this tag.
   */
  private static final String LOGTAG = AVPushConnectionManager.class.getName();

  // getInstance keeps its first instance and Context for the life of the JVM
  private static Context context;
  private static AVPushServiceAppManager appManager;
  private static AVPushConnectionManager manager;
  private static XMPPConnection sender;

  @Before
  public void connect() throws Exception {
    // The static fields outlive each test method, so setup runs once and every test shares this
    // manager and sender.
    if (manager == null) {
      // Creates the device account and then drops that session, so that the manager is the only
      // client logged in as USER.
      login(USER, USER, "setup", true).disconnect();
      sender = login(APP_ID, APP_ID, "sender", true);
      AVPushConnectionManager.pushServer = "127.0.0.1";
      context = RuntimeEnvironment.getApplication();
      appManager = new AVPushServiceAppManager();
      // Pushes with no channel, or with a channel that has no entry, open this activity, as the
      // title-and-activity test checks for M2 and T3.
      appManager.addDefaultPushCallback(APP_ID, "com.example.MainActivity");
      appManager.addDefaultPushCallback("news", "com.example.NewsActivity");
      manager = AVPushConnectionManager.getInstance(context, appManager, APP_ID, USER);
      // The stub PingManager reads this value before each sleep, so unanswered pings are noticed
      // within seconds instead of half an hour.
      SmackConfiguration.setDefaultPingInterval(2);
    }
    assertTrue(manager.initConnection());
  }

  @Test
  public void connectsAndReceivesChatMessages() throws Exception {
    ShadowLog.clear();
    assertTrue(manager.initConnection());
    // A second call on a live session must only log and return true.
    assertTrue(logged("already connected"));
    push("{\"alert\":\"connected\"}");
    awaitNotification("connected");
  }

  @Test
  public void serverWithoutTlsGetsNoLogin() throws Exception {
    StringBuilder received = new StringBuilder();
    try (ServerSocket server = new ServerSocket(5222, 1, InetAddress.getByName("127.0.0.3"))) {
      Thread plainServer = new Thread(() -> {
        try (Socket socket = server.accept()) {
          // Sends the stream header and features in one write, offering SASL PLAIN but no
          // STARTTLS, then records everything the client sends until it closes the socket.
          socket.getOutputStream().write(("<stream:stream xmlns='jabber:client' id='1' from='localhost'"
              + " xmlns:stream='http://etherx.jabber.org/streams' version='1.0'><stream:features><mechanisms"
              + " xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><mechanism>PLAIN</mechanism></mechanisms>"
              + "</stream:features>").getBytes());
          byte[] buffer = new byte[4096];
          for (int n; (n = socket.getInputStream().read(buffer)) > 0; ) {
            received.append(new String(buffer, 0, n));
          }
        } catch (IOException e) {
          // the client went away
        }
      });
      plainServer.start();
      // Ends the live session first, so that initConnection dials the new address.
      manager.stop();
      AVPushConnectionManager.pushServer = "127.0.0.3";
      assertFalse(manager.initConnection());
      plainServer.join(10000);
    } finally {
      AVPushConnectionManager.pushServer = "127.0.0.1";
      manager.stop(); // cancels the retry
    }
    // The client opened a stream but sent no auth element, so no credentials went over the
    // unencrypted link.
    assertTrue(received.toString().startsWith("<stream:stream"));
    assertFalse(received.toString().contains("<auth"));
  }

  @Test
  public void notificationPushTakesTitleTextAndActivity() throws Exception {
    // In order: a top-level title and alert on a known channel, a title and message nested in
    // data, a channel with no callback and no alert, and an alert with neither title nor channel.
    push("{\"title\":\"T1\",\"alert\":\"A1\",\"_channel\":\"news\"}");
    push("{\"data\":{\"title\":\"T2\",\"message\":\"M2\"}}");
    push("{\"title\":\"T3\",\"_channel\":\"unknown\"}");
    push("{\"alert\":\"A4\"}");

    Notification n = awaitNotification("A1");
    assertEquals("T1", n.extras.getCharSequence(Notification.EXTRA_TITLE));
    assertEquals("com.example.NewsActivity", activity(n));
    assertEquals(Notification.FLAG_AUTO_CANCEL, n.flags & Notification.FLAG_AUTO_CANCEL);
    assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, n.defaults);

    n = awaitNotification("M2");
    assertEquals("T2", n.extras.getCharSequence(Notification.EXTRA_TITLE));
    assertEquals("com.example.MainActivity", activity(n));

    n = awaitNotification("T3");
    // With no alert the text is empty, and the notification is still found through its title.
    assertEquals("", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertEquals("com.example.MainActivity", activity(n));

    n = awaitNotification("A4");
    // With no title, the application label stands in for it.
    CharSequence label = context.getPackageManager().getApplicationLabel(context.getApplicationInfo());
    assertEquals(label, n.extras.getCharSequence(Notification.EXTRA_TITLE));
  }

  @Test
  public void actionPushIsBroadcast() throws Exception {
    String body = "{\"action\":\"com.example.UPDATE\",\"_channel\":\"news\"}";
    push(body);
    await(() -> broadcast() != null);
    Intent intent = broadcast();
    // The channel and raw body are each sent under both the avoscloud and the parse extra names.
    assertEquals("news", intent.getStringExtra("com.avos.avoscloud.Channel"));
    assertEquals("news", intent.getStringExtra("com.parse.Channel"));
    assertEquals(body, intent.getStringExtra("com.avos.avoscloud.Data"));
    assertEquals(body, intent.getStringExtra("com.parse.Data"));
  }

  @Test
  public void expiredPushIsDropped() throws Exception {
    push("{\"alert\":\"expired\",\"_expiration_time\":\"2000-01-01T00:00:00.000Z\"}");
    push("{\"alert\":\"unreadable\",\"_expiration_time\":\"tomorrow\"}");
    push("{\"alert\":\"later\",\"_expiration_time\":\"2100-01-01T00:00:00.000Z\"}");
    // The pushes travel in order on one stream, so once the later two show, the expired one has
    // already been handled.
    awaitNotification("unreadable");
    awaitNotification("later");
    assertNull(notification("expired"));
  }

  @Test
  public void classNameWithoutDotShowsNoNotification() throws Exception {
    // The callback is registered only now; the push after it shows that the manager went on
    // working after refusing the class name.
    appManager.addDefaultPushCallback("nodot", "MainActivity");
    push("{\"alert\":\"nodot\",\"_channel\":\"nodot\"}");
    push("{\"alert\":\"after nodot\"}");
    awaitNotification("after nodot");
    assertNull(notification("nodot"));
    assertTrue(logged("Class name is invalid, which must contain '.': MainActivity"));
  }

  @Test
  public void reconnectsUntilLoggedInAgain() throws Exception {
    AVPushConnectionManager.pushServer = "127.0.0.2"; // nothing listens there
    XMPPConnection intruder = login(USER, USER, "AV-PAAS", false); // ends the session with a conflict error
    // Waits for one failed reconnect to the dead address, then points back at the live server so
    // that a later retry can log in and receive the push.
    try {
      await(() -> logged("Failed to connect to push server"));
    } finally {
      AVPushConnectionManager.pushServer = "127.0.0.1";
      intruder.disconnect();
    }
    push("{\"alert\":\"reconnected\"}");
    awaitNotification("reconnected");
  }

  @Test
  public void refusedLoginIsNotRetried() throws Exception {
    XMPPConnection intruder = login(USER, USER, "AV-PAAS", false);
    try {
      // With the password changed, the manager's reconnect is refused. A count of one after the
      // wait shows that no second attempt was scheduled.
      intruder.getAccountManager().changePassword("changed");
      await(() -> logged("Failed to connect to push server"));
      Thread.sleep(11000); // longer than the next retry would wait
      assertEquals(1, logCount("Reconnect to xmpp server"));
    } finally {
      // Restores the password so that the next test's initConnection can log in.
      intruder.getAccountManager().changePassword(USER);
      intruder.disconnect();
    }
  }

  @Test
  public void unansweredPingLeadsToReconnect() throws Exception {
    // PROSODY_PID must name the server process. SIGSTOP freezes the server without closing the
    // socket, so pings go unanswered.
    String pid = System.getenv("PROSODY_PID");
    Runtime.getRuntime().exec(new String[] {"kill", "-STOP", pid}).waitFor();
    try {
      await(() -> logged("Ping failed, need to reconnect"));
    } finally {
      // SIGCONT sits in finally so that the server resumes even when the wait fails.
      Runtime.getRuntime().exec(new String[] {"kill", "-CONT", pid}).waitFor();
    }
    await(() -> logged("Reconnect to xmpp server"));
    push("{\"alert\":\"pinged\"}");
    awaitNotification("pinged");
  }

  @Test
  public void stopClosesTheConnection() throws Exception {
    manager.stop();
    AVPushConnectionManager.pushServer = "127.0.0.2"; // nothing listens there: a retry is scheduled
    // This fails and schedules a retry; the second stop must cancel it, since six seconds later no
    // session exists to take the push.
    assertFalse(manager.initConnection());
    manager.stop();
    AVPushConnectionManager.pushServer = "127.0.0.1";
    push("{\"alert\":\"after stop\"}");
    Thread.sleep(6000); // longer than the retry would wait
    assertNull(notification("after stop"));
    ShadowLog.clear();
    assertTrue(manager.initConnection());
    // The missing log line shows that stop really closed the earlier session.
    assertFalse(logged("already connected"));
    awaitNotification("after stop"); // kept by the server while no one was logged in
  }

  /**
   * create is true only in the one-time setup, since an account cannot be created twice.
   */
  private static XMPPConnection login(String user, String password, String resource, boolean create)
      throws Exception {
    ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", 5222, "localhost");
    config.setSelfSignedCertificateEnabled(true); // the certificate stubs/prosody.sh makes
    XMPPConnection connection = new XMPPConnection(config);
    connection.connect();
    if (create) {
      connection.getAccountManager().createAccount(user, password);
    }
    connection.login(user, password, resource);
    return connection;
  }

  private static void push(String body) {
    // The message is addressed to the bare JID USER@localhost, with no resource.
    Message message = new Message(USER + "@localhost", Message.Type.chat);
    message.setBody(body);
    sender.sendPacket(message);
  }

  private static boolean logged(String msg) {
    return logCount(msg) > 0;
  }

  private static long logCount(String msg) {
    // Only exact message matches count; substrings do not.
    return ShadowLog.getLogsForTag(LOGTAG).stream().filter(item -> item.msg.equals(msg)).count();
  }

  private static void await(BooleanSupplier condition) throws InterruptedException {
    // Polls every 100 ms for up to 400 tries, about 40 seconds, then checks once more, so a
    // success on the last poll still passes.
    for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
      Thread.sleep(100);
    }
    assertTrue(condition.getAsBoolean());
  }

  /** The notification whose title or text is the given one, or null. */
  private static Notification notification(String titleOrText) {
    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    for (Notification n : shadowOf(nm).getAllNotifications()) {
      // String.valueOf turns a missing title or text into "null", which matches none of the
      // strings the tests look for.
      if (titleOrText.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))
          || titleOrText.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
        return n;
      }
    }
    return null;
  }

  private static Notification awaitNotification(String titleOrText) throws InterruptedException {
    // The lambda's result is not kept, so the notification is looked up again.
    await(() -> notification(titleOrText) != null);
    return notification(titleOrText);
  }

  private static String activity(Notification n) {
    // The shadow keeps the Intent the PendingIntent was made from, and its component names the
    // activity to open.
    return shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName();
  }

  private static Intent broadcast() {
    for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
      if ("com.example.UPDATE".equals(intent.getAction())) {
        return intent;
      }
    }
    return null;
  }
}

/*
 * Runs PhxTrackerService under Robolectric against a local HTTP server that records every request
 * and answers with the status code and body each test sets. serve starts the server on a free port
 * and points the saved preferences at it with a token, so start finds an enabled session. close
 * destroys the service and stops the server after each test. fix reaches the service's private
 * location callback by reflection, delivers one fixed location, and waits for an expected
 * notification, which is the sign that the post has finished off the test thread.
 */
package com.selmevia.techs;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PhxTrackerServiceTest {

  private final Application app = RuntimeEnvironment.getApplication();
  private final SharedPreferences prefs = app.getSharedPreferences(PhxTrackerService.PREFS, Context.MODE_PRIVATE);
  /**
   * The server handler runs on its own thread, so the list is thread-safe and the reply fields
   * below are volatile.
   */
  private final List<String> requests = new CopyOnWriteArrayList<>();
  private volatile int code = 200;
  private volatile String reply;
  private HttpServer server;
  private ServiceController<PhxTrackerService> controller;

  @Before
  public void serve() throws Exception {
    // The time-clock server, on this machine.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      // Each request becomes one string of method, URI, Authorization header and body separated by
      // spaces, so assertions compare it whole.
      requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
        + exchange.getRequestHeaders().getFirst("Authorization") + " "
        + new String(exchange.getRequestBody().readAllBytes(), UTF_8));
      // An empty reply sends length -1, meaning no body; otherwise the length is the reply's char
      // count, which equals its byte count for the ASCII bodies used here.
      exchange.sendResponseHeaders(code, reply.isEmpty() ? -1 : reply.length());
      exchange.getResponseBody().write(reply.getBytes(UTF_8));
      exchange.close();
    });
    server.start();
    // Location and notifications are granted for every test; the last test takes location away.
    shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, POST_NOTIFICATIONS);
    prefs.edit().putBoolean("enabled", true).putString("token", "t1")
      .putString("apiBase", "http://127.0.0.1:" + server.getAddress().getPort()).apply();
  }

  @After
  public void close() {
    // controller is set by start, which every test calls at least once.
    controller.destroy();
    server.stop(0);
  }

  private PhxTrackerService start() {
    // Delivers one start command with flags 0 and start id 1 after create.
    controller = Robolectric.buildService(PhxTrackerService.class).create().startCommand(0, 1);
    return controller.get();
  }

  /** Hands the service a fix as Play services would, and waits for the notification awaited. */
  private void fix(String answer, String awaited) throws Exception {
    reply = answer;
    // The service keeps its location callback in a private field, so reflection is the only way to
    // hand it a fix.
    Field callback = PhxTrackerService.class.getDeclaredField("callback");
    callback.setAccessible(true);
    Location loc = new Location("fused");
    loc.setLatitude(33.45);
    loc.setLongitude(-112.07);
    loc.setAccuracy(8);
    // A fixed time makes the posted "at" field an exact string the test can compare.
    loc.setTime(1767225600000L);
    ((LocationCallback) callback.get(controller.get())).onLocationResult(LocationResult.create(List.of(loc)));
    // Polls up to 500 times at 10 ms; the assertion then prints every shown notification if the
    // expected one never appeared.
    for (int i = 0; i < 500 && !shown().contains(awaited); i++) Thread.sleep(10);
    assertTrue(shown().toString(), shown().contains(awaited));
  }

  /** "title: text" of each notification shown. */
  private List<String> shown() {
    // Notifications that lack a title or text still show up, with null in that part.
    return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().stream()
      .map(n -> n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT))
      .collect(Collectors.toList());
  }

  @Test
  public void postsAFixAndShowsTheAnswer() throws Exception {
    // Starting must put the service in the foreground with a notification and mark it running.
    assertNotNull(shadowOf(start()).getLastForegroundNotification());
    assertTrue(PhxTrackerService.isRunning());
    // This reply nests the state under entry and names a fence and a question, and the ongoing
    // notification text, an arrival notification and a question notification all come from it.
    fix("{\"entry\":{\"state\":\"site\"},\"decision\":\"site\",\"fence\":{\"name\":\"Mesa Yard\"},"
      + "\"question\":{\"text\":\"Still at Mesa Yard?\"}}",
      "Phoenix Field time clock: On the clock: on site at Mesa Yard");
    // Accuracy is posted as the integer 8, and the time as an ISO UTC instant.
    assertEquals("POST /timeclock/position Bearer t1 "
      + "{\"lat\":33.45,\"lng\":-112.07,\"accuracy\":8,\"at\":\"2026-01-01T00:00:00Z\"}", requests.get(0));
    assertEquals(200, prefs.getInt("lastStatus", 0));
    assertTrue(prefs.getLong("lastPostAt", 0) > 0);
    assertTrue(shown().contains("Arrived at Mesa Yard: Rocky clocked you to the site."));
    assertTrue(shown().contains("Rocky has a question: Still at Mesa Yard?"));

    // The awaited notification is already shown, so fix returns at once, and the sleep gives any
    // second post time to arrive; one request in total shows that a fix inside the posting
    // interval is not sent.
    fix("{}", "Arrived at Mesa Yard: Rocky clocked you to the site.");
    Thread.sleep(300);
    assertEquals("a second fix within the interval", 1, requests.size());
  }

  @Test
  public void readsTheTopLevelShape() throws Exception {
    start();
    // Here state and question sit at the top level and the question is a plain string, and both
    // are still read.
    fix("{\"state\":\"off\",\"question\":\"Where to?\"}",
      "Phoenix Field time clock: Off the clock - watching for your arrival");
    assertTrue(shown().contains("Rocky has a question: Where to?"));
  }

  @Test
  public void anExpiredSessionStandsTheClockDown() throws Exception {
    PhxTrackerService service = start();
    // A 401 with an empty body must show the sign-in notification, make the service stop itself
    // and clear the enabled flag.
    code = 401;
    fix("", "Sign in to Phoenix Field: "
      + "The time clock stopped: your sign-in expired. Open the app and sign in to resume.");
    // The service stops itself off the test thread, so this polls the same way fix does.
    for (int i = 0; i < 500 && !shadowOf(service).isStoppedBySelf(); i++) Thread.sleep(10);
    assertTrue(shadowOf(service).isStoppedBySelf());
    assertFalse(prefs.getBoolean("enabled", true));
  }

  @Test
  public void stopsWithoutTheForegroundUnlessEnabledWithLocation() {
    // A disabled clock, and then an enabled clock without fine location, must each stop at once
    // with no foreground notification and not count as running.
    prefs.edit().putBoolean("enabled", false).apply();
    assertStopsIdle();
    prefs.edit().putBoolean("enabled", true).apply();
    shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION);
    assertStopsIdle();

    shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
    // With both conditions met, the service keeps running until a command carrying ACTION_STOP
    // arrives as start id 2.
    assertFalse(shadowOf(start()).isStoppedBySelf());
    controller.withIntent(new Intent(PhxTrackerService.ACTION_STOP)).startCommand(0, 2);
    assertTrue(shadowOf(controller.get()).isStoppedBySelf());
  }

  private void assertStopsIdle() {
    PhxTrackerService service = start();
    assertTrue(shadowOf(service).isStoppedBySelf());
    assertNull(shadowOf(service).getLastForegroundNotification());
    assertFalse(PhxTrackerService.isRunning());
  }
}

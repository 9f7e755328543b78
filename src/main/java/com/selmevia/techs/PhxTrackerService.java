/*
 * A started foreground service first checks that tracking is enabled, a token is stored and fine
 * location is granted. It then subscribes once to fused location updates delivered on the main
 * thread. maybePost throttles each fix to one post a minute on the clock or one every three
 * minutes off it, and hands the post to a worker thread. post sends the position with the stored
 * token and records the status. On a 401 it disables tracking and stops; on success it updates
 * onClock, statusLine and event notifications from the reply. Worker threads write the volatile
 * fields and the main thread reads them, and startIfEnabled starts the service from outside.
 */
package com.selmevia.techs;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * The background time clock. When the tech has enabled tracking and is signed
 * in, this foreground service watches GPS itself, posts the position to the
 * server's time-clock endpoint, and owns the time-clock notifications -
 * arrivals, clock changes, and Rocky's questions.
 */
public class PhxTrackerService extends Service {

  /**
   * Preferences file holding "enabled", "token", "apiBase", "lastPostAt" and "lastStatus". It is
   * read here and by startIfEnabled.
   */
  static final String PREFS = "phx-tracker";
  /**
   * A start intent with this action stops the service even while tracking is still enabled.
   */
  static final String ACTION_STOP = "com.selmevia.techs.tracker.STOP";
  static final String CHANNEL_SERVICE = "phx-clock-service";
  static final String CHANNEL_EVENTS = "phx-clock-events";
  /**
   * Id of the ongoing foreground notification; post reposts under it to change its text in place.
   */
  static final int NOTIFICATION_ID = 41001;

  /**
   * Static and volatile so other code in the process can ask whether the service is active. It is
   * set only after the foreground start and the subscription succeed.
   */
  private static volatile boolean running = false;
  public static boolean isRunning() { return running; }

  private FusedLocationProviderClient client;
  private LocationCallback callback;
  /**
   * Starts at 0, so the first fix always posts. It is touched only by maybePost on the main
   * looper.
   */
  private long lastPostMs = 0;
  private volatile boolean onClock = false; // paces posts: every minute on-clock, 3 min off
  /**
   * Volatile because post writes it on a worker thread and serviceNotification reads it.
   */
  private volatile String statusLine = "Starting the time clock";

  @Override
  public void onCreate() {
    super.onCreate();
    NotificationManager nm = getSystemService(NotificationManager.class);
    // Channels exist only from API 26. On older releases NotificationCompat ignores the channel
    // id.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel service = new NotificationChannel(CHANNEL_SERVICE,
        "Time clock running", NotificationManager.IMPORTANCE_LOW);
      service.setDescription("Phoenix Field is keeping your time clock by location.");
      nm.createNotificationChannel(service);

      NotificationChannel events = new NotificationChannel(CHANNEL_EVENTS,
        "Time clock events", NotificationManager.IMPORTANCE_DEFAULT);
      events.setDescription("Arrivals, clock changes and Rocky's questions.");
      nm.createNotificationChannel(events);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // After a sticky restart the intent is null, so this falls through to the preference and
    // permission checks.
    if (intent != null && ACTION_STOP.equals(intent.getAction())) {
      stopSelf();
      return START_NOT_STICKY;
    }
    SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
    if (!prefs.getBoolean("enabled", false) || prefs.getString("token", "").isEmpty()) {
      stopSelf();
      return START_NOT_STICKY;
    }
    // Without location permission there is nothing to watch.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
        != PackageManager.PERMISSION_GRANTED) {
      stopSelf();
      return START_NOT_STICKY;
    }

    // startForeground must follow startForegroundService promptly. From API 29 the location type
    // is passed so the service may use location while in the foreground.
    Notification ongoing = serviceNotification();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(NOTIFICATION_ID, ongoing,
        ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
    } else {
      startForeground(NOTIFICATION_ID, ongoing);
    }

    // A null client marks the first start of this instance. Repeated start commands only refresh
    // the foreground state and never add a second subscription.
    if (client == null) {
      client = LocationServices.getFusedLocationProviderClient(this);
      // Fixes are asked for about every 30 s, never faster than every 15 s, and only after at
      // least 20 m of movement, so a device standing still may get no fixes and make no posts.
      LocationRequest request = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 30000)
        .setMinUpdateIntervalMillis(15000)
        .setMinUpdateDistanceMeters(20)
        .build();
      callback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult result) {
          Location loc = result.getLastLocation();
          if (loc != null) maybePost(loc);
        }
      };
      try {
        // On the main looper the callback and maybePost run on one thread, so lastPostMs needs no
        // locking.
        client.requestLocationUpdates(request, callback, Looper.getMainLooper());
      } catch (SecurityException e) {
        // Revoked between the check and the request.
        stopSelf();
        return START_NOT_STICKY;
      }
    }
    running = true;
    // START_STICKY brings the service back with a null intent, and it then passes the same checks
    // again.
    return START_STICKY; // The OS brings it back if it dies.
  }

  @Override
  public IBinder onBind(Intent intent) { return null; }

  @Override
  public void onDestroy() {
    running = false;
    // Removing the callback ends fixes. Clearing both fields lets a later start subscribe anew.
    if (client != null && callback != null) client.removeLocationUpdates(callback);
    client = null;
    callback = null;
    super.onDestroy();
  }

  /**
   * Throttles posts by time since the last one. For example, on the clock with a last post at
   * 100000 ms, a fix at 140000 is skipped (40000 < 60000) and one at 165000 posts. lastPostMs
   * advances before the request, so a failed post still waits out the full interval.
   */
  private void maybePost(Location loc) {
    long now = System.currentTimeMillis();
    long interval = onClock ? 60000 : 180000;
    if (now - lastPostMs < interval) return;
    lastPostMs = now;
    final double lat = loc.getLatitude();
    final double lng = loc.getLongitude();
    final double accuracy = loc.getAccuracy();
    // A fix with no time of its own is stamped with the current clock time.
    final long atMs = loc.getTime() > 0 ? loc.getTime() : now;
    // Android forbids network I/O on the main thread, so each post runs on its own thread.
    new Thread(() -> post(lat, lng, accuracy, atMs)).start();
  }

  private void post(double lat, double lng, double accuracy, long atMs) {
    SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
    String apiBase = prefs.getString("apiBase", "");
    String token = prefs.getString("token", "");
    // Without a base URL or token nothing is sent, and no state or preference changes.
    if (apiBase.isEmpty() || token.isEmpty()) return;

    HttpURLConnection conn = null;
    try {
      // UTC with a literal Z, so atMs 0 formats as 1970-01-01T00:00:00Z. Locale.US keeps the
      // digits ASCII.
      SimpleDateFormat fmt = new SimpleDateFormat(
        "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
      fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
      JSONObject body = new JSONObject()
        .put("lat", lat)
        .put("lng", lng)
        .put("accuracy", accuracy)
        .put("at", fmt.format(new Date(atMs)));

      // The path is appended to apiBase as stored.
      conn = (HttpURLConnection) new URL(apiBase + "/timeclock/position").openConnection();
      conn.setRequestMethod("POST");
      conn.setConnectTimeout(15000);
      conn.setReadTimeout(20000);
      conn.setDoOutput(true);
      conn.setRequestProperty("Content-Type", "application/json");
      conn.setRequestProperty("Authorization", "Bearer " + token);
      conn.setRequestProperty("User-Agent", "PhoenixField/tracker");
      try (OutputStream os = conn.getOutputStream()) {
        os.write(body.toString().getBytes("UTF-8"));
      }

      // Blocks until the status line arrives. Codes of 400 and up are read from the error stream.
      int code = conn.getResponseCode();
      StringBuilder sb = new StringBuilder();
      // An error answered without a body has no error stream.
      InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
      if (in != null) try (BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
        String line;
        while ((line = br.readLine()) != null) sb.append(line);
      }
      // Time and status are recorded for every answered request, errors included, before any
      // branch.
      prefs.edit()
        .putLong("lastPostAt", System.currentTimeMillis())
        .putInt("lastStatus", code)
        .apply();

      // A dead session is terminal: tell the tech once and stand down.
      if (code == 401) {
        notifyEvent("Sign in to Phoenix Field",
          "The time clock stopped: your sign-in expired. Open the app and sign in to resume.");
        // With "enabled" false, both startIfEnabled and a sticky restart stop at once, so the
        // expiry notice is shown only once.
        prefs.edit().putBoolean("enabled", false).apply();
        stopSelf();
        return;
      }
      // Other failures, such as 500, leave onClock and statusLine unchanged; the next allowed fix
      // retries.
      if (code < 200 || code >= 300) return;

      JSONObject res = new JSONObject(sb.toString());
      // The state comes either inside "entry" or at the top level. Read both shapes.
      JSONObject entry = res.optJSONObject("entry");
      String state = entry != null ? entry.optString("state", "")
        : (res.has("state") ? res.optString("state", "") : "");
      // Any non-empty state except "off" counts as on the clock. {"entry":{"state":"site"}} gives
      // "site" and one-minute pacing, while a reply with no state gives off-clock and three-minute
      // pacing.
      onClock = !state.isEmpty() && !"off".equals(state);
      String decision = res.optString("decision", "");
      JSONObject fence = res.optJSONObject("fence");
      // The site name is taken from fence.name first, then entry.site_name, and is otherwise
      // empty.
      String siteName = fence != null ? fence.optString("name", "")
        : (entry != null ? entry.optString("site_name", "") : "");

      // Only these three decisions raise an event; an empty or other decision raises none.
      if ("site".equals(decision)) {
        notifyEvent("Arrived at " + (siteName.isEmpty() ? "the site" : siteName),
          "Rocky clocked you to the site.");
      } else if ("office".equals(decision)) {
        notifyEvent("At the office", "Rocky clocked you in at the office.");
      } else if ("drive".equals(decision)) {
        notifyEvent("Driving", "Rocky switched you to drive time.");
      }

      String question = "";
      // The question may arrive as an object with a "text" field or as a plain string.
      Object q = res.opt("question");
      if (q instanceof JSONObject) question = ((JSONObject) q).optString("text", "");
      else if (q instanceof String) question = (String) q;
      if (!question.isEmpty()) notifyEvent("Rocky has a question", question);

      // State "drive_time" shows "On the clock: drive time". State "site" with site name "A" shows
      // "on site at A".
      statusLine = onClock
        ? "On the clock: " + ("site".equals(state) && !siteName.isEmpty()
          ? "on site at " + siteName : state.replace('_', ' '))
        : "Off the clock - watching for your arrival";
      // Reposting under the same id replaces the ongoing notification, and setOnlyAlertOnce keeps
      // the update silent.
      getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, serviceNotification());
    } catch (Exception e) {
      // Offline or a bad moment - the next fix retries. Never crash the clock.
    } finally {
      if (conn != null) conn.disconnect();
    }
  }

  private Notification serviceNotification() {
    Intent open = new Intent(this, MainActivity.class)
      .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // Request code 0 keeps this PendingIntent separate from the event one, which uses 1.
    PendingIntent openPi = PendingIntent.getActivity(this, 0, open,
      PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    return new NotificationCompat.Builder(this, CHANNEL_SERVICE)
      .setSmallIcon(R.mipmap.ic_launcher)
      .setContentTitle("Phoenix Field time clock")
      .setContentText(statusLine)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setContentIntent(openPi)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .build();
  }

  private void notifyEvent(String title, String body) {
    // From API 33 posting needs the runtime POST_NOTIFICATIONS grant.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
      && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
        != PackageManager.PERMISSION_GRANTED) {
      return; // No permission - quietly no notification rather than crash.
    }
    Intent open = new Intent(this, MainActivity.class)
      .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    PendingIntent openPi = PendingIntent.getActivity(this, 1, open,
      PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    Notification note = new NotificationCompat.Builder(this, CHANNEL_EVENTS)
      .setSmallIcon(R.mipmap.ic_launcher)
      .setContentTitle(title)
      .setContentText(body)
      .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
      .setAutoCancel(true)
      .setContentIntent(openPi)
      .setPriority(NotificationCompat.PRIORITY_DEFAULT)
      .build();
    // Ids fall in 50000–149999, so they never clash with 41001. For example, a time ending in
    // 12345 ms gives 62345. Events posted in the same millisecond, or exactly a multiple of 100 s
    // apart, share an id and replace each other.
    getSystemService(NotificationManager.class)
      .notify((int) (System.currentTimeMillis() % 100000) + 50000, note);
  }

  /** Start the service if the tech has tracking enabled and is signed in. */
  static void startIfEnabled(Context context) {
    // Uses the same gate as onStartCommand. On API 26+ startForegroundService requires the service
    // to call startForeground, which onStartCommand does once its checks pass.
    SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    if (!prefs.getBoolean("enabled", false) || prefs.getString("token", "").isEmpty()) return;
    Intent intent = new Intent(context, PhxTrackerService.class);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      context.startForegroundService(intent);
    } else {
      context.startService(intent);
    }
  }
}

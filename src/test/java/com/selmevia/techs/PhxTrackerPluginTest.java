/*
 * Drives the PhxTracker plugin through the same JavaScript bridge the page uses, and checks what
 * it saves to the service's preferences, which service intents it sends and what it answers. call
 * posts a message to the bridge's androidBridge interface, then polls the main looper until the
 * evaluated JavaScript carries that call's id, and parses the JSON it was given. nextService takes
 * the next started service intent and asserts that it targets PhxTrackerService.
 */
package com.selmevia.techs;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static com.selmevia.techs.AppTest.launch;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhxTrackerPluginTest {

  private final Application app = RuntimeEnvironment.getApplication();
  private final SharedPreferences prefs = app.getSharedPreferences(PhxTrackerService.PREFS, Context.MODE_PRIVATE);

  /** Calls PhxTracker as the page's JavaScript does and returns what the page is handed back. */
  private static JSONObject call(MainActivity activity, String method, String options) throws Exception {
    WebView webView = activity.getBridge().getWebView();
    // The nanoTime suffix makes each id unique, so an earlier answer is never taken for this one.
    String id = method + System.nanoTime();
    ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
      "{\"callbackId\":\"" + id + "\",\"pluginId\":\"PhxTracker\",\"methodName\":\"" + method
        + "\",\"options\":" + options + "}");
    // The answer can arrive after other work on other threads, so each round idles the main looper
    // and then sleeps; 500 rounds of 10 ms give up after about five seconds.
    for (int i = 0; i < 500; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      String js = shadowOf(webView).getLastEvaluatedJavascript();
      if (js != null && js.contains(id)) {
        // The answer is the text between the first '(' and the last ')' of the callback script;
        // for f({"success":true}) this keeps {"success":true}.
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
      }
      Thread.sleep(10);
    }
    throw new AssertionError("no answer to " + method);
  }

  private Intent nextService() {
    Intent sent = shadowOf(app).getNextStartedService();
    assertEquals(PhxTrackerService.class.getName(), sent.getComponent().getClassName());
    return sent;
  }

  @Test
  public void startSavesTheSessionAndStartsTheService() throws Exception {
    // Granting location beforehand sends start down the branch that skips the permission request
    // and resolves at once.
    shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
    // The resolved status object sits under "data" in the answer.
    JSONObject answer = call(launch(), "start", "{\"apiBase\":\"https://api.test\",\"token\":\"t1\"}");
    assertTrue(answer.getJSONObject("data").getBoolean("enabled"));
    assertEquals("https://api.test", prefs.getString("apiBase", ""));
    assertEquals("t1", prefs.getString("token", ""));
    nextService();
  }

  @Test
  public void startWithoutTokenIsRejectedAndSavesNothing() throws Exception {
    // An empty token is rejected before anything is written, so the answer reports failure, the
    // preferences stay empty and no service is started.
    JSONObject answer = call(launch(), "start", "{\"apiBase\":\"https://api.test\",\"token\":\"\"}");
    assertFalse(answer.getBoolean("success"));
    assertTrue(prefs.getAll().isEmpty());
    assertNull(shadowOf(app).getNextStartedService());
  }

  @Test
  public void reopeningResumesAndStopAndStatusAnswer() throws Exception {
    // The preferences are seeded before launch, so the plugin's load finds an enabled clock.
    prefs.edit().putBoolean("enabled", true).putString("token", "t1")
      .putLong("lastPostAt", 1234L).putInt("lastStatus", 200).apply();
    MainActivity activity = launch();
    // The resume from load starts the service with no action, unlike stop, which sends
    // ACTION_STOP.
    assertNull(nextService().getAction());
    assertFalse(call(activity, "stop", "{}").getJSONObject("data").getBoolean("enabled"));
    assertFalse(prefs.getBoolean("enabled", true));
    assertEquals(PhxTrackerService.ACTION_STOP, nextService().getAction());

    JSONObject status = call(activity, "status", "{}").getJSONObject("data");
    assertEquals(1234L, status.getLong("lastPostAt"));
    assertEquals(200, status.getInt("lastStatus"));
    // Robolectric only records start intents and never runs a service from them, so running stays
    // false.
    assertFalse(status.getBoolean("running"));
  }
}

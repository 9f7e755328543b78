/*
 * Saves the API base and token sent by the web page into the preferences file the tracker service
 * reads, starts that service once location is granted, stops it by clearing the enabled flag and
 * sending the stop action, and reports the saved state. start writes the preferences before any
 * permission prompt, so the session and enabled flag are stored even if location is then refused.
 * startService is the permission callback that finishes a start. status is the shared reply for
 * all three calls and reads the preferences fresh each time.
 */
package com.selmevia.techs;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * The web page's handle on the time clock: it saves what PhxTrackerService
 * reads from PhxTrackerService.PREFS, and starts, stops and reports it.
 */
@CapacitorPlugin(name = "PhxTracker", permissions = {
  @Permission(alias = "location", strings = {
    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }),
  @Permission(alias = "notifications", strings = { Manifest.permission.POST_NOTIFICATIONS })
})
public class PhxTrackerPlugin extends Plugin {

  @Override
  public void load() {
    // Opening the app brings back a clock that is still enabled.
    PhxTrackerService.startIfEnabled(getContext());
  }

  @PluginMethod
  public void start(PluginCall call) {
    // A missing key falls back to an empty string, so an absent value and a blank value are both
    // rejected by the check below.
    String apiBase = call.getString("apiBase", "");
    String token = call.getString("token", "");
    if (apiBase.isEmpty() || token.isEmpty()) {
      call.reject("apiBase and token are required");
      return;
    }
    // apply updates the in-memory preferences at once and writes to disk in the background, so the
    // service started next already sees these values.
    prefs().edit()
      .putString("apiBase", apiBase)
      .putString("token", token)
      .putBoolean("enabled", true)
      .apply();
    // With location already granted no prompt is shown and the call is answered at once.
    if (getPermissionState("location") == PermissionState.GRANTED) {
      startService(call);
      return;
    }
    // Notifications are a permission to ask for only from Android 13.
    requestPermissionForAliases(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
      ? new String[] { "location", "notifications" } : new String[] { "location" }, call, "startService");
  }

  // Found by the name "startService" passed to requestPermissionForAliases and run after the user
  // answers; only the location answer decides, so refused notifications still start the clock.
  @PermissionCallback
  private void startService(PluginCall call) {
    // The service cannot run without location.
    if (getPermissionState("location") != PermissionState.GRANTED) {
      call.reject("Location permission is required for the time clock");
      return;
    }
    // Uses the same entry point as load, so a start from the page and a reopen of the app go
    // through one path.
    PhxTrackerService.startIfEnabled(getContext());
    status(call);
  }

  @PluginMethod
  public void stop(PluginCall call) {
    // Clearing the flag first keeps load from bringing the clock back the next time the app opens.
    prefs().edit().putBoolean("enabled", false).apply();
    // The stop goes out as a start command carrying ACTION_STOP, so the running service receives
    // it and shuts itself down.
    getContext().startService(new Intent(getContext(), PhxTrackerService.class)
      .setAction(PhxTrackerService.ACTION_STOP));
    status(call);
  }

  @PluginMethod
  public void status(PluginCall call) {
    SharedPreferences prefs = prefs();
    JSObject ret = new JSObject();
    // When nothing is stored, enabled is false and lastPostAt and lastStatus are 0, which means no
    // post has been recorded; running comes from the service itself and can differ from enabled.
    ret.put("enabled", prefs.getBoolean("enabled", false));
    ret.put("running", PhxTrackerService.isRunning());
    ret.put("lastPostAt", prefs.getLong("lastPostAt", 0));
    ret.put("lastStatus", prefs.getInt("lastStatus", 0));
    call.resolve(ret);
  }

  private SharedPreferences prefs() {
    // Opened by name on every call instead of cached, so the plugin and the service always share
    // the same file.
    return getContext().getSharedPreferences(PhxTrackerService.PREFS, Context.MODE_PRIVATE);
  }
}

/*
 * Checks that the main activity starts a Capacitor bridge with a web view and the PhxTracker
 * plugin registered, and that every id in the generated R class resolves back to the package, type
 * and entry it is named after. launch is shared with the other test classes, which build their
 * activity through it.
 */
package com.selmevia.techs;

import static org.junit.Assert.*;

import android.content.pm.PackageInfo;
import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

  /** Launches MainActivity as Android does; Capacitor first asks for the device's WebView. */
  static MainActivity launch() {
    // The Robolectric shadow holds no WebView package until one is set, so a package is set before
    // each build.
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    // setup drives the activity through create, start and resume, so the bridge exists by the time
    // the activity is returned.
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  @Test
  public void startsTheBridgeWithTheTrackerPlugin() {
    MainActivity activity = launch();
    assertNotNull(activity.getBridge().getWebView());
    assertNotNull(activity.getBridge().getPlugin("PhxTracker"));
  }

  @Test
  public void committedIdsNameTheirResources() throws Exception {
    Resources res = RuntimeEnvironment.getApplication().getResources();
    for (Class<?> type : R.class.getDeclaredClasses()) {
      for (Field field : type.getDeclaredFields()) {
        // R ids are static ints, so null is passed as the receiver.
        int id = field.getInt(null);
        // Resource entry names may hold dots while R field names hold underscores, so dots are
        // replaced before the comparison; an entry "a.b" of type style must match the field
        // style.a_b.
        assertEquals("com.selmevia.techs:" + type.getSimpleName() + "/" + field.getName(),
          res.getResourcePackageName(id) + ":" + res.getResourceTypeName(id) + "/"
            + res.getResourceEntryName(id).replace('.', '_'));
      }
    }
  }
}

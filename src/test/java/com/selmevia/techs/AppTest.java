package com.selmevia.techs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.lang.reflect.Field;

import org.json.JSONObject;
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
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  /** Calls PhxTracker as the page's JavaScript does and returns what the page is handed back. */
  static JSONObject call(MainActivity activity, String method, String options) throws Exception {
    WebView webView = activity.getBridge().getWebView();
    String id = method + System.nanoTime();
    ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
      "{\"callbackId\":\"" + id + "\",\"pluginId\":\"PhxTracker\",\"methodName\":\"" + method
        + "\",\"options\":" + options + "}");
    for (int i = 0; i < 500; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      String js = shadowOf(webView).getLastEvaluatedJavascript();
      if (js != null && js.contains(id)) {
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
      }
      Thread.sleep(10);
    }
    throw new AssertionError("no answer to " + method);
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
        int id = field.getInt(null);
        assertEquals("com.selmevia.techs:" + type.getSimpleName() + "/" + field.getName(),
          res.getResourcePackageName(id) + ":" + res.getResourceTypeName(id) + "/"
            + res.getResourceEntryName(id).replace('.', '_'));
      }
    }
  }
}

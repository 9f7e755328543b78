/*
 * Registers a bridge plugin, then sends every webview download through DownloadManager into the
 * public Downloads folder under a guessed file name. The download listener stores the id of the
 * latest queued APK in downloadId, and the completion receiver reads it back. When that download
 * finishes, the receiver opens the system installer on the downloaded file. The receiver is
 * registered in onCreate and unregistered in onDestroy.
 */
package com.selmevia.techs;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  // Downloads started in the webview go through DownloadManager into
  // Downloads; when the tracked APK download completes, its broadcast opens the
  // Android installer for it.
  private static final String APK = "application/vnd.android.package-archive";
  /**
   * -1 means no APK is tracked. Only the latest APK's id is kept, so each new APK download
   * replaces the one being watched.
   */
  private long downloadId = -1;

  private final BroadcastReceiver downloadDone = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
      // Completions of any other id are ignored, so ordinary files only get DownloadManager's own
      // completed notification.
      if (id != downloadId) return;
      DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
      Uri apk = dm.getUriForDownloadedFile(id);
      // No Uri means DownloadManager has no finished file for the id, so the installer is not
      // opened.
      if (apk == null) return;
      // The read grant lets the installer open the content Uri. NEW_TASK is needed because the
      // start comes from a receiver's context rather than an activity.
      Intent install = new Intent(Intent.ACTION_VIEW)
        .setDataAndType(apk, APK)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
      try {
        context.startActivity(install);
      } catch (ActivityNotFoundException e) {
        Toast.makeText(context, "Downloaded - open it from your Downloads to install.", Toast.LENGTH_LONG).show();
      }
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Registered before super.onCreate so the bridge includes the plugin when it is built there.
    registerPlugin(PhxTrackerPlugin.class);
    super.onCreate(savedInstanceState);
    // The receiver is in place before the listener can queue anything, so no tracked completion is
    // missed.
    ContextCompat.registerReceiver(this, downloadDone,
      new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
      ContextCompat.RECEIVER_EXPORTED);
    getBridge().getWebView().setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
      // Guessed with a generic type such as application/octet-stream, x.apk comes back as x.bin.
      boolean isApk = URLUtil.guessFileName(url, contentDisposition, null).toLowerCase().endsWith(".apk");
      // For an APK the type is forced, so the name keeps its extension: an x.apk sent as
      // application/octet-stream is first guessed as x.apk with no type, isApk becomes true, and
      // it is named x.apk again.
      String name = URLUtil.guessFileName(url, contentDisposition, isApk ? APK : mimeType);
      DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
        .setMimeType(isApk ? APK : mimeType)
        .setTitle(name)
        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
      DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
      // enqueue returns the id that the completion broadcast carries in EXTRA_DOWNLOAD_ID.
      long id = dm.enqueue(request);
      if (isApk) downloadId = id; // The installer opens APKs alone.
      Toast.makeText(this, "Downloading " + name + (isApk ? " - the installer opens when it is done" : ""), Toast.LENGTH_LONG).show();
    });
  }

  @Override
  public void onDestroy() {
    try { unregisterReceiver(downloadDone); } catch (IllegalArgumentException ignored) {}
    super.onDestroy();
  }
}

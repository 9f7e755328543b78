/*
 * Tests the download listener on MainActivity's web view. A download started in the page becomes a
 * DownloadManager request and the user sees a toast. When DownloadManager reports a successful APK
 * download, the activity opens the package installer. download fires the listener and returns the
 * newest queued request. complete sets that request's status, broadcasts its completion, runs the
 * main looper so the receiver fires, and returns the activity that was started, or null.
 */
package com.selmevia.techs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager.ShadowRequest;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

  /**
   * MIME type that marks a file as an Android package.
   */
  private static final String APK = "application/vnd.android.package-archive";
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Field initializers run for each test instance, so every test gets a freshly launched activity.
   */
  private final MainActivity activity = AppTest.launch();

  /** Starts a download in the web view, as a tapped link does, and returns its request. */
  private ShadowRequest download(String url, String mimeType) {
    // The user agent, null content disposition and length 1024 are arbitrary; only the URL and
    // MIME type are checked.
    shadowOf(activity.getBridge().getWebView()).getDownloadListener()
      .onDownloadStart(url, "Mozilla/5.0", null, mimeType, 1024);
    DownloadManager dm = app.getSystemService(DownloadManager.class);
    // The last request is taken because requests from earlier downloads in the same test stay
    // queued.
    return shadowOf(shadowOf(dm).getRequest(shadowOf(dm).getRequestCount() - 1));
  }

  /** DownloadManager's broadcast for a download that ended; answers what it started. */
  private Intent complete(ShadowRequest request, int status) {
    request.setStatus(status);
    app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
      .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, request.getId()));
    // The broadcast is delivered on the main looper, so it is idled before the started activity is
    // read.
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(app).getNextStartedActivity();
  }

  @Test
  public void anApkGoesToDownloadsAndOpensTheInstallerWhenThere() {
    // A generic binary type with an .apk file name is still handled as an APK: the type becomes
    // the archive type, and the title and file name come from the URL's last path segment.
    ShadowRequest request = download("https://files.test/builds/phoenix-2.apk", "application/octet-stream");
    assertEquals(APK, request.getMimeType());
    assertEquals("phoenix-2.apk", request.getTitle());
    assertEquals(Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(
      Environment.DIRECTORY_DOWNLOADS), "phoenix-2.apk")), request.getDestination());
    assertEquals("Downloading phoenix-2.apk - the installer opens when it is done",
      ShadowToast.getTextOfLatestToast());

    // A failed download must start nothing, and the same request can then complete successfully.
    assertNull(complete(request, DownloadManager.STATUS_FAILED));
    Intent install = complete(request, DownloadManager.STATUS_SUCCESSFUL);
    assertEquals(Intent.ACTION_VIEW, install.getAction());
    // The installer is handed a content URI built from the download id, and the flags must be
    // exactly read permission plus new task.
    assertEquals(Uri.parse("content://downloads/all_downloads/" + request.getId()), install.getData());
    assertEquals(APK, install.getType());
    assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK, install.getFlags());
  }

  @Test
  public void otherFilesKeepTheirTypeAndNeverOpenTheInstaller() {
    ShadowRequest request = download("https://files.test/report.pdf", "application/pdf");
    assertEquals("application/pdf", request.getMimeType());
    assertEquals("Downloading report.pdf", ShadowToast.getTextOfLatestToast());
    assertNull(complete(request, DownloadManager.STATUS_SUCCESSFUL));
  }

  @Test
  public void withoutAnInstallerTheToastPointsToDownloads() {
    // With activity checks on, starting an activity that nothing resolves throws, which stands for
    // a device with no installer; the code must then fall back to the toast.
    shadowOf(app).checkActivities(true);
    complete(download("https://files.test/phoenix-2.apk", APK), DownloadManager.STATUS_SUCCESSFUL);
    assertEquals("Downloaded - open it from your Downloads to install.", ShadowToast.getTextOfLatestToast());
  }
}

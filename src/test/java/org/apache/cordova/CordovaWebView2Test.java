/*
 * Robolectric tests that feed URLs from a local HTTP server to the activity's web view download
 * listener and check what the activity does next: open a saved PDF, show a failure dialog, or open
 * the URL itself. Each test gets a fresh server on a free loopback port, a fresh activity, one
 * call to download, and then checks the next started Intent and the latest AlertDialog.
 */
package org.apache.cordova;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.webkit.DownloadListener;

import com.alrarel.android.activity.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CordovaWebView2Test {

    /**
     * Served by the file route and compared byte for byte with the saved file, so only the match
     * matters.
     */
    private static final byte[] PDF = "%PDF-1.4 report".getBytes();

    private HttpServer server;
    private String base;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, so the base URL must read the bound port after
        // creation; a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/download", exchange -> {
            exchange.getResponseHeaders().add("Location", "/files/report.pdf");
            // A length of -1 sends no body; the redirect test expects the download to follow this
            // Location to the PDF route.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.createContext("/files/report.pdf", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "application/pdf");
            exchange.sendResponseHeaders(200, PDF.length);
            exchange.getResponseBody().write(PDF);
            exchange.close();
        });
        server.createContext("/page.html", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/html");
            // Only the text/html type matters here, so no body is sent.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.createContext("/missing", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // A delay of 0 closes the server at once without waiting for open exchanges.
        server.stop(0);
    }

    /** Starts a download as the page would, and waits until the Downloader has finished. */
    private void download(String url) throws InterruptedException {
        CordovaWebView2 view = (CordovaWebView2) activity.findViewById(100);
        DownloadListener listener = shadowOf(view).getDownloadListener();
        listener.onDownloadStart(url, "test", null, null, 0);
        // The progress dialog must be the latest dialog right after onDownloadStart returns,
        // otherwise isShowing below fails on null.
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        // Polls for at most 200 × 25 ms = 5 s; idling the main looper each pass runs the work the
        // download posts back, such as closing the dialog. On timeout the test's assertions fail
        // instead.
        for (int i = 0; i < 200 && progress.isShowing(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void downloadFollowsRedirectSavesAndOpensFile() throws Exception {
        download(base + "/download");

        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "___download___.pdf");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The Intent must carry a file path Uri matching the saved file.
        assertEquals(saved.getAbsolutePath(), opened.getData().getPath());
        assertEquals("application/pdf", opened.getType());
        assertArrayEquals(PDF, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void failedDownloadShowsFailureMessage() throws Exception {
        download(base + "/missing");

        assertNull(shadowOf(activity).getNextStartedActivity());
        // Once the progress dialog has closed, the latest dialog must be the failure message.
        assertEquals(activity.getString(com.teldatia.R.string.downloading_file_failed),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void htmlDownloadOpensTheUrl() throws Exception {
        download(base + "/page.html");

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // An HTML response is not saved: the Intent carries the original URL unchanged.
        assertEquals(base + "/page.html", opened.getDataString());
    }
}

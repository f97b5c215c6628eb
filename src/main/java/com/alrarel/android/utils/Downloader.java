/*
 * Downloads a URL in the background behind a progress dialog, saves the body to a fixed-name file
 * in the public downloads directory, and then opens it with a viewer app. run() starts the task,
 * and onPreExecute shows the dialog. doInBackground follows 300/301/302 redirects through the
 * Location header, then either opens HTML responses in a browser or streams the body to
 * targetFile. The fields targetFile, contentType and failed carry the outcome to onPostExecute,
 * which opens the file, or runs nextRunnable when nothing was saved and nothing failed, and shows
 * failureMessage on failure.
 */
package com.alrarel.android.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.alrarel.android.activity.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class Downloader extends AsyncTask<String, String, String> implements Runnable {
    /**
     * Marker that begins the quoted name inside a header such as attachment; filename="a.pdf".
     */
    private static final String FILENAME_FRAGMENT_START = "filename=\"";

    private static final String FILENAME_FRAGMENT_END = "\"";
    
    private static final String CONTENT_DISPOSITION_HEADER = "Content-Disposition";

    private static final String LOCATION_HEADER = "Location";

    private final String url;
    private final MainActivity activity;
    private ProgressDialog progressDialog;
    /**
     * Set in doInBackground only once a download starts and cleared again if it failed or was
     * cancelled, so non-null in onPostExecute means a saved file.
     */
    private File targetFile;
    private final Runnable nextRunnable;
    private final String progressMessage;
    private final String failureMessage;
    /**
     * Raw Content-Type of the final response, later passed as the MIME type when opening the saved
     * file.
     */
    private String contentType;
    /**
     * Written on the background thread and read in onPostExecute; openUrl and openFile also toggle
     * it, so a throw from startActivity leaves it true.
     */
    private boolean failed;

    public Downloader(final String url, final MainActivity activity, final Runnable nextRunnable,
                      final String progressMessage, final String failureMessage) {
        this.url = url;
        this.activity = activity;
        this.nextRunnable = nextRunnable;
        this.progressMessage = progressMessage;
        this.failureMessage = failureMessage;
    }

    @Override
    public void run() {
        // An AsyncTask instance can be executed only once, so each Downloader can start a single
        // download. doInBackground reads the url field, not this argument.
        this.execute(url);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Created on the UI thread here and dismissed in onPostExecute.
        this.progressDialog = new ProgressDialog(activity.getContext());
        this.progressDialog.setMessage(progressMessage);
        this.progressDialog.show();
    }

    /**
     * Takes the text between filename=" and the next quote, e.g. attachment; filename="a.pdf"
     * yields a.pdf, and gives null when the header lacks that pattern. Without the header it falls
     * back to the URL's file part, which includes the path and any query, e.g. /files/a.pdf?x=1.
     */
    private String getFilename(final URLConnection urlConnection) {
        String name = null;
        final String contentDisposition = urlConnection.getHeaderField(CONTENT_DISPOSITION_HEADER);
        if (contentDisposition != null) {
            int filenamePosition = contentDisposition.indexOf(FILENAME_FRAGMENT_START);
            if (-1 < filenamePosition) {
                final String rest = contentDisposition.substring(filenamePosition + FILENAME_FRAGMENT_START.length());
                filenamePosition = rest.indexOf(FILENAME_FRAGMENT_END);
                if (-1 < filenamePosition) {
                    name = rest.substring(0, filenamePosition);
                }
            }
        } else if (urlConnection.getURL() != null && urlConnection.getURL().getFile() != null) {
            name = urlConnection.getURL().getFile();
        }
        return name;
    }

    /**
     * Returns the suffix from the last dot inclusive, e.g. "a.tar.gz" gives ".gz". It gives ""
     * with no dot and null for a null name.
     */
    private String getExtension(final String fileName) {
        String result = null;
        if (null != fileName) {
            final int dotPosition = fileName.lastIndexOf(".");
            result = (-1 < dotPosition ? fileName.substring(dotPosition) : "");
        }
        return result;
    }

    /**
     * Non-HTTP connections count as 200 OK, so they skip redirect handling and go straight to the
     * download.
     */
    protected int getResponseCode(final URLConnection connection) throws IOException {
        int responseCode = HttpURLConnection.HTTP_OK;
        if (connection instanceof HttpURLConnection) {
            responseCode = ((HttpURLConnection) connection).getResponseCode();
        }
        return responseCode;
    }

    /**
     * HttpURLConnection reports -1 when the reply is not valid HTTP. Each such reply opens a fresh
     * connection after a one-second pause until a real code arrives or the task is cancelled, and
     * cancellation returns null, which callers treat as failure.
     */
    protected URLConnection processUrl(final String urlString) throws IOException, InterruptedException {
        final URL url = new URL(urlString);
        URLConnection urlConnection = url.openConnection();
        int responseCode = -1;

        while (-1 == (responseCode = getResponseCode(urlConnection)) && !isCancelled()) {
            Thread.sleep(1000);
            urlConnection = url.openConnection();
        }
        // Checked after the loop as well, so a cancel that lands after a valid code still yields
        // null.
        if (isCancelled()) {
            urlConnection = null;
        }

        return urlConnection;
    }

    @Override
    protected String doInBackground(String... strings) {
        FileOutputStream fileOut = null;
        URLConnection connection = null;
        InputStream in = null;
        try {
            String urlString = url;
            int responseCode = 0;

            // search for redirect
            do {
                // The first pass uses the original url; later passes follow the Location header of
                // the previous redirect response.
                if (null != connection) {
                    urlString = connection.getHeaderField(LOCATION_HEADER);
                }
                connection = processUrl(urlString);
                if (null == connection) {
                    failed = true;
                    break;
                } else {
                    responseCode = getResponseCode(connection);
                }
            } while (HttpURLConnection.HTTP_MOVED_PERM == responseCode || HttpURLConnection.HTTP_MULT_CHOICE == responseCode || HttpURLConnection.HTTP_MOVED_TEMP == responseCode);

            // Only a final 200 proceeds; any other code after redirects counts as failure.
            if (null == connection) {
                failed = true;
            } else if (HttpURLConnection.HTTP_OK == responseCode) {
                contentType = connection.getContentType();
                String filename = getFilename(connection);

                // Both a content type and a filename must be non-blank; otherwise nothing is saved
                // and failed stays false, so onPostExecute will run nextRunnable.
                if (null != contentType && null != filename && !"".equals(contentType.trim()) && !"".equals(filename.trim())) {
                    // HTML is not saved; the original url, not the redirect target, is opened in a
                    // browser, and because targetFile stays null onPostExecute may then run
                    // nextRunnable.
                    if (contentType.contains("text/html")) {
                        openUrl(url);
                    } else {
                        connection.connect();
                        final File path = Environment
                                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                        path.mkdirs();
                        if (null != path && path.exists() && path.canWrite()) {
                            // Every download writes the same ___download___ file, keeping only the
                            // extension from the server's filename, e.g. ___download___.pdf.
                            targetFile = new File(path.getAbsolutePath() + "/___download___" + getExtension(filename));
                            fileOut = new FileOutputStream(targetFile, false);

                            in = connection.getInputStream();
                            final byte[] buffer = new byte[1024];
                            int length = 0;
                            // A read of 0 or -1 ends the copy, as does cancellation; a partial
                            // file left by cancellation is deleted in the finally block.
                            while (!isCancelled() && (length = in.read(buffer)) > 0) {
                                fileOut.write(buffer, 0, length);
                            }
                            fileOut.flush();
                        }
                    }
                }
            } else {
                failed = true;
            }
        } catch (Exception error) {
            // Any exception, such as a malformed URL or an I/O error, marks failure and goes both
            // to logcat and to the activity's log.
            failed = true;
            Log.d(getClass().getSimpleName(), error.toString());
            activity.log(Logger.SEVERITY_ERROR, error.getMessage(), error);
        } finally {
            if (null != in) {
                try {
                    in.close();
                } catch (Exception ignore) {
                }
            }
            if (null != connection && connection instanceof HttpURLConnection) {
                try {
                    ((HttpURLConnection)connection).disconnect();
                } catch (Exception ignore) {
                }
            }
            if (null != fileOut) {
                try {
                    fileOut.close();
                } catch (Exception ignore) {
                }
            }
            // Deletes a partial or unwanted file, and nulling targetFile keeps onPostExecute from
            // trying to open it.
            if ((failed || isCancelled()) && null != targetFile) {
                final File ff = targetFile;
                targetFile = null;
                try {
                    ff.delete();
                } catch (Exception ignore) {
                }
            }
        }

        // The outcome travels through fields, not through this result.
        return null;
    }

    @Override
    protected void onProgressUpdate(String... values) {
    }

    private void openUrl(final String url) {
        // The flag is raised first so a throw from startActivity leaves it set; it is cleared only
        // after the intent has started.
        failed = true;

        final Intent intent = new Intent(Intent.ACTION_VIEW);
        final Uri uri = Uri.parse(url);
        intent.setData(uri);
        activity.startActivity(intent);

        failed = false;
    }

    private void openFile(final String mimeType) {
        // A throw here leaves failed true, which the catch in onPostExecute depends on to show the
        // failure dialog when no fallback type succeeds.
        failed = true;

        final Intent intent = new Intent(Intent.ACTION_VIEW);
        final Uri uri = Uri.fromFile(targetFile);
        intent.setDataAndType(uri, mimeType);
        activity.startActivity(intent);

        failed = false;
    }

    @Override
    protected void onPostExecute(final String result) {
        this.progressDialog.dismiss();
        if (null != targetFile) {
            try {
                openFile(contentType);
            } catch (Exception e1) {
                // When the server's type cannot be opened, a type guessed from the saved file's
                // extension is tried; if none is known, failed stays true.
                String newType = URLConnection.guessContentTypeFromName(targetFile.getAbsolutePath());
                if (null != newType) {
                    try {
                        openFile(newType);
                    } catch (Exception e2) {

                    }
                }
            }
        } else {
            // Chains the next step only when no file was saved and nothing failed, e.g. after an
            // HTML page went to the browser.
            if (!isCancelled() && !failed && null != nextRunnable) {
                nextRunnable.run();
            }
        }
        // The failure may come from the download itself or from every attempt to open the file.
        if (failed) {
            final AlertDialog ad = new AlertDialog.Builder(activity.getContext()).setMessage(failureMessage)
                    .setCancelable(true).create();
            ad.show();
        }
    }

    /**
     * Null before a file is saved and after a failed or cancelled download.
     */
    public File getTargetFile() {
        return targetFile;
    }

}

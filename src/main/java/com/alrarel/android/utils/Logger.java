/*
 * Collects key/value report variables and writes timestamped log entries through a content
 * provider, then builds a send intent with those variables in the subject and body. log() inserts
 * each entry as several rows in order: timestamp, severity, text, an optional exception dump and a
 * blank line, skipping DEBUG entries unless debug mode is on. send() first adds package and device
 * variables, then attaches the log as inline text, an archive stream or a file stream depending on
 * the detected device, and opens a chooser whose request code depends on the reboot flag.
 */
package com.alrarel.android.utils;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import com.teldatia.R;
import com.alrarel.android.activity.BaseWebViewActivity;
import com.alrarel.android.preference.data.ApplicationPreferences;
import com.alrarel.android.provider.LogContentProvider;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The logger writes its logs through a content provider interface.
 * In addition system variables related to the product and device are collected
 * and sent along with error reports.
 */
public class Logger {

    private static final String NEW_LINE_SEPARATOR = "\n";

    /**
     * Filled in order with product id, endpoint id, OS name, OS version, native version and user
     * id; any unset variable prints as "null".
     */
    private static final String REPORT_EMAIL_SUBJECT = "[%s - %s] - Error Report - OS:%s/%s:NativeVersion:%s - User:%s";

    private static final String DEVICE_BRAND = "DeviceBrand";

    private static final String NATIVE_VERSION_CODE = "NativeVersionCode";

    private static final String NATIVE_VERSION = "NativeVersion";

    private static final String PRODUCT_VERSION = "ProductVersion";

    private static final String PRODUCT_ID = "ProductId";

    private static final String ENDPOINT_ID = "EndpointId";

    private static final String OS_VERSION = "OSVersion";

    private static final String OS_NAME = "OSName";

    private static final String DEVICE_MODEL = "DeviceModel";

    private static final String DEVICE_ID = "DeviceId";

    private static final String USER_ID = "UserId";

    public static final String SEVERITY_DEBUG = "DEBUG";

    public static final String SEVERITY_ERROR = "ERROR";

    private static final String SEVERITY_MASK = "Severity.%s: ";

    /**
     * Sets the order of lines in the report body.
     */
    private static String[] REPORT_FIELDS = { USER_ID, ENDPOINT_ID, PRODUCT_ID, PRODUCT_VERSION, NATIVE_VERSION,
            NATIVE_VERSION_CODE, DEVICE_ID, DEVICE_BRAND, DEVICE_MODEL, OS_NAME, OS_VERSION };

    public static String REPORT_EMAIL = "reports@support.example";

    private final BaseWebViewActivity activity;

    /**
     * Pattern gives date and time with milliseconds and the time zone.
     */
    private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss:S z");

    /**
     * Values persist across sends; a later logVariable call with the same key replaces the earlier
     * value.
     */
    private Map<String, String> loggerVariables = new HashMap<String, String>();

    public Logger(final BaseWebViewActivity activity) {
        this.activity = activity;
    }

    /**
     * Null keys or values are dropped, so the map never holds null.
     */
    public void logVariable(final String key, final String value) {
        if (key != null && value != null) {
            loggerVariables.put(key, value);
        }
    }

    /**
     * Runs on every send; a failed package lookup leaves earlier values in place.
     */
    private void initSystemDefinedVariables() {
        try {
            final PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            logVariable(NATIVE_VERSION, pInfo.versionName);
            // versionCode is an int, concatenated with "" to store it as a string.
            logVariable(NATIVE_VERSION_CODE, pInfo.versionCode + "");
            logVariable(DEVICE_BRAND, Build.MANUFACTURER + " " + Build.BRAND + " " + Build.DEVICE);
        } catch (PackageManager.NameNotFoundException e) {

            e.printStackTrace();
        }
    }

    private String prepareSubject() {
        return String.format(REPORT_EMAIL_SUBJECT, loggerVariables.get(PRODUCT_ID), loggerVariables.get(ENDPOINT_ID),
                loggerVariables.get(OS_NAME), loggerVariables.get(OS_VERSION), loggerVariables.get(NATIVE_VERSION),
                loggerVariables.get(USER_ID));
    }

    /**
     * One "Key: value" line per set variable in REPORT_FIELDS order, e.g. "UserId: 42", then a
     * blank line and a prompt for the user's own description.
     */
    private String prepareBody() throws IOException {
        final StringBuilder messageBuilder = new StringBuilder();
        for (int index = 0; index < REPORT_FIELDS.length; index++) {
            final String value = loggerVariables.get(REPORT_FIELDS[index]);
            if (value != null) {
                messageBuilder.append(REPORT_FIELDS[index]).append(": ").append(value).append(NEW_LINE_SEPARATOR);
            }
        }
        messageBuilder.append(NEW_LINE_SEPARATOR);
        messageBuilder.append("Please provide us with additional information for this error:").append(
                NEW_LINE_SEPARATOR);
        return messageBuilder.toString();
    }

    public void send() throws Exception {
        send(true);
    }

    /**
     * On devices matched by the first DeviceDetection check the log is read into EXTRA_TEXT; the
     * second check attaches the archive URI; any other device attaches the plain log file URI.
     */
    public void send(final boolean reboot) throws Exception {
        initSystemDefinedVariables();

        final Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/Message");
        i.putExtra(Intent.EXTRA_EMAIL, new String[] { REPORT_EMAIL });
        i.putExtra(Intent.EXTRA_SUBJECT, prepareSubject());

        if (DeviceDetection.isKindleFire()) {
            String body = prepareBody();
            try {
                final ContentResolver resolver = activity.getContentResolver();
                // Reads the provider's log file straight into the body; if it cannot be opened the
                // report carries the prepared fields only.
                final ParcelFileDescriptor fd = resolver.openFileDescriptor(LogContentProvider.FILE_URI, "r");
                final InputStream in = new FileInputStream(fd.getFileDescriptor());
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                final byte[] buffer = new byte[1024];
                int length = 0;
                // A read of 0 or -1 ends the copy; out.toString decodes the bytes with the
                // platform default charset.
                while ((length = in.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                }
                body = body + NEW_LINE_SEPARATOR + out.toString();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            i.putExtra(Intent.EXTRA_TEXT, body);
        } else if (DeviceDetection.isGoogleNexus()) {
            i.putExtra(Intent.EXTRA_TEXT, prepareBody());
            i.putExtra(Intent.EXTRA_STREAM, LogContentProvider.ARCHIVE_URI);
        } else {
            i.putExtra(Intent.EXTRA_TEXT, prepareBody());
            i.putExtra(Intent.EXTRA_STREAM, LogContentProvider.FILE_URI);
        }

        send(reboot, i);
    }

    /**
     * Public so a caller can send an intent it prepared itself.
     */
    public void send(final boolean reboot, final Intent i) {
        final String promptMessage = activity.getResources().getString(R.string.send_report_prompt);
        // request code tells the activity whether to reboot or quit after the report
        final int requestCode = (reboot ? BaseWebViewActivity.SEND_REPORT_ID : BaseWebViewActivity.SEND_REPORT_NO_REBOOT_ID);
        activity.startActivityForResult(Intent.createChooser(i, promptMessage), requestCode);
    }

    /**
     * Each call inserts one row built by LogContentProvider.prepareMessage, so one log entry spans
     * several rows.
     */
    private void putMessage(final String message) {
        final ContentResolver resolver = activity.getContentResolver();
        resolver.insert(LogContentProvider.CONTENT_URI, LogContentProvider.prepareMessage(message));
    }

    public void log(final String severity, final String logData, final Throwable t) throws IOException {
        // A null severity logs nothing; any severity other than DEBUG always logs, and DEBUG logs
        // only in debug mode.
        if (severity != null && (!severity.equals(SEVERITY_DEBUG) || ApplicationPreferences.getInstance().isDebugMode())) {
            putMessage(DATE_FORMAT.format(new Date()));
            putMessage(String.format(SEVERITY_MASK, severity));
            putMessage(logData);

            if (t != null) {

                // The dump holds the exception's toString, its message (possibly "null") and one
                // stack frame per line; causes are not included.
                final StringBuilder logBuilder = new StringBuilder();
                logBuilder.append("Exception:").append(NEW_LINE_SEPARATOR);
                logBuilder.append(t.toString()).append(NEW_LINE_SEPARATOR);

                logBuilder.append("Message:").append(NEW_LINE_SEPARATOR);
                logBuilder.append(t.getMessage()).append(NEW_LINE_SEPARATOR);

                logBuilder.append("Trace:").append(NEW_LINE_SEPARATOR);
                final StackTraceElement[] traces = t.getStackTrace();
                if (traces != null) {
                    for (int index = 0; index < traces.length; index++) {
                        logBuilder.append(traces[index].toString());
                        logBuilder.append(NEW_LINE_SEPARATOR);
                    }
                }

                putMessage(logBuilder.toString());
            }
            // Blank row separating consecutive entries.
            putMessage(NEW_LINE_SEPARATOR);
        }
    }
}

/*
 * Keeps one text log in the app's private files directory and exposes it through a content
 * provider. insert appends the message carried by prepareMessage's ContentValues to that file.
 * openFile hands out read-only descriptors either to the file itself or to a zip archive rebuilt
 * from it on each request. Both openFile and getType choose the target by the ending of the URI
 * path. delete removes both files, while query and update change nothing.
 */
package com.alrarel.android.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LogContentProvider extends ContentProvider {

	public final static String FIELD_MESSAGE = "message";

	private final static String LOG_FILENAME = "log.txt";
	private final static String LOG_ARCHIVED_FILENAME = "log.zip";

	public final static String PUBLIC_ARCHIVE_PATH = "log-archive.zip";
	public final static String PUBLIC_FILE_PATH = "public-log.txt";

	public static final Uri CONTENT_URI = Uri.parse("content://com.teldatia.logs/");
	public static final Uri FILE_URI = Uri.parse(CONTENT_URI.toString() + PUBLIC_FILE_PATH);
	public static final Uri ARCHIVE_URI = Uri.parse(CONTENT_URI.toString() + PUBLIC_ARCHIVE_PATH);

	/**
	 * Builds the values that insert expects; insert ignores any values without the FIELD_MESSAGE
	 * key.
	 */
	public static ContentValues prepareMessage(String message) {
		ContentValues values = new ContentValues();
		values.put(FIELD_MESSAGE, message);

		return values;
	}

	private File getLogFile() {
		File path = getContext().getApplicationContext().getFilesDir();

		return new File(path, LOG_FILENAME);
	}

	private File getArchivedLogFile() {
		File path = getContext().getApplicationContext().getFilesDir();

		return new File(path, LOG_ARCHIVED_FILENAME);
	}

	@Override
	public boolean onCreate() {
		File logFile = getLogFile();

		if (!logFile.exists()) {
			try {
				logFile.createNewFile();

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return false;
	}

	private ParcelFileDescriptor preparePlainLog() throws FileNotFoundException {
		return ParcelFileDescriptor.open(getLogFile(),
				ParcelFileDescriptor.MODE_READ_ONLY);
	}

	/**
	 * Synchronized so that two archive requests cannot delete and rewrite the same zip at the same
	 * time. Each call rebuilds the archive from the current log, so it reflects every insert made
	 * before the request.
	 */
	private synchronized ParcelFileDescriptor prepareArchivedLog()
			throws FileNotFoundException {

		{
			if (getArchivedLogFile().exists()) {
				getArchivedLogFile().delete();
			}

			try {
				getArchivedLogFile().createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}

			FileInputStream in = null;
			ZipOutputStream zout = null;

			try {

				in = new FileInputStream(getLogFile());
				zout = new ZipOutputStream(new FileOutputStream(
						getArchivedLogFile()));

				// The archive holds a single entry, named after the log file.
				zout.putNextEntry(new ZipEntry(getLogFile().getName()));

				int len;
				byte[] buf = new byte[1024];

				while ((len = in.read(buf)) > 0) {
					System.out.println();
					zout.write(buf, 0, len);
				}

			} catch (IOException e) {
				e.printStackTrace();
				// IOException is rethrown as FileNotFoundException because that is the only
				// checked exception openFile may throw.
				throw new FileNotFoundException(e.toString());
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (zout != null) {
					try {
						zout.close();
					} catch (IOException e) {
						e.printStackTrace();
						throw new FileNotFoundException(e.toString());
					}
				}
			}

			// Integer division rounds down, so a 3,000,000-byte archive reports 2 MB (3,000,000 /
			// 1024 = 2929, then / 1024 = 2).
			Log.d(this.getClass().getCanonicalName(), "Final size: "
					+ (getArchivedLogFile().length() / 1024 / 1024) + " MB");

			return ParcelFileDescriptor.open(getArchivedLogFile(), ParcelFileDescriptor.MODE_READ_ONLY);
		}
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode)
			throws FileNotFoundException {

		// This check is made on the plain log even for archive requests, since the archive is
		// built from that file.
		if ((getLogFile() == null) || !getLogFile().canRead()) {
			throw new FileNotFoundException("Cannot open log file");
		}

		ParcelFileDescriptor pfd = null;

		// Matching is by suffix, so any path ending in public-log.txt selects the plain log.
		if (uri.getPath().endsWith(PUBLIC_FILE_PATH)) {
			pfd = preparePlainLog();

		} else if (uri.getPath().endsWith(PUBLIC_ARCHIVE_PATH)) {
			pfd = prepareArchivedLog();

		} else {
			throw new FileNotFoundException("Not acceptable URI: "
					+ uri.toString());
		}

		return pfd;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
		// Paths that match neither public name get a null type.
		String type = null;

		if (uri.getPath().endsWith(PUBLIC_FILE_PATH)) {
			type = "text/plain";

		} else if (uri.getPath().endsWith(PUBLIC_ARCHIVE_PATH)) {
			type = "application/zip";
		}

		return type;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {

		if (values.containsKey(FIELD_MESSAGE)) {

			if (!getLogFile().exists()) {
				try {
					getLogFile().createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (!getLogFile().canRead()) {
				Log.d(this.getClass().getCanonicalName(),
						"Cannot write on this file: "
								+ getLogFile().getAbsolutePath());
				return null;
			}

			String message = values.getAsString(FIELD_MESSAGE);
			FileOutputStream out = null;

			try {
				// Opened in append mode so earlier entries are kept. The message is written in the
				// platform default charset, and no separator is added between messages.
				out = new FileOutputStream(getLogFile(), true);
				out.write(message.getBytes());
				out.flush();

			} catch (IOException e) {
				e.printStackTrace();

			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (Exception e) {
						// ignored
					}
				}
			}
		}

		// CONTENT_URI is returned even when the key is absent or the write failed, so the result
		// does not show success.
		return CONTENT_URI;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// 1 when the log was deleted, plus 10 when the archive was deleted
		int ret = 0;

		if (getLogFile().exists()) {
			ret = getLogFile().delete() ? 1 : 0;
		}

		if (getArchivedLogFile().exists()) {
			ret += (getArchivedLogFile().delete() ? 10 : 0);
		}

		return ret;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}
}

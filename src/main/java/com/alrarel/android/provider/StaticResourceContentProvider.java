/*
 * Keeps downloaded resources and cached responses as files under the app's files directory, with
 * one SQLite row per item recording where each file lives, and hands them to other apps as
 * read-only file descriptors. Callers build ContentValues with Resource.prepare or
 * CachedContent.prepare and pass them to insert(), which writes the payload to disk and stores the
 * file path in the row. openFile and getType take a URI whose last segment is an encoded resource
 * URL, decode it, find the row through query(), and open the recorded file. query, insert, delete
 * and getCachedContentFile synchronize on the provider instance and share the database opened in
 * onCreate, so onCreate must run before any other call.
 */
package com.alrarel.android.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URLConnection;

public class StaticResourceContentProvider extends ContentProvider {

    private static final String DB_NAME = "static_resources";
    /**
     * Its authority is registered for all four UriMatcher patterns, and each table URI is this
     * base with the table name appended.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.teldatia.resources/");

    /**
     * Built in onCreate, so it is null until the provider has been created.
     */
    private UriMatcher sUriMatcher;

    /**
     * Opened writable once in onCreate and used directly by query, insert and delete.
     */
    protected SQLiteDatabase db;
    protected SQLiteOpenHelper openHelper;

    public static class Resource {
        public static final String TABLE_NAME = "resource";
        public static final String FIELD_AUTHORITY = "AUTHORITY_";
        public static final String FIELD_PATH = "PATH_";
        public static final String FIELD_CONTENT_PATH = "CONTENT_PATH_";
        public static final String FIELD_MIME_TYPE = "MIME_TYPE_";
        public static final String FIELD_ETAG = "ETAG_";
        /**
         * CONTENT and QUERY are not columns of the resource table; insertResource writes CONTENT
         * to a file, uses QUERY only to name that file, and removes both before inserting the row.
         */
        public static final String CONTENT = "CONTENT_";
        public static final String QUERY = "QUERY_";
        /**
         * Marker selection: when delete gets exactly this string for the resource table URI,
         * selectionArgs are read as full resource URLs rather than SQL bind values.
         */
        public static final String ONE_WHERE = "com.teldatia.resources.where";

        public static final Uri CONTENT_URI = Uri.withAppendedPath(StaticResourceContentProvider.CONTENT_URI, TABLE_NAME);

        public static ContentValues prepare(Uri url, String content) {
            ContentValues values = new ContentValues();
            values.put(FIELD_AUTHORITY, url.getAuthority());
            values.put(FIELD_PATH, url.getPath());
            values.put(QUERY, url.getQuery());
            values.put(CONTENT, content);
            return values;
        }
    }

    public static class CachedContent {
        public static final String TABLE_NAME = "cached_content";
        public static final String FIELD_AUTHORITY = "AUTHORITY_";
        public static final String FIELD_PATH = "PATH_";
        public static final String FIELD_QUERY = "QUERY_";
        public static final String FIELD_CONTENT = "CONTENT_";
        public static final String FIELD_MIME_TYPE = "MIME_TYPE_";
        public static final String FIELD_ETAG = "ETAG_";
        public static final String ONE_WHERE = "com.teldatia.cached_content.where";

        public static final Uri CONTENT_URI = Uri.withAppendedPath(StaticResourceContentProvider.CONTENT_URI, TABLE_NAME);

        /**
         * The bytes go into FIELD_CONTENT, but insertCachedContent replaces them with the saved
         * file's absolute path, so that column holds bytes on input and a path once stored.
         */
        public static ContentValues prepare(Uri url, byte[] content) {
            ContentValues values = new ContentValues();
            values.put(FIELD_AUTHORITY, url.getAuthority());
            values.put(FIELD_PATH, url.getPath());
            values.put(FIELD_QUERY, queryOf(url));
            values.put(FIELD_CONTENT, content);
            return values;
        }

        /**
         * The query that keys a URL's row; a URL without one is stored and looked up as "".
         */
        static String queryOf(Uri url) {
            return url.getQuery() != null ? url.getQuery() : "";
        }
    }

    /**
     * The table has no query column, so resource lookups and deletes match on authority and path
     * only.
     */
    private static final String SQL_CREATE_RESOURCE =
            "CREATE TABLE resource("
                    + " _id INTEGER PRIMARY KEY,"
                    + " " + Resource.FIELD_AUTHORITY + " TEXT,"
                    + " " + Resource.FIELD_PATH + " TEXT,"
                    + " " + Resource.FIELD_CONTENT_PATH + " TEXT,"
                    + " " + Resource.FIELD_MIME_TYPE + " TEXT,"
                    + " " + Resource.FIELD_ETAG + " TEXT"
                    + " )";

    /**
     * Lookups and deletes compare QUERY_ with "=", which is why queryOf stores a missing query as
     * "" rather than NULL, since NULL never equals a bind value.
     */
    private static final String SQL_CREATE_CACHED_CONTENT =
            "CREATE TABLE cached_content("
                    + " _id INTEGER PRIMARY KEY,"
                    + " " + CachedContent.FIELD_AUTHORITY + " TEXT,"
                    + " " + CachedContent.FIELD_PATH + " TEXT,"
                    + " " + CachedContent.FIELD_QUERY + " TEXT,"
                    + " " + CachedContent.FIELD_CONTENT + " TEXT,"
                    + " " + CachedContent.FIELD_MIME_TYPE + " TEXT,"
                    + " " + CachedContent.FIELD_ETAG + " TEXT"
                    + " )";

    /**
     * Version 1 schema; onCreate builds both tables the first time the database file is opened.
     */
    protected class StaticResourceDatabaseHelper extends SQLiteOpenHelper {

        StaticResourceDatabaseHelper(Context context) {
            super(context, DB_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(SQL_CREATE_RESOURCE);
            db.execSQL(SQL_CREATE_CACHED_CONTENT);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * Registers the URI patterns and opens the database eagerly, so the first query does not pay
     * for opening it.
     */
    @Override
    public boolean onCreate() {
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        // 1, 2: whole tables; 3, 4: a single encoded resource URL
        sUriMatcher.addURI(CONTENT_URI.getAuthority(), Resource.TABLE_NAME, 1);
        sUriMatcher.addURI(CONTENT_URI.getAuthority(), CachedContent.TABLE_NAME, 2);
        sUriMatcher.addURI(CONTENT_URI.getAuthority(), Resource.TABLE_NAME + "/*", 3);
        sUriMatcher.addURI(CONTENT_URI.getAuthority(), CachedContent.TABLE_NAME + "/*", 4);

        openHelper = new StaticResourceDatabaseHelper(getContext());
        db = openHelper.getWritableDatabase();

        return true;
    }

    /**
     * Queries through query() with the whole-table URI and returns the content path from the first
     * matching row. Every failure, including the null cursor query() returns when it catches an
     * error, surfaces as FileNotFoundException.
     */
    protected File getResourceFile(Uri resourceUri) throws FileNotFoundException {
        String contentPath;
        Cursor cursor = null;
        try {
            cursor = this.query(Resource.CONTENT_URI, new String[]{Resource.FIELD_CONTENT_PATH}, Resource.FIELD_AUTHORITY + " = ? AND " + Resource.FIELD_PATH + " = ?", new String[]{resourceUri.getAuthority(), resourceUri.getPath()}, null);
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(Resource.FIELD_CONTENT_PATH);
                contentPath = cursor.getString(columnIndex);
            } else {
                throw new FileNotFoundException();
            }
        } catch (Exception e) {
            Log.d(getClass().getCanonicalName(), e.toString());
            e.printStackTrace();
            throw new FileNotFoundException();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        // contentPath is only assigned in the found branch; every other path throws, so it is set
        // here.
        return new File(contentPath);
    }

    /**
     * Same lookup as getResourceFile but also keyed on the query via queryOf; FIELD_CONTENT holds
     * the absolute path written by insertCachedContent.
     */
    protected File getCachedContentFile(Uri resourceUri) throws FileNotFoundException {
        synchronized (this) {
            File file;
            Cursor cursor = null;

            try {
                cursor = this.query(CachedContent.CONTENT_URI, new String[]{CachedContent.FIELD_CONTENT}, CachedContent.FIELD_AUTHORITY + " = ? AND " + CachedContent.FIELD_PATH + " = ? AND " + CachedContent.FIELD_QUERY + " = ?", new String[]{resourceUri.getAuthority(), resourceUri.getPath(), CachedContent.queryOf(resourceUri)}, null);
                if (cursor.moveToFirst() && cursor.getCount() > 0) {
                    int columnIndex = cursor.getColumnIndex(CachedContent.FIELD_CONTENT);
                    String contentPath = cursor.getString(columnIndex);
                    file = new File(contentPath);
                } else {
                    throw new FileNotFoundException();
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw new FileNotFoundException();
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }

            return file;
        }
    }

    /**
     * The mode argument is not consulted; every branch opens the file read-only.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        ParcelFileDescriptor descriptor;
        int match = sUriMatcher.match(uri);

        if (match == 3) {

            // The last segment is decoded back into the original resource URL, whose authority and
            // path select the row.
            Uri resourceUri = Uri.parse(Uri.decode(uri.getLastPathSegment()));
            descriptor = ParcelFileDescriptor.open(getResourceFile(resourceUri), ParcelFileDescriptor.MODE_READ_ONLY);

        } else if (match == 4) {

            Uri resourceUri = Uri.parse(Uri.decode(uri.getLastPathSegment()));
            descriptor = ParcelFileDescriptor.open(getCachedContentFile(resourceUri), ParcelFileDescriptor.MODE_READ_ONLY);

        } else if (uri.getPath().startsWith("/" + CachedContent.TABLE_NAME + "/")) {

            String newPath = uri.getPath().replaceFirst("\\/" + CachedContent.TABLE_NAME + "\\/", "");
            Uri resourceUri = Uri.parse(newPath);
            descriptor = ParcelFileDescriptor.open(getCachedContentFile(resourceUri), ParcelFileDescriptor.MODE_READ_ONLY);

        } else {
            throw new FileNotFoundException();
        }

        return descriptor;
    }

    /**
     * Returns a cursor over etag, content path and MIME type that the caller must close; it is
     * null when query() failed.
     */
    protected Cursor findResource(Uri uri) {
        String[] selection = {Resource.FIELD_ETAG, Resource.FIELD_CONTENT_PATH, Resource.FIELD_MIME_TYPE};
        String whereClause = Resource.FIELD_AUTHORITY + " = ? AND " + Resource.FIELD_PATH + " = ?";
        String[] whereArgs = new String[]{uri.getAuthority(), uri.getPath()};
        return query(Resource.CONTENT_URI, selection, whereClause, whereArgs, null);
    }

    protected Cursor findCachedContent(Uri uri) {
        String[] selection = {CachedContent.FIELD_ETAG, CachedContent.FIELD_CONTENT, CachedContent.FIELD_MIME_TYPE};
        String whereClause = CachedContent.FIELD_AUTHORITY + " = ? AND " + CachedContent.FIELD_PATH + " = ? AND " + CachedContent.FIELD_QUERY + " = ?";
        String[] whereArgs = new String[]{uri.getAuthority(), uri.getPath(), CachedContent.queryOf(uri)};
        return query(CachedContent.CONTENT_URI, selection, whereClause, whereArgs, null);
    }

    /**
     * Prefers the MIME type stored in the row and otherwise sniffs the file contents; returns null
     * when neither gives a type.
     */
    @Override
    public String getType(Uri uri) {
        String type = null;

        int match = sUriMatcher.match(uri);
        if (match == 3) {
            Cursor cursor = findResource(Uri.parse(Uri.decode(uri.getLastPathSegment())));
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(Resource.FIELD_MIME_TYPE);
                    type = cursor.getString(columnIndex);
                }
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        } else if (match == 4) {
            Cursor cursor = findCachedContent(Uri.parse(Uri.decode(uri.getLastPathSegment())));
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(CachedContent.FIELD_MIME_TYPE);
                    type = cursor.getString(columnIndex);
                }
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        // Also reached for table URIs and unmatched URIs; openFile then throws
        // FileNotFoundException, the close in finally fails on a null stream and is ignored, and
        // null is returned.
        if (TextUtils.isEmpty(type)) {
            InputStream in = null;
            try {
                //Try to guess mime type from the first 16 bytes of the input stream
                //Remember that the stream should support mark/reset
                in = new BufferedInputStream(new ParcelFileDescriptor.AutoCloseInputStream(openFile(uri, "r")));
                // Returns null when the leading bytes match no known signature, so type can still
                // be null afterwards.
                type = URLConnection.guessContentTypeFromStream(in);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try { in.close(); } catch (Exception e) {}
            }
        }
        return type;
    }

    /**
     * Only whole-table URIs map to a table; item URIs 3 and 4 throw here, so query() cannot
     * address a single resource by URI.
     */
    protected String getTableForUri(Uri uri) throws Exception {
        String table;
        int match = sUriMatcher.match(uri);
        if (match == 1) {
            table = Resource.TABLE_NAME;
        } else if (match == 2) {
            table = CachedContent.TABLE_NAME;
        } else {
            throw new Exception("Cannot find table");
        }
        return table;
    }

    /**
     * Errors are logged and swallowed and null is returned, so every caller must handle a null
     * cursor; a successful cursor comes back already positioned on its first row.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        synchronized (this) {
            Cursor cursor = null;
            try {
                String table = getTableForUri(uri);
                cursor = db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
                cursor.moveToFirst();
            } catch (Exception e) {
                Log.d(getClass().getCanonicalName(), e.toString());
                e.printStackTrace();
            }
            return cursor;
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the prefix test, and the separator
     * suffix rejects siblings such as "resources2" and rootDir itself. With rootDir
     * /files/resources, name "/a/b" gives /files/resources/a/b and passes, while "/../x" resolves
     * to /files/x and throws.
     */
    private static File resolveInside(File rootDir, String name) throws IOException {
        File file = new File(rootDir, name);
        String root = rootDir.getCanonicalPath();
        if (!file.getCanonicalPath().startsWith(root + File.separator)) {
            throw new IOException("Path is outside of " + rootDir);
        }
        return file;
    }

    /**
     * True when the last path segment contains a dot: "/img/logo.png" gives true and "/api/list"
     * gives false.
     */
    protected boolean hasExtension(String path) {
        String lastPathSegment = Uri.parse(path).getLastPathSegment();
        return lastPathSegment.contains(".");
    }

    /**
     * Mutates cv: QUERY and CONTENT are taken out, CONTENT_PATH_ is added, and any MIME type or
     * etag the caller put in passes through to the row.
     */
    protected void insertResource(ContentValues cv) throws Exception {

        File rootDir = new File(getContext().getFilesDir(), "resources");
        String filename = cv.getAsString(Resource.FIELD_PATH);
        String query = cv.getAsString(Resource.QUERY);
        // The query becomes part of the file name only for extension-less paths: "/api/list" with
        // query "x=1" is saved as "/api/list-" plus the Base64 of "x=1", while "/a.png?x=1" and
        // "/a.png?x=2" share one file.
        if (!TextUtils.isEmpty(query) && !hasExtension(filename)) {
            filename += "-" + Base64.encodeToString(query.getBytes(), Base64.DEFAULT);
        }
        cv.remove(Resource.QUERY);

        File resourcePath = resolveInside(rootDir, filename);
        // Parent directories mirror the URL path; createNewFile does nothing if the file exists,
        // and the FileOutputStream below truncates it anyway.
        resourcePath.getParentFile().mkdirs();
        resourcePath.createNewFile();

        String data = cv.getAsString(Resource.CONTENT);
        PrintWriter out = new PrintWriter(new FileOutputStream(resourcePath));
        out.print(data);
        out.close();
        cv.remove(Resource.CONTENT);

        cv.put(Resource.FIELD_CONTENT_PATH, resourcePath.toString());

        // The row is inserted only after the file has been written, so an exception while writing
        // leaves no row.
        db.insert(Resource.TABLE_NAME, "NULL", cv);
    }

    /**
     * Writes the bytes to files/cached_content/<path> and stores a row whose content column is the
     * file's absolute path.
     */
    protected void insertCachedContent(ContentValues cv) throws Exception {

        InputStream in = null;
        OutputStream out = null;

        File rootDir = new File(getContext().getFilesDir(), CachedContent.TABLE_NAME);
        String filename = cv.getAsString(CachedContent.FIELD_PATH);

        String query = cv.getAsString(CachedContent.FIELD_QUERY);
        if (!TextUtils.isEmpty(query) && !hasExtension(filename)) {
            filename += "-" + Base64.encodeToString(query.getBytes(), Base64.DEFAULT);
        }

        File saveFile = resolveInside(rootDir, filename);
        // Removing the old file first means a repeated URL starts from an empty file instead of
        // overwriting the old bytes in place.
        if (saveFile.exists()) {
            saveFile.delete();
        }
        saveFile.getParentFile().mkdirs();
        saveFile.createNewFile();

        try {

            // A missing FIELD_CONTENT yields null, the ByteArrayInputStream constructor then
            // throws, and insert returns null with the empty file left in place.
            byte[] fileData = cv.getAsByteArray(CachedContent.FIELD_CONTENT);

            // the stored row keeps the file path instead of the bytes
            cv.remove(CachedContent.FIELD_CONTENT);

            // Absolute path, so getCachedContentFile can open it without knowing the files
            // directory.
            cv.put(CachedContent.FIELD_CONTENT, saveFile.getAbsolutePath());

            in = new ByteArrayInputStream(fileData);
            out = new FileOutputStream(saveFile, false);
            // Copies in 1024-byte chunks; read returns -1 at the end of the array, which stops the
            // loop, and empty content leaves an empty file.
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }

        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
            try {
                out.close();
            } catch (Exception e) {
            }
        }

        // Reached only when the copy finished without throwing, so a row never points at a partly
        // written file from this call.
        db.insert(CachedContent.TABLE_NAME, "NULL", cv);
    }

    /**
     * Returns the same table URI on success rather than a row URI, null when any step throws, and
     * for unmatched URIs returns the URI unchanged without storing anything.
     */
    @Override
    public Uri insert(Uri uri, ContentValues cv) {
        Uri inserted;
        synchronized (this) {
            try {
                int match = sUriMatcher.match(uri);
                if (match == 1) {

                    insertResource(cv);
                    inserted = uri;

                } else if (match == 2) {

                    insertCachedContent(cv);
                    inserted = uri;

                } else {
                    inserted = uri;
                }
            } catch (Exception e) {
                Log.d(getClass().getCanonicalName(), e.getMessage(), e);
                e.printStackTrace();
                inserted = null;
            }
        }
        return inserted;
    }

    protected int deleteResource(String selection, String[] selectionArgs) {
        int rowsDeleted = 0;

        // delete the rows of the given resource URLs, or all rows when none are given
        if (Resource.ONE_WHERE.equals(selection)) {

            if (selectionArgs != null) {
                for (String uriStr : selectionArgs) {

                    // Each URL gets its own transaction, committed before the next URL is parsed.
                    db.beginTransaction();
                    Uri uri = Uri.parse(uriStr);
                    String where = Resource.FIELD_AUTHORITY + " = ? AND " + Resource.FIELD_PATH + " = ?";

                    rowsDeleted += db.delete(Resource.TABLE_NAME, where, new String[]{uri.getAuthority(), uri.getPath()});
                    db.setTransactionSuccessful();
                    db.endTransaction();
                }
            } else {
                rowsDeleted += db.delete(Resource.TABLE_NAME, null, null);
            }
        } else {
            // Any other selection is passed to SQLite as a plain where clause; null removes every
            // row.
            rowsDeleted += db.delete(Resource.TABLE_NAME, selection, selectionArgs);
        }

        return rowsDeleted;
    }

    protected int deleteCachedContent(String selection, String[] selectionArgs) {
        int rowsDeleted = 0;

        // delete the rows of the given resource URLs, or all rows when none are given
        if (CachedContent.ONE_WHERE.equals(selection)) {

            if (selectionArgs != null) {
                for (String uriStr : selectionArgs) {

                    db.beginTransaction();
                    Uri uri = Uri.parse(uriStr);
                    String where = CachedContent.FIELD_AUTHORITY + " = ? AND " + CachedContent.FIELD_PATH + " = ? AND " + CachedContent.FIELD_QUERY + " = ?";

                    // queryOf makes a URL without a query match rows that were stored with "".
                    rowsDeleted += db.delete(CachedContent.TABLE_NAME, where, new String[]{uri.getAuthority(), uri.getPath(), CachedContent.queryOf(uri)});
                    db.setTransactionSuccessful();
                    db.endTransaction();
                }
            } else {
                rowsDeleted += db.delete(CachedContent.TABLE_NAME, null, null);
            }
        } else {
            rowsDeleted += db.delete(CachedContent.TABLE_NAME, selection, selectionArgs);
        }

        return rowsDeleted;
    }

    /**
     * Unmatched URIs and SQLite errors are logged and give 0; since rowDeleted is set only when a
     * helper returns, a failure partway reports 0 even if earlier URLs' rows were already deleted.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        synchronized (this) {
            int rowDeleted = 0;
            try {
                int match = sUriMatcher.match(uri);
                if (match == 1) {

                    rowDeleted = deleteResource(selection, selectionArgs);

                } else if (match == 2) {

                    rowDeleted = deleteCachedContent(selection, selectionArgs);

                } else {

                    throw new Exception("Wrong uri: " + uri);

                }
            } catch (Exception e) {
                Log.d(getClass().getCanonicalName(), e.toString());
            }

            return rowDeleted;
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Log.i(getClass().getCanonicalName(), "-> update() is not implemented");
        return 0;
    }
}

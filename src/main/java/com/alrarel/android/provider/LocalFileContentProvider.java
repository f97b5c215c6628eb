/*
 * Read-only content provider that serves files named by a URI embedded in the content URI's path.
 * Asset URIs are copied once into the cache directory so that a real file descriptor can be
 * returned; other paths are opened directly from the file system. getType reuses openFile and
 * sniffs the content type from the leading bytes, while query and all write operations are
 * rejected.
 */
package com.alrarel.android.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

public class LocalFileContentProvider extends ContentProvider {
    public static final Uri CONTENT_URI = null;

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws
            FileNotFoundException {
        Uri localUri = Uri.parse(uri.getPath().substring(1));
        File f = null;
        if (localUri.toString().startsWith("file:") && localUri.toString().contains("android_asset")) {
            InputStream is = null;
            FileOutputStream os = null;
            try {
                // The lock stops two concurrent opens from copying the same asset at once or
                // serving a half-written file.
                synchronized (this) {
                    f = new File(getContext().getCacheDir(), localUri.getPath());
                    // An existing cache file is reused as it is, so later changes to the asset are
                    // not picked up.
                    if (!f.exists()) {
                        f.getParentFile().mkdirs();
                        f.createNewFile();
                        os = new FileOutputStream(f);
                        //read file from assets
                        String filePath = localUri.getPath().replaceFirst("\\/android_asset\\/", "");
                        is = getContext().getAssets().open(filePath);
                        // Copies in 1 KB chunks until read returns -1; the asset name opened here
                        // is relative, such as www/a.html.
                        byte[] buf = new byte[1024];
                        int len;
                        while ((len = is.read(buf, 0, buf.length)) != -1) {
                            os.write(buf, 0, len);
                        }
                    }
                    // The mode argument is ignored, and the descriptor is always read-only.
                    return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
                }
            } catch (IOException e) {
                e.printStackTrace();
                // A copy that failed partway must not be served as the cached asset later.
                if (os != null) f.delete();
                // Any copy failure is reported as a missing file, the only checked exception
                // openFile declares.
                throw new FileNotFoundException();
            } finally {
                // Each stream is closed in its own try because either one may still be null when
                // the file was already cached or the failure came early.
                try { is.close(); } catch (Exception e) {}
                try { os.close(); } catch (Exception e) {}
            }
        }
        // Non-asset URIs are opened directly by their decoded path.
        f = new File(localUri.getPath());
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }
    @Override
    public boolean onCreate() {
        // No setup is needed, since every call resolves its file when it is made.
        return true;
    }
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        throw new UnsupportedOperationException();
    }
    @Override
    public String getType(Uri uri) {
        String type = null;
        InputStream is = null;
        try {
            is = new BufferedInputStream(new ParcelFileDescriptor.AutoCloseInputStream(openFile(uri,"r")));
            // guessContentTypeFromStream needs mark support, which the buffered wrapper provides;
            // it returns null when the leading bytes match no known type.
            type = URLConnection.guessContentTypeFromStream(is);
        } catch (FileNotFoundException fnfe) {
            fnfe.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }finally{
            try { is.close(); } catch (Exception e) {e.printStackTrace();}
        }
        // null is returned when the file cannot be opened or its type is not recognised.
        return type;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) { throw new
            UnsupportedOperationException(); }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[]
            selectionArgs) { throw new UnsupportedOperationException(); }
}

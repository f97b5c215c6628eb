/*
 * Tests the app's content providers through a ContentResolver. The log provider appends inserted
 * messages to one file and serves it plain or zipped. The static-resource provider stores
 * resources and cached responses by URL. The local-file provider serves assets and files but
 * accepts no writes. Items are addressed by appending the Uri-encoded full URL to a table URI, so
 * slashes, colons and queries stay inside one path segment.
 */
package com.alrarel.android.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.alrarel.android.provider.StaticResourceContentProvider.CachedContent;
import com.alrarel.android.provider.StaticResourceContentProvider.Resource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Scanner;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private static String read(InputStream in) {
        // The \A delimiter returns the stream whole; Scanner.next throws NoSuchElementException on
        // an empty stream, which fails the test.
        return new Scanner(in).useDelimiter("\\A").next();
    }

    private static Uri item(Uri table, String url) {
        // Uri.encode escapes / ? and :, so the provider receives the whole URL as a single segment
        // it can decode.
        return Uri.withAppendedPath(table, Uri.encode(url));
    }

    @Test
    public void logProviderAppendsServesZipsAndDeletes() throws Exception {
        // prepareMessage turns the text into ContentValues, and each insert appends, so the file
        // holds both messages in order.
        resolver.insert(LogContentProvider.CONTENT_URI, LogContentProvider.prepareMessage("first\n"));
        resolver.insert(LogContentProvider.CONTENT_URI, LogContentProvider.prepareMessage("second\n"));

        assertEquals("text/plain", resolver.getType(LogContentProvider.FILE_URI));
        assertEquals("first\nsecond\n", read(resolver.openInputStream(LogContentProvider.FILE_URI)));

        assertEquals("application/zip", resolver.getType(LogContentProvider.ARCHIVE_URI));
        // The archive holds a single entry, log.txt, with the same text as the plain file.
        ZipInputStream zip = new ZipInputStream(resolver.openInputStream(LogContentProvider.ARCHIVE_URI));
        assertEquals("log.txt", zip.getNextEntry().getName());
        assertEquals("first\nsecond\n", read(zip));

        // Only the file and archive names are served; any other name under CONTENT_URI has no type
        // and cannot be opened.
        Uri other = Uri.withAppendedPath(LogContentProvider.CONTENT_URI, "secrets.txt");
        assertNull(resolver.getType(other));
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(other));

        assertEquals(11, resolver.delete(LogContentProvider.CONTENT_URI, null, null));
        // After the delete, the log file no longer exists and opening it throws.
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(LogContentProvider.FILE_URI));
    }

    @Test
    public void staticResourcesAreStoredOpenedTypedQueriedAndDeleted() throws Exception {
        String css = "https://cdn.example/css/site.css";
        // prepare fills the values from the URL and the text. The MIME type is added separately
        // and is what getType later returns.
        ContentValues values = Resource.prepare(Uri.parse(css), "body { margin: 0 }");
        values.put(Resource.FIELD_MIME_TYPE, "text/css");
        // insert returns the table URI itself rather than a URI for the new row.
        assertEquals(Resource.CONTENT_URI, resolver.insert(Resource.CONTENT_URI, values));
        assertEquals("body { margin: 0 }", read(resolver.openInputStream(item(Resource.CONTENT_URI, css))));
        assertEquals("text/css", resolver.getType(item(Resource.CONTENT_URI, css)));

        String page = "https://api.example/page?v=1";
        // Cached content is given as raw bytes with no MIME type, yet getType answers text/html
        // for this page.
        resolver.insert(CachedContent.CONTENT_URI, CachedContent.prepare(Uri.parse(page), "<html>hi</html>".getBytes()));
        assertEquals("<html>hi</html>", read(resolver.openInputStream(item(CachedContent.CONTENT_URI, page))));
        assertEquals("text/html", resolver.getType(item(CachedContent.CONTENT_URI, page)));
        String script = "https://api.example/app.js";
        resolver.insert(CachedContent.CONTENT_URI, CachedContent.prepare(Uri.parse(script), "go()".getBytes()));
        assertEquals("go()", read(resolver.openInputStream(item(CachedContent.CONTENT_URI, script))));
        // ONE_WHERE with the URL as its argument deletes exactly that entry and reports one row.
        assertEquals(1, resolver.delete(CachedContent.CONTENT_URI, CachedContent.ONE_WHERE, new String[]{script}));

        // Cached entries live apart from resources, so the Resource table has only the stylesheet,
        // and its path column holds the URL path without the host.
        try (Cursor rows = resolver.query(Resource.CONTENT_URI, null, null, null, null)) {
            assertEquals(1, rows.getCount());
            assertEquals("/css/site.css", rows.getString(rows.getColumnIndex(Resource.FIELD_PATH)));
        }
        // An unstored URL on the same host still throws FileNotFoundException.
        assertThrows(FileNotFoundException.class,
                () -> resolver.openInputStream(item(Resource.CONTENT_URI, "https://cdn.example/other.css")));

        assertEquals(1, resolver.delete(Resource.CONTENT_URI, Resource.ONE_WHERE, new String[]{css}));
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(item(Resource.CONTENT_URI, css)));
        assertEquals(1, resolver.delete(CachedContent.CONTENT_URI, CachedContent.ONE_WHERE, null));
    }

    @Test
    public void localFileProviderServesAssetsAndFilesReadOnly() throws Exception {
        Uri asset = Uri.parse("content://com.teldatia.localfile/file:///android_asset/www/index.html");
        assertTrue(read(resolver.openInputStream(asset)).contains("<h1>Teldatia</h1>"));
        assertEquals("text/html", resolver.getType(asset));

        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "note.xml");
        Files.write(file.toPath(), "<?xml version=\"1.0\"?><note/>".getBytes());
        // Absolute file paths are served too, and the type follows the .xml extension.
        Uri local = Uri.parse("content://com.teldatia.localfile/file://" + file.getAbsolutePath());
        assertEquals("<?xml version=\"1.0\"?><note/>", read(resolver.openInputStream(local)));
        assertEquals("application/xml", resolver.getType(local));

        // Writes are refused with UnsupportedOperationException.
        assertThrows(UnsupportedOperationException.class, () -> resolver.insert(local, new ContentValues()));
    }
}

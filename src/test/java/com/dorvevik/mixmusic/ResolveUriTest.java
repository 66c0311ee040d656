/*
 * Checks how ResolveUri.ResolveUriToPath turns each kind of URI into a path or into the value of a
 * provider query. Before each test, three authorities are registered as document providers and a
 * stub provider is mounted under three others. The stub answers every query with one row that
 * echoes the queried URI, the selection and the first argument, so the returned string shows which
 * query the resolver made.
 */
package com.dorvevik.mixmusic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResolveUriTest {
    private static final String STORAGE = "com.android.externalstorage.documents";
    private static final String DOWNLOADS = "com.android.providers.downloads.documents";
    private static final String MEDIA = "com.android.providers.media.documents";
    private final Context context = RuntimeEnvironment.getApplication();

    /** A provider whose _data column tells what it was asked. */
    public static class DataProvider extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // With a selection, the row reads as the URI followed by the selection and its first
            // argument, for example " _id=? 9"; without one, it is the bare URI.
            cursor.addRow(new Object[]{uri + (selection == null ? "" : " " + selection + " " + args[0])});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void registerProviders() {
        for (String authority : new String[]{STORAGE, DOWNLOADS, MEDIA}) {
            ResolveInfo info = new ResolveInfo();
            info.providerInfo = new ProviderInfo();
            info.providerInfo.authority = authority;
            // A resolve entry for the documents provider interface is what makes the framework
            // treat URIs under these authorities as document URIs.
            shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), info);
        }
        for (String authority : new String[]{"downloads", "media", "com.example.files"}) {
            // The stub serves the authorities the resolver queries: downloads and media for
            // document IDs, and one plain authority for an ordinary content URI.
            Robolectric.setupContentProvider(DataProvider.class, authority);
        }
    }

    private String resolve(Uri uri) {
        return ResolveUri.ResolveUriToPath(context, uri);
    }

    @Test
    public void resolvesFileDocumentDownloadMediaAndContentUris() {
        // A file URI resolves to its own path unchanged.
        assertEquals("/sdcard/music/a.mp3", resolve(Uri.parse("file:///sdcard/music/a.mp3")));
        // For storage documents the part before the colon picks the volume: primary maps to the
        // external storage directory, and any other ID to /storage/ followed by that ID.
        assertEquals(Environment.getExternalStorageDirectory() + "/Music/a.mp3",
                resolve(DocumentsContract.buildDocumentUri(STORAGE, "primary:Music/a.mp3")));
        assertEquals("/storage/1A2B-3C4D/Music/a.mp3",
                resolve(DocumentsContract.buildDocumentUri(STORAGE, "1A2B-3C4D:Music/a.mp3")));
        // A numeric downloads ID is looked up through the downloads provider with no selection, so
        // the echoed URI is what comes back.
        assertEquals("content://downloads/public_downloads/42", resolve(DocumentsContract.buildDocumentUri(DOWNLOADS, "42")));
        // A raw: ID already holds the path, which is returned without any query.
        assertEquals("/sdcard/Download/a.mp3", resolve(DocumentsContract.buildDocumentUri(DOWNLOADS, "raw:/sdcard/Download/a.mp3")));
        // An msf: ID is queried in the media files table by _id. A media document's type prefix,
        // audio here, picks its table in the same way.
        assertEquals("content://media/external/file _id=? 9", resolve(DocumentsContract.buildDocumentUri(DOWNLOADS, "msf:9")));
        assertEquals("content://media/external/audio/media _id=? 7", resolve(DocumentsContract.buildDocumentUri(MEDIA, "audio:7")));
        // Any other content URI is queried as it is.
        assertEquals("content://com.example.files/song/1", resolve(Uri.parse("content://com.example.files/song/1")));
    }
}

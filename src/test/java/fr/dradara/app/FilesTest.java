/*
 * Checks the content provider behind fr.dradara.app.files that the share bridge hands to other
 * apps, going through the real ContentResolver under Robolectric. It covers the chooser intent,
 * MIME types chosen by extension, the name and size columns, refusal of names that escape the
 * share folder, and that read-write opens still cannot write. Files are written by calling the
 * bridge on an opened page, as the page's JavaScript would.
 */
package fr.dradara.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class FilesTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    private Page page;

    @Before public void open() { page = Page.open(); }

    /**
     * Builds a URI without sharing a file, so type and name handling can be tested on their own.
     */
    private static Uri uri(String name) { return Uri.parse("content://fr.dradara.app.files/" + name); }

    @Test public void sharedFileIsReadBackByAnotherApp() throws Exception {
        // Standard java.util encoding has no line breaks, so android.util.Base64 with DEFAULT
        // decodes it the same way.
        page.bridge().share("mesures.csv", Base64.getEncoder().encodeToString("v;ms\n42.5;120\n".getBytes(UTF_8)));
        // The activity starts a chooser, and the ACTION_SEND intent is nested in its EXTRA_INTENT.
        Intent chooser = shadowOf(page.app.get()).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("text/csv", resolver.getType(stream));
        try (InputStream in = resolver.openInputStream(stream)) {
            assertEquals("v;ms\n42.5;120\n", new String(in.readAllBytes(), UTF_8));
        }
        try (Cursor c = resolver.query(stream, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("mesures.csv", c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            // "v;ms\n" is 5 bytes and "42.5;120\n" is 9, giving 14.
            assertEquals(14, c.getLong(c.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
    }

    @Test public void typeComesFromTheExtension() {
        // Extensions match regardless of case ("XLSX", "Jpeg"), and an unknown ".bin" falls back
        // to application/octet-stream.
        assertEquals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", resolver.getType(uri("R.XLSX")));
        assertEquals("image/jpeg", resolver.getType(uri("photo.Jpeg")));
        assertEquals("application/pdf", resolver.getType(uri("c.pdf")));
        assertEquals("application/octet-stream", resolver.getType(uri("donnees.bin")));
    }

    @Test public void unsafeOrMissingNamesCannotBeOpened() {
        // %2F is an encoded slash, so this single path segment decodes to a name that climbs out
        // of the share folder. The query must return null and opening must fail.
        Uri outside = uri("..%2Fshared_prefs%2Frappels.xml");
        assertNull(resolver.query(outside, null, null, null, null));
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(outside));
        // A safe but missing name still yields one row, with size 0, while opening it throws.
        try (Cursor c = resolver.query(uri("absent.txt"), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(0, c.getLong(c.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(uri("absent.txt")));
    }

    @Test public void writeModeStillOnlyReads() throws Exception {
        page.bridge().share("a.txt", Base64.getEncoder().encodeToString("abc".getBytes(UTF_8)));
        try (ParcelFileDescriptor fd = resolver.openFileDescriptor(uri("a.txt"), "rw")) {
            // A descriptor opened in "rw" mode is granted, but writing through it must fail and
            // leave the content unchanged.
            assertThrows(IOException.class, () -> new FileOutputStream(fd.getFileDescriptor()).write('x'));
        }
        try (InputStream in = resolver.openInputStream(uri("a.txt"))) {
            assertEquals("abc", new String(in.readAllBytes(), UTF_8));
        }
    }
}

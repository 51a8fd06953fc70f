/*
 * Base for the app's Robolectric tests. Each test starts MainActivity fresh, then drives it by
 * clicks, file-picker answers and dialog buttons. It waits on the main looper for the dialogs and
 * toasts that follow background work. startPc needs that activity, since it writes the PC's fixed
 * IP into the app's settings after launching the host script on a new empty folder. fileWith and
 * assertSameBytes make and compare files. PickedFiles serves a picked file as a content: URI, so
 * the app must ask a provider for its name, path and bytes.
 */
package com.prirotia.holyrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.widget.TextView;

import com.prirotia.holyrics.util.Utils;
import com.prirotia.holyrics.webservice.HolyricsWS;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Drives the app as a person would, from MainActivity under Robolectric, against the PC test
 * host of stubs/pc-host.sh.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppDriver {

    /**
     * The fixed address the host answers on. startPc stores it as the app's broadcast address, and
     * tests expect it as the discovered IP.
     */
    static final String PC = "10.77.0.2";

    MainActivity activity;
    File pcFolder;

    @Before
    public void startApp() {
        // HolyricsWS keeps the first Application it is handed, and each test has a new one.
        ReflectionHelpers.setStaticField(HolyricsWS.class, "instance", null);
        // setupActivity runs create, start and resume, so the views exist before any test clicks.
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    /** Starts the PC anew with an empty folder, and points the app's search at it. */
    void startPc(String mediaPassword, String sendFilePassword, boolean socket) throws Exception {
        // A new temp folder per call keeps files from earlier runs out of pcFolder, whose contents
        // tests count and compare.
        pcFolder = Files.createTempDirectory("pc").toFile();
        List<String> command = new ArrayList<>(Arrays.asList("bash", "stubs/pc-host.sh", "start",
                pcFolder.getPath(), mediaPassword, sendFilePassword));
        // With no-socket as its last argument the host opens no file socket, so sends must go
        // through the web service.
        if (!socket) {
            command.add("no-socket");
        }
        // Blocks until the start command returns; a nonzero exit fails the test before anything is
        // sent.
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
        Utils.EnumKeyList.BROADCAST_ADDRESS.setKey(activity, PC);
    }

    static String pcLog() throws IOException {
        // Tests search this log for the host's printed lines, such as "received through the
        // socket", to tell which route delivered a file.
        return new String(Files.readAllBytes(new File("target/pc-host.log").toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Polls for up to 30 seconds, idling the main looper between checks so that callbacks posted
     * from background threads can run. A condition that is already true returns at once.
     */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            idle();
            Thread.sleep(50);
        }
    }

    static void idle() {
        // Runs the tasks queued on the main looper now, such as UI updates posted by background
        // threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialog on top, once it shows this text as its message, its title or one of its items. */
    static AlertDialog dialog(String text) throws InterruptedException {
        // Matches the message, the title or a list item. Items are read only when the dialog has a
        // list view.
        waitFor("a dialog with " + text, () -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog == null || !dialog.isShowing()) {
                return false;
            }
            ShadowAlertDialog shadow = shadowOf(dialog);
            CharSequence[] items = dialog.getListView() == null ? null : shadow.getItems();
            // String.valueOf turns a null message or title into "null", so a missing one never
            // equals a real text.
            return text.equals(String.valueOf(shadow.getMessage()))
                    || text.equals(String.valueOf(shadow.getTitle()))
                    || (items != null && Arrays.asList(items).contains(text));
        });
        // The latest dialog is fetched again after the wait, so a newer dialog shown in between
        // would be returned instead.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void press(AlertDialog dialog, int which) {
        // AlertDialog.getButton gives null for a button the dialog lacks, so a wrong which throws
        // here. The idle lets the click's handlers run.
        dialog.getButton(which).performClick();
        idle();
    }

    static void waitForToast(String text) throws InterruptedException {
        // Only the latest toast is compared, so a matching toast that another toast has already
        // replaced is missed.
        waitFor("the toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    String ipLine() {
        return ((TextView) activity.findViewById(R.id.textViewServerIP)).getText().toString();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Answers the file picker that the app opened last. */
    void pick(Uri uri) {
        // The app must already have started a picker, or request is null and this throws. A null
        // uri answers with an intent carrying no data.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    static File fileWith(File folder, String name, int size) throws IOException {
        // Seeding Random with the size makes the bytes depend on the size alone, so two files of
        // one size are identical; a size of 0 gives an empty file.
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        File file = new File(folder, name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    static void assertSameBytes(File expected, File actual) throws IOException {
        // Existence is checked first, so a missing file fails with its path rather than with an
        // exception from readAllBytes.
        assertTrue(actual + " is missing", actual.isFile());
        assertTrue(Arrays.equals(Files.readAllBytes(expected.toPath()), Files.readAllBytes(actual.toPath())));
    }

    /** A document provider, as a file manager gives a picked file: content: URIs. */
    public static class PickedFiles extends ContentProvider {

        /**
         * The one file that every URI of this provider stands for, set by uriOf.
         */
        static File picked;

        /** A URI that names the file by a number: its name comes from the provider alone. */
        static Uri uriOf(File file) {
            picked = file;
            // Registers an instance under the authority picked.files so the app's ContentResolver
            // reaches it.
            Robolectric.setupContentProvider(PickedFiles.class, "picked.files");
            // Read from the URI alone, this name would be "1", so a correct file name on the PC
            // shows that the provider was asked.
            return Uri.parse("content://picked.files/document/1");
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query returns one row with both columns, whatever projection or selection is
            // asked for. FileUtils.query reads its column by name, so the extra column does no
            // harm.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA});
            cursor.addRow(new Object[]{picked.getName(), picked.getPath()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // The URI and mode are ignored; the picked file is opened read-only.
            return ParcelFileDescriptor.open(picked, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // The remaining operations do nothing, since the tests only read through this
            // provider.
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
}

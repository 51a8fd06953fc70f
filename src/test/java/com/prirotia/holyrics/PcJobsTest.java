/*
 * End-to-end tests of sending files to the PC test host. They cover finding and choosing the PC,
 * adding one by hand, and sending over the file socket or, without it, through web-service chunks.
 * Further tests skip files the PC already holds, send a folder, type the two passwords, and search
 * again after a failure. Each test starts the host with startPc, then usually sets the app on it
 * with usePc, acts through the UI and waits for the upload toast before comparing the PC's copy
 * byte for byte. The host log tells which route carried a file, and the host is stopped after
 * every test.
 */
package com.prirotia.holyrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;

import com.prirotia.holyrics.util.Security;
import com.prirotia.holyrics.util.UDPClient;
import com.prirotia.holyrics.util.Utils;
import com.prirotia.holyrics.webservice.HolyricsWS;
import com.prirotia.holyrics.webservice.Pack;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class PcJobsTest extends AppDriver {

    static final String UPLOADED = "File uploaded successfully";
    /**
     * The suffix the IP line shows after a server marked as not Windows: five no-break spaces,
     * then "(Mac/Linux)".
     */
    static final String MAC_LINUX = "\u00a0\u00a0\u00a0\u00a0\u00a0(Mac/Linux)";

    File phone;

    @Before
    public void phoneFolder() throws Exception {
        phone = Files.createTempDirectory("phone").toFile();
    }

    @After
    public void stopPc() throws Exception {
        // Runs after each test, even a failed one. Its exit code is ignored, so stopping a host
        // that has already gone does not fail.
        new ProcessBuilder("bash", "stubs/pc-host.sh", "stop").inheritIO().start().waitFor();
    }

    void usePc() {
        // Sets the app on the host directly, with the server marked as not Windows;
        // notFoundThenSearchAgainFindsThePcAndSends leaves this out on purpose.
        UDPClient.setServerIP(activity, PC);
        UDPClient.setWinServer(activity, false);
    }

    /** Taps File and picks a new file of the phone's. */
    File sendFile(String name, int size) throws Exception {
        // The file is made before the tap, so the picker's answer names a file that exists.
        File file = fileWith(phone, name, size);
        click(R.id.buttonFile);
        pick(Uri.fromFile(file));
        return file;
    }

    @Test
    public void tappingTheIpLineListsThePcFoundAndStoresTheChoice() throws Exception {
        startPc("", "", true);
        click(R.id.textViewServerIP);
        Dialog waiting = ShadowDialog.getLatestDialog();
        // The progress dialog must already show while the search runs in the background.
        assertTrue(waiting instanceof ProgressDialog && waiting.isShowing());

        AlertDialog list = dialog(PC);
        // The list holds Automatic, each PC found, then Manually add; with one PC found, it sits
        // at index 1.
        assertEquals(Arrays.asList("Automatic", PC, "Manually add"), Arrays.asList(shadowOf(list).getItems()));
        shadowOf(list).clickOnItem(1);
        assertEquals("IP\n\u00a0\u00a0" + PC + MAC_LINUX, ipLine());
        // A new MainActivity has to read the stored choice, which shows it was saved and not only
        // held by the old activity.
        activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("IP\n\u00a0\u00a0" + PC + MAC_LINUX, ipLine());
    }

    @Test
    public void aManuallyAddedPcIsStoredAndShown() throws Exception {
        startPc("", "", true);
        click(R.id.textViewServerIP);
        // With one PC found, Manually add is item 2.
        shadowOf(dialog("Manually add")).clickOnItem(2);
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(input).getView()).setText(PC);
        press(input, AlertDialog.BUTTON_POSITIVE);
        // After the address, the app asks whether the PC runs Windows; No stores a server that is
        // not Windows.
        press(dialog("Is it Windows?"), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("IP\n\u00a0\u00a0" + PC + MAC_LINUX, ipLine());
        assertFalse(UDPClient.isWinServer(activity));
    }

    @Test
    public void aFileReachesThePcOverTheSocket() throws Exception {
        startPc("", "", true);
        usePc();
        // At 300,000 bytes the file spans about 37 of the host's 8 KiB reads, so the copy is
        // tested beyond one buffer.
        File file = sendFile("song.mp3", 300_000);
        waitForToast(UPLOADED);
        assertSameBytes(file, new File(pcFolder, "song.mp3"));
        // The log line shows that the socket, not the web service, carried the file.
        assertTrue(pcLog().contains("received through the socket"));
    }

    @Test
    public void aDocumentStreamedInPartsReachesThePcWhole() throws Exception {
        startPc("", "", true);
        usePc();
        File file = fileWith(phone, "stream.mp3", 300_000);
        byte[] bytes = Files.readAllBytes(file.toPath());
        Uri uri = PickedFiles.uriOf(file);
        // As a provider streams a document that it fetches: available() counts what has arrived.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new SequenceInputStream(
                new ByteArrayInputStream(bytes, 0, 1000), new ByteArrayInputStream(bytes, 1000, bytes.length - 1000)));
        click(R.id.buttonFile);
        pick(uri);
        waitForToast(UPLOADED);
        // With this supplier the first available() reports 1000 of the 300,000 bytes, so only a
        // size counted by reading, as FileUtils.getSize does, lets the whole file arrive.
        assertSameBytes(file, new File(pcFolder, "stream.mp3"));
    }

    @Test
    public void aPickedFileThatIsGoneSaysErrorReadingIt() throws Exception {
        startPc("", "", true);
        usePc();
        File file = fileWith(phone, "gone.txt", 10);
        click(R.id.buttonFile);
        // The delete comes after the tap and before the picker is answered, so the picked URI
        // names a file that no longer exists.
        assertTrue(file.delete());
        pick(Uri.fromFile(file));
        waitForToast("Error reading the file");
    }

    @Test
    public void withoutTheSocketAPickedDocumentGoesThroughTheWebServiceInChunks() throws Exception {
        // false starts the host without its file socket.
        startPc("", "", false);
        usePc();
        File file = fileWith(phone, "video.mp4", 2_500_000);
        click(R.id.buttonFile);
        pick(PickedFiles.uriOf(file));
        waitForToast(UPLOADED);
        // The host writes each sendBytes call's bytes at its index, so the copy only matches if
        // every chunk lands at its offset.
        assertSameBytes(file, new File(pcFolder, "video.mp4"));
        assertTrue(pcLog().contains("received through the web service"));
    }

    @Test
    public void webServiceCallsAtOnceEachGetTheirOwnReply() throws Exception {
        startPc("", "", false);
        usePc();
        fileWith(pcFolder, "one.txt", 10);
        fileWith(pcFolder, "two.txt", 20);
        ExecutorService threads = Executors.newFixedThreadPool(4);
        String[] names = {"one", "two"};
        List<Future<String>> replies = new ArrayList<>();
        // The 200 calls on 4 threads alternate between the two names, so a reply handed to the
        // wrong caller shows up as the other file's path.
        for (int i = 0; i < 200; i++) {
            String name = names[i % 2];
            replies.add(threads.submit(() -> fullNameOnThePc(name)));
        }
        for (int i = 0; i < replies.size(); i++) {
            // Futures are checked in submit order, so names[i % 2] is the name that task asked
            // for.
            assertEquals(new File(pcFolder, names[i % 2] + ".txt").getPath(), replies.get(i).get());
        }
        threads.shutdown();
    }

    /** Asks the PC's web service for a file of its folder, as a send does before sending. */
    String fullNameOnThePc(String name) throws Exception {
        String key = Security.getRemoteControlPasswordMediaWithMD5(activity);
        // The request carries the media key as its password and is encrypted with it. The host
        // answers invalid_password when it cannot decrypt the request with its own media key.
        String request = Pack.create(true).put("password", key).put("request", "getObject")
                .put("get", "file_hash_app").put("name", name).put("extension", "txt").encrypt(key).toJSon();
        String reply = HolyricsWS.getInstance(activity).webService(request, 4000);
        // A reply without fullname gives "", which fails the path comparison in the caller.
        return Pack.createDecrypt(Pack.create(reply), key).getString("fullname", "");
    }

    @Test
    public void aFileThePcHoldsUnchangedIsNotSentAgain() throws Exception {
        startPc("", "", true);
        usePc();
        // fileWith seeds by size, so this copy and the phone's 5000-byte hymn.pdf are identical
        // and their hashes match.
        fileWith(pcFolder, "hymn.pdf", 5000);
        sendFile("hymn.pdf", 5000);
        waitForToast(UPLOADED);
        // No "received" line means neither the socket nor the web service took the file, though
        // the app still reports the upload.
        assertFalse(pcLog().contains("received"));
    }

    @Test
    public void aFolderSendsEachOfItsFilesButNomedia() throws Exception {
        startPc("", "", true);
        usePc();
        File first = fileWith(phone, "a.jpg", 70_000);
        File second = fileWith(phone, "b.txt", 10);
        // .nomedia is made so the check can show it is left out; the PC must end with exactly two
        // files.
        fileWith(phone, ".nomedia", 0);
        click(R.id.buttonFolder);
        Dialog help = ShadowDialog.getLatestDialog();
        ((CheckBox) help.findViewById(R.id.checkBox)).setChecked(true);
        press((AlertDialog) help, AlertDialog.BUTTON_POSITIVE);
        // Answering with one file of the folder is enough for the app to send all of that folder's
        // files.
        pick(Uri.fromFile(second));
        // Waiting on a.jpg's full length rather than its existence avoids comparing a copy that is
        // still being written.
        waitFor("both files", () -> new File(pcFolder, "a.jpg").length() == 70_000 && new File(pcFolder, "b.txt").isFile());
        assertSameBytes(first, new File(pcFolder, "a.jpg"));
        assertSameBytes(second, new File(pcFolder, "b.txt"));
        assertEquals(2, pcFolder.list().length);

        // The help message, once ticked, is not shown again.
        click(R.id.buttonFolder);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // With the box ticked, the second tap shows no dialog and opens the picker straight away.
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void theSocketRefusesUntilTheSendFilePasswordIsTyped() throws Exception {
        startPc("", "secret", true);
        // The question appears only after the host refuses the empty password. Typing "secret"
        // retries the send, and the file arrives.
        typePasswordThenTheFileArrives("Password to send files to the PC, as set in the program on the PC", "secret");
        // The typed password is kept under PASSWORD_SEND_FILE for later sends.
        assertEquals("secret", Utils.EnumKeyList.PASSWORD_SEND_FILE.getKey(activity, ""));
    }

    @Test
    public void theWebServiceRefusesUntilTheMediaPasswordIsTyped() throws Exception {
        // The media password guards the web service, so this host runs without the socket.
        startPc("media", "", false);
        typePasswordThenTheFileArrives("Password to display media from the phone, as set in the program on the PC", "media");
    }

    void typePasswordThenTheFileArrives(String question, String password) throws Exception {
        usePc();
        File file = sendFile("notes.txt", 1000);
        // dialog waits for the question, which comes only after the host's refusal.
        AlertDialog ask = dialog(question);
        ((EditText) shadowOf(ask).getView()).setText(password);
        press(ask, AlertDialog.BUTTON_POSITIVE);
        waitForToast(UPLOADED);
        assertSameBytes(file, new File(pcFolder, "notes.txt"));
    }

    @Test
    public void notFoundThenSearchAgainFindsThePcAndSends() throws Exception {
        startPc("", "", true);
        File file = sendFile("slides.ppt", 4000);
        // With no server set by usePc, the first attempt ends in the not-found dialog; its
        // positive button searches again, then sends.
        press(dialog("The program on the PC was not found"), AlertDialog.BUTTON_POSITIVE);
        waitForToast(UPLOADED);
        assertSameBytes(file, new File(pcFolder, "slides.ppt"));
        // The address that the new search found is stored under WEBSERVICE_IP.
        assertEquals(PC, Utils.EnumKeyList.WEBSERVICE_IP.getKey(activity, ""));
    }
}

/*
 * Checks MainActivity with no host running: the starting labels, a pick that returns no item, the
 * confirmation asked before Back closes the app, and a send to an address where nothing answers.
 * That last test follows the not-found dialog's help button into WebViewActivity and confirms it
 * loads a bundled asset page.
 */
package com.prirotia.holyrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.Button;

import com.prirotia.holyrics.activity.WebViewActivity;
import com.prirotia.holyrics.util.UDPClient;

import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppDriver {

    @Test
    public void startsWithItsThreeViews() {
        assertEquals("File", ((Button) activity.findViewById(R.id.buttonFile)).getText().toString());
        assertEquals("Folder", ((Button) activity.findViewById(R.id.buttonFolder)).getText().toString());
        assertEquals("IP\n\u00a0\u00a0Automatic", ipLine());
    }

    @Test
    public void aPickWithNoItemSaysNotFound() throws Exception {
        click(R.id.buttonFile);
        // A null Uri gives a result with no data, as when the picker returns nothing.
        pick(null);
        waitForToast("Item not found");
    }

    @Test
    public void backAsksBeforeClosing() throws Exception {
        activity.onBackPressed();
        press(dialog("Close the app?"), AlertDialog.BUTTON_NEGATIVE);
        // The negative button keeps the app open; only the positive one finishes it.
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        press(dialog("Close the app?"), AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPcThatDoesNotAnswerEndsInTheNotFoundDialogWhoseHelpShowsTheBundledPage() throws Exception {
        // Nothing on this machine answers on the PC program's ports.
        UDPClient.setServerIP(activity, "127.0.0.1");
        UDPClient.setWinServer(activity, false);
        click(R.id.buttonFile);
        pick(Uri.fromFile(fileWith(Files.createTempDirectory("phone").toFile(), "a.txt", 10)));
        // The not-found dialog's neutral button opens the help, which starts WebViewActivity.
        press(dialog("The program on the PC was not found"), AlertDialog.BUTTON_NEUTRAL);

        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), help.getComponent().getClassName());
        // Starting the activity from the captured intent shows that it loads exactly the url
        // extra.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, help).setup().get();
        String url = shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl();
        assertEquals(help.getStringExtra("url"), url);
        // Stripping the android_asset prefix gives the asset's path, and reading that file from
        // the APK's assets proves the URL names a real bundled page.
        try (InputStream asset = page.getAssets().open(url.substring("file:///android_asset/".length()))) {
            assertTrue(new String(asset.readAllBytes(), "UTF-8").contains("same network"));
        }
    }
}

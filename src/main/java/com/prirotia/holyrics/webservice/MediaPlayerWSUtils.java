/*
 * Sends files or URIs to the server one at a time, each through a SendBytesWB task behind a
 * waiting popup. A file or folder becomes a list. The private overload removes the first entry and
 * passes a callback that repeats that step on the rest, so the next file is sent only when the
 * task calls back. The chain ends when the list is empty, and only the last file requests a
 * notification.
 */
package com.prirotia.holyrics.webservice;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.KeyEvent;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.util.PopUpFactory;
import com.prirotia.holyrics.util.PopUpWaitingDelay;
import com.prirotia.holyrics.util.function.Consumer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaPlayerWSUtils {

    /**
     * Supplies the context for the popup and receives any Pack the send produces through response.
     */
    public interface IMediaPlayerWS {

        Context getContext();

        void response(Pack pack);
    }

    /**
     * Sends a single URI, ignores any response, and passes multipleFiles as false.
     */
    public static void sendBytes(final Context context, Uri uri, Consumer<String> callbackFilePath, boolean notification) {
        sendBytes(new IMediaPlayerWS() {
            @Override
            public Context getContext() {
                return context;
            }

            @Override
            public void response(Pack pack) {}
        }, uri, callbackFilePath, notification, false);
    }

    public static void sendBytes(Context context, File file) {
        if (file != null) {
            try {
                IMediaPlayerWS player = new IMediaPlayerWS() {
                    @Override
                    public Context getContext() {
                        return context;
                    }

                    @Override
                    public void response(Pack pack) {}
                };
                List<File> list = new ArrayList<>();
                // A folder contributes only its direct children.
                if (file.isDirectory()) {
                    list.addAll(Arrays.asList(file.listFiles()));
                } else {
                    list.add(file);
                }
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).getName().endsWith(".nomedia")) {
                        // Decrements i so that the entry shifted into this slot is also checked.
                        list.remove(i--);
                    }
                }
                // Set once from the starting size, so each file of a batch of two or more is
                // marked as multiple.
                sendBytes(player, list, list.size() > 1);
            } catch (Exception e) {}
        }
    }

    private static void sendBytes(final IMediaPlayerWS player,
            final List<File> list,
            final boolean multipleFiles) {
        try {
            final Consumer<String> callback = new Consumer<String>() {
                @Override
                public void accept(String value) {
                    sendBytes(player, list, multipleFiles);
                }
            };
            // isEmpty is read after the removal, so it is true only for the last file. With an
            // empty list, remove throws and the catch ends the chain.
            sendBytes(player, Uri.fromFile(list.remove(0)), callback, list.isEmpty(), multipleFiles);
        } catch (Exception e) {}
    }

    public static void sendBytes(final IMediaPlayerWS player,
            final Uri uri,
            final Consumer<String> callbackFilePath,
            final boolean notification,
            final boolean multipleFiles) {
        // A null callback becomes a no-op, so the task can always call it.
        final Consumer<String> callback = callbackFilePath == null ? new Consumer<String>() { @Override public void accept(String value) {} } : callbackFilePath;
        final PopUpWaitingDelay popup = new PopUpWaitingDelay(player.getContext(), 0L);
        popup.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                    PopUpFactory.confirm(player.getContext(), R.string.word_cancel, new Runnable() {
                        @Override
                        public void run() {
                            popup.cancel();
                        }
                    });
                }
                // Consumes every key, so Back only opens the confirmation, and the popup closes
                // through popup.cancel.
                return true;
            }
        });
        popup.show();
        // The popup is shown before the task starts and is handed to it.
        new SendBytesWB(player, uri, callback, notification, multipleFiles, popup).execute();
    }
}

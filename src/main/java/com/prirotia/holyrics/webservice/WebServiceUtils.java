/*
 * Connection helpers for the desktop program: the stored server IP and port, UDP discovery behind
 * a progress popup, a not-found dialog and password prompts. searchHolyrics and holyricsNotFound
 * call each other, so the user can keep searching until discovery succeeds or they cancel. On
 * success the discovered IP is stored under the same key getIp reads.
 */
package com.prirotia.holyrics.webservice;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.InputType;
import android.widget.EditText;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.activity.WebViewActivity;
import com.prirotia.holyrics.util.PopUpWaitingDelay;
import com.prirotia.holyrics.util.Security;
import com.prirotia.holyrics.util.UDPClient;
import com.prirotia.holyrics.util.Utils;

/**
 * Web Service utilities
 */
public class WebServiceUtils {

    /**
     * An empty stored IP, which is the default when none was saved, raises
     * ConnectionFailedException.
     */
    public static String getIp(Context context) throws ConnectionFailedException {
        String ip = Utils.EnumKeyList.WEBSERVICE_IP.getKey(context, "");
        if (ip.isEmpty()) {
            throw new ConnectionFailedException();
        }
        return ip;
    }

    /**
     * Returns 888 when UDPClient.isWinServer is true and 3888 otherwise.
     */
    public static int getPortHolyrics(Context context) {
        return UDPClient.isWinServer(context) ? 888 : 3888;
    }

    /**
     * Discovery runs off the UI thread, and only a found IP overwrites the stored one, so a failed
     * search keeps the previous value. The popup is dismissed before either the callback or the
     * not-found dialog runs.
     */
    public static void searchHolyrics(final Context context, final Runnable callback, final Runnable cancel) {
        final PopUpWaitingDelay popup = new PopUpWaitingDelay(context, context.getString(R.string.searching_holyrics_on_net));
        popup.show();
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                String ip = UDPClient.searchServer(context);
                if (ip == null) {
                    return false;
                }
                Utils.EnumKeyList.WEBSERVICE_IP.setKey(context, ip);
                return true;
            }

            @Override
            protected void onPostExecute(Boolean found) {
                super.onPostExecute(found);
                popup.dismiss();
                if (found) {
                    callback.run();
                } else {
                    WebServiceUtils.holyricsNotFound(context, callback, cancel);
                }
            }
        }.execute();
    }

    /**
     * The dialog cannot be dismissed without a button. Search again starts a fresh search with the
     * same callbacks. Help opens the bundled page and closes the dialog with no retry. Cancel runs
     * cancel only when one was given.
     */
    public static void holyricsNotFound(final Context context, final Runnable callback, final Runnable cancel) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        WebServiceUtils.searchHolyrics(context, callback, cancel);
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                        WebServiceUtils.showHelp(context);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        if (cancel != null) {
                            cancel.run();
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        new AlertDialog.Builder(context)
                .setMessage(R.string.msg_program_not_found)
                .setCancelable(false)
                .setPositiveButton(R.string.msg_search_again, dialogClickListener)
                .setNeutralButton(R.string.word_help, dialogClickListener)
                .setNegativeButton(R.string.word_cancel, dialogClickListener)
                .show();
    }
    
    public static void showHelp(Context context){
        Intent i = new Intent(context, WebViewActivity.class);
        i.putExtra("url", "file:///android_asset/holyrics-not-found.html");
        context.startActivity(i);
    }

    /**
     * With this form, Cancel only closes the dialog.
     */
    public static void holyricsNotFound(final Context context, final Runnable callback) {
        holyricsNotFound(context, callback, null);
    }

    /**
     * Each password kind pairs its prompt text with the preference key that stores it.
     */
    public static enum EnumPasswordType {
        CONTROL_MEDIA(R.string.msg_password_to_display_media_by_mobile, Utils.EnumKeyList.REMOTE_CONTROL_MEDIA_KEY),
        SEND_FILE(R.string.msg_password_to_send_file_to_pc, Utils.EnumKeyList.PASSWORD_SEND_FILE);
        public final int message;
        public final Utils.EnumKeyList key;

        private EnumPasswordType(int message, Utils.EnumKeyList key) {
            this.message = message;
            this.key = key;
        }

        /**
         * OK saves whatever text was entered, even an empty one, before running the callback.
         * Cancel only closes the dialog and skips the callback.
         */
        public void askPassword(final Context context, final Runnable callback) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.word_password);
            builder.setMessage(message);

            // Set up the input
            final EditText input = new EditText(context);
            // Plain text input
            input.setInputType(InputType.TYPE_CLASS_TEXT);
            builder.setView(input);

            // Set up the buttons
            builder.setPositiveButton(R.string.word_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    key.setKey(context, input.getText().toString());
                    if (callback != null) {
                        callback.run();
                    }
                }
            });
            builder.setNegativeButton(R.string.word_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            builder.show();
        }

        /**
         * CONTROL_MEDIA returns the value from Security.getRemoteControlPasswordMediaWithMD5
         * instead of the stored text. SEND_FILE returns the stored text, which is empty when
         * unset.
         */
        public String getPassword(Context context) {
            return this == CONTROL_MEDIA ? Security.getRemoteControlPasswordMediaWithMD5(context) : key.getKey(context, "");
        }
    }
}

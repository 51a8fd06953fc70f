/*
 * Static helpers that build and show the app's standard Android dialogs and toasts: plain
 * messages, yes/no and OK/cancel confirmations, text and number input, and a message the user can
 * turn off for good. Results go back through the Runnable, Consumer or
 * DialogInterface.OnClickListener passed in, which fire from button clicks. changeServerIP chains
 * several of these steps. A waiting popup covers a background server search, and the results are
 * then offered through ListItemChooser. Its manual option leads into inputWebServiceIpManually,
 * which uses inputNumberDialog and confirmYesNoWithoutCancel before storing the address and flag
 * through UDPClient.
 */
package com.prirotia.holyrics.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.model.WebServiceIpPort;
import com.prirotia.holyrics.util.function.BiConsumer;
import com.prirotia.holyrics.util.function.Consumer;

import java.util.ArrayList;
import java.util.List;

public class PopUpFactory {

    /**
     * Messages that can be suppressed one constant at a time; each stores a string resource id and
     * derives its own preference key, so each constant has an independent do-not-ask-again flag.
     */
    public enum EnumMsgDoNotAskAgain {

        SEND_FILE_OR_FOLDER_TO_PC(R.string.msg_help_send_file_or_folder_to_pc);

        public final int msg;

        private EnumMsgDoNotAskAgain(int msg) {
            this.msg = msg;
        }

        public Spanned getMsg(Context context) {
            String text = context.getString(msg);
            // Text starting with "<html>" is parsed as HTML markup; anything else is shown
            // literally.
            return text.startsWith("<html>") ? Html.fromHtml(text) : new SpannableString(text);
        }

        private String getIdAskAgain() {
            // The key comes from the constant name, e.g.
            // "do_not_ask_again-SEND_FILE_OR_FOLDER_TO_PC", so renaming a constant loses its
            // stored choice.
            return "do_not_ask_again-" + name();
        }

        public boolean isAskAgain(Context context) {
            // Defaults to true, so the message shows until doNotAskAgain has stored false in the
            // private "sharedPreferences" file.
            return context.getSharedPreferences("sharedPreferences", Activity.MODE_PRIVATE).getBoolean(getIdAskAgain(), true);
        }

        public void doNotAskAgain(Context context) {
            context.getSharedPreferences("sharedPreferences", Activity.MODE_PRIVATE).edit().putBoolean(getIdAskAgain(), false).apply();
        }

        /**
         * When the message is suppressed, the callback runs at once; otherwise it runs only after
         * the user presses OK.
         */
        public void show(Context context, Runnable callback) {
            if (isAskAgain(context)) {
                msgWithDoNotShowAgain(context, this, callback);
            } else {
                if (callback != null) {
                    callback.run();
                }
            }
        }

    }

    public static void msg(Context context, String msg) {
        // The dialog is built inside the Runnable given to Utils.runOnUIThread, so this method
        // hands the work off instead of showing the dialog inline.
        Utils.runOnUIThread(new Runnable() {

            @Override
            public void run() {
                new AlertDialog.Builder(context).setMessage(msg).setPositiveButton(R.string.word_ok, null).show();
            }
        });
    }

    public static void msg(Context context, int msg) {
        msg(context, context.getString(msg));
    }

    public static void toast(Context context, String msg) {
        Utils.runOnUIThread(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void toast(Context context, int msg) {
        toast(context, context.getString(msg));
    }

    public static void changeServerIP(Context context, Runnable callback) {
        // Back is overridden to do nothing, so with PopUpWaiting's non-cancelable setup the user
        // cannot leave the wait while the search runs.
        final PopUpWaiting popup = new PopUpWaiting(context) {
            @Override
            public void onKeyCodeBackPressed() {
                // do nothing
            }
        };
        new AsyncTask<Void, Void, List<WebServiceIpPort>>() {
            @Override
            protected List<WebServiceIpPort> doInBackground(Void... voids) {
                // The network search runs off the UI thread, and its list is handed to
                // onPostExecute on the UI thread.
                return UDPClient.searchServers(context);
            }

            @Override
            protected void onPostExecute(List<WebServiceIpPort> servers) {
                super.onPostExecute(servers);
                popup.dismiss();
                // List layout: index 0 is the automatic option, indexes 1..n are the found servers
                // in order, and the last index is manual entry. With two servers the list has 4
                // entries, and index 3 opens manual input.
                final List<String> ips = new ArrayList<>();
                ips.add(context.getString(R.string.word_automatic));
                for (WebServiceIpPort server : servers) {
                    ips.add(server.ip);
                }
                ips.add(context.getString(R.string.msg_manually_add));
                final BiConsumer<Integer, String> consumer = new BiConsumer<Integer, String>() {

                    @Override
                    public void accept(Integer i, String s) {
                        // Any exception while storing the choice is caught and dropped, and
                        // callback is then not run.
                        try {
                            if (i >= 0) {
                                // The last index maps to manual entry, and an index i from 1 to n
                                // maps to servers.get(i - 1).
                                if (i >= ips.size() - 1) {
                                    inputWebServiceIpManually(context, callback);
                                } else {
                                    String ip;
                                    if (i == 0) {
                                        ip = UDPClient.AUTOMATIC;
                                    } else {
                                        ip = servers.get(i - 1).ip;
                                    }
                                    // The automatic choice always stores winServer as true.
                                    final boolean winServer = i == 0 || servers.get(i - 1).winServer;
                                    UDPClient.setServerIP(context, ip);
                                    UDPClient.setWinServer(context, winServer);
                                    callback.run();
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                };
                new ListItemChooser<>(context, ips).setConsumer(consumer).show();
            }
        }.execute();
        // This is called after execute(), but onPostExecute is delivered later on the UI thread,
        // so the popup is shown before it is dismissed there.
        popup.show();
    }

    public static void inputWebServiceIpManually(final Context context, final Runnable callback) {
        String pre = UDPClient.getServerIP(context);
        // A stored value without a dot is not offered as a starting value, and the field starts
        // empty instead.
        if (!pre.contains(".")) {
            pre = "";
        }
        inputNumberDialog(context, "", pre, new Consumer<String>() {
            @Override
            public void accept(final String ip) {
                // The entered text is stored as it is. The Yes/No answer then sets winServer to
                // true only for Yes, and callback runs after either answer.
                confirmYesNoWithoutCancel(context, R.string.msg_ask_is_win, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        UDPClient.setServerIP(context, ip);
                        UDPClient.setWinServer(context, i == DialogInterface.BUTTON_POSITIVE);
                        callback.run();
                    }
                });
            }
        });
    }

    public static void msgWithDoNotShowAgain(final Context context, final EnumMsgDoNotAskAgain en, final Runnable callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LinearLayout ll = (LinearLayout) View.inflate(context, R.layout.msg_with_do_not_show_again, null);
        TextView textView = ll.findViewById(R.id.textView);
        final CheckBox checkBox = ll.findViewById(R.id.checkBox);
        textView.setText(en.getMsg(context));
        builder.setView(ll);
        // Not cancelable, so the dialog closes only through OK, which reads the checkbox and runs
        // callback.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.word_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The checkbox is read only when OK is pressed. Ticking it stores false under this
                // constant's key, so later show calls go straight to the callback.
                if (checkBox.isChecked()) {
                    en.doNotAskAgain(context);
                }
                if (callback != null) {
                    callback.run();
                }
            }
        });
        builder.show();
    }

    public static void confirmYesNo(Context context, String msg, DialogInterface.OnClickListener onclick) {
        // All three buttons share one listener, and the caller tells them apart by the which
        // argument (BUTTON_NEGATIVE, BUTTON_NEUTRAL or BUTTON_POSITIVE). Back or an outside touch
        // cancels without calling it.
        new AlertDialog.Builder(context).setTitle(R.string.word_to_confirm).setMessage(msg).setNegativeButton(R.string.word_no, onclick).setNeutralButton(R.string.word_cancel, onclick).setPositiveButton(R.string.word_yes, onclick).show();
    }

    public static void confirmYesNo(Context context, int msg, DialogInterface.OnClickListener onclick) {
        confirmYesNo(context, context.getString(msg), onclick);
    }

    public static void confirmYesNoWithoutCancel(Context context, String msg, DialogInterface.OnClickListener onclick) {
        // With no neutral button and no cancel, the listener receives only BUTTON_NEGATIVE or
        // BUTTON_POSITIVE.
        new AlertDialog.Builder(context).setTitle(R.string.word_to_confirm).setMessage(msg).setCancelable(false).setNegativeButton(R.string.word_no, onclick).setPositiveButton(R.string.word_yes, onclick).show();
    }

    public static void confirmYesNoWithoutCancel(Context context, int msg, DialogInterface.OnClickListener onclick) {
        confirmYesNoWithoutCancel(context, context.getString(msg), onclick);
    }

    public static void confirm(Context context, String msg, final Runnable callback) {
        // Cancel has no listener and simply closes the dialog; callback runs only for OK.
        new AlertDialog.Builder(context).setTitle(R.string.word_to_confirm).setMessage(msg).setNegativeButton(R.string.word_cancel, null).setPositiveButton(R.string.word_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.run();
            }
        }).show();
    }

    public static void confirm(final Context context, int msg, Runnable callback) {
        confirm(context, context.getString(msg), callback);
    }

    public static void inputDialog(final Context context,
            String title,
            String preValue,
            boolean multiline,
            final Consumer<String> callbackIfTrue) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);

        final EditText input = new EditText(context);
        // Multiline adds the sentence-capitalization and multi-line flags, allows up to 6 visible
        // lines and leaves Enter as a newline. Otherwise the field is plain single-line text.
        input.setInputType(multiline ? EditorInfo.TYPE_CLASS_TEXT
                | EditorInfo.TYPE_TEXT_FLAG_CAP_SENTENCES
                | EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE
                : EditorInfo.TYPE_CLASS_TEXT);
        input.setMaxLines(multiline ? 6 : 1);
        if (multiline) {
            input.setSingleLine(false);
            input.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
        }
        input.setText(preValue);
        // The cursor goes to the end of the prefilled text.
        input.setSelection(input.getText().length());
        builder.setView(input);

        builder.setPositiveButton(R.string.word_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The raw text goes to the callback untrimmed, and only when OK is pressed.
                callbackIfTrue.accept(input.getText().toString());
            }
        });
        builder.setNegativeButton(R.string.word_cancel, null);

        builder.show();
    }

    public static void inputDialog(Context context, String title, final Consumer<String> callbackIfTrue) {
        inputDialog(context, title, "", false, callbackIfTrue);
    }

    public static void inputNumberDialog(final Context context,
            String title,
            String preValue,
            final Consumer<String> callbackIfTrue) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);

        final EditText input = new EditText(context);
        // The field asks for the phone input class; the entered text is passed to the callback
        // without further checks.
        input.setInputType(InputType.TYPE_CLASS_PHONE);
        input.setMaxLines(1);
        input.setText(preValue);
        input.setSelection(input.getText().length());
        builder.setView(input);

        builder.setPositiveButton(R.string.word_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callbackIfTrue.accept(input.getText().toString());
            }
        });
        builder.setNegativeButton(R.string.word_cancel, null);

        builder.show();
    }
}

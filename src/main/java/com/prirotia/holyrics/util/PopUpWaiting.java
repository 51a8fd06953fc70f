/*
 * Base class for a blocking progress dialog: it cannot be cancelled by touch or Back, and its key
 * listener consumes every key event, passing only Back to onKeyCodeBackPressed. Subclasses decide
 * what Back does, and the one-argument constructor uses the R.string.word_waiting___ message.
 */
package com.prirotia.holyrics.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.prirotia.holyrics.R;

public abstract class PopUpWaiting extends ProgressDialog {

    private void init(String msg) {
        setMessage(msg);
        setIndeterminate(false);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    onKeyCodeBackPressed();
                }
                return true;
            }
        });
    }

    public PopUpWaiting(Context context, String msg) {
        super(context);
        init(msg);
    }

    public PopUpWaiting(Context context) {
        this(context, context.getString(R.string.word_waiting___));
    }
    
    public abstract void onKeyCodeBackPressed();
}

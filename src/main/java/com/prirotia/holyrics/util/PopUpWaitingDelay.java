/*
 * Progress dialog that appears only if it has not been dismissed or cancelled within a delay, 500
 * ms unless given, so short waits show nothing. show() posts the real display to a Handler, and
 * dismiss() and cancel() first set block, which the posted task checks.
 */
package com.prirotia.holyrics.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

import com.prirotia.holyrics.R;

public class PopUpWaitingDelay extends ProgressDialog {

    private boolean block;
    private long time;

    public PopUpWaitingDelay(Context context, String msg, long time) {
        super(context);
        this.time = time;
        init(msg);
    }

    public PopUpWaitingDelay(Context context, String msg) {
        this(context, msg, 500);
    }

    public PopUpWaitingDelay(Context context, long time) {
        this(context, context.getString(R.string.word_waiting___), time);
    }

    public PopUpWaitingDelay(Context context) {
        this(context, context.getString(R.string.word_waiting___), 500);
    }

    @Override
    public void show() {
        // The no-argument Handler is tied to the calling thread's Looper, so show() must be called
        // from a thread that has one.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (!block) {
                    PopUpWaitingDelay.super.show();
                }
            }
        }, time);
    }

    @Override
    public void dismiss() {
        // block is never reset, so once dismissed this instance will not appear again.
        block = true;
        super.dismiss();
    }

    @Override
    public void cancel() {
        block = true;
        super.cancel();
    }

    public boolean isCanceled() {
        return block;
    }

    private void init(String msg) {
        setMessage(msg);
        setIndeterminate(false);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }

}

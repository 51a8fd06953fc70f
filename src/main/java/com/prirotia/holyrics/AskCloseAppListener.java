/*
 * Acts on the close-app confirmation dialog: only the positive button finishes the activity and
 * then kills the process, while any other button leaves the app running.
 */
package com.prirotia.holyrics;

import android.content.DialogInterface;

class AskCloseAppListener implements DialogInterface.OnClickListener {

    final MainActivity activity;

    AskCloseAppListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                activity.finish();
                try {
                    // Ending the app's own process after finish() closes it fully, and any
                    // exception from the kill is ignored.
                    android.os.Process.killProcess(android.os.Process.myPid());
                } catch (Exception e) {
                    //ignore                    
                }
                break;
        }
    }
}

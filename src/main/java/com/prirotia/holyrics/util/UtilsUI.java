/*
 * Shows a toast and returns false for a null or empty list, and builds a styled settings label
 * with a big bold title.
 */
package com.prirotia.holyrics.util;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;

import com.prirotia.holyrics.R;

import java.util.List;

public class UtilsUI {

    public static boolean validateEmpty(Context context, List collection) {
        if (collection == null || collection.isEmpty()) {
            PopUpFactory.toast(context, R.string.msg_empty_list);
            return false;
        }
        return true;
    }

    public static Spanned formatLayoutSettingsHTML(String title, String description) {
        // Spaces in the description become non-breaking, and the description starts on a new line
        // indented by two of them.
        return Html.fromHtml("<big><b>" + title + "</b></big><br />&nbsp;&nbsp;" + description.replace(" ", "&nbsp;"));
    }

}

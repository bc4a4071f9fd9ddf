package com.ralsavel.dzikirdandoamp3;

import android.content.Context;

/** The application's name, for the share text. */
public class AppInfo {

    /** The string id of the application label; -1 if the label is not a resource. */
    public static int getAppTitleId(Context context) {
        int resId = context.getApplicationInfo().labelRes;
        return resId != 0 ? resId : -1;
    }

    /** The string resId, or the application label when resId is -1. */
    public static String getName(Context context, int resId) {
        if (resId == -1) {
            return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
        }
        return context.getString(resId);
    }
}

package com.ralsavel.dzikirdandoamp3;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stands in for the ad service, which is not rebuilt: it shows no ad and leaves the ad layout
 * empty.
 */
public class AdManager {

    public static void loadAd(Activity activity, LinearLayout layout) {
    }

    public static void resume() {
    }
}

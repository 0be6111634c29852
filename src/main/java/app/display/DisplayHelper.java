/*
 * Keeps display values in static fields: initDensity reads the default display's density from an
 * activity and caches it, setChannel stores a channel string, and the design size is fixed at 768
 * by 1024.
 */
package app.display;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Display;

/**
 * Display帮助类
 */
public class DisplayHelper {
    /**
     * Stays 0 until initDensity has run, so getDensityDpi only gives a real value after that call.
     */
    public static int densityDpi;
    public static String channel;

    public static int getDesignWidth() {
        return 768;
    }

    public static int getDesignHeight() {
        return 1024;
    }

    public static int getDensityDpi() {
        return densityDpi;
    }

    public static String getChannel() {
        return channel;
    }

    public static void initDensity(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics metric = new DisplayMetrics();
        display.getMetrics(metric);
        densityDpi = metric.densityDpi;
    }

    public static void setScreenSize(int width, int height) {
        // Does nothing.
    }

    public static void setChannel(String channel) {
        DisplayHelper.channel = channel;
    }
}

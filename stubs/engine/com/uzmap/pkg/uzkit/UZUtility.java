// Stand-in for the APICloud engine's path helpers. The widget folder of the current UZWebView
// stands in for the APK's assets/widget.
package com.uzmap.pkg.uzkit;

import com.uzmap.pkg.uzcore.UZWebView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class UZUtility {

    private static final String ASSET_WIDGET = "file:///android_asset/widget/";

    /** widget://x, fs://x and cache://x as real paths; anything else unchanged. */
    public static String makeRealPath(String path, UZWebView widgetInfo) {
        if (path.startsWith("widget://")) return ASSET_WIDGET + path.substring(9);
        if (path.startsWith("fs://")) return new File(widgetInfo.context.getFilesDir(), path.substring(5)).getPath();
        if (path.startsWith("cache://")) return new File(widgetInfo.context.getCacheDir(), path.substring(8)).getPath();
        return path;
    }

    public static InputStream guessInputStream(String url) throws IOException {
        if (url.startsWith(ASSET_WIDGET)) {
            return new FileInputStream(new File(UZWebView.current.widget, url.substring(ASSET_WIDGET.length())));
        }
        return new FileInputStream(url);
    }

    public static String getExternalCacheDir() {
        return UZWebView.current.context.getExternalCacheDir().getPath() + "/";
    }
}

// Stand-in for the APICloud engine's web view, the host that loads the module: it carries the
// app's Context and the app's widget folder (config.xml and the widget's files).
package com.uzmap.pkg.uzcore;

import android.content.Context;

import java.io.File;

public class UZWebView {

    /** The web view last made, as the engine has one per app. */
    public static UZWebView current;

    public final Context context;
    public final File widget;

    public UZWebView(Context context, File widget) {
        this.context = context;
        this.widget = widget;
        current = this;
    }
}

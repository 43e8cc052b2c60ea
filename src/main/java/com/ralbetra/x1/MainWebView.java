/*
 * Plain WebView subclass with no added behaviour; the activity's only view.
 */
package com.ralbetra.x1;

import android.content.Context;
import android.webkit.WebView;

public class MainWebView extends WebView {
    public MainWebView(Context context) {
        super(context);
    }
}

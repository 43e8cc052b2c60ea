/*
 * Watches layout changes of the activity's root content view and tells the page whether the soft
 * keyboard is shown. It does this by comparing the visible window height with the web view's
 * height. Checks run only after the page has loaded, and a message is sent only when the visible
 * height has changed since the last check.
 */
package com.ralbetra.x1;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

class KeyboardVisibilityHelper {
    private final BrowserActivity activity;
    private final FrameLayout.LayoutParams layoutParams;
    MainWebView webView;
    private final View contentView;
    /**
     * Starts at 0, so the first check after the page loads always sends a message.
     */
    private int previousHeight;

    /**
     * Assumes the activity is a BrowserActivity and that the first child of the content frame is
     * the MainWebView. Otherwise the casts throw.
     */
    private KeyboardVisibilityHelper(Activity activity) {
        this.activity = (BrowserActivity) activity;
        FrameLayout content = activity.findViewById(android.R.id.content);
        this.contentView = content.getChildAt(0);
        this.webView = (MainWebView) this.contentView;

        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (KeyboardVisibilityHelper.this.activity.isPageLoaded()) {
                    KeyboardVisibilityHelper.this.updateKeyboardState();
                }
            }
        });

        layoutParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
    }

    /**
     * No reference is returned. The listener registered on the view tree keeps the instance
     * reachable.
     */
    public static void attach(Activity activity) {
        new KeyboardVisibilityHelper(activity);
    }

    private int getVisibleHeight() {
        Rect r = new Rect();
        contentView.getWindowVisibleDisplayFrame(r);
        // This height excludes screen area covered by the keyboard or system bars.
        return (r.bottom - r.top);
    }

    private void updateKeyboardState() {
        int currentHeight = getVisibleHeight();
        if (currentHeight != previousHeight) {
            int displayHeight = webView.getHeight();
            int keyboardHeight = displayHeight - currentHeight;

            activity.postToApp(new Runnable() {
                @Override
                public void run() {
                    String eval = null;
                    // More than a quarter of the view counts as a keyboard. With displayHeight
                    // 2000 and a visible height of 1200, keyboardHeight is 800, which is above
                    // 500, so the page gets 40 (800*100/2000, integer division). A visible height
                    // of 1900 gives 100, which reports hidden.
                    if (keyboardHeight > (displayHeight / 4)) {
                        // keyboard shown
                        eval = "javascript:window.Gira.AppLifecycleManager.keyboardIsShown(" + ((keyboardHeight * 100) / displayHeight) + ")";
                    } else {
                        // keyboard hidden
                        eval = "javascript:window.Gira.AppLifecycleManager.keyboardIsHidden()";
                    }
                    webView.loadUrl(eval);
                }
            });

            contentView.requestLayout();
            // Storing the height stops repeated layouts at the same size from posting again.
            previousHeight = currentHeight;
        }
    }
}

/*
 * Abstract host that supplies an Android context and runs JavaScript with attached user data.
 */
package app.ble;

import android.content.Context;

public abstract class WebViewHost {
    public abstract Context getContext();
    public abstract void evaluateJavascript(String script, String userData);
}

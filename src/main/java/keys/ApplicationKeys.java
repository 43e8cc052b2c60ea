/*
 * Saves a string in private preferences through ApplicationLoader's context, which must already be
 * set.
 */
package keys;

import android.content.Context;

import com.ralbetra.x1.ApplicationLoader;

public class ApplicationKeys {
    public static void store(String key, String value) {
        ApplicationLoader.appContext.getSharedPreferences("application_keys", Context.MODE_PRIVATE)
                .edit().putString(key, value).apply();
    }
}

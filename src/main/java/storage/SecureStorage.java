package storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Strings the page keeps, in the app's private preferences.
 */
public class SecureStorage {
    private final SharedPreferences preferences;

    public SecureStorage(Context context) {
        preferences = context.getSharedPreferences("secure_storage", Context.MODE_PRIVATE);
    }

    /**
     * Returns null for a key that was never written.
     */
    public String read(String key) {
        return preferences.getString(key, null);
    }

    public boolean write(String key, String value) {
        return preferences.edit().putString(key, value).commit();
    }
}

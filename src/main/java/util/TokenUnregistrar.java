/*
 * Sends a POST with a JSON body holding one token to an unregister endpoint whose domain comes
 * from the app variant, reads the response, and disconnects in the finally block whenever a
 * connection was opened.
 */
package util;

import android.webkit.WebView;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class TokenUnregistrar {

    /**
     * Does blocking network I/O, so it must run off the main thread. Failures are only printed, and
     * the page gets no callback.
     */
    public static void unregister(final WebView view, String token, String appVariant) {
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL("https://www." + appVariant + "/api/device-token/unregister");
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type", "application/json");

            OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream());
            out.write(new JSONObject().put("token", token).toString());
            out.flush();

            // Opening the input stream sends the request and waits for the status. An HTTP error
            // status throws here and ends up in the catch block.
            InputStream response = urlConnection.getInputStream();
            response.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }
}

/*
 * Sends a JSON body by POST to a validation endpoint on a host built from appVariant, then passes
 * the response to the page function receiveSdaValidation. The request blocks, so it has to run off
 * the main thread, where Android rejects network calls. Only the page update is posted to the
 * view. Any failure is printed and the page gets no callback.
 */
package app.device;

import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class SdaValidator {

    public static void validateAkey(final WebView view, String json, String appVariant) {
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL("https://www." + appVariant + "/api/sda-client/validate_akey");
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type", "application/json");

            OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream());
            out.write(json);
            out.flush();

            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            StringBuilder jsonBuffer = new StringBuilder();
            String responseLine;
            while ((responseLine = bufferedReader.readLine()) != null) {
                // The line endings that readLine removes come back as '\r', which JSON.parse
                // treats as whitespace between tokens.
                jsonBuffer.append(responseLine).append('\r');
            }
            bufferedReader.close();

            final String response = toJsStringLiteral(jsonBuffer.toString());
            view.post(new Runnable() {
                @Override
                public void run() {
                    // Runs on the view's thread through post, because WebView calls have to happen
                    // there.
                    view.loadUrl("javascript:window.Gira.OS.receiveSdaValidation(JSON.parse(" + response + "))");
                }
            });

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    private static String toJsStringLiteral(String value) {
        StringBuilder sb = new StringBuilder("'");
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.append('\'').toString();
    }
}

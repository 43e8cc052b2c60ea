/*
 * Shares a file from the app's external files directory through the system chooser, and reports
 * failures to the hosted page by running its onImport callback with a numeric code through
 * WebViewHost. When importFile is false, shareExport sends the event-filter CSV as it is. When
 * importFile is true, it first copies backup.bin to the name the caller supplied and sends that
 * copy. The file goes out as a FileProvider content URI, and the receiving app is granted read
 * access to it.
 */
package app.ble;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.ralbetra.x1.KeylessInMainActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class BackupExporter {
    final private WebViewHost webView;

    public BackupExporter(WebViewHost webView) {
        this.webView = webView;
    }

    /**
     * Reads the whole source into one array sized from length() cast to int, then writes it out.
     * Returns destinationFile on success and the original source on any failure. Failures go to
     * the page as code 1 when a file cannot be opened and code 3 for other I/O errors.
     */
    private File copyFile(File sourceFile, File destinationFile) {
        int size = (int) sourceFile.length();
        byte[] content = new byte[size];
        try {
            BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(sourceFile));
            inputStream.read(content, 0, size);
            inputStream.close();
            FileOutputStream outputStream = new FileOutputStream(destinationFile);
            try {
                outputStream.write(content);
            } finally {
                outputStream.close();
            }
            sourceFile = destinationFile;
        } catch (FileNotFoundException noFoundException) {
            webView.evaluateJavascript("javascript:window.Gira.KeylessIn.NativeApi.onImport(1)", "");
        } catch (IOException ioException) {
            webView.evaluateJavascript("javascript:window.Gira.KeylessIn.NativeApi.onImport(3)", "");
        }
        return sourceFile;
    }

    /**
     * Resolves both paths canonically, so segments such as .. and symbolic links are collapsed
     * before the comparison. The file path must then start with the directory plus a separator;
     * the separator keeps a sibling such as files2 from matching files. Any error while resolving
     * counts as outside.
     */
    private static boolean isInsideDirectory(File directory, File file) {
        try {
            String base = directory.getCanonicalPath();
            String path = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return path.startsWith(prefix);
        } catch (IOException ioException) {
            return false;
        }
    }

    /**
     * A missing source or a rejected name reaches the page as onImport(1). Chooser or URI failures
     * only produce a toast or a printed stack trace, and the page is told nothing.
     */
    public void shareExport(KeylessInMainActivity activity, boolean importFile, String filename) {
        if (!importFile) {
            Timestamp currentTime = new Timestamp(System.currentTimeMillis());
            final SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy_HH-mm-ss");
            filename = "backup_"  + dateFormat.format(currentTime) + ".girakli";
        }

        File destination = new File(activity.getExternalFilesDir(null).getPath(), filename);
        // Only the caller-supplied name is checked here. For example, ../x resolves to the parent
        // of the files directory, so it is rejected before anything is copied.
        if (importFile && !isInsideDirectory(activity.getExternalFilesDir(null), destination)) {
            webView.evaluateJavascript("javascript:window.Gira.KeylessIn.NativeApi.onImport(1)", "");
            return;
        }

        File source = new File(activity.getExternalFilesDir(null).getAbsolutePath()+"/", importFile ? "backup.bin" : "log_event_filter.csv");
        if (source.isFile()){
            // If the copy fails, copyFile returns backup.bin itself, so the original is shared
            // after the page has already received an error code.
            if (importFile) source = copyFile(source, destination);
            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_SUBJECT, "Export kli settings");
            intent.setType("text/plain");

            try{
                // getUriForFile throws IllegalArgumentException when the file lies outside the
                // paths configured for this authority; the outer catch only prints it.
                Uri uri = FileProvider.getUriForFile(activity, "gira.kli.fileprovider", source);
                ArrayList<Uri> arrayList = new ArrayList<>();
                arrayList.add(uri);
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayList);

                try {
                    // ActivityNotFoundException here means no installed app handles the send
                    // action.
                    activity.startActivity(Intent.createChooser(intent, "Email:").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(activity, "Sorry No email Application was found", Toast.LENGTH_SHORT).show();
                }
            }
            catch (Exception ex){
                ex.printStackTrace();
            }
        }
        else {
            webView.evaluateJavascript("javascript:window.Gira.KeylessIn.NativeApi.onImport(1)", "");
        }


    }
}

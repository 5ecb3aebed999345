/*
 * Stand-in for the phone's download service. Robolectric's ShadowDownloadManager records a request
 * but fetches nothing, and openDownloadedFile has no provider behind it. This shadow fetches each
 * enqueued URL on a thread of its own, then marks the request successful or failed; Provider
 * serves the fetched file under the "downloads" authority, where the platform's download provider
 * stands. WalletHost registers the provider.
 */
package eu.norlabex.host;

import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

@Implements(DownloadManager.class)
public class DownloadService extends ShadowDownloadManager {
    private static final Map<Long, File> files = new ConcurrentHashMap<>();

    @Implementation
    @Override
    protected long enqueue(DownloadManager.Request request) {
        long id = super.enqueue(request);
        ShadowRequest download = Shadow.extract(request);
        download.setStatus(DownloadManager.STATUS_RUNNING);
        new Thread(() -> {
            // Headers, destination and network limits of the request are ignored and the body goes
            // to a temp file, where the platform honours them.
            try (InputStream in = new URL(download.getUri().toString()).openStream()) {
                File file = File.createTempFile("download-", ".bin");
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                files.put(id, file);
                download.setTotalSize(file.length());
                download.setBytesSoFar(file.length());
                download.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            } catch (Exception error) {
                // Any error, an HTTP status of 400 or more included, fails the download at once,
                // where the platform retries some, pausing it first.
                download.setStatus(DownloadManager.STATUS_FAILED);
            }
        }, "download-" + id).start();
        return id;
    }

    public static final class Provider extends ContentProvider {
        @Override public boolean onCreate() { return true; }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            File file = files.get(ContentUris.parseId(uri));
            if (file == null) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}

/*
 * Runs a foreground service that keeps the device known to a transfer server, downloads files
 * addressed to it into Downloads, and uploads chosen files in chunks. onStartCommand schedules
 * three tasks once per service life: a heartbeat, a once-per-second progress reporter and a
 * three-second inbox poll. checkInbox calls receive for each transfer waiting for this device, and
 * SEND intents queue send on a single-thread executor, so uploads run one at a time. The volatile
 * running flag is read by the inbox poll and the download and upload loops, and onDestroy clears
 * it to stop them; latestProgress carries the newest download position from receive to the
 * reporter.
 */
package local.filetransfer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

public class TransferService extends Service {
    /**
     * Two threads let the heartbeat keep firing while the other thread spends a long time inside
     * checkInbox downloading a file.
     */
    final ScheduledExecutorService timer = Executors.newScheduledThreadPool(2);
    final ExecutorService sender = Executors.newSingleThreadExecutor();
    final ScheduledExecutorService reporter = Executors.newSingleThreadScheduledExecutor();
    /**
     * Holds only the newest position; the reporter takes it with getAndSet(null), so each value is
     * posted at most once and positions written between reports are dropped.
     */
    final AtomicReference<Progress> latestProgress = new AtomicReference<>();
    /**
     * Set while checkInbox runs, so a poll that fires during a long download returns at once
     * instead of starting the same download twice.
     */
    final AtomicBoolean receiving = new AtomicBoolean(false);
    NotificationManager manager;
    volatile boolean running = false;
    /**
     * Last status text, reused when startForeground runs again so a repeated start shows the
     * current state rather than the initial one.
     */
    String message = "Siap menerima · Downloads/File Transfer";

    @Override
    public void onCreate() {
        super.onCreate();
        manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(
                "transfer", "Transfer aktif", NotificationManager.IMPORTANCE_LOW));
        manager.createNotificationChannel(new NotificationChannel(
                "complete", "Transfer selesai", NotificationManager.IMPORTANCE_DEFAULT));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The content intent opens MainActivity, and the action sends a STOP intent back to this
     * service; a negative progress leaves out the bar, otherwise progress is a percentage of 100.
     */
    Notification notification(String text, int progress) {
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent stop = PendingIntent.getService(this, 1,
                new Intent(this, TransferService.class).setAction("STOP"),
                PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = new Notification.Builder(this, "transfer")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("File Transfer")
                .setContentText(text)
                .setContentIntent(open)
                .setOngoing(true)
                .addAction(new Notification.Action.Builder(null, "Hentikan", stop).build());
        if (progress >= 0) builder.setProgress(100, progress, false);
        return builder.build();
    }

    /**
     * Stores the text in preferences and replaces notification 1, the one passed to
     * startForeground, so the foreground notification always shows the latest status.
     */
    void status(String text, int progress) {
        message = text;
        Api.prefs(this).edit().putString("status", text).apply();
        manager.notify(1, notification(text, progress));
    }

    void complete(String text, int id) {
        // Masked ids are never negative, so these ids are at least 100 and never replace
        // foreground notification 1; the same transfer always maps to the same id, so repeats
        // overwrite rather than stack.
        manager.notify(id + 100, new Notification.Builder(this, "complete")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle("File tersimpan")
                .setContentText(text)
                .setAutoCancel(true)
                .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A STOP intent from the notification action ends the service, and onDestroy then stops
        // all work.
        if (intent != null && "STOP".equals(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Without a stored token the service stops before going foreground and schedules nothing.
        if (Api.prefs(this).getString("token", "").isEmpty()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        startForeground(1, notification(message, -1),
                android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
        // Repeated start commands reach here too; the flag keeps them from scheduling duplicate
        // tasks.
        if (!running) {
            running = true;
            // The heartbeat runs at once and then 10 seconds after each run ends; its exceptions
            // are caught, because an uncaught one would cancel further runs of a scheduled task.
            timer.scheduleWithFixedDelay(() -> {
                try {
                    Api.refreshRoute(this);
                    Api.call(this, "/api/heartbeat", Api.object("receiving", running));
                } catch (Exception error) {
                    status("Menunggu jaringan", -1);
                }
            }, 0, 10, TimeUnit.SECONDS);
            // Posts at most one progress value per second, and nothing when no download has set a
            // new position.
            reporter.scheduleWithFixedDelay(() -> {
                Progress value = latestProgress.getAndSet(null);
                if (value != null) try {
                    Api.call(this, "/api/transfers/" + value.id() + "/progress",
                            Api.object("received", value.bytes()));
                } catch (Exception ignored) {
                }
            }, 1, 1, TimeUnit.SECONDS);
            // Fixed delay means the next poll starts 3 seconds after the previous one returns,
            // however long its downloads took.
            timer.scheduleWithFixedDelay(this::checkInbox, 1, 3, TimeUnit.SECONDS);
        }
        if (intent != null && "SEND".equals(intent.getAction())) {
            String uri = intent.getStringExtra("uri");
            String recipient = intent.getStringExtra("recipient");
            // Intent extras are read on the calling thread and the upload runs on the sender
            // thread; any failure ends up as a status line.
            sender.execute(() -> {
                try {
                    send(Uri.parse(uri), recipient);
                } catch (Exception error) {
                    status("Kirim gagal: " + error.getMessage(), -1);
                }
            });
        }
        return START_STICKY;
    }

    void checkInbox() {
        // compareAndSet claims the flag atomically, and the finally block releases it, even after
        // a failure.
        if (!running || !receiving.compareAndSet(false, true)) return;
        try {
            Api.refreshRoute(this);
            JSONObject state = Api.call(this, "/api/state", null);
            JSONArray transfers = state.getJSONArray("transfers");
            for (int i = 0; i < transfers.length() && running; i++) {
                JSONObject item = transfers.getJSONObject(i);
                String status = item.getString("status");
                // A transfer this device sent that the other side has received gets one completion
                // notification; the notified flag per id stops repeats on later polls.
                if (status.equals("received")
                        && item.getString("sender").equals(state.getString("self"))
                        && !Api.prefs(this).getBoolean("notified." + item.getString("id"), false)) {
                    complete(item.getString("name"), item.getString("id").hashCode() & 0x7fffff);
                    Api.prefs(this).edit().putBoolean("notified." + item.getString("id"), true).apply();
                }
                // Transfers addressed to this device are downloaded in list order; an exception
                // from one aborts the rest of this poll, and the next poll tries again.
                if (item.getString("recipient").equals(state.getString("self"))
                        && (status.equals("ready") || status.equals("receiving")))
                    receive(item);
            }
        } catch (Exception error) {
            status("Terima tertunda: " + error.getMessage(), -1);
        } finally {
            receiving.set(false);
        }
    }

    void receive(JSONObject item) throws Exception {
        String id = item.getString("id");
        String name = item.getString("name");
        String sha = item.getString("sha256");
        long size = item.getLong("size");
        // The id must be 32 lowercase hex characters before it is used in a file name and in
        // request paths.
        if (!id.matches("[a-f0-9]{32}")) throw new IOException("ID transfer tidak valid");
        // The partial file lives in app-private storage and survives between polls, so its length
        // is the resume point.
        File partial = new File(getFilesDir(), id + ".part");
        // The file is already in Downloads, so only the ack is repeated; the partial file is then
        // removed and the completion shown, as after a first ack.
        if (Api.prefs(this).getBoolean("saved." + id, false)) {
            Api.call(this, "/api/transfers/" + id + "/ack", Api.object("sha256", sha, "size", size));
            partial.delete();
            complete(name, id.hashCode() & 0x7fffff);
            return;
        }
        // A partial longer than the announced size cannot be resumed, so it is emptied and the
        // download starts from zero.
        long offset = partial.exists() ? partial.length() : 0;
        if (offset > size) {
            try (RandomAccessFile truncate = new RandomAccessFile(partial, "rw")) {
                truncate.setLength(0);
            }
            offset = 0;
        }
        if (offset < size) {
            HttpURLConnection connection = Api.connection(this,
                    "/api/transfers/" + id + "/content", "GET");
            // Resume an interrupted download from the bytes already on disk
            if (offset > 0) connection.setRequestProperty("Range", "bytes=" + offset + "-");
            // A resume expects 206 Partial Content, a fresh download 200; for example, 1,000 bytes
            // on disk of a 5,000-byte file sends "bytes=1000-" and expects 206.
            int expected = offset > 0 ? HttpURLConnection.HTTP_PARTIAL : HttpURLConnection.HTTP_OK;
            try {
                if (connection.getResponseCode() != expected)
                    throw new IOException("Download HTTP " + connection.getResponseCode());
                // Speed counts only bytes fetched in this session, not bytes already on disk from
                // earlier attempts.
                long baseline = offset;
                long tick = 0;
                long started = System.currentTimeMillis();
                try (InputStream input = connection.getInputStream();
                     FileOutputStream target = new FileOutputStream(partial, true)) {
                    byte[] buffer = new byte[256 * 1024];
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        if (!running) throw new InterruptedIOException("Penerima dihentikan");
                        target.write(buffer, 0, count);
                        offset += count;
                        long now = System.currentTimeMillis();
                        // tick starts at zero, so the first read reports at once, then about once
                        // a second.
                        if (now - tick > 1000) {
                            tick = now;
                            // For example, 5,242,880 bytes in 2,000 ms gives 2,621,440 bytes per
                            // second, shown as 2560 KB/s.
                            long speed = (offset - baseline) * 1000 / Math.max(1, now - started);
                            status("↙ " + name + " · " + speed / 1024 + " KB/s · "
                                            + (connection.getURL().getPort() == 8766 ? "LAN" : "Relay"),
                                    (int) (offset * 100 / Math.max(1, size)));
                            latestProgress.set(new Progress(id, offset));
                        }
                    }
                    // Forces the bytes to disk before the hash pass reads the file back.
                    target.getFD().sync();
                }
            } catch (Exception error) {
                Api.failed(connection);
                throw error;
            } finally {
                connection.disconnect();
            }
        } else if (size == 0 && !partial.exists() && !partial.createNewFile()) {
            throw new IOException("Tidak dapat membuat file");
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(partial)) {
            byte[] buffer = new byte[256 * 1024];
            int count;
            while ((count = input.read(buffer)) != -1) digest.update(buffer, 0, count);
        }
        // On a size or hash mismatch the partial is emptied, so the next poll downloads everything
        // again from the start.
        if (partial.length() != size || !Api.hex(digest.digest()).equals(sha)) {
            try (RandomAccessFile truncate = new RandomAccessFile(partial, "rw")) {
                truncate.setLength(0);
            }
            throw new IOException("Checksum berbeda; unduh ulang otomatis");
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Downloads.DISPLAY_NAME, name);
        values.put(MediaStore.Downloads.MIME_TYPE, "application/octet-stream");
        values.put(MediaStore.Downloads.RELATIVE_PATH,
                Environment.DIRECTORY_DOWNLOADS + "/File Transfer");
        // The Downloads entry stays pending until the copy finishes.
        values.put(MediaStore.Downloads.IS_PENDING, 1);
        // The pending URI is kept in preferences so a later attempt can find an entry left by an
        // interrupted one.
        String existing = Api.prefs(this).getString("pending." + id, "");
        Uri pending = existing.isEmpty() ? null : Uri.parse(existing);
        if (pending != null) {
            // A previous attempt may have finished writing before the ack was sent
            try (Cursor cursor = getContentResolver()
                    .query(pending, new String[]{MediaStore.Downloads.IS_PENDING,
                            MediaStore.Downloads.SIZE}, null, null, null)) {
                // A row that is no longer pending and has the full size means an earlier copy
                // completed; only the saved flag and the ack are then left to do.
                if (cursor != null && cursor.moveToFirst() && cursor.getInt(0) == 0
                        && cursor.getLong(1) == size) {
                    Api.prefs(this).edit().putBoolean("saved." + id, true)
                            .remove("pending." + id).commit();
                    Api.call(this, "/api/transfers/" + id + "/ack",
                            Api.object("sha256", sha, "size", size));
                    partial.delete();
                    return;
                }
            }
            // Otherwise the half-written row is removed and a fresh one is inserted below.
            getContentResolver().delete(pending, null, null);
        }
        Uri uri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
        if (uri == null) throw new IOException("Tidak dapat menulis Downloads");
        // commit writes synchronously, so the URI is recorded before any bytes go into the new
        // row.
        Api.prefs(this).edit().putString("pending." + id, uri.toString()).commit();
        try {
            try (InputStream input = new FileInputStream(partial);
                 OutputStream target = getContentResolver().openOutputStream(uri, "w")) {
                if (target == null) throw new IOException("Downloads tidak tersedia");
                byte[] buffer = new byte[256 * 1024];
                int count;
                while ((count = input.read(buffer)) != -1) target.write(buffer, 0, count);
                target.flush();
            }
            values.clear();
            values.put(MediaStore.Downloads.IS_PENDING, 0);
            // Clearing IS_PENDING publishes the finished file in Downloads.
            getContentResolver().update(uri, values, null, null);
            Api.prefs(this).edit().putBoolean("saved." + id, true).remove("pending." + id).commit();
        } catch (Exception error) {
            // A failed copy removes both the row and its recorded URI, so the next attempt inserts
            // a new one.
            getContentResolver().delete(uri, null, null);
            Api.prefs(this).edit().remove("pending." + id).commit();
            throw error;
        }
        // The saved flag is committed before the ack, so if the ack fails the next poll takes the
        // early branch and only repeats the ack.
        Api.call(this, "/api/transfers/" + id + "/ack", Api.object("sha256", sha, "size", size));
        partial.delete();
        complete(name, id.hashCode() & 0x7fffff);
        status("✓ " + name + " tersimpan", -1);
    }

    void send(Uri uri, String recipient) throws Exception {
        Api.refreshRoute(this);
        String name = "file.bin";
        long size = -1;
        try (Cursor cursor = getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE},
                null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
                if (!cursor.isNull(1)) size = cursor.getLong(1);
            }
        }
        // The size is sent when the transfer is created and bounds the read loop, so sources that
        // report no size are refused.
        if (size < 0)
            throw new IOException("Ukuran belum tersedia. Simpan file cloud ke perangkat dahulu.");
        JSONObject created = Api.call(this, "/api/transfers",
                Api.object("recipient", recipient, "name", name, "size", size));
        String id = created.getString("id");
        long offset = 0;
        long started = System.currentTimeMillis();
        try (InputStream input = getContentResolver().openInputStream(uri)) {
            if (input == null) throw new IOException("File tidak dapat dibuka");
            // Chunk size comes from the server's reply when the transfer is created.
            byte[] buffer = new byte[created.getInt("chunkSize")];
            while (offset < size) {
                if (!running) throw new InterruptedIOException("Pengirim dihentikan");
                // For example, a chunkSize of 1,048,576 and a size of 2,500,000 give chunks of
                // 1,048,576, 1,048,576 and 402,848 bytes.
                int wanted = (int) Math.min(buffer.length, size - offset);
                int filled = 0;
                // read may return fewer bytes than asked, so it loops until the chunk is full; an
                // early end means the source is shorter than its reported size.
                while (filled < wanted) {
                    int read = input.read(buffer, filled, wanted - filled);
                    if (read < 0) throw new IOException("File berubah selama dikirim");
                    filled += read;
                }
                boolean sent = false;
                // Each chunk gets up to three attempts, each on a new connection carrying the
                // chunk's start in Upload-Offset.
                for (int attempt = 0; attempt < 3 && !sent; attempt++) {
                    HttpURLConnection connection = Api.connection(this,
                            "/api/transfers/" + id + "/content", "PUT");
                    connection.setRequestProperty("Upload-Offset", Long.toString(offset));
                    connection.setDoOutput(true);
                    connection.setFixedLengthStreamingMode(wanted);
                    try {
                        try (OutputStream body = connection.getOutputStream()) {
                            body.write(buffer, 0, wanted);
                        }
                        int response = connection.getResponseCode();
                        if (response != HttpURLConnection.HTTP_OK) throw new IOException("Upload HTTP " + response);
                        sent = true;
                    } catch (Exception error) {
                        Api.failed(connection);
                        // The chunk may have arrived even though the response was lost
                        JSONArray transfers = Api.call(this, "/api/state", null)
                                .getJSONArray("transfers");
                        for (int i = 0; i < transfers.length(); i++) {
                            JSONObject item = transfers.getJSONObject(i);
                            // The server's uploaded count equal to the chunk's end shows the chunk
                            // arrived.
                            if (item.getString("id").equals(id) && item.getLong("uploaded") == offset + wanted)
                                sent = true;
                        }
                        // After the third failed attempt the last error is thrown and the upload
                        // stops; earlier failures just retry.
                        if (!sent && attempt == 2) throw error;
                    } finally {
                        connection.disconnect();
                    }
                }
                offset += wanted;
                // Speed here is averaged over the whole upload since it started.
                long speed = offset * 1000 / Math.max(1, System.currentTimeMillis() - started);
                status("↗ " + name + " · " + speed / 1024 + " KB/s · " + Api.routeName(),
                        (int) (offset * 100 / Math.max(1, size)));
            }
        }
        // The receiver's confirmation shows up later, through the received branch in checkInbox.
        status("Terkirim ke PC · menunggu konfirmasi tujuan", -1);
    }

    @Override
    public void onDestroy() {
        // Cleared first so loops still running on worker threads stop at their next check.
        running = false;
        timer.shutdownNow();
        sender.shutdownNow();
        reporter.shutdownNow();
        // onDestroy runs on the main thread, where network calls are not allowed, and the
        // executors are already shut down, so the final heartbeat goes on its own thread.
        new Thread(() -> {
            try {
                Api.call(this, "/api/heartbeat", Api.object("receiving", false));
            } catch (Exception ignored) {
            }
        }).start();
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    /**
     * A download's transfer id and the bytes it has on disk, handed from receive to the reporter.
     */
    record Progress(String id, long bytes) {
    }
}

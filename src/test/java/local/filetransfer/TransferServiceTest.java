package local.filetransfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;

import stubs.Hub;

@RunWith(RobolectricTestRunner.class)
public class TransferServiceTest {
    final Context context = RuntimeEnvironment.getApplication();
    static final List<String> statuses = new CopyOnWriteArrayList<>();
    final ByteArrayOutputStream saved = new ByteArrayOutputStream();
    Hub hub;
    ServiceController<? extends TransferService> controller;

    /**
     * The service as the app runs it, keeping every status and completion it shows: each status
     * replaces the last, and a repeated completion replaces the one with the same id.
     */
    static class Recording extends TransferService {
        @Override
        void status(String text, int progress) {
            statuses.add(text);
            super.status(text, progress);
        }

        @Override
        void complete(String text, int id) {
            statuses.add("File tersimpan: " + text);
            super.complete(text, id);
        }
    }

    @Before
    public void setUp() throws Exception {
        statuses.clear();
        // 8766 plays the PC on the LAN, 8767 the relay.
        hub = new Hub("8766", "8767", "phone=phone-token", "pc=pc-token");
        Api.prefs(context).edit().putString("lan", "localhost")
                .putString("relay", "http://localhost:8767").putString("token", "phone-token").commit();
        // The first MediaStore insert gets id 1.
        shadowOf(context.getContentResolver()).registerOutputStream(
                ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), saved);
    }

    @After
    public void tearDown() {
        if (controller != null) controller.destroy();
        hub.stop();
    }

    TransferService run(Intent intent) {
        controller = Robolectric.buildService(Recording.class, intent).create().startCommand(0, 1);
        return controller.get();
    }

    void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out; statuses " + statuses, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    static byte[] bytes(int size) {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        return data;
    }

    /** A document like the file picker's, with the given size column, null when unknown. */
    Intent send(Long size, byte[] data, String recipient) {
        Uri uri = Uri.parse("content://picked/data.bin");
        ShadowContentResolver.registerProviderInternal("picked", new ContentProvider() {
            public boolean onCreate() {
                return true;
            }

            public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
                MatrixCursor cursor = new MatrixCursor(columns);
                cursor.addRow(new Object[]{"data.bin", size});
                return cursor;
            }

            public String getType(Uri uri) {
                return null;
            }

            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            public int delete(Uri uri, String where, String[] args) {
                return 0;
            }

            public int update(Uri uri, ContentValues values, String where, String[] args) {
                return 0;
            }
        });
        shadowOf(context.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(data));
        return new Intent().setAction("SEND").putExtra("uri", uri.toString())
                .putExtra("recipient", recipient);
    }

    Hub.Transfer incoming(byte[] data) {
        Hub.Transfer transfer = hub.create("pc", "phone", "foto.jpg", data.length);
        hub.append(transfer, data);
        return transfer;
    }

    @Test
    public void startWithTokenReceivesInForeground() throws Exception {
        TransferService service = run(new Intent());
        assertEquals("Siap menerima · Downloads/File Transfer", shadowOf(service)
                .getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));
        await(() -> Boolean.TRUE.equals(hub.receiving.get("phone")));
    }

    @Test
    public void startWithoutTokenStopsBeforeForeground() {
        Api.prefs(context).edit().putString("token", "").commit();
        TransferService service = run(new Intent());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void notificationStopEndsReceiving() throws Exception {
        TransferService service = run(new Intent());
        await(() -> Boolean.TRUE.equals(hub.receiving.get("phone")));
        Notification.Action stop = shadowOf(service).getLastForegroundNotification().actions[0];
        assertEquals("Hentikan", stop.title);
        controller.withIntent(shadowOf(stop.actionIntent).getSavedIntent()).startCommand(0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();
        controller = null;
        await(() -> Boolean.FALSE.equals(hub.receiving.get("phone")));
    }

    @Test
    public void sendUploadsExactBytesInChunksOverLan() throws Exception {
        byte[] data = bytes(3 * Hub.CHUNK - 100);
        run(send((long) data.length, data, "pc"));
        await(() -> statuses.contains("Terkirim ke PC · menunggu konfirmasi tujuan"));
        Hub.Transfer sent = hub.transfers.values().iterator().next();
        assertArrayEquals(data, sent.content.toByteArray());
        assertEquals("ready", sent.status);
        assertTrue(statuses.toString(), statuses.stream().anyMatch(text -> text.endsWith("· LAN")));
    }

    @Test
    public void sendWithoutSizeOrToUnknownRecipientFails() throws Exception {
        run(send(null, new byte[10], "pc"));
        await(() -> statuses.contains(
                "Kirim gagal: Ukuran belum tersedia. Simpan file cloud ke perangkat dahulu."));
        controller.withIntent(send(10L, new byte[10], "tablet")).startCommand(0, 2);
        await(() -> statuses.contains("Kirim gagal: HTTP 400"));
        assertTrue(hub.transfers.isEmpty());
    }

    @Test
    public void receiveSavesToDownloadsAndAcks() throws Exception {
        byte[] data = bytes(100_000);
        Hub.Transfer transfer = incoming(data);
        run(new Intent());
        await(() -> statuses.contains("✓ foto.jpg tersimpan"));
        assertEquals("received", transfer.status);
        assertArrayEquals(data, saved.toByteArray());
        ContentValues values = shadowOf(context.getContentResolver()).getInsertStatements().get(0)
                .getContentValues();
        assertEquals("foto.jpg", values.getAsString(MediaStore.Downloads.DISPLAY_NAME));
        assertEquals("Download/File Transfer", values.getAsString(MediaStore.Downloads.RELATIVE_PATH));
        assertTrue(statuses.contains("File tersimpan: foto.jpg"));
    }

    @Test
    public void receiveResumesPartialFileWithRange() throws Exception {
        byte[] data = bytes(100_000);
        Hub.Transfer transfer = incoming(data);
        try (FileOutputStream part = new FileOutputStream(
                new File(context.getFilesDir(), transfer.id + ".part"))) {
            part.write(data, 0, 40_000);
        }
        run(new Intent());
        await(() -> statuses.contains("✓ foto.jpg tersimpan"));
        assertArrayEquals(data, saved.toByteArray());
    }

    @Test
    public void receiveRetriedAckRemovesPartAndNotifies() throws Exception {
        // What a pass leaves when the file is saved but its ack fails on the network.
        byte[] data = bytes(1000);
        Hub.Transfer transfer = incoming(data);
        File part = new File(context.getFilesDir(), transfer.id + ".part");
        try (FileOutputStream output = new FileOutputStream(part)) {
            output.write(data);
        }
        Api.prefs(context).edit().putBoolean("saved." + transfer.id, true).commit();
        run(new Intent());
        await(() -> "received".equals(transfer.status));
        await(() -> statuses.contains("File tersimpan: foto.jpg"));
        assertFalse(part.exists());
    }

    @Test
    public void receiveChecksumMismatchTruncatesPart() throws Exception {
        Hub.Transfer transfer = incoming(bytes(1000));
        transfer.sha256 = "0".repeat(64);
        run(new Intent());
        await(() -> statuses.contains("Terima tertunda: Checksum berbeda; unduh ulang otomatis"));
        assertEquals(0, new File(context.getFilesDir(), transfer.id + ".part").length());
        assertEquals("ready", transfer.status);
    }

    @Test
    public void ackedSendNotifiesOnce() {
        hub.create("phone", "pc", "laporan.pdf", 0).status = "received";
        controller = Robolectric.buildService(Recording.class).create();
        controller.get().running = true;
        controller.get().checkInbox();
        controller.get().checkInbox();
        assertEquals(List.of("File tersimpan: laporan.pdf"), statuses);
    }

    @Test
    public void routeFallsBackToRelay() throws Exception {
        Api.refreshRoute(context);
        assertEquals("LAN", Api.routeName());
        // A failed transfer connection turns the traffic to the relay until the next refresh.
        Api.failed(Api.connection(context, "/api/state", "GET"));
        assertEquals("Relay", Api.routeName());
        // With the PC away, sends go through the relay.
        hub.stop();
        hub = new Hub("8767", "phone=phone-token", "pc=pc-token");
        run(send(10L, new byte[10], "pc"));
        await(() -> statuses.contains("Terkirim ke PC · menunggu konfirmasi tujuan"));
        assertTrue(statuses.toString(), statuses.stream().anyMatch(text -> text.endsWith("· Relay")));
    }
}

/*
 * The reporting job end to end: notifications go in through ListenerNotifService.onNotificationPosted
 * as the system calls it, and Antrean posts the queue to the report-server stand-in (stubs/).
 */
package com.solrezo.nakamapay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import serverlapor.ServerLapor;

@RunWith(RobolectricTestRunner.class)
public class LaporanTest {

    private static final String TOKEN = "token-benar";
    private Application app;
    private ServerLapor server;
    private ListenerNotifService layanan;
    private int nomor;

    @Before
    public void siapkan() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Port 0 picks a free port, and the one open invoice of 25000 is what makes the BCA report
        // in nominalInvoiceTerbukaJadiLunas come back as paid.
        server = new ServerLapor(0, TOKEN, 25000);
        Antrean.pref(app).edit().putString("token", TOKEN).putString("url_lapor", server.url()).apply();
        // setupService builds the listener so its onNotificationPosted can be called directly, as
        // the system would.
        layanan = Robolectric.setupService(ListenerNotifService.class);
    }

    @After
    public void tutup() {
        // Stopping the server here lets the next test start a fresh one with an empty diterima
        // list.
        server.berhenti();
    }

    /** Tunggu putaran kirim Antrean (utas "listener-kirim") selesai. */
    static void tungguKirim() throws InterruptedException {
        // Sending runs on a thread named listener-kirim; joining each such thread, up to 30 s
        // each, lets the assertions see the finished send, and if none exists the loop returns at
        // once.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("listener-kirim".equals(t.getName())) t.join(30000);
        }
    }

    private void posting(String paket, String judul, String isi) throws InterruptedException {
        Notification n = new Notification.Builder(app, "uji").setContentTitle(judul).setContentText(isi).build();
        // ++nomor gives each posted notification a different id within the test.
        layanan.onNotificationPosted(new StatusBarNotification(paket, paket, ++nomor, null, 0, 0, n,
                Process.myUserHandle(), null, System.currentTimeMillis()));
        tungguKirim();
    }

    private List<String> judulNotif() {
        List<String> judul = new ArrayList<>();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Collects the titles of the local alerts the app posted, in posting order, through
        // Robolectric's shadow of the notification manager.
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            judul.add(n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        }
        return judul;
    }

    @Test
    public void pembayaranDipantauSampaiKeServer() throws Exception {
        posting("id.dana", "Pembayaran diterima", "QRIS Rp15.000 masuk");

        assertEquals(1, server.diterima.size());
        assertEquals(15000, server.diterima.get(0).getLong("nominal"));
        assertEquals("id.dana", server.diterima.get(0).getString("sumber"));
        assertEquals(0, Antrean.ukuran(app));
        assertTrue(Antrean.statusTerakhir(app).startsWith("Laporan terkirim: Rp15000 dari DANA Bisnis"));
        assertEquals(List.of("Pembayaran Terdeteksi"), judulNotif());
    }

    @Test
    public void nominalInvoiceTerbukaJadiLunas() throws Exception {
        posting("com.bca", "Dana masuk", "Kredit Rp25.000,00");

        assertTrue(Antrean.statusTerakhir(app).startsWith("Invoice LUNAS otomatis: Rp25000 dari BCA mobile"));
        assertEquals(List.of("Pembayaran Terdeteksi", "Invoice Lunas Otomatis"), judulNotif());
    }

    @Test
    public void laporanDitahanAtauDibuang() throws Exception {
        // 400: laporan rusak dibuang, tak menyumbat antrean
        Antrean.tambah(app, new JSONObject().put("notifId", "rusak").put("nominal", 0));
        // kirimSemua returns before the send ends, so tungguKirim must come before each check.
        Antrean.kirimSemua(app);
        tungguKirim();
        assertEquals(0, Antrean.ukuran(app));
        assertEquals(0, server.diterima.size());

        // tanpa token: ditahan
        Antrean.pref(app).edit().putString("token", " ").apply();
        // With a token of a single space the report is queued and not sent, and the status counts
        // the one waiting report.
        posting("id.dana", "Pembayaran diterima", "Rp10.000");
        assertEquals(1, Antrean.ukuran(app));
        assertTrue(Antrean.statusTerakhir(app).startsWith("Token belum diisi — 1 laporan"));

        // token salah: 401, ditahan
        Antrean.pref(app).edit().putString("token", "salah").apply();
        // The held report is retried with a wrong token: the 401 keeps it queued and sets
        // tokenDitolak, which ListenerActivity shows as a warning.
        Antrean.kirimSemua(app);
        tungguKirim();
        assertEquals(1, Antrean.ukuran(app));
        assertTrue(Antrean.tokenDitolak(app));
        assertTrue(Antrean.statusTerakhir(app).startsWith("Token ditolak server (401)"));

        // kode lain (404 dari jalur salah): ditahan
        Antrean.pref(app).edit().putString("token", TOKEN)
                .putString("url_lapor", server.url().replace("/lapor", "/salah")).apply();
        Antrean.kirimSemua(app);
        tungguKirim();
        assertEquals(1, Antrean.ukuran(app));
        assertTrue(Antrean.statusTerakhir(app).startsWith("Server menjawab 404"));

        // tanpa server: ditahan
        String url = server.url();
        // With the server stopped and the real URL restored, the connection fails and the report
        // is still held.
        server.berhenti();
        Antrean.pref(app).edit().putString("url_lapor", url).apply();
        Antrean.kirimSemua(app);
        tungguKirim();
        assertEquals(1, Antrean.ukuran(app));
        assertTrue(Antrean.statusTerakhir(app).startsWith("Belum ada jaringan"));
    }

    @Test
    public void notifikasiYangDiabaikan() throws Exception {
        // A package outside the watched sources is ignored even with payment wording and an
        // amount.
        posting("com.contoh.lain", "Pembayaran diterima", "Rp10.000");
        assertEquals(0, Antrean.ukuran(app));

        // With the main switch off even a watched package is ignored; the switch goes back on for
        // the cases below.
        Antrean.pref(app).edit().putBoolean("listener_aktif", false).apply();
        posting("id.dana", "Pembayaran diterima", "Rp10.000");
        assertEquals(0, Antrean.ukuran(app));
        Antrean.pref(app).edit().putBoolean("listener_aktif", true).apply();

        // No Rp amount in the text, so nothing is queued.
        posting("id.dana", "Pembayaran diterima", "Cek saldo Anda");
        assertEquals(0, Antrean.ukuran(app));

        // Outgoing-transfer wording is ignored even though an amount is present.
        posting("id.dana", "Transfer keluar", "Rp10.000 terkirim ke Budi");
        assertEquals(0, Antrean.ukuran(app));
        assertEquals(0, server.diterima.size());
        // None of the ignored notifications produced a local alert.
        assertTrue(judulNotif().isEmpty());
    }
}

/*
 * Receives every posted notification, keeps only those from watched packages that contain a rupiah
 * amount and read as incoming money, and turns each into a queued report for Antrean. Each
 * accepted report is stored before sending starts, so it survives a failed send. Connecting to the
 * system also drains any leftover queue and starts PenjagaService when the main switch is on.
 */
package com.solrezo.nakamapay;

import android.app.Notification;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Pendengar notifikasi dari paket yang dipantau: notifikasi yang tampak
 * sebagai pembayaran masuk diantrekan lalu dikirim ke server.
 */
public class ListenerNotifService extends NotificationListenerService {

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        // Kuras sisa antrean yang mungkin tertinggal, dan pastikan penjaga hidup.
        Antrean.kirimSemua(this);
        // PenjagaService is started only while the main switch is on; the queue is drained
        // regardless.
        if (Antrean.listenerAktif(this)) {
            PenjagaService.mulai(this);
        }
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        if (sbn == null) {
            return;
        }
        try {
            if (!Antrean.listenerAktif(this)) {
                return; // saklar NONAKTIF
            }
            String paket = sbn.getPackageName();
            // paketDipantau rebuilds the set from preferences on each notification, so changes to
            // the selection apply to the very next notification.
            if (paket == null || !Antrean.paketDipantau(this).contains(paket)) {
                return; // bukan paket yang diminta untuk dipantau
            }
            Notification notif = sbn.getNotification();
            if (notif == null || notif.extras == null) {
                return;
            }
            Bundle extras = notif.extras;
            String judul = teks(extras, Notification.EXTRA_TITLE);
            String isi = teks(extras, Notification.EXTRA_TEXT);
            String bigText = teks(extras, Notification.EXTRA_BIG_TEXT);
            // Title, text and big text are joined with spaces, so an amount appearing in any of
            // them is found; nominalPertama takes the first positive one in this order.
            String gabungan = (judul + " " + isi + " " + bigText).trim();

            Long nominal = Ekstrak.nominalPertama(gabungan);
            if (nominal == null) {
                return; // tak ada "Rp…" — jelas bukan mutasi uang
            }
            // Yang jelas-jelas "uang keluar" tak pernah diantrekan.
            if (!Ekstrak.tampakPembayaranDiterima(gabungan)) {
                return;
            }

            JSONObject laporan = new JSONObject();
            // The system notification key becomes notifId, so Antrean.tambah ignores a repost of
            // the same notification while it is still queued.
            laporan.put("notifId", sbn.getKey());
            laporan.put("nominal", nominal);
            laporan.put("waktu", formatWaktuUtc(sbn.getPostTime()));
            laporan.put("teks", gabungan);
            laporan.put("paket", paket);
            // Untuk saat ini sumber = paket.
            laporan.put("sumber", paket);

            // The report is stored before kirimSemua, so a send that is skipped or fails leaves it
            // in the queue.
            Antrean.tambah(this, laporan);
            if (Antrean.notifPembayaranAktif(this)) {
                NotifLokal.kirim(this, "Pembayaran Terdeteksi",
                        "Rp" + nominal + " dari " + Antrean.namaAplikasi(paket)
                                + " — meneruskan ke server Toko Contoh…");
            }
            // Starts a send pass; if one is already running, this call returns and the new report
            // waits for a later pass.
            Antrean.kirimSemua(this);
        } catch (Exception ignored) {
            // Notifikasi bermasalah tidak boleh menjatuhkan servis.
        }
    }

    private static String teks(Bundle extras, String kunci) {
        CharSequence cs = extras.getCharSequence(kunci);
        return cs == null ? "" : cs.toString();
    }

    /**
     * Formats a post time as a UTC timestamp with milliseconds, e.g. epoch 0 becomes
     * 1970-01-01T00:00:00.000Z, independent of the device zone.
     */
    static String formatWaktuUtc(long epochMilli) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(epochMilli));
    }
}

/*
 * Shows the "payment detected" and "invoice paid" notifications on this phone, called from
 * ListenerNotifService and Antrean.kirimSatu. Each call makes sure the channel exists, builds a
 * notification that opens ListenerActivity, and posts it under a new id, so successive alerts
 * stack instead of replacing one another.
 */
package com.solrezo.nakamapay;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Notifikasi LOKAL di HP ini: "Pembayaran terdeteksi" dan "Invoice Lunas
 * Otomatis". Notifikasi hanya muncul kalau izin POST_NOTIFICATIONS sudah
 * diberikan; tanpa izin ini pemanggilan dilewati diam-diam.
 */
public final class NotifLokal {

    private static final String KANAL = "pembayaran_terdeteksi";
    /**
     * Shared counter for notification ids, changed only under the class lock; the first
     * notification gets 9101.
     */
    private static int nomorBerikut = 9100;

    private NotifLokal() {
    }

    public static void kirim(Context ctx, String judul, String isi) {
        try {
            // The runtime permission check applies only from API 33; earlier versions post without
            // asking.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                return; // belum diizinkan user — diam, tidak dipaksa
            }
            NotificationManager nm =
                    (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) {
                return;
            }
            Notification notif = siapkan(ctx, nm, KANAL, "Pembayaran Terdeteksi",
                    NotificationManager.IMPORTANCE_DEFAULT,
                    "Notifikasi saat pembayaran QRIS terdeteksi dan saat invoice lunas otomatis")
                    .setContentTitle(judul)
                    .setContentText(isi)
                    .setStyle(new Notification.BigTextStyle().bigText(isi))
                    .setAutoCancel(true)
                    .build();
            // Incrementing the id under the class lock keeps two threads from posting under the
            // same id and overwriting each other.
            synchronized (NotifLokal.class) {
                nm.notify(++nomorBerikut, notif);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Makes sure the channel exists and returns a builder with the bell icon whose tap opens
     * ListenerActivity; PenjagaService builds its ongoing notification on it too.
     */
    static Notification.Builder siapkan(Context ctx, NotificationManager nm, String kanal,
            String namaKanal, int penting, String deskripsi) {
        // Creating a channel whose id already exists does not make a second one, so doing this
        // on every call is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(kanal, namaKanal, penting);
            ch.setDescription(deskripsi);
            nm.createNotificationChannel(ch);
        }
        Intent bukaHub = new Intent(ctx, ListenerActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code is the low 16 bits of the clock, 0 to 65535, so most calls get
        // their own PendingIntent; FLAG_IMMUTABLE is required for PendingIntents from API 31.
        PendingIntent pi = PendingIntent.getActivity(ctx,
                (int) (System.currentTimeMillis() & 0xFFFF), bukaHub,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(ctx, kanal)
                : new Notification.Builder(ctx);
        return b.setSmallIcon(R.drawable.ic_notif_bell).setContentIntent(pi);
    }
}

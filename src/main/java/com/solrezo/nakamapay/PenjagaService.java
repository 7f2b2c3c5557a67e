/*
 * Foreground guard that ListenerNotifService and ListenerActivity start while the main switch is
 * on. It shows an ongoing notification that opens ListenerActivity and, every JEDA_MS on the main
 * looper, asks Antrean.kirimSemua to send whatever the queue still holds, so reports held back by
 * a 401, another server code or no network go out without waiting for the next payment. It stops
 * itself at the first tick that finds the switch off.
 */
package com.solrezo.nakamapay;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Penjaga listener: tetap hidup di latar depan dan mencoba lagi antrean
 * laporan secara berkala.
 */
public class PenjagaService extends Service {

    private static final String KANAL = "penjaga_listener";
    private static final int ID_NOTIF = 9001;
    /** Jeda antar percobaan kirim ulang antrean. */
    static final long JEDA_MS = 60_000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable putaran = new Runnable() {
        @Override
        public void run() {
            if (!Antrean.listenerAktif(PenjagaService.this)) {
                stopSelf(); // saklar NONAKTIF — penjaga tidak diperlukan
                return;
            }
            Antrean.kirimSemua(PenjagaService.this);
            handler.postDelayed(this, JEDA_MS);
        }
    };

    public static void mulai(Context ctx) {
        Intent i = new Intent(ctx, PenjagaService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ctx.startForegroundService(i);
        } else {
            ctx.startService(i);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        startForeground(ID_NOTIF, NotifLokal.siapkan(this, nm, KANAL, "Penjaga Listener",
                        NotificationManager.IMPORTANCE_LOW,
                        "Notifikasi tetap selama listener pembayaran berjalan")
                .setContentTitle("Listener pembayaran aktif")
                .setContentText("Memantau notifikasi dan mengirim ulang antrean laporan")
                .setOngoing(true)
                .build());
        handler.postDelayed(putaran, JEDA_MS);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(putaran);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

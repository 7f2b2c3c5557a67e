package com.solrezo.nakamapay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import serverlapor.ServerLapor;

@RunWith(RobolectricTestRunner.class)
public class PenjagaServiceTest {

    @Test
    public void penjagaDimulaiMengirimUlangLaluBerhenti() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ListenerNotifService layanan = Robolectric.setupService(ListenerNotifService.class);
        Antrean.pref(app).edit().putBoolean("listener_aktif", false).apply();
        layanan.onListenerConnected();
        assertNull(shadowOf(app).getNextStartedService());
        Antrean.pref(app).edit().putBoolean("listener_aktif", true).apply();
        layanan.onListenerConnected();
        assertEquals(PenjagaService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Waiting here lets any send begun on connect finish before the server and queue below are
        // set up.
        LaporanTest.tungguKirim();

        ServerLapor server = new ServerLapor(0, "tok");
        Antrean.pref(app).edit().putString("token", "tok").putString("url_lapor", server.url()).apply();
        Antrean.tambah(app, new JSONObject().put("notifId", "n1").put("nominal", 20000));
        PenjagaService penjaga = Robolectric.setupService(PenjagaService.class);
        // idleFor advances the paused main looper by one JEDA_MS, running the tick posted in
        // onCreate once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PenjagaService.JEDA_MS));
        LaporanTest.tungguKirim();
        server.berhenti();
        assertEquals(1, server.diterima.size());
        assertEquals(0, Antrean.ukuran(app));
        // The switch is still on, so the tick re-posted itself instead of stopping.
        assertFalse(shadowOf(penjaga).isStoppedBySelf());

        Antrean.pref(app).edit().putBoolean("listener_aktif", false).apply();
        // The re-posted tick runs, finds the switch off and calls stopSelf.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PenjagaService.JEDA_MS));
        assertTrue(shadowOf(penjaga).isStoppedBySelf());
    }
}

/*
 * Drives the hub screen under Robolectric: it edits the token, one source checkbox, the extra
 * packages and the payment-alert switch, presses save, then checks the settings Antrean reads
 * back, the status text, that PenjagaService was started and that the access button opens the
 * notification-listener settings.
 */
package com.solrezo.nakamapay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ListenerActivityTest {

    @Test
    public void simpanMenulisSetelanDanMenampilkanStatus() throws Exception {
        // Setting token_ditolak before the screen opens makes the status begin with the token
        // warning.
        Antrean.pref(RuntimeEnvironment.getApplication()).edit().putBoolean("token_ditolak", true).apply();
        ListenerActivity hub = Robolectric.buildActivity(ListenerActivity.class).setup().get();
        // A first creation with no saved state requests the notification permission.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(hub).getLastRequestedPermission().requestedPermissions[0]);
        // One queued report makes the status report 1 waiting.
        Antrean.tambah(hub, new JSONObject().put("notifId", "n1").put("nominal", 1000));

        ((EditText) hub.findViewById(R.id.isian_token)).setText("token-123");
        ((CheckBox) hub.findViewById(R.id.daftar_sumber).findViewWithTag("id.dana")).setChecked(false);
        ((EditText) hub.findViewById(R.id.isian_paket_tambahan)).setText("com.contoh.satu, com.contoh.dua");
        ((Switch) hub.findViewById(R.id.saklar_notif)).setChecked(false);
        hub.findViewById(R.id.tombol_simpan).performClick();

        assertEquals("token-123", Antrean.token(hub));
        Set<String> paket = Antrean.paketDipantau(hub);
        // Unchecking id.dana drops only that exact package; id.dana.kasir stays watched.
        assertFalse(paket.contains("id.dana"));
        assertFalse(paket.contains("com.bukalapak.android"));
        assertTrue(paket.contains("id.dana.kasir"));
        // Both entries of the comma-and-space separated extra packages are watched.
        assertTrue(paket.contains("com.contoh.satu"));
        assertTrue(paket.contains("com.contoh.dua"));
        assertTrue(Antrean.listenerAktif(hub));
        assertFalse(Antrean.notifPembayaranAktif(hub));
        String status = ((TextView) hub.findViewById(R.id.teks_status)).getText().toString();
        assertTrue(status.startsWith("PERINGATAN: token ditolak"));
        assertTrue(status.contains("Antrean HP: 1 laporan menunggu"));
        // The listener switch kept its loaded on state, so save started the guard service.
        assertEquals(PenjagaService.class.getName(),
                shadowOf(hub).getNextStartedService().getComponent().getClassName());

        hub.findViewById(R.id.tombol_akses_notif).performClick();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
                shadowOf(hub).getNextStartedActivity().getAction());
    }
}

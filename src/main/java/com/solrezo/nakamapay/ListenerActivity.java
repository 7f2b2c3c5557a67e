/*
 * The hub screen that the launcher and every local alert open. It writes the settings that Antrean
 * reads (token, both switches, the chosen sources and extra packages), keeps PenjagaService running
 * after a save with the listener on, and shows the last status, the queue size, a warning while the
 * token is rejected, and this phone's id for pairing.
 */
package com.solrezo.nakamapay;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Layar utama: token pasangan, saklar listener dan notifikasi, sumber yang
 * dipantau, serta status antrean laporan di HP ini.
 */
public class ListenerActivity extends Activity {

    private EditText isianToken;
    private Switch saklarListener;
    private Switch saklarNotif;
    private LinearLayout daftarSumber;
    private EditText isianPaketTambahan;
    private TextView teksStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listener);
        isianToken = findViewById(R.id.isian_token);
        saklarListener = findViewById(R.id.saklar_listener);
        saklarNotif = findViewById(R.id.saklar_notif);
        daftarSumber = findViewById(R.id.daftar_sumber);
        isianPaketTambahan = findViewById(R.id.isian_paket_tambahan);
        teksStatus = findViewById(R.id.teks_status);

        isianToken.setText(Antrean.token(this));
        saklarListener.setChecked(Antrean.listenerAktif(this));
        saklarNotif.setChecked(Antrean.notifPembayaranAktif(this));
        isianPaketTambahan.setText(Antrean.pref(this).getString("paket_tambahan", ""));
        // Satu kotak centang per sumber katalog; tag-nya id paket.
        Set<String> dipilih = Antrean.sumberDipilih(this);
        for (String[] sumber : Antrean.katalogSumber()) {
            CheckBox kotak = new CheckBox(this);
            kotak.setText(sumber[1]);
            kotak.setTag(sumber[0]);
            kotak.setChecked(dipilih.contains(sumber[0]));
            daftarSumber.addView(kotak);
        }

        findViewById(R.id.tombol_simpan).setOnClickListener(v -> simpan());
        // Listener tidak menerima apa pun sebelum user memberi akses notifikasi.
        findViewById(R.id.tombol_akses_notif).setOnClickListener(v ->
                startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)));
        // Izin notifikasi diminta sekali di sini; NotifLokal hanya memeriksa, tidak memaksa.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && savedInstanceState == null
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        tampilkanStatus();
    }

    private void simpan() {
        Antrean.pref(this).edit()
                .putString("token", isianToken.getText().toString())
                .putBoolean("listener_aktif", saklarListener.isChecked())
                .putBoolean("notif_pembayaran", saklarNotif.isChecked())
                .putString("paket_tambahan", isianPaketTambahan.getText().toString())
                .apply();
        Set<String> dipilih = new LinkedHashSet<>();
        for (int i = 0; i < daftarSumber.getChildCount(); i++) {
            CheckBox kotak = (CheckBox) daftarSumber.getChildAt(i);
            if (kotak.isChecked()) dipilih.add((String) kotak.getTag());
        }
        Antrean.simpanSumberDipilih(this, dipilih);
        if (saklarListener.isChecked()) {
            PenjagaService.mulai(this);
        }
        tampilkanStatus();
    }

    private void tampilkanStatus() {
        String status = getString(R.string.status, Antrean.statusTerakhir(this),
                Antrean.ukuran(this), Antrean.deviceId(this));
        teksStatus.setText(Antrean.tokenDitolak(this)
                ? getString(R.string.peringatan_token) + status : status);
    }
}

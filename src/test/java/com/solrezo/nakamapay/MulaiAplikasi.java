/*
 * The README's start, kept out of the normal test run (mvn test -Dtest=MulaiAplikasi): Robolectric
 * hosts the app. It starts the report-server stand-in from stubs/ on a free local port, points the
 * url_lapor setting at it, launches the manifest's launcher activity, connects ListenerNotifService
 * as the system does once notification access is granted, and prints the hub screen's text.
 */
package com.solrezo.nakamapay;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import serverlapor.ServerLapor;

@RunWith(RobolectricTestRunner.class)
public class MulaiAplikasi {

    @Test
    @SuppressWarnings("unchecked")
    public void mulai() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServerLapor server = new ServerLapor(0, "token-contoh");
        Antrean.pref(app).edit().putString("url_lapor", server.url()).apply();
        Intent peluncur = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> kelas =
                (Class<? extends Activity>) Class.forName(peluncur.getComponent().getClassName());
        Activity hub = Robolectric.buildActivity(kelas, peluncur).setup().get();
        Robolectric.setupService(ListenerNotifService.class).onListenerConnected();
        System.out.println("=== " + hub.getTitle() + " (laporan ke " + server.url() + ") ===");
        cetak(hub.getWindow().getDecorView());
        server.berhenti();
    }

    private static void cetak(View v) {
        if (v instanceof CompoundButton) {
            CompoundButton c = (CompoundButton) v;
            System.out.println((c.isChecked() ? "[x] " : "[ ] ") + c.getText());
        } else if (v instanceof TextView) {
            TextView t = (TextView) v;
            System.out.println(t.getText().length() > 0 ? t.getText() : "(" + t.getHint() + ")");
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) cetak(((ViewGroup) v).getChildAt(i));
        }
    }
}

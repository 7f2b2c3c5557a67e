/*
 * Keeps the listener's settings and a persistent queue of payment reports in one private
 * SharedPreferences file, and sends that queue to the report endpoint. ListenerNotifService calls
 * tambah to append a report and then kirimSemua. kirimSemua starts a background thread that copies
 * the queue under the KUNCI lock and posts each report in order through kirimSatu. A report leaves
 * the queue only through keluarkan, after the server answers 200 or 400. Any other answer stops
 * the pass and leaves the rest for a later call. catatStatus and statusTerakhir carry the last
 * outcome as readable text.
 */
package com.solrezo.nakamapay;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Status listener di HP: token pasangan, paket yang dipantau, kondisi
 * aktif/nonaktif, dan ANTREAN LAPORAN PERSISTEN (disimpan di
 * SharedPreferences). Laporan yang belum sampai ke server disimpan di HP
 * sampai server menjawab "diterima" (atau 400), lalu baru dihapus.
 */
public final class Antrean {

    /** Endpoint server penerima laporan listener. */
    public static final String URL_LAPOR = "https://pay.toko-contoh.example/listener/lapor";

    /**
     * Name of the single preferences file that holds every key read here: token, switches,
     * device_id, the watched-source string, extra packages, the queue and the last status.
     */
    private static final String PREF = "listener";
    
	    // Lokasi menyimpan sumber yang dipilih
		private static final String KEY_SUMBER = "sumber_dipilih";
	
		/**
		 * Default watched packages, used by sumberDipilih until a selection has ever been saved;
		 * iteration order is kept because it is copied into a LinkedHashSet.
		 */
		private static final String[] PAKET_BAWAAN = {
			"id.dana",                          // DANA Bisnis
			"id.dana.kasir",                    // DANA Kasir
			"com.gojek.gopaymerchant",          // GoPay Merchant
			"com.shopeepay.merchant.id",        // Shopee Partner
			"com.grab.merchant",                // GrabMerchant (OVO)
			"com.bca",                          // BCA mobile
			"id.co.bri.brimo",                  // BRImo
			"id.bmri.livin",                    // Livin' by Mandiri
			"com.btpn.dc",                      // Jenius
			"id.co.bankbkemobile.digitalbank",  // SeaBank
			"com.telkom.mwallet",               // LinkAja
    };

    // Salinan daftar paket bawaan
		public static String[] paketBawaan() {
	    // A fresh array is returned each call, so callers can reorder or overwrite it without
	    // changing the defaults.
	    return PAKET_BAWAAN.clone();
		}
	
    // Katalog lengkap pilihan sumber (id paket + label)
		private static final String[][] KATALOG_SUMBER = {

        // DANA
        {"id.dana",                          "DANA Bisnis"},
        // ShopeePay
        {"com.shopeepay.merchant.id",        "Shopee Partner"},
        // GoPay
        {"com.gojek.gopaymerchant",          "GoPay Merchant"},
        // Livin
        {"id.bmri.livinmerchant",            "Livin Merchant by Mandiri"},
        // BRI
        {"id.co.bri.merchant",               "BRI Merchant"},
        // OCTO
        {"com.cimbedc",                      "OCTO Merchant"},
        // BNI
        {"id.co.bni.merchant",               "BNI Merchant"},
        // BYOND
        {"id.co.bankbsi.byond",              "BYOND Merchant by BSI"},
        // JakOne (Bank DKI)
        {"com.bankdki.jakone.merchant",      "JakOne Merchant"},
        // bca
        {"com.bca.msb",                      "BCA Merchant"},
        // Dompet digital
        {"com.bukalapak.android",            "Bukalapak"},
        {"com.shopeepay.id",                 "ShopeePay"},
        {"com.orderkuota.app",               "Order Kuota"},
        //---------------------------
        {"id.dana.kasir",                  "DANA Kasir"},
        {"com.grab.merchant",              "GrabMerchant (OVO)"},
        //---------------------------
        {"com.bca",                        "BCA mobile"},
        {"id.co.bri.brimo",                "BRImo"},
        {"id.bmri.livin",                  "Livin' by Mandiri"},
        {"com.btpn.dc",                    "Jenius"},
        {"id.co.bankbkemobile.digitalbank","SeaBank"},
        {"com.telkom.mwallet",             "LinkAja"},
		};  // <-- TUTUP ARRAY

    // Salinan katalog sumber
		public static String[][] katalogSumber() {
	    // Only the outer array is copied; each row is a two-element {package id, display label}
	    // pair.
	    return KATALOG_SUMBER.clone();
		}

    private Antrean() {
    }

    public static SharedPreferences pref(Context ctx) {
        // MODE_PRIVATE keeps the file readable only by this app's uid; every helper in this class
        // goes through this call rather than caching the instance.
        return ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    /** Token pasangan tempel-manual. Kosong = listener belum bisa kirim. */
    public static String token(Context ctx) {
        String t = pref(ctx).getString("token", "");
        // Trimming lets a pasted token with a stray space or newline still work; an empty result
        // makes kirimSemuaBlocking record a waiting status instead of sending.
        return t == null ? "" : t.trim();
    }

    /** Saklar utama ON/OFF. Default ON. */
    public static boolean listenerAktif(Context ctx) {
        return pref(ctx).getBoolean("listener_aktif", true);
    }

    /** Apakah notifikasi lokal soal pembayaran ditampilkan di HP ini. Default ON. */
    public static boolean notifPembayaranAktif(Context ctx) {
        return pref(ctx).getBoolean("notif_pembayaran", true);
    }

    /** Apakah server terakhir kali menolak token (401). */
    public static boolean tokenDitolak(Context ctx) {
        // Written true by kirimSatu on a 401 and reset to false on any 200, so it reflects only
        // the most recent answer that was one of those two.
        return pref(ctx).getBoolean("token_ditolak", false);
    }

    /** Id unik perangkat ini; dibuat sekali lalu disimpan. */
    public static String deviceId(Context ctx) {
        String id = pref(ctx).getString("device_id", "");
        // The id is created lazily on first read; after apply, later reads return the same stored
        // value.
        if (id == null || id.isEmpty()) {
            id = UUID.randomUUID().toString();
            pref(ctx).edit().putString("device_id", id).apply();
        }
        return id;
    }

    /** Paket yang dipantau: sumber yang dipilih ditambah paket tambahan manual. */
		public static Set<String> paketDipantau(Context ctx) {
			// Mulai dengan set yang dipilih user; kalau belum pernah, pakai default BAWAAN
			Set<String> set = sumberDipilih(ctx);

			// Paket tambahan manual (dipisah koma atau spasi)
			String tambahan = pref(ctx).getString("paket_tambahan", "");
			// Extra packages are merged into the selected set, and the set drops duplicates; for
			// example "a.b, c.d  e.f" splits on the comma and on the whitespace run into three
			// ids, and an empty piece from a leading separator is skipped.
			if (tambahan != null) {
				for (String p : tambahan.split("[,\\s]+")) {
					p = p.trim();
					if (!p.isEmpty()) set.add(p);
				}
			}
			return set;
		}

		// Muat paket apa saja yang dipilih user (disimpan sebagai satu string).
		public static Set<String> sumberDipilih(Context ctx) {
			// LinkedHashSet keeps the stored order and drops repeats, so "x,y,x" yields [x, y].
			Set<String> set = new LinkedHashSet<>();
			// Kalau belum pernah disimpan, pakai daftar bawaan
			if (!pref(ctx).contains(KEY_SUMBER)) {
				for (String p : PAKET_BAWAAN) set.add(p);
				return set;
			}
			String simpan = pref(ctx).getString(KEY_SUMBER, "");
			if (simpan != null) {
				// Only commas separate here, matching the format simpanSumberDipilih writes;
				// blanks around ids are trimmed away.
				for (String p : simpan.split(",")) {
					p = p.trim();
					if (!p.isEmpty()) set.add(p);
				}
			}
			return set;
		}

    // Simpan set pilihan paket yang dipantau
		public static void simpanSumberDipilih(Context ctx, Set<String> set) {
			// Joins in iteration order with commas and no spaces, e.g. {a.b, c.d} becomes
			// "a.b,c.d"; an empty set stores "", which sumberDipilih reads back as an empty
			// selection.
			StringBuilder sb = new StringBuilder();
			for (String p : set) {
				if (sb.length() > 0) sb.append(',');
				sb.append(p);
			}
			pref(ctx).edit().putString(KEY_SUMBER, sb.toString()).apply();
		}

    /**
     * Nama tampil aplikasi untuk dibaca manusia; paket yang tidak dikenal
     * dikembalikan apa adanya.
     */
    public static String namaAplikasi(String paket) {
        // Used for status and notification text; null gets a generic label, and any id without a
        // case, including one added only to KATALOG_SUMBER, is shown as its raw package id.
        if (paket == null) return "aplikasi HP";
				switch (paket) {

        // Gerbang utama 
        case "id.dana":                         return "DANA Bisnis";
        case "id.dana.kasir":                   return "DANA Kasir";
        case "com.gojek.gopaymerchant":         return "GoPay Merchant";
        case "com.shopeepay.merchant.id":       return "Shopee Partner";
        case "id.bmri.livinmerchant":           return "Livin Merchant by Mandiri";
        case "id.co.bri.merchant":              return "BRI Merchant";
        case "com.cimbedc":                     return "OCTO Merchant";
        case "id.co.bni.merchant":              return "BNI Merchant";
        case "id.co.bankbsi.byond":             return "BYOND Merchant by BSI";
        case "com.bankdki.jakone.merchant":     return "JakOne Merchant";
        case "com.bca.msb":                     return "BCA Merchant";
        
        // Dompet digital
        case "com.bukalapak.android":           return "Bukalapak";
        case "com.shopeepay.id":                return "ShopeePay";
        case "com.orderkuota.app":              return "Order Kuota";
        
				//===========================
				case "com.grab.merchant":              return "GrabMerchant (OVO)";
				
				// Bank
				case "com.bca":                        return "BCA mobile";
				case "id.co.bri.brimo":                return "BRImo";
				case "id.bmri.livin":                  return "Livin' by Mandiri";
				case "com.btpn.dc":                    return "Jenius";
				case "id.co.bankbkemobile.digitalbank":return "SeaBank";
				case "com.telkom.mwallet":             return "LinkAja";
				
        default:                                 return paket;
				}
    }

    // ANTREAN PERSISTEN (JSONArray di SharedPreferences)

    private static final Object KUNCI = new Object();

    /**
     * Stored text that cannot be parsed is treated as an empty queue, and the next simpan replaces
     * it.
     */
    private static JSONArray muat(Context ctx) {
        try {
            String s = pref(ctx).getString("antrean", "[]");
            return new JSONArray(s == null ? "[]" : s);
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    private static void simpan(Context ctx, JSONArray a) {
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // a muat right after this already sees the new array.
        pref(ctx).edit().putString("antrean", a.toString()).apply();
    }

    /** Tambah laporan ke antrean; dedup berdasarkan notifId. */
    public static void tambah(Context ctx, JSONObject laporan) {
        // The load, change and save sequence runs under KUNCI so that tambah, keluarkan and the
        // snapshot in kirimSemuaBlocking cannot interleave and overwrite one another's result.
        synchronized (KUNCI) {
            try {
                JSONArray a = muat(ctx);
                // optString gives "" when notifId is missing, so two reports without an id count
                // as duplicates and only the first is kept.
                String id = laporan.optString("notifId");
                for (int i = 0; i < a.length(); i++) {
                    // A linear scan; a repeat of a notifId still waiting is ignored, but once
                    // keluarkan has removed it, the same id can be queued again.
                    if (id.equals(a.getJSONObject(i).optString("notifId"))) {
                        return; // sudah ada
                    }
                }
                a.put(laporan);
                simpan(ctx, a);
            } catch (Exception e) {
                // abai
            }
        }
    }

    /** Jumlah laporan di antrean HP. */
    public static int ukuran(Context ctx) {
        synchronized (KUNCI) {
            // Parses the whole stored array just to count it; the lock keeps the count from
            // reading mid-update.
            return muat(ctx).length();
        }
    }

    /**
     * Rebuilds the array without every entry that carries this notifId. Entries appended by tambah
     * while a send was in flight are kept, because the removal reloads the current stored queue.
     */
    private static void keluarkan(Context ctx, String notifId) {
        synchronized (KUNCI) {
            try {
                JSONArray a = muat(ctx);
                JSONArray b = new JSONArray();
                for (int i = 0; i < a.length(); i++) {
                    JSONObject o = a.getJSONObject(i);
                    if (!notifId.equals(o.optString("notifId"))) {
                        b.put(o);
                    }
                }
                simpan(ctx, b);
            } catch (Exception ignored) {
            }
        }
    }

    // STATUS TERAKHIR

    /** Catat status terakhir beserta waktunya. */
    public static void catatStatus(Context ctx, String pesan) {
        // A new formatter is made per call because SimpleDateFormat is not thread-safe; the text
        // uses Indonesian month abbreviations, the device time zone and no year.
        SimpleDateFormat f = new SimpleDateFormat("dd MMM HH:mm:ss", new Locale("id", "ID"));
        pref(ctx).edit()
                .putString("status_terakhir", pesan)
                .putString("status_waktu", f.format(new Date()))
                .apply();
    }

    public static String statusTerakhir(Context ctx) {
        String pesan = pref(ctx).getString("status_terakhir", "");
        String waktu = pref(ctx).getString("status_waktu", "");
        if (pesan == null || pesan.isEmpty()) {
            return "Belum ada laporan terkirim.";
        }
        // The stored time, when present, is appended on its own line in parentheses after the
        // message.
        return pesan + (waktu == null || waktu.isEmpty() ? "" : "\n(" + waktu + ")");
    }

    // PENDORONG KIRIM

    private static volatile boolean sedangKirim = false;

    /**
     * Minta semua laporan di antrean dikirim. Aman dipanggil berkali-kali:
     * kalau sedang berjalan, pemanggilan ini dilewati (laporan tinggal di
     * antrean dan akan ikut terkirim oleh putaran berikutnya). Dihapus dari
     * antrean HANYA setelah server menjawab "diterima" — HTTP 400 (sampah)
     * pun dihapus agar tidak menyumbat antrean selamanya.
     */
    public static void kirimSemua(Context appCtx) {
        // The application context is used so the background thread does not keep a Service or
        // Activity alive.
        final Context ctx = appCtx.getApplicationContext();
        // A call made while a pass is running returns at once; its report is already stored and is
        // sent by whichever later call finds the flag clear.
        if (sedangKirim) {
            return;
        }
        sedangKirim = true;
        new Thread(() -> {
            try {
                kirimSemuaBlocking(ctx);
            } finally {
                // Cleared in finally so that an exception in the pass cannot leave sending blocked
                // for the rest of the process.
                sedangKirim = false;
            }
        }, "listener-kirim").start();
    }

    /**
     * Sends the queue synchronously and is only run on the thread started by kirimSemua.
     */
    private static void kirimSemuaBlocking(Context ctx) {
        String token = token(ctx);
        List<JSONObject> semua = new ArrayList<>();
        // Copies the queue under the lock, then does network work outside it, so tambah is never
        // blocked by a slow request.
        synchronized (KUNCI) {
            try {
                JSONArray a = muat(ctx);
                for (int i = 0; i < a.length(); i++) {
                    semua.add(a.getJSONObject(i));
                }
            } catch (Exception ignored) {
            }
        }
        // An empty queue returns before the token check, so a missing token only writes a status
        // when reports are actually waiting.
        if (semua.isEmpty()) {
            return; // tidak ada antrean — tidak perlu apa-apa
        }
        if (token.isEmpty()) {
            catatStatus(ctx, "Token belum diisi — " + semua.size()
                    + " laporan menunggu di antrean HP");
            return;
        }
        // Reports go strictly in queue order and the pass stops at the first TUNDA. For example,
        // with A, B, C queued, if A gets 200 and B gets 503, A is removed, while B and C stay for
        // the next pass.
        for (JSONObject laporan : semua) {
            HasilKirim hasil = kirimSatu(ctx, token, laporan);
            if (hasil == HasilKirim.TERKIRIM || hasil == HasilKirim.BUANG) {
                // Removal is by notifId against the current stored queue, not by position in the
                // snapshot.
                keluarkan(ctx, laporan.optString("notifId"));
            } else {
                // Pengiriman tertunda: berhenti di sini, sisanya dicoba lagi nanti.
                return;
            }
        }
    }

    /**
     * TERKIRIM: 200, removed with a status; BUANG: 400, removed silently; TUNDA: anything else,
     * kept and ends the pass.
     */
    private enum HasilKirim {
        TERKIRIM, BUANG, TUNDA
    }

    /**
     * Builds the JSON body from the queued report, POSTs it with the bearer token, and maps the
     * HTTP code to a HasilKirim. Missing report fields become "" or 0 through the opt getters.
     */
    private static HasilKirim kirimSatu(Context ctx, String token, JSONObject laporan) {
        HttpURLConnection koneksi = null;
        try {
            JSONObject body = new JSONObject();
            body.put("notifId", laporan.optString("notifId"));
            body.put("nominal", laporan.optLong("nominal"));
            body.put("waktu", laporan.optString("waktu"));
            body.put("teks", laporan.optString("teks"));
            body.put("paket", laporan.optString("paket"));
            // "sumber" jatuh ke nilai "paket" bila tidak diisi.
            body.put("sumber", laporan.optString("sumber", laporan.optString("paket")));
            // Gives the server a readable device name from the manufacturer and model.
            body.put("namaPerangkat", Build.MANUFACTURER + " " + Build.MODEL);
            byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);

            koneksi = (HttpURLConnection) new URL(pref(ctx).getString("url_lapor", URL_LAPOR)).openConnection();
            koneksi.setRequestMethod("POST");
            // Connect waits up to 10 s and each read up to 15 s; a timeout throws and ends in the
            // catch as TUNDA.
            koneksi.setConnectTimeout(10000);
            koneksi.setReadTimeout(15000);
            koneksi.setDoOutput(true);
            koneksi.setRequestProperty("Content-Type", "application/json");
            // Token dikirim lewat header Authorization `Bearer <token>`.
            koneksi.setRequestProperty("Authorization", "Bearer " + token);

            OutputStream out = koneksi.getOutputStream();
            out.write(data);
            out.close();

            // getResponseCode blocks until the server answers and is the only thing that decides
            // removal; the body is read only for 200.
            int kode = koneksi.getResponseCode();
            if (kode == 200) {
                // Baca isi respons sampai habis sebelum koneksi ditutup.
                InputStream masuk = koneksi.getInputStream();
                ByteArrayOutputStream bufBaca = new ByteArrayOutputStream();
                byte[] potongan = new byte[2048];
                int nBaca;
                while ((nBaca = masuk.read(potongan)) != -1) {
                    bufBaca.write(potongan, 0, nBaca);
                }
                masuk.close();
                String respon = new String(bufBaca.toByteArray(), StandardCharsets.UTF_8);
                // Diterima (200): token sahih.
                pref(ctx).edit().putBoolean("token_ditolak", false).apply();
                // A missing "hasil" counts as "ok"; only "lunas" records a paid-invoice status and
                // raises a local notification, any other records the sent status, and every 200
                // returns TERKIRIM either way.
                String hasil = new JSONObject(respon).optString("hasil", "ok");
                if ("lunas".equals(hasil)) {
                    catatStatus(ctx, "Invoice LUNAS otomatis: Rp"
                            + laporan.optLong("nominal") + " dari "
                            + namaAplikasi(laporan.optString("paket")));
                    // The local notification obeys the same switch that ListenerNotifService
                    // checks.
                    if (notifPembayaranAktif(ctx)) {
                        NotifLokal.kirim(ctx, "Invoice Lunas Otomatis",
                                "Rp" + laporan.optLong("nominal") + " dari "
                                + namaAplikasi(laporan.optString("paket"))
                                + " — pembayaran terkonfirmasi server.");
                    }
                } else {
                    catatStatus(ctx, "Laporan terkirim: Rp" + laporan.optLong("nominal")
                            + " dari " + namaAplikasi(laporan.optString("paket"))
                            + " — server memproses pencocokan invoice");
                }
                return HasilKirim.TERKIRIM;
            }
            if (kode == 401) {
                // Token ditolak — laporan tetap AMAN di antrean sampai token diperbaiki.
                pref(ctx).edit().putBoolean("token_ditolak", true).apply();
                catatStatus(ctx, "Token ditolak server (401) — periksa token "
                        + "pasangan di dashboard lalu tempel ulang");
                return HasilKirim.TUNDA;
            }
            // A 400 is dropped as BUANG, because resending the same body would fail the same way
            // and would hold up the ordered queue forever.
            if (kode == 400) {
                return HasilKirim.BUANG; // rusak permanen — tak akan pernah sah
            }
            // Sedang tak bisa melayani (503, dsb) — simpan untuk putaran nanti
            catatStatus(ctx, "Server menjawab " + kode + " — akan dicoba lagi otomatis");
            // Other codes such as 500 or 503 are kept; the status names the code so the user can
            // see it.
            return HasilKirim.TUNDA;
        } catch (Exception e) {
            // Any exception in the try, such as no network, DNS failure or a timeout, keeps the
            // report for a later pass.
            catatStatus(ctx, "Belum ada jaringan — laporan menunggu di antrean HP");
            return HasilKirim.TUNDA;
        } finally {
            if (koneksi != null) {
                // Runs on every path, so the connection is released whether the send succeeded,
                // was refused or threw.
                koneksi.disconnect();
            }
        }
    }
}

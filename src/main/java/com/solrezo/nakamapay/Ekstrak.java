/*
 * Text helpers that ListenerNotifService runs before it queues a notification. nominalPertama
 * pulls the first positive rupiah amount out of the combined text. tampakPembayaranDiterima
 * decides by keyword whether that text reads as money coming in. Both give a negative answer, null
 * or false, on null input, and neither keeps state.
 */
package com.solrezo.nakamapay;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pengekstrak nominal dari teks notifikasi pembayaran, plus penyaring kata
 * untuk membedakan uang masuk dari uang keluar.
 */
public final class Ekstrak {

    // Contoh cocokan: "Rp15.000", "Rp 15.000", "Rp15.000,00", "Rp. 15,000", "Rp15,000.00"
    private static final Pattern POLA_RP =
            Pattern.compile("Rp\\.?\\s?([0-9][0-9.,]*)");

    /**
     * Incoming-money words, matched as lowercase substrings, so "pembayaran" also matches inside
     * longer words.
     */
    private static final String[] KATA_DITERIMA = {
            "diterima", "pembayaran", "qris", "masuk",
            "menerima", "bertambah", "berhasil", "penjualan", "kredit",
            "received", "credited"
    };
    
    /**
     * Outgoing or promotional words; any match overrides an incoming word, so "Pembayaran
     * berhasil, cashback Rp5.000" is rejected.
     */
    private static final String[] KATA_KELUAR = {
            // indonesia
            "keluar", "terkirim", "mengirim", "pembelian", "tagihan",
            "top up", "topup", "tarik tunai", "penarikan", "berkurang",
            "terpotong", "debit", "terdebit", "gagal", "dibatalkan",
            "promo", "cashback", "diskon", "voucher", "penawaran",
            // Inggris 
            "you sent", "payment sent", "debited", "withdrawal", "purchase"
    };


    private Ekstrak() {
    }

    /** Nominal bulat (rupiah) dari potongan "Rp…" pertama yang positif; null bila tak ada. */
    public static Long nominalPertama(String teks) {
        if (teks == null) {
            return null;
        }
        Matcher m = POLA_RP.matcher(teks);
        while (m.find()) {
            // Worked normalisation: "15.000,00." drops the closing full stop, the trailing ",00"
            // and then the dot to give 15000, "15,000.00" drops ".00" the same way, while "15,000"
            // has three digits after its comma, keeps them and becomes 15000. A value too large
            // for long throws and the next match is tried.
            String angka = m.group(1);
            if (angka == null) {
                continue;
            }
            // Normalkan ke angka murni: buang tanda baca akhir, sen ",xx"/".xx", lalu pemisah ribuan.
            String n = angka.replaceAll("[.,]+$", "").replaceAll("[.,][0-9]{2}$", "")
                    .replace(".", "").replace(",", "");
            if (n.isEmpty()) {
                continue;
            }
            try {
                long nominal = Long.parseLong(n);
                // A zero amount such as "Rp0" is skipped, so a later positive match in the same
                // text can still be returned.
                if (nominal > 0) {
                    return nominal;
                }
            } catch (NumberFormatException ignored) {
            }
        }
        return null;
    }

    /**
     * Teks yang mengandung kata keluar ditolak lebih dulu; sisanya dianggap
     * pembayaran diterima bila mengandung salah satu kata diterima.
     */
    public static boolean tampakPembayaranDiterima(String teks) {
        if (teks == null) {
            return false;
        }
        // Root locale lowercasing keeps the substring checks independent of the device language.
        String kecil = teks.toLowerCase(Locale.ROOT);
        for (String kata : KATA_KELUAR) {
            if (kecil.contains(kata)) {
                return false;
            }
        }
        for (String kata : KATA_DITERIMA) {
            if (kecil.contains(kata)) {
                return true;
            }
        }
        return false;
    }
}

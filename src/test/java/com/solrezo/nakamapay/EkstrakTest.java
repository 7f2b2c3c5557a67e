/*
 * Pins down how Ekstrak reads notification text: nominalPertama returns the first non-zero amount
 * written after Rp as a Long, or null when none is found, and tampakPembayaranDiterima decides
 * whether the wording looks like a received payment.
 */
package com.solrezo.nakamapay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EkstrakTest {

    @Test
    public void formatNominal() {
        assertEquals(Long.valueOf(15000), Ekstrak.nominalPertama("Rp15.000"));
        assertEquals(Long.valueOf(15000), Ekstrak.nominalPertama("Rp 15.000"));
        assertEquals(Long.valueOf(15000), Ekstrak.nominalPertama("Rp15.000,00"));
        assertEquals(Long.valueOf(15000), Ekstrak.nominalPertama("Rp. 15,000"));
        assertEquals(Long.valueOf(15000), Ekstrak.nominalPertama("Masuk Rp15.000,00. Terima kasih"));
        // Comma thousands with dot decimals gives the same 15000 as dot thousands with comma
        // decimals, so both conventions must keep parsing.
        assertEquals(Long.valueOf(15000), Ekstrak.nominalPertama("Rp15,000.00"));
        // A number with no Rp before it is not taken as an amount.
        assertNull(Ekstrak.nominalPertama("saldo 15.000"));
    }

    @Test
    public void nominalNolDilewati() {
        // Rp0 is passed over and the next amount, 5000, is returned; with no other amount the
        // result is null.
        assertEquals(Long.valueOf(5000), Ekstrak.nominalPertama("Biaya Rp0, diterima Rp5.000"));
        assertNull(Ekstrak.nominalPertama("Rp0"));
    }

    @Test
    public void kataKeluarMengalahkanKataMasuk() {
        assertTrue(Ekstrak.tampakPembayaranDiterima("Pembayaran QRIS diterima"));
        assertFalse(Ekstrak.tampakPembayaranDiterima("Pembayaran berhasil, cashback Rp5.000"));
        assertFalse(Ekstrak.tampakPembayaranDiterima("Info saldo"));
    }
}

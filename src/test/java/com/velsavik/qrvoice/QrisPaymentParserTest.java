/*
 * Exercises each public QrisPaymentParser call on a few representative inputs: parsing amounts in
 * both grouping styles, detecting the status, filtering promos and matching payments. It also
 * checks the source display names and the sentence that is announced.
 */
package com.velsavik.qrvoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QrisPaymentParserTest {

    @Test
    public void publicCallsGiveWhatTheirCommentsState() {
        // Both amount formats, both separators or none; zero and no amount are -1
        assertEquals(6300000, QrisPaymentParser.extractAmount("Rp. 6,300,000"));
        // A dot as the thousands separator gives the same 6300000 as commas do.
        assertEquals(6300000, QrisPaymentParser.extractAmount("Rp 6.300.000"));
        // The ",00" decimal part is dropped, so 12.345,00 reads as 12345.
        assertEquals(12345, QrisPaymentParser.extractAmount("Rp 12.345,00"));
        assertEquals(1500, QrisPaymentParser.extractAmount("masuk 1.500 Rp"));
        assertEquals(50000, QrisPaymentParser.extractAmount("Rp 50000"));
        assertEquals(75000, QrisPaymentParser.extractAmount("masuk 75000 Rp"));
        // A zero amount returns -1, the same as text with no amount at all.
        assertEquals(-1, QrisPaymentParser.extractAmount("Rp 0"));
        assertEquals(-1, QrisPaymentParser.extractAmount("Pembayaran QRIS"));

        // Failure is checked before success; null without a status word
        assertEquals(Boolean.FALSE, QrisPaymentParser.detectSuccess("berhasil dibatalkan, gagal"));
        assertEquals(Boolean.TRUE, QrisPaymentParser.detectSuccess("Pembayaran Berhasil"));
        assertNull(QrisPaymentParser.detectSuccess("Pembayaran QRIS"));

        assertTrue(QrisPaymentParser.isPromo("Dapatkan CASHBACK"));
        assertFalse(QrisPaymentParser.isPromo("Pembayaran diterima"));

        // A QRIS keyword, a positive amount and no promo
        assertTrue(QrisPaymentParser.isQrisPayment("Pembayaran QRIS", "Rp 12.345"));
        // A QRIS keyword without an amount does not count as a payment.
        assertFalse(QrisPaymentParser.isQrisPayment("Pembayaran QRIS", "berhasil"));
        assertFalse(QrisPaymentParser.isQrisPayment("Promo QRIS", "voucher Rp 5.000"));
        // A valid amount without a QRIS keyword does not count either.
        assertFalse(QrisPaymentParser.isQrisPayment("Saldo masuk", "Rp 5.000"));

        assertEquals(12345, QrisPaymentParser.extractAmountForSource("Pembayaran", "Rp 12.345", "gopay"));
        assertEquals(-1, QrisPaymentParser.extractAmountForSource("Promo", "bonus Rp 5.000", "gopay"));

        // The source key is matched regardless of case, and an unknown key falls back to "QRIS".
        assertEquals("ShopeePay", QrisPaymentParser.getSourceDisplayName("SHOPEEPAY"));
        assertEquals("QRIS", QrisPaymentParser.getSourceDisplayName("unknown"));

        assertEquals("Pembayaran DANA gagal", QrisPaymentParser.buildAnnouncementText("dana", 1500, false));
        // 1500 is said "seribu lima ratus": group 500 gives lima ratus and the group 1 at the
        // thousands gives seribu.
        assertEquals("Pembayaran OVO sukses sebesar seribu lima ratus rupiah",
            QrisPaymentParser.buildAnnouncementText("ovo", 1500, true));
        // An amount of -1 leaves out the "sebesar … rupiah" part.
        assertEquals("Pembayaran Grab sukses", QrisPaymentParser.buildAnnouncementText("grab", -1, true));
        // A null status gives no sentence at all.
        assertNull(QrisPaymentParser.buildAnnouncementText("grab", -1, null));
    }
}

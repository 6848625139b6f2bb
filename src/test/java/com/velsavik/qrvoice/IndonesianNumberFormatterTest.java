/*
 * Checks IndonesianNumberFormatter.toWords against the way amounts are said aloud: the se- forms
 * for ten, eleven, a hundred and a thousand, groups of zeros being skipped, and the top of the
 * long range.
 */
package com.velsavik.qrvoice;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IndonesianNumberFormatterTest {

    @Test
    public void amountsAreSpokenAsAPersonSaysThem() {
        assertEquals("sembilan", IndonesianNumberFormatter.toWords(9));
        assertEquals("sepuluh", IndonesianNumberFormatter.toWords(10));
        assertEquals("sebelas", IndonesianNumberFormatter.toWords(11));
        assertEquals("sembilan belas", IndonesianNumberFormatter.toWords(19));
        assertEquals("dua puluh", IndonesianNumberFormatter.toWords(20));
        assertEquals("seratus", IndonesianNumberFormatter.toWords(100));
        assertEquals("seribu", IndonesianNumberFormatter.toWords(1000));
        assertEquals("dua belas ribu tiga ratus empat puluh lima", IndonesianNumberFormatter.toWords(12345));
        // 101000 splits into groups 000 and 101. The zero group is skipped, and 101 is not exactly
        // 1, so it is said "seratus satu ribu" rather than with seribu.
        assertEquals("seratus satu ribu", IndonesianNumberFormatter.toWords(101000));
        assertEquals("satu juta", IndonesianNumberFormatter.toWords(1000000));
        // Groups 000, 1 and 1: the 1 at the thousands becomes seribu, while the 1 at the millions
        // stays "satu juta".
        assertEquals("satu juta seribu", IndonesianNumberFormatter.toWords(1001000));
        assertEquals("satu juta satu", IndonesianNumberFormatter.toWords(1000001));
        assertEquals("dua miliar lima ratus juta", IndonesianNumberFormatter.toWords(2500000000L));
        // Long.MAX_VALUE has seven groups, from 807 up to 9, so it uses every entry of SCALES up
        // to kuintiliun.
        assertEquals("sembilan kuintiliun dua ratus dua puluh tiga kuadriliun tiga ratus tujuh puluh dua"
                + " triliun tiga puluh enam miliar delapan ratus lima puluh empat juta tujuh ratus tujuh"
                + " puluh lima ribu delapan ratus tujuh", IndonesianNumberFormatter.toWords(Long.MAX_VALUE));
    }
}

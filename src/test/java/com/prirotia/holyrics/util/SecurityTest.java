package com.prirotia.holyrics.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SecurityTest {

    @Test
    public void digestsAreTheStandardHex() throws Exception {
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", Security.getSHA256("abc"));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Security.getMD5("abc"));
        // BigInteger.toString(16) drops the leading zero of MD5("a").
        assertEquals("cc175b9c0f1b6a831c399e269772661", Security.getMD5("a"));
        // The factor form digests the value twice over, every third byte XORed with the factor.
        assertEquals("300a733e5ed042dbacc5a1c58a3e64e5", Security.getMD5("abc", 7));
    }

    @Test
    public void anEmptyKeyStillGivesSixteenCharacters() {
        assertEquals("e3b0c44298fc1c14", Security.getPass16(""));
    }
}

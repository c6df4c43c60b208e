package ru.garveto.next

import org.junit.Assert.assertEquals
import org.junit.Test

class KeyRequestCodeTest {
    @Test fun codeIsSixDigitsOfTheKeyDigest() {
        // SHA-256 of no bytes starts e3 b0 c4 42: 3820012610 % 10^6 = 12610, kept as six digits.
        assertEquals("012 610", keyRequestCode(ByteArray(0)))
    }
}

/*
 * Checks TotpGenerator against RFC 6238 SHA-1 test vectors, checks that absent or non-Base32
 * secrets give no code, and checks the countdown within a 30-second step, with times in
 * milliseconds.
 */
package io.miteren.mfa

import io.miteren.mfa.security.TotpGenerator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class TotpGeneratorTest {
    /** RFC 6238's SHA-1 secret, "12345678901234567890", in Base32. */
    private val rfcSecret = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ"

    @Test
    fun codesMatchTheRfcTestValues() {
        // These are the RFC's eight-digit values 94287082 at 59 s and 07081804 at 1111111109 s,
        // cut to their last six digits.
        assertEquals("287082", TotpGenerator.generate(rfcSecret, 59_000))
        assertEquals("081804", TotpGenerator.generate(rfcSecret, 1_111_111_109_000))
        // Lowercase Base32 decodes the same as uppercase.
        assertEquals("081804", TotpGenerator.generate(rfcSecret.lowercase(), 1_111_111_109_000))
    }

    @Test
    fun missingOrInvalidSecretsGiveNoCode() {
        assertNull(TotpGenerator.generate(null))
        assertNull(TotpGenerator.generate("  "))
        assertNull(TotpGenerator.generate("NOT-BASE32!"))
        // The digit 1 is outside the Base32 alphabet of A–Z and 2–7.
        assertNull(TotpGenerator.generate("GEZDGNB1"))
    }

    @Test
    fun secondsRemainingCountsDownWithinTheStep() {
        // At 60 s a new step starts, so all 30 seconds remain; 59 s is the previous step's last
        // second.
        assertEquals(30, TotpGenerator.secondsRemaining(60_000))
        assertEquals(1, TotpGenerator.secondsRemaining(59_000))
    }
}

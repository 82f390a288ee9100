/*
 * Checks that decrypt inverts encrypt, including for an empty string and for text with commas and
 * spaces, and that decrypt throws on plain text rather than returning it.
 */
package com.valmeto.ilm.jreport.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class StringEncryptorTest {

    @Test
    void decryptGivesBackWhatEncryptMade() throws Exception {
        for (String text : new String[] { "Administrator", "DAUser,Loyalty_PI_LEVEL_0,Legal Hold User", "" }) {
            assertEquals(text, StringEncryptor.decrypt(StringEncryptor.encrypt(text)));
        }
    }

    @Test
    void decryptRejectsTextThatIsNotItsCiphertext() {
        assertThrows(Exception.class, () -> StringEncryptor.decrypt("DAUser,Administrator"));
    }
}

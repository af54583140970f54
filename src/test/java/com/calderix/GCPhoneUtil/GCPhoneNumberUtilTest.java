/*
 * Checks how GCPhoneNumberUtil, made from the device's own number and region, normalizes other
 * numbers to E164 or rejects them with a typed error.
 */
package com.calderix.GCPhoneUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class GCPhoneNumberUtilTest {
    private static void assertRejected(String type, GCPhoneNumberUtil util, String number) {
        try {
            util.toE164(number);
            fail(number + " was accepted");
        } catch (GCPhoneNumberException e) {
            // The message must start with the type, then the rejected number, then a space, as the
            // three-argument GCPhoneNumberException constructor writes it.
            assertTrue(e.getMessage(), e.getMessage().startsWith(type + ": " + number + " "));
        }
    }

    @Test
    public void normalizesByRulesAToC() throws Exception {
        GCPhoneNumberUtil util = new GCPhoneNumberUtil("+1 202 555 0100", "US");
        assertEquals("1", util.getCountryCode());
        // The device number +1 202 555 0100 sets the calling code 1 and area code 202 that shorter
        // numbers borrow.
        assertEquals("202", util.getAreaCode());

        assertEquals("+442079460018", util.toE164("+44 20 7946 0018"));
        assertEquals("+12025550143", util.toE164("(202) 555-0143"));
        // A seven-digit local number takes the device's area code 202.
        assertEquals("+12025550143", util.toE164("555-0143"));
        // A number in a foreign national format does not fit the device's country.
        assertRejected("INVALID_FOR_DEVICE_COUNTRY", util, "0207 946 0018");
    }

    @Test
    public void rejectsWhatItCannotNormalize() throws Exception {
        GCPhoneNumberUtil util = new GCPhoneNumberUtil("+1 202 555 0100", "US");
        assertRejected("TOO_SHORT", util, "12");
        assertRejected("PARSE_ERROR_LEADING_PLUS", util, "+999 123");
        assertRejected("INVALID_FOR_DEVICE_COUNTRY", util, "+1 202 555 01");
        // Each case shows which check rejects it: too few digits, an unknown calling code after
        // "+", a US number a digit short, and seven digits that fit no rule.
        assertRejected("UNRECOGNIZED_NUMBER", util, "123-4567");

        try {
            new GCPhoneNumberUtil("no number", "US");
            fail();
        } catch (GCPhoneNumberException e) {
            // The device number itself must parse, or the constructor throws with this exact
            // message.
            assertEquals("DEVICE_NUMBER_PARSE_ERROR: device number no number", e.getMessage());
        }
    }
}

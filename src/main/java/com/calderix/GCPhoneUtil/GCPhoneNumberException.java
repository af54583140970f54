/*
 * Carries a phone-normalizing failure, with its ErrorType first in the message, so tests can match
 * on "TYPE: number ".
 */
package com.calderix.GCPhoneUtil;

public class GCPhoneNumberException extends Exception {
    public enum ErrorType {
        DEVICE_NUMBER_PARSE_ERROR,
        TOO_SHORT,
        PARSE_ERROR_LEADING_PLUS,
        PARSE_ERROR,
        INVALID_FOR_DEVICE_COUNTRY,
        UNRECOGNIZED_NUMBER
    }

    public GCPhoneNumberException(ErrorType type, String deviceNumber) {
        // For example "DEVICE_NUMBER_PARSE_ERROR: device number no number".
        super(type + ": device number " + deviceNumber);
    }

    public GCPhoneNumberException(ErrorType type, GCPhoneNumber device, GCPhoneNumber number) {
        // Each number prints through toString, in E164 when it was parsed and as given otherwise.
        super(type + ": " + number + " (device number " + device + ")");
    }
}

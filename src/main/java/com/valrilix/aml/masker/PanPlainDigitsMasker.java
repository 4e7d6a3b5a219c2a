/*
 * Masks unbroken runs of 13 to 19 digits in the message and key fields, keeping the first six and
 * last four digits.
 */
package com.valrilix.aml.masker;

public class PanPlainDigitsMasker extends DataValueMasker {
    public PanPlainDigitsMasker() {
        setRegex("(\\D|^)(\\d{6})\\d{3,9}(\\d{4})(\\D|$)");
        // Any middle length becomes four stars, so 1234567890123456 becomes 123456****3456.
        setMask("$1$2****$3$4");
        addField("message");
        addField("key");
    }
}

/*
 * Masks the middle six digits of 16-digit numbers in the message and key fields.
 */
package com.valrilix.aml.masker;

public class Pan16Masker extends DataValueMasker {
    public Pan16Masker() {
        setRegex("(\\D|^)(\\d{4})(?<dl>[- ]?)(\\d{2})\\d{2}\\k<dl>\\d{4}\\k<dl>(\\d{4})(\\D|$)");
        // The separator group $3 is reused in each gap, so 1234-5678-9012-3456 becomes
        // 1234-56**-****-3456.
        setMask("$1$2$3$4**$3****$3$5$6");
        addField("message");
        addField("key");
    }
}

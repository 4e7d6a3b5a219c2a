/*
 * Masks string values in JSON log output by replacing every match of a configured regex with a
 * replacement template, optionally only in fields whose names were added. Callers configure it
 * through setRegex, setMask and addField before mask runs, and with no regex set nothing is
 * masked.
 */
package com.valrilix.aml.masker;

import com.fasterxml.jackson.core.JsonStreamContext;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.logstash.logback.mask.ValueMasker;

public class DataValueMasker implements ValueMasker {

    private final List<String> fieldsList = new ArrayList<>();
    private Pattern pattern = null;
    private String mask = null;

    public void addField(final String field) {
        fieldsList.add(field);
    }

    public void setRegex(final String regex) {
        this.pattern = Pattern.compile(regex);
    }

    public void setMask(final String mask) {
        this.mask = mask;
    }

    // Returning null leaves the value unmasked.
    @Override
    public Object mask(final JsonStreamContext context, final Object value) {
        if (pattern != null && value instanceof String) {
            // An empty field list applies the regex to every string field.
            if (fieldsList.isEmpty() || fieldsList.contains(context.getCurrentName())) {
                String message = (String) value;
                Matcher matcher = pattern.matcher(message);
                if (matcher.find()) {
                    return matcher.replaceAll(mask);
                }
            }
        }
        return null;
    }
}

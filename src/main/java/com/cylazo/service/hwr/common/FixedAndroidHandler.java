/*
 * Bridges java.util.logging to Android's log: publish maps the record's level to a log priority,
 * takes the logger name as the tag and writes the message text.
 */
package com.cylazo.service.hwr.common;

import android.util.Log;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/** Sends java.util.logging records to android.util.Log under the logger's name. */
public class FixedAndroidHandler extends Handler {

    @Override
    public void publish(LogRecord record) {
        int level = record.getLevel().intValue();
        // Thresholds: SEVERE and above give ERROR, WARNING gives WARN, INFO gives INFO, and
        // CONFIG, FINE and lower give DEBUG.
        int priority = level >= Level.SEVERE.intValue() ? Log.ERROR
                : level >= Level.WARNING.intValue() ? Log.WARN
                : level >= Level.INFO.intValue() ? Log.INFO : Log.DEBUG;
        String tag = record.getLoggerName() == null ? "HWR" : record.getLoggerName();
        // Tags are cut to 23 characters, the length limit older Android versions put on log tags.
        if (tag.length() > 23) {
            tag = tag.substring(0, 23);
        }
        // The message goes out as stored, without formatting parameters or the record's thrown
        // exception; a null message prints as empty.
        String message = record.getMessage() == null ? "" : record.getMessage();
        Log.println(priority, tag, message);
    }

    /**
     * Log.println writes at once, so nothing is held back to flush or close.
     */
    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
}

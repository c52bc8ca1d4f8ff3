package com.calvodex.apminsight.server;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;

/**
 * Texts and formats shown to the user. The texts come from the bundle
 * apminsight-messages.properties (plain English); arguments are filled in with MessageFormat. Dates
 * are written in the installation's time zone (setting "time.zone", the JVM's zone when unset).
 */
public class I18NHandlerApi {

    public static final String BUNDLE = "apminsight-messages.properties";

    /**
     * Loaded once when the class initialises. A missing or unreadable bundle leaves this empty, so
     * every key is returned as its own text.
     */
    private static final Properties MESSAGES = load();

    /** The zone chosen by the last getAndSetTimeZone() of this thread. */
    private static final ThreadLocal<TimeZone> CURRENT_ZONE = new ThreadLocal<>();

    private I18NHandlerApi() {
    }

    private static Properties load() {
        Properties props = new Properties();
        try (InputStream in = I18NHandlerApi.class.getClassLoader().getResourceAsStream(BUNDLE)) {
            if (in != null) {
                // Read as UTF-8, because Properties.load(InputStream) would read the bundle as
                // ISO-8859-1.
                props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            } else {
                APMInsightLogger.getLogger().log(Level.SEVERE, "Message bundle " + BUNDLE + " not found");
            }
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to load message bundle " + BUNDLE, e);
        }
        return props;
    }

    /** The text of a key; a key the bundle does not hold is returned as it is (so plain text passes through). */
    public static String getString(String key) {
        if (key == null) {
            return null;
        }
        return MESSAGES.getProperty(key, key);
    }

    /** The text of a key with {0}, {1} ... filled by the arguments. */
    public static String getString(String key, Object... args) {
        String pattern = getString(key);
        if (pattern == null || args == null || args.length == 0) {
            return pattern;
        }
        try {
            // With arguments, MessageFormat treats a single quote as an escape, so an apostrophe
            // in such a text must be written "''". The English locale keeps number arguments in
            // English form whatever the JVM's locale is.
            return new MessageFormat(pattern, Locale.ENGLISH).format(args);
        } catch (IllegalArgumentException e) {
            APMInsightLogger.getLogger().log(Level.WARNING, "Bad message pattern for " + key, e);
            // A malformed pattern is shown unfilled rather than failing the page.
            return pattern;
        }
    }

    /** A version number as shown to users: one to two decimals, e.g. 6.6 or 5.25. */
    public static String formatDecimal(float value) {
        // A new formatter on each call, since DecimalFormat is not thread-safe. The English
        // symbols keep "." as the separator: 6f gives "6.0" and 5.25f gives "5.25".
        return new DecimalFormat("0.0#", DecimalFormatSymbols.getInstance(Locale.ENGLISH)).format(value);
    }

    /**
     * The installation's time zone (setting "time.zone"), made the zone of this thread's later
     * getDateAndTimeString calls.
     */
    public static TimeZone getAndSetTimeZone() {
        TimeZone zone = null;
        try {
            String id = SQLQueryAPI.getProperty("time.zone");
            if (id != null && !id.trim().isEmpty()) {
                // TimeZone.getTimeZone gives GMT for an id it does not know, so a misspelt setting
                // yields GMT, not the JVM's zone.
                zone = TimeZone.getTimeZone(id.trim());
            }
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.FINE, "time.zone setting not readable", e);
        }
        if (zone == null) {
            zone = TimeZone.getDefault();
        }
        // The zone stays with the thread. On a pooled thread, a changed setting is seen only after
        // this method is called again.
        CURRENT_ZONE.set(zone);
        return zone;
    }

    private static TimeZone currentZone() {
        TimeZone zone = CURRENT_ZONE.get();
        // The setting is read on the first use in each thread.
        return zone != null ? zone : getAndSetTimeZone();
    }

    /** A point in time as "yyyy-MM-dd HH:mm" (with ":ss" when withSeconds) in the current zone. */
    public static String getDateAndTimeString(long millis, boolean withSeconds) {
        // A new formatter per call, since SimpleDateFormat is not thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat(withSeconds ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd HH:mm", Locale.ENGLISH);
        sdf.setTimeZone(currentZone());
        return sdf.format(new Date(millis));
    }

    /** A new ISO 8601 formatter ("yyyy-MM-dd'T'HH:mm:ssXXX") in the installation's zone (not thread-safe: one per use). */
    public static SimpleDateFormat getISOFormatter() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.ENGLISH);
        sdf.setTimeZone(currentZone());
        return sdf;
    }
}

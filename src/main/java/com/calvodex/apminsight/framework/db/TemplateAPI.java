package com.calvodex.apminsight.framework.db;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The named SQL templates of src/main/resources/apminsight-queries.properties and the filling of
 * their {0}, {1}, ... placeholders.
 */
public class TemplateAPI {

    /**
     * Resolved through the class loader, so the name is relative to the classpath root and the
     * file must be packaged with the classes.
     */
    public static final String TEMPLATE_FILE = "apminsight-queries.properties";

    /** A param that is written as SQL NULL; a quoted placeholder ('{n}') loses its quotes. */
    public static final Object NULL_OBJECT = new Object() {
        // fill tests for this object by identity, so only this instance gets the NULL handling.
        @Override
        public String toString() {
            // Inside an Object[] or Collection param, asText writes this through String.valueOf,
            // so the element still comes out as NULL.
            return "NULL";
        }
    };

    /** A param that stands for "every value": it is written as the column it is compared with. */
    public static final String VALUE_AS_VARIABLENAME = "#VALUE_AS_VARIABLENAME#";

    /**
     * The optional single quote on each side is consumed with the placeholder and re-added by
     * fill. For example, '{2}' matches as a whole with group 1 = "2".
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("'?\\{(\\d+)\\}'?");

    /**
     * Volatile, so a thread that reads a non-null value also sees the fully loaded Properties.
     */
    private static volatile Properties templates;

    /**
     * Loaded once, with double-checked locking. A missing or unreadable file throws and leaves
     * templates null, so the next call tries again.
     */
    private static Properties getTemplates() {
        Properties loaded = templates;
        if (loaded == null) {
            synchronized (TemplateAPI.class) {
                loaded = templates;
                if (loaded == null) {
                    loaded = new Properties();
                    try (InputStream in = TemplateAPI.class.getClassLoader().getResourceAsStream(TEMPLATE_FILE)) {
                        if (in == null) {
                            throw new IllegalStateException("SQL template file not found: " + TEMPLATE_FILE);
                        }
                        loaded.load(in);
                    } catch (IOException e) {
                        throw new IllegalStateException("Unable to read " + TEMPLATE_FILE, e);
                    }
                    templates = loaded;
                }
            }
        }
        return loaded;
    }

    public static boolean hasTemplate(String name) {
        // A null name, which getFilledTemplate passes when params is null, is never a template.
        return name != null && getTemplates().getProperty(name) != null;
    }

    /** The template text as written; an unknown name raises an exception naming it. */
    public static String getTemplate(String name) {
        String sql = name == null ? null : getTemplates().getProperty(name);
        if (sql == null) {
            throw new IllegalArgumentException("Unknown SQL template: " + name);
        }
        // Whitespace around the property value is not part of the SQL.
        return sql.trim();
    }

    /**
     * Fills the named template with params. Where callers of one name pass params of different
     * layouts, the template "name#count" (count = the number of params) serves that layout.
     */
    public static String getFilledTemplate(String name, Object[] params) {
        // With three params the variant looked up is "name#3". Null params skip the variant and
        // use the plain name.
        String variant = params == null ? null : name + "#" + params.length;
        return hasTemplate(variant) ? fill(variant, getTemplate(variant), params) : fill(name, getTemplate(name), params);
    }

    /**
     * Replaces {n} by params[n]: an Object[] or Collection becomes its comma-separated values,
     * NULL_OBJECT becomes NULL (without the quotes around the placeholder), the marker
     * VALUE_AS_VARIABLENAME becomes the column that the template compares with the placeholder, and
     * anything else String.valueOf. A placeholder with no param is left as it is.
     */
    static String fill(String name, String sql, Object[] params) {
        // Without params the template comes back untouched, placeholders included.
        if (params == null || params.length == 0) {
            return sql;
        }
        Matcher m = PLACEHOLDER.matcher(sql);
        StringBuilder out = new StringBuilder(sql.length() + 64);
        int last = 0;
        while (m.find()) {
            int index = Integer.parseInt(m.group(1));
            String whole = m.group();
            // The quotes count as quoted only when both sides have one. A one-sided quote is kept
            // through lead and trail.
            boolean quoted = whole.startsWith("'") && whole.endsWith("'");
            out.append(sql, last, m.start());
            last = m.end();
            // Placeholders beyond the params are written back exactly as matched, quotes included.
            if (index >= params.length) {
                out.append(whole);
                continue;
            }
            Object param = params[index];
            String lead = whole.startsWith("'") ? "'" : "";
            String trail = whole.endsWith("'") ? "'" : "";
            if (param == NULL_OBJECT) {
                // '{n}' becomes a bare NULL. A quote on only one side stays where it was.
                out.append(quoted ? "NULL" : lead + "NULL" + trail);
            } else if (VALUE_AS_VARIABLENAME.equals(param)) {
                out.append(columnBefore(name, sql, m.start(), params));
            } else if (!quoted && asText(param).trim().isEmpty() && EMPTY_IN_BEFORE.matcher(sql.substring(0, m.start())).find()
                    && sql.substring(m.end()).trim().startsWith(")")) {
                out.append("NULL"); // an empty id list: "x IN ()" would be a syntax error; IN (NULL) matches nothing
            } else {
                out.append(lead).append(asText(param)).append(trail);
            }
        }
        out.append(sql, last, sql.length());
        return out.toString();
    }

    /**
     * Anchored at the end of everything before the placeholder, so it only fires when the
     * placeholder directly follows "IN (".
     */
    private static final Pattern EMPTY_IN_BEFORE = Pattern.compile("(?i)\\bIN\\s*\\(\\s*$");

    /**
     * Anchored at the end, so this finds the column nearest the placeholder. The identifier may
     * contain dots, so "t.appid = '" gives group 2 = "t.appid". A {n} column is reported in group
     * 1.
     */
    private static final Pattern COMPARED_COLUMN = Pattern.compile("(?:\\{(\\d+)\\}|([A-Za-z_][A-Za-z0-9_.]*))\\s*(?:(?i:IN)\\s*\\(\\s*|=\\s*)'?$");

    /**
     * The column written just before the " IN (" or "=" that ends at position end of sql; when
     * that column is itself a placeholder ({4} IN ({5})), the value of its param.
     */
    private static String columnBefore(String name, String sql, int end, Object[] params) {
        // Only the last 200 characters before the placeholder are searched, so the column and its
        // operator must lie within them.
        String head = sql.substring(Math.max(0, end - 200), end);
        Matcher m = COMPARED_COLUMN.matcher(head);
        if (m.find()) {
            if (m.group(2) != null) {
                return m.group(2);
            }
            int index = Integer.parseInt(m.group(1));
            // A column placeholder whose param is missing, null or itself the marker names no
            // column and falls through to the exception.
            if (index < params.length && params[index] != null && !VALUE_AS_VARIABLENAME.equals(params[index])) {
                return asText(params[index]);
            }
        }
        throw new IllegalArgumentException("Template " + name + " compares no column with the placeholder that gets " + VALUE_AS_VARIABLENAME);
    }

    static String asText(Object param) {
        // Nested arrays and collections flatten recursively. An empty one gives "", and a null
        // element gives "null".
        if (param instanceof Object[]) {
            StringBuilder sb = new StringBuilder();
            for (Object each : (Object[]) param) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(asText(each));
            }
            return sb.toString();
        }
        if (param instanceof Collection) {
            return asText(((Collection<?>) param).toArray());
        }
        return String.valueOf(param);
    }
}

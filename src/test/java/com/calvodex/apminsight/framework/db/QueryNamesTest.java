/*
 * Scans every .java file under src/main/java for string literals shaped like query template names.
 * It loads the template properties from the classpath and fails with the list of names it cannot
 * find. Paths are relative, so the test must run from the project root.
 */
package com.calvodex.apminsight.framework.db;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** Every template name that the sources use is in the template file. */
class QueryNamesTest {

    /** Template names as the code writes them; one ending in '.' is a prefix completed at run time. */
    private static final Pattern NAME = Pattern.compile("\"((?:get|update|delete|insert|add|logs|associate)\\.[A-Za-z0-9_.]+)\"");

    @Test
    void everyQueryNameOfTheSourcesIsInTheTemplateFile() throws IOException {
        Set<String> names = new TreeSet<>();
        try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
            // The method reference is cast to Iterable so that the stream can drive a for-each
            // loop, and the enclosing try closes the stream.
            for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".java"))::iterator) {
                Matcher m = NAME.matcher(Files.readString(file));
                while (m.find()) {
                    names.add(m.group(1));
                }
            }
        }
        Properties templates = new Properties();
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(TemplateAPI.TEMPLATE_FILE)) {
            templates.load(in);
        }
        Set<String> missing = new TreeSet<>();
        for (String name : names) {
            // A name ending in '.' counts as found when any template key starts with it; any other
            // name needs an exact key.
            boolean found = name.endsWith(".")
                    ? templates.stringPropertyNames().stream().anyMatch(t -> t.startsWith(name))
                    : templates.getProperty(name) != null;
            if (!found) {
                missing.add(name);
            }
        }
        // Guards against a scan that finds almost nothing, for example from a wrong working
        // directory, which would leave the missing set empty and pass the test.
        assertTrue(names.size() > 300, "too few names found: " + names.size());
        assertTrue(missing.isEmpty(), missing.size() + " of " + names.size() + " query names missing: " + missing);
    }
}

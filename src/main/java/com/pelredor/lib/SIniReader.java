/*
 * Parses a UTF-8 INI stream once, at construction, into one flat map, and getValue answers every
 * lookup from that map. Key lines that come before any [Section] header are stored under the empty
 * section. The path constructor also keeps a language suffix that getValue tries first. The stream
 * constructor has no language and leaves closing the stream to the caller.
 */
package com.pelredor.lib;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads an INI file: [Section] lines, then key=value lines; ';' and '#' start comments.
 * A key may be given for one language as key_LANGUAGE, which wins over the plain key.
 */
public class SIniReader {
    /**
     * Map keys are section + "\n" + key, so the same key in two sections never collides; a
     * repeated key in one section keeps its last value.
     */
    private final Map<String, String> values = new HashMap<String, String>();
    private final String language;

    public SIniReader(String path, String language) throws IOException {
        this.language = language;
        InputStream in = new FileInputStream(path);
        try {
            read(in);
        } finally {
            // Closing in finally releases the file even when read throws.
            in.close();
        }
    }

    /**
     * The caller keeps ownership of in; it is read to the end but not closed here.
     */
    public SIniReader(InputStream in) throws IOException {
        this.language = null;
        read(in);
    }

    private void read(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        String section = "";
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            // trim does not remove U+FEFF, so a byte-order mark at the head of the first line is
            // dropped here.
            if (line.startsWith("\uFEFF")) {
                line = line.substring(1);
            }
            if (line.length() == 0 || line.startsWith(";") || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("[") && line.endsWith("]")) {
                section = line.substring(1, line.length() - 1).trim();
            } else {
                int eq = line.indexOf('=');
                // eq > 0 skips lines with no '=' and lines with an empty key; "a = b=c" stores key
                // "a" with value "b=c".
                if (eq > 0) {
                    values.put(section + "\n" + line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                }
            }
        }
    }

    /** The value of key in section, null when absent. */
    public String getValue(String section, String key) {
        // With language "en_US", getValue("Main", "title") looks for "title_en_US" first, then
        // "title".
        if (language != null) {
            String localized = values.get(section + "\n" + key + "_" + language);
            if (localized != null) {
                return localized;
            }
        }
        return values.get(section + "\n" + key);
    }
}

/*
 * Part of the local StubServer (not of the app): a minimal JSON reader and writer for its data
 * files and answers. Objects become LinkedHashMap, arrays ArrayList, numbers Long or Double. The
 * JDK has no JSON library, and android's org.json is not on a plain JVM. Lines starting with
 * "//" between values are comments (the data files say what they are).
 */
package com.velnotix.stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {
    private final String s;
    private int i;

    private Json(String s) {
        this.s = s;
    }

    static Object parse(String text) {
        return new Json(text).value();
    }

    static String write(Object value) {
        StringBuilder b = new StringBuilder();
        write(b, value);
        return b.toString();
    }

    private Object value() {
        ws();
        char c = s.charAt(i);
        if (c == '{') {
            Map<String, Object> map = new LinkedHashMap<>();
            i++;
            ws();
            if (s.charAt(i) == '}') {
                i++;
                return map;
            }
            while (true) {
                ws();
                String key = string();
                ws();
                // The ':' here and the ',' below are skipped without being checked, so malformed
                // input gives wrong values or an index exception where a standard JSON parser
                // reports a syntax error.
                i++; // ':'
                map.put(key, value());
                ws();
                if (s.charAt(i++) == '}') // else ','
                    return map;
            }
        }
        if (c == '[') {
            List<Object> list = new ArrayList<>();
            i++;
            ws();
            if (s.charAt(i) == ']') {
                i++;
                return list;
            }
            while (true) {
                list.add(value());
                ws();
                if (s.charAt(i++) == ']') // else ','
                    return list;
            }
        }
        if (c == '"')
            return string();
        for (String word : new String[]{"true", "false", "null"}) {
            if (s.startsWith(word, i)) {
                i += word.length();
                return word.equals("null") ? null : Boolean.valueOf(word);
            }
        }
        int start = i;
        while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0)
            i++;
        String number = s.substring(start, i);
        return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
    }

    private String string() {
        StringBuilder b = new StringBuilder();
        i++; // opening quote
        for (char c; (c = s.charAt(i++)) != '"'; ) {
            if (c != '\\') {
                b.append(c);
                continue;
            }
            c = s.charAt(i++);
            if (c == 'u') {
                b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                i += 4;
            } else {
                int k = "bfnrt".indexOf(c);
                b.append(k < 0 ? c : "\b\f\n\r\t".charAt(k));
            }
        }
        return b.toString();
    }

    private void ws() {
        // Standard JSON allows no comments, but here any run from // to the end of its line is
        // skipped wherever whitespace may stand, inside arrays and objects too.
        while (i < s.length() && (Character.isWhitespace(s.charAt(i)) || s.startsWith("//", i))) {
            if (s.startsWith("//", i))
                i = s.indexOf('\n', i) < 0 ? s.length() : s.indexOf('\n', i);
            else
                i++;
        }
    }

    private static void write(StringBuilder b, Object v) {
        if (v instanceof Map) {
            b.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                b.append(sep);
                quote(b, e.getKey().toString());
                b.append(':');
                write(b, e.getValue());
                sep = ",";
            }
            b.append('}');
        } else if (v instanceof List) {
            b.append('[');
            String sep = "";
            for (Object o : (List<?>) v) {
                b.append(sep);
                write(b, o);
                sep = ",";
            }
            b.append(']');
        } else if (v instanceof String) {
            quote(b, (String) v);
        } else {
            b.append(v); // number, boolean or null
        }
    }

    private static void quote(StringBuilder b, String s) {
        b.append('"');
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\')
                b.append('\\').append(c);
            else if (c < 0x20)
                b.append(String.format("\\u%04x", (int) c));
            else
                b.append(c);
        }
        b.append('"');
    }
}

// Minimal JSON reader/writer for the stand-in server (stubs/): objects as LinkedHashMap, arrays as List, numbers as Long or Double.
package stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses one JSON object from a string by recursive descent over a shared cursor. Writes maps,
 * lists and strings back as compact JSON, and any other value by its string form.
 */
final class Json {
    private final String s;
    private int i;

    private Json(String s) {
        this.s = s;
    }

    /** Parses a JSON object. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> parse(String text) {
        Json p = new Json(text);
        Object value = p.value();
        p.skip();
        if (!(value instanceof Map) || p.i != text.length()) throw new IllegalArgumentException("not one JSON object");
        return (Map<String, Object>) value;
    }

    private void skip() {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
    }

    private char next() {
        skip();
        if (i >= s.length()) throw new IllegalArgumentException("unexpected end");
        return s.charAt(i++);
    }

    private Object value() {
        char c = next();
        if (c == '{' || c == '[') {
            char close = c == '{' ? '}' : ']';
            Map<String, Object> map = new LinkedHashMap<>();
            List<Object> list = new ArrayList<>();
            skip();
            if (i < s.length() && s.charAt(i) == close) {
                i++;
            } else {
                do {
                    if (close == ']') {
                        list.add(value());
                    } else {
                        if (next() != '"') throw new IllegalArgumentException("expected a key at " + (i - 1));
                        String key = string();
                        if (next() != ':') throw new IllegalArgumentException("expected ':' at " + (i - 1));
                        map.put(key, value());
                    }
                } while ((c = next()) == ',');
                if (c != close) throw new IllegalArgumentException("expected '" + close + "' at " + (i - 1));
            }
            return close == '}' ? map : list;
        }
        if (c == '"') return string();
        int start = --i;
        while (i < s.length() && "{}[],: \t\r\n".indexOf(s.charAt(i)) < 0) i++;
        String word = s.substring(start, i);
        if (word.equals("true") || word.equals("false")) return Boolean.valueOf(word);
        if (word.equals("null")) return null;
        return word.matches("-?\\d+") ? (Object) Long.valueOf(word) : (Object) Double.valueOf(word);
    }

    private String string() {
        StringBuilder sb = new StringBuilder();
        for (char c; (c = s.charAt(i++)) != '"'; ) {
            if (c != '\\') {
                sb.append(c);
            } else if ((c = s.charAt(i++)) == 'u') {
                sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                i += 4;
            } else {
                int k = "nrtbf".indexOf(c);
                sb.append(k >= 0 ? "\n\r\t\b\f".charAt(k) : c); // else \" \\ \/
            }
        }
        return sb.toString();
    }

    static String write(Object value) {
        StringBuilder sb = new StringBuilder();
        write(sb, value);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object value) {
        if (value instanceof Map || value instanceof List) {
            boolean isMap = value instanceof Map;
            sb.append(isMap ? '{' : '[');
            String sep = "";
            for (Object item : isMap ? ((Map<?, ?>) value).entrySet() : (List<?>) value) {
                sb.append(sep);
                sep = ",";
                if (isMap) {
                    write(sb, String.valueOf(((Map.Entry<?, ?>) item).getKey()));
                    sb.append(':');
                    item = ((Map.Entry<?, ?>) item).getValue();
                }
                write(sb, item);
            }
            sb.append(isMap ? '}' : ']');
        } else if (value instanceof String) {
            sb.append('"');
            for (char c : ((String) value).toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        } else {
            sb.append(value); // Number, Boolean, null
        }
    }
}

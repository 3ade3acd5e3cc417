/*
 * Turns a URI's raw query into an ordered list of decoded pairs, keeping duplicates and returning
 * an empty list when there is no query.
 */
package elvetia.gamebox;

import android.util.Pair;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Splits a URI's raw query into decoded name/value pairs, in order. A name without '=' gets "".
 */
public class UriQueryParser {

    public static List<Pair<String, String>> parse(URI uri, String charset) throws UnsupportedEncodingException {
        List<Pair<String, String>> result = new ArrayList<>();
        // The raw, still-encoded query is split before decoding, so an encoded %26 inside a value
        // stays part of that value.
        String query = uri.getRawQuery();
        if (query == null) {
            return result;
        }
        // Empty pieces from "a=1&&b=2" or a trailing '&' are skipped; only the first '=' splits,
        // so "k=a=b" yields ("k", "a=b").
        for (String param : query.split("&")) {
            if (param.isEmpty()) {
                continue;
            }
            int idx = param.indexOf('=');
            String name = idx < 0 ? param : param.substring(0, idx);
            String value = idx < 0 ? "" : param.substring(idx + 1);
            // URLDecoder also turns '+' into a space and throws IllegalArgumentException on a
            // malformed escape such as "%zz".
            result.add(new Pair<>(URLDecoder.decode(name, charset), URLDecoder.decode(value, charset)));
        }
        return result;
    }
}

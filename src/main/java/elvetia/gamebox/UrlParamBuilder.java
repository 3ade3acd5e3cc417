/*
 * Builds a form-encoded query string from a HashMap, joining URL-encoded key=value pairs with '&'.
 * The pairs follow HashMap iteration order, not insertion order.
 */
package elvetia.gamebox;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

public class UrlParamBuilder {

    public static String buildQuery(HashMap<String, String> data, String charset) {
        StringBuilder query = new StringBuilder();
        for (String key : data.keySet()) {
            String encodedKey = urlEncode(key, charset);
            String value = data.get(key);
            // A null value becomes empty, so {a: null} gives "a=".
            String encodedValue = (value == null) ? "" : urlEncode(value, charset);
            if (query.length() > 0) {
                query.append("&");
            }
            query.append(encodedKey).append("=").append(encodedValue);
        }
        return query.toString();
    }

    private static String urlEncode(String str, String charset) {
        String charsetName = charset;
        // A null charset falls back to ISO-8859-1, and an unknown name becomes an
        // IllegalArgumentException.
        if (charset == null) charsetName = "ISO-8859-1";
        try {
            // URLEncoder turns a space into '+', so "a b" becomes "a+b".
            return URLEncoder.encode(str, charsetName);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static void putIfNotEmpty(String key, String value, HashMap<String, String> data) {
        // Null and empty values are left out entirely, whereas buildQuery writes a null as an
        // empty value.
        if (!TextUtils.isEmpty(value)) {
            data.put(key, value);
        }
    }
}

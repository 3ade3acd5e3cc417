/*
 * Builds signed request URLs and sends them through HttpClient, either posting a byte body or
 * issuing a GET. Every request passes through buildUrl. With signing on, appendDxUrlParams adds
 * auth, device, dc, sc and extra parameters, getDxSignatureMethod signs the resulting query, and
 * an s parameter is appended. With signing off, only the extra parameters are added. Credentials
 * and the dc/sc values live in static fields set through ApiConfig, and each new RequestOptions
 * copies them, so an options object made earlier keeps the older values.
 */
package elvetia.gamebox;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.SSLContext;

public class HttpUtils {
    private static final boolean debugEnabled = DebugConfig.debug;
    private static String signKey;
    private static String appKey;
    private static String dcValue;
    private static String scValue;

    /**
     * Carries the HTTP status code only inside its message text, as in "Http status
     * exception-404".
     */
    public static class HttpStatusException extends IOException {
        public HttpStatusException(int code) {
            super("Http status exception-" + code);
        }
    }

    public static class RequestOptions {
        public String extraParams;
        public HashMap<String, List<String>> responseHeaders;
        public List<String> recordFields;
        public HashMap<String, String> headers;
        public boolean readErrorBody = false;
        public int readTimeoutMillis;
        public String charset = "UTF-8";
        public boolean gzipEnabled = false;
        public SSLContext sslContext;
        /**
         * The connect timeout is 20 * 1000 = 20000 ms, which is 20 seconds. readTimeoutMillis has
         * no initializer, so it starts at 0.
         */
        public int connectTimeoutMillis = 20 * 1000;
        public int responseCode;
        /**
         * Signing is on by default. When false, buildUrl appends only extraParams, and the
         * credential fields below are ignored.
         */
        public boolean signEnabled = true;
        /**
         * These four are copied from the static fields at construction, not read at send time.
         * Callers may overwrite them per request.
         */
        public String appKey = HttpUtils.appKey;
        public String signKey = HttpUtils.signKey;
        public String dcValue = HttpUtils.dcValue;
        public String scValue = HttpUtils.scValue;
    }

    /**
     * Sends a POST. The URL is built and signed first, so the signature's nonce is taken just
     * before the body goes out.
     */
    public static String sendRequest(Context ctx, String url, byte[] content, HttpUtils.RequestOptions options) throws IOException {
        HttpClient client = HttpClient.create();
        String urlString = buildUrl(ctx, url, options);
        if (debugEnabled) {
            Logger.debug("HttpUtils", "request: " + urlString + ", content size: " + content.length + ", content: " + content);
        }
        return client.post(ctx, urlString, content, options);
    }

    public static String requestWithStringBody(Context ctx, String url, String content) throws IOException {
        String encoding = "UTF-8";
        HttpUtils.RequestOptions options = new HttpUtils.RequestOptions();
        // The body is always encoded as UTF-8 here, whatever options.charset holds.
        byte[] output = content.getBytes(encoding);
        return sendRequest(ctx, url, output, options);
    }

    public static String requestWithBytes(Context ctx, String url, byte[] content) throws IOException {
        HttpUtils.RequestOptions options = new HttpUtils.RequestOptions();
        return sendRequest(ctx, url, content, options);
    }

    /**
     * Sends a GET. Any query arguments must go in options.extraParams so they are included in the
     * signature.
     */
    public static String requestWithOptions(Context ctx, String url, HttpUtils.RequestOptions options) throws IOException {
        HttpClient client = HttpClient.create();
        String urlString = buildUrl(ctx, url, options);
        if (debugEnabled) {
            Logger.debug("HttpUtils", "request: " + urlString);
        }
        return client.get(ctx, urlString, options);
    }

    public static String requestWithParams(Context ctx, String url, String params) throws IOException {
        HttpUtils.RequestOptions options = new HttpUtils.RequestOptions();
        options.extraParams = params;
        return requestWithOptions(ctx, url, options);
    }

    public static String appendDxUrlParams(Context ctx, String url, String extraParams, String customAppKey, String customSignKey, String dcValue, String scValue) {
        // 认证参数，排序后参与签名计算
        long nonce = System.currentTimeMillis();
        StringBuilder builder = new StringBuilder();
        builder.append(url);
        // Picks the separator: "?" when the URL has no query yet, nothing when it already ends in
        // "?", otherwise "&". For example, "h/p" becomes "h/p?auth_ver=2…", while "h/p?a=1"
        // becomes "h/p?a=1&auth_ver=2…".
        if (!url.contains("?")) {
            builder.append('?');
        } else if (!url.endsWith("?")) {
            builder.append("&");
        }
        builder.append("auth_ver").append('=').append("2");
        // A null customAppKey falls back to ApiConfig.appKey, which setAuthConfig keeps equal to
        // HttpUtils.appKey.
        builder.append("&appkey").append('=').append(customAppKey != null ? customAppKey : ApiConfig.appKey);
        builder.append("&nonce").append('=').append(nonce);

        //设备相关参数
        String deviceParams = DeviceParams.getParams(ctx);
        if (!TextUtils.isEmpty(deviceParams)) {
            builder.append("&").append(deviceParams);
        }

        String tmpKeyValue;
        // dc is always sent, as "unknown" when no value is given. An empty result from
        // encodeKeyValue means encoding failed, and the pair is then skipped.
        if (!TextUtils.isEmpty(tmpKeyValue = encodeKeyValue("dc", dcValue != null ? dcValue : "unknown"))) {
            builder.append("&").append(tmpKeyValue);
        }

        // sc is added only when it is non-empty.
        if (!TextUtils.isEmpty(scValue) && !TextUtils.isEmpty(tmpKeyValue = encodeKeyValue("sc", scValue))) {
            builder.append("&").append(tmpKeyValue);
        }

        //额外的参数放到最后
        if (!TextUtils.isEmpty(extraParams)) {
            builder.append("&").append(extraParams);
        }
        //对签名之前的 url 进行签名
        String urlWithoutSign = builder.toString();

        // Signs everything built so far. The s parameter is appended afterwards, so it is never
        // part of its own input.
        String sign = getDxSignatureMethod(urlWithoutSign, customSignKey != null ? customSignKey : ApiConfig.signKey);

        // 签名，并且添加到 url 尾部
        builder.append("&s").append('=').append(sign);

        if (debugEnabled) {
            Logger.debug("HttpUtils", "appendDxUrlParams = " + builder.toString());
        }
        return builder.toString();
    }

    /**
     * Appends the query using the same separator rules as appendDxUrlParams. A null or empty query
     * returns the URL unchanged.
     */
    private static String appendQueryString(String baseUrl, String queryString) {
        if (TextUtils.isEmpty(queryString)) {
            return baseUrl;
        }
        StringBuilder builder = new StringBuilder();
        builder.append(baseUrl);
        if (!baseUrl.contains("?")) {
            builder.append('?');
        } else if (!baseUrl.endsWith("?")) {
            builder.append("&");
        }
        builder.append(queryString);
        return builder.toString();
    }

    private static String buildUrl(Context ctx, String url, RequestOptions options) {
        if (options.signEnabled) {
            url = appendDxUrlParams(ctx, url, options.extraParams, options.appKey, options.signKey, options.dcValue, options.scValue);
        } else {
            url = appendQueryString(url, options.extraParams);
        }
        return url;
    }

    public static String encodeKeyValue(String key, String value) {
        try {
            // Both key and value are form-encoded, so a space becomes "+". A null value is not
            // guarded here, which is why callers substitute "unknown" or check first.
            return URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException ignored) {
        }
        return "";
    }

    /**
     * Builds the string to sign from the parsed query pairs, sorted by key, each written as key
     * followed by value with no separators, then the sign key appended. For the pairs b=2, a=1 and
     * c= with key K, the input to SignatureUtils.sign is "a1b2c-K".
     */
    private static String getDxSignatureMethod(String input, String key) {
        try {
            List<Pair<String, String>> list = null;
            try {
                // Failure to parse the URL becomes an IOException. Because of the catch below,
                // callers receive it even though no throws clause declares it.
                list = UriQueryParser.parse(new URI(input), "UTF-8");
            } catch (URISyntaxException e) {
                if (debugEnabled) {
                    Logger.warnWithException("HttpUtils", "failed to parse url: " + input, e);
                }
                throw new IOException("failed to parse url: " + input);
            }
            TreeMap<String, String> treeMap = new TreeMap<>();
            for (Pair<String, String> param : list) {
                // When a key repeats, the later pair overwrites the earlier one, so only the last
                // value is signed.
                treeMap.put(param.first, param.second);
            }
            StringBuilder sb = new StringBuilder();

            for (Map.Entry<String, String> entry : treeMap.entrySet()) {
                // An empty value is written as "-" so that key and value still produce a visible
                // token.
                sb.append(entry.getKey()).append(TextUtils.isEmpty(entry.getValue()) ? "-" : entry.getValue());
            }
            sb.append(key);
            return SignatureUtils.sign(sb.toString());
        } catch (Throwable t) {
            // 不声明受检异常，原样抛出
            throw sneakyThrow(t);
        }
    }

    public static void setCredentials(String appKey, String signKey) {
        HttpUtils.appKey = appKey;
        HttpUtils.signKey = signKey;
    }

    public static void setDcValue(String dcValue) {
        HttpUtils.dcValue = dcValue;
    }

    public static void setScValue(String scValue) {
        HttpUtils.scValue = scValue;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

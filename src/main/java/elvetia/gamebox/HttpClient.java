/*
 * Performs single GET and POST requests over HttpURLConnection and returns the response body as a
 * string. Both verbs go through openConnection, which applies timeouts, charset, compression and
 * caller headers from HttpUtils.RequestOptions, and finish in readResponse, which picks the input
 * or error stream and undoes gzip or deflate encoding. RequestOptions also carries results back:
 * the status code after a POST and, when the caller supplies recordFields and responseHeaders,
 * selected response headers. Failures inside a request reach the caller as IOException, and each
 * opened connection is disconnected in a finally block.
 */
package elvetia.gamebox;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

class HttpClient {
    /**
     * Read once when the class is initialised, so later changes to DebugConfig.debug do not affect
     * this class's logging.
     */
    private static final boolean debugEnabled = DebugConfig.debug;

    private HttpClient() {
    }

    /**
     * The class keeps no instance fields, so every instance behaves the same.
     */
    public static HttpClient create() {
        return new HttpClient();
    }

    /**
     * The socket factory is replaced only for HTTPS when an SSLContext is given; plain HTTP
     * ignores it.
     */
    private HttpURLConnection openConnection(Context context, String url, boolean post,
                                             HttpUtils.RequestOptions requestOptions) throws IOException {
        HttpURLConnection conn;
        conn = ConnectionFactory.openConnection(context, url);
        conn.setConnectTimeout(requestOptions.connectTimeoutMillis);
        conn.setReadTimeout(requestOptions.readTimeoutMillis);
        conn.setDoInput(true);
        conn.setUseCaches(false);
        // The server may answer compressed; readResponse decodes gzip and deflate according to the
        // Content-Encoding it reports.
        conn.setRequestProperty("Accept-Encoding", "gzip,deflate");
        conn.setRequestProperty("Charset", requestOptions.charset);
        final HashMap<String, String> headers = requestOptions.headers;
        if (headers != null)
            addHeaders(conn, headers);
        if (post) {
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
        } else {
            conn.setRequestMethod("GET");
        }
        final SSLContext sslContext = requestOptions.sslContext;
        if (sslContext != null && conn instanceof HttpsURLConnection) {
            HttpsURLConnection httpsConn = (HttpsURLConnection) conn;
            httpsConn.setSSLSocketFactory(sslContext.getSocketFactory());

            return httpsConn;
        } else {
            return conn;
        }
    }


    private void addHeaders(HttpURLConnection conn, HashMap<String, String> headers) {
        for (Map.Entry<String, String> header : headers.entrySet()) {
            conn.addRequestProperty(header.getKey(), header.getValue());
        }
    }

    /**
     * Empties headers first, then copies only the names listed in recordFields whose values are
     * present and non-empty; a missing ETag is filled from Custom-ETag but stored under the ETag
     * key. When the connection exposes no header fields, the map is left empty.
     */
    private void extractHeaders(HttpURLConnection conn, List<String> recordFields,
                                HashMap<String, List<String>> headers) {
        headers.clear();
        final Map<String, List<String>> rawHeaders = conn.getHeaderFields();
        if (rawHeaders == null) {
            return;
        }
        for (String key : recordFields) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                if (key == null) {
                    continue;
                }
            }
            List<String> value = rawHeaders.get(key);

            // check etag
            if ("ETag".equals(key) && (value == null || value.isEmpty())) {
                value = rawHeaders.get("Custom-ETag");
                if (debugEnabled) {
                    Log.d("DxHttpClient", "null ETag, then get Custom-ETag");
                }
            }

            if (value != null && !value.isEmpty()) {
                headers.put(key, value);
            }
        }
    }

    /**
     * With tryIfNotAvailable, an IOException from getInputStream, which HttpURLConnection throws
     * for error status codes, falls back to the error stream so the error body is returned like a
     * normal one; without it the IOException propagates.
     */
    private String readResponse(HttpURLConnection conn, boolean tryIfNotAvailable) throws IOException {
        final String encoding = conn.getContentEncoding();
        InputStream rawIn = null;
        InputStream in = null;
        try {
            if (debugEnabled) {
                Log.d("DxHttpClient", "response code: " + conn.getResponseCode() + ", encoding: " + encoding
                        + ", method: " + conn.getRequestMethod());
            }
            try {
                if (tryIfNotAvailable) {
                    try {
                        rawIn = conn.getInputStream();
                    } catch (IOException ex) {
                        if (debugEnabled) {
                            Log.w("DxHttpClient", "failed to get input stream, to try error stream", ex);
                        }

                        rawIn = conn.getErrorStream();
                    }
                } else {
                    rawIn = conn.getInputStream();
                }
            } catch (IllegalStateException e) {
                // treated like a missing stream
                rawIn = null;
            }
            // getErrorStream gives null when there is no error body; that case and an
            // IllegalStateException both end here as an IOException.
            if (rawIn == null) {
                throw new IOException("HttpURLConnection.getInputStream() returned null");
            }

            // Matching is by substring, so an encoding containing "gzip" selects GZIPInputStream
            // and one containing "deflate" selects InflaterInputStream; any other or no encoding
            // reads the stream as is.
            if (encoding != null && encoding.contains("gzip")) {
                in = new GZIPInputStream(rawIn);
            } else if (encoding != null && encoding.contains("deflate")) {
                in = new InflaterInputStream(rawIn);
            } else {
                in = rawIn;
            }
            // The bytes are decoded with the platform default charset, not requestOptions.charset.
            return new String(StreamUtils.readAll(in));
        } finally {
            // Closing a decoder wrapper also closes the raw stream beneath it.
            StreamUtils.closeQuietly(in);
        }
    }

    /**
     * gzipEnabled gzips the request body. The Content-Encoding header goes into the caller's
     * options map, so it stays there for later requests that reuse those options.
     */
    public String post(Context context, String url, byte[] content, HttpUtils.RequestOptions requestOptions)
            throws IOException {

        DataOutputStream out = null;
        // Must run before openConnection, which copies requestOptions.headers onto the connection;
        // a header added afterwards would not be sent.
        if (requestOptions.gzipEnabled) {
            if (requestOptions.headers == null) {
                requestOptions.headers = new HashMap<>();
            }
            requestOptions.headers.put("Content-Encoding", "gzip");
        }
        HttpURLConnection conn = openConnection(context, url, true, requestOptions);
        try {
            // Opening the output stream connects; the body is gzipped here exactly when the
            // Content-Encoding header above was set.
            out = new DataOutputStream(conn.getOutputStream());
            if (requestOptions.gzipEnabled) {
                out.write(GzipUtil.gzip(content));
            } else {
                out.write(content);
            }
            out.flush();
            // Response headers are captured only when both recordFields and responseHeaders are set.
            if (requestOptions.recordFields != null && requestOptions.responseHeaders != null) {
                extractHeaders(conn, requestOptions.recordFields, requestOptions.responseHeaders);
            }
            // Stored before the body is read, so the caller still sees the status if readResponse
            // then throws.
            requestOptions.responseCode = conn.getResponseCode();
            // readErrorBody decides whether an error status still returns its error body instead
            // of throwing.
            return readResponse(conn, requestOptions.readErrorBody);
        } catch (IOException e) {
            throw (e);
        } catch (Exception e) {
            // Other exceptions are wrapped so callers need to handle only IOException.
            throw new IOException(e);
        } finally {
            StreamUtils.closeQuietly(out);
            conn.disconnect();
        }
    }


    /**
     * Unlike post, this leaves requestOptions.responseCode untouched and never reads an error
     * body.
     */
    public String get(Context context, String url, HttpUtils.RequestOptions requestOptions) throws IOException {
        HttpURLConnection conn = openConnection(context, url, false, requestOptions);
        try {
            conn.connect();

            if (requestOptions.recordFields != null && requestOptions.responseHeaders != null) {
                extractHeaders(conn, requestOptions.recordFields, requestOptions.responseHeaders);
            }
            final int status = conn.getResponseCode();
            // Only exactly 200 counts as success, so e.g. 204 or 304 also end in an exception.
            if (status == HttpURLConnection.HTTP_OK) {
                return readResponse(conn, false);
            } else {
                // Thrown inside the try, so the catches below pass it on either unchanged or
                // wrapped in IOException, and disconnect still runs.
                throw new HttpUtils.HttpStatusException(status);
            }

        } catch (IOException e) {
            throw (e);
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            conn.disconnect();
        }
    }
}

/*
 * Shared dc, sc and baseUrl are set once through the static setters and read by every request.
 * postRequest form-posts the params to baseUrl through HttpUtils with signing off, and
 * downloadFile saves a URL's body to a file through ConnectionFactory. Both hand their work to
 * ThreadPoolManager.executeUi and report only through their callback, never by return value.
 */
package elvetia.gamebox;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.TreeMap;

/**
 * Requests to the play service. Each call runs on a pool thread, and its callback is made there.
 */
public class HttpHelper {
    private static final HttpHelper instance = new HttpHelper();
    /**
     * Static, so all callers share them; they are read when each queued request runs, not when it
     * is queued.
     */
    private static String dc;
    private static String sc;
    private static String baseUrl;

    public interface RequestCallback {
        void onSuccess(String result);

        void onError(int errorCode, String message);
    }

    public interface DownloadCallback {
        void onSuccess(String result);

        void onError(int errorCode, String message);
    }

    public static HttpHelper getInstance() {
        return instance;
    }

    public static void setDc(String dc) {
        HttpHelper.dc = dc;
    }

    public static void setSc(String sc) {
        HttpHelper.sc = sc;
    }

    public static void setBaseUrl(String baseUrl) {
        HttpHelper.baseUrl = baseUrl;
    }

    /**
     * Posts params, with dc and sc when set, form-encoded to the base URL; the reply text goes to
     * onSuccess. A failed request gives onError(-1, reason).
     */
    public void postRequest(final TreeMap<String, String> params, final RequestCallback callback) {
        ThreadPoolManager.getInstance().executeUi(new Runnable() {
            @Override
            public void run() {
                // A copy, so adding dc and sc never changes the caller's TreeMap.
                HashMap<String, String> data = new HashMap<>(params);
                // dc and sc are added only when they are non-empty; an unset one is left out of
                // the body.
                UrlParamBuilder.putIfNotEmpty("dc", dc, data);
                UrlParamBuilder.putIfNotEmpty("sc", sc, data);
                HttpUtils.RequestOptions options = new HttpUtils.RequestOptions();
                // Signing is off and the Context is null, so this post needs no Context at all.
                options.signEnabled = false;
                options.headers = new HashMap<>();
                options.headers.put("Content-Type", "application/x-www-form-urlencoded");
                try {
                    String result = HttpUtils.sendRequest(null, baseUrl,
                            UrlParamBuilder.buildQuery(data, "UTF-8").getBytes("UTF-8"), options);
                    callback.onSuccess(result);
                } catch (Exception e) {
                    callback.onError(-1, e.toString());
                }
            }
        });
    }

    /**
     * Saves the body of url to path; onSuccess gets the path, onError the HTTP status (-1 when the
     * request failed).
     */
    public void downloadFile(final String url, final String path, final DownloadCallback callback) {
        ThreadPoolManager.getInstance().executeUi(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                InputStream in = null;
                FileOutputStream out = null;
                try {
                    // The proxy lookup is made with a null Context here.
                    conn = ConnectionFactory.openConnection(null, url);
                    int status = conn.getResponseCode();
                    // Any status but 200 is reported with that status, and nothing is written to
                    // path.
                    if (status != 200) {
                        callback.onError(status, "Http status " + status);
                        return;
                    }
                    in = conn.getInputStream();
                    out = new FileOutputStream(path);
                    // The whole body is read into memory before the file is written.
                    out.write(StreamUtils.readAll(in));
                    // Closed before onSuccess, so the file is complete when the callback gets the
                    // path; the finally block closes it again quietly.
                    out.close();
                    callback.onSuccess(path);
                } catch (Exception e) {
                    callback.onError(-1, e.toString());
                } finally {
                    // The finally block runs on every path, the early return on a bad status
                    // included, so the connection is always disconnected.
                    StreamUtils.closeQuietly(in);
                    StreamUtils.closeQuietly(out);
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        });
    }
}

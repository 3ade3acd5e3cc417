/*
 * Chooses between a proxied and a direct HTTP connection for each URL, as ProxyUtils answers for
 * that URL.
 */
package elvetia.gamebox;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

/**
 * Opens connections through the proxy ProxyUtils reports, or directly when there is none.
 */
public class ConnectionFactory {

    public static HttpURLConnection openConnection(Context context, String url) throws IOException {
        String proxyHost = ProxyUtils.getProxyHost(context, url);
        int proxyPort = ProxyUtils.getProxyPort(context, url);
        // A proxy is used only when a host comes back together with a port above 0; a null host or
        // a port of 0 or less gives a direct connection.
        if (proxyHost != null && proxyPort > 0) {
            Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
            // openConnection does not connect yet, and the cast needs an http or https URL.
            return (HttpURLConnection) new URL(url).openConnection(proxy);
        }
        return (HttpURLConnection) new URL(url).openConnection();
    }
}

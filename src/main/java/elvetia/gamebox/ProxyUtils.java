/*
 * Reports the system proxy host and port, choosing the lookup by API level. Below Jelly Bean it
 * uses the Context-based Proxy.getHost and getPort; from Jelly Bean MR1 on it uses the default
 * host and port. On Jelly Bean itself (API 16) it calls a getProxy(Context, String) method found
 * once by reflection at class load. Both getters use the same branches, so host and port come from
 * the same source.
 */
package elvetia.gamebox;

import android.content.Context;
import android.net.Proxy;
import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;

public class ProxyUtils {

    /**
     * Stays null when the method is absent; the API 16 path then gives null or -1.
     */
    private static Method getProxyMethod;

    static {
        try {
            getProxyMethod  = Proxy.class.getMethod("getProxy", Context.class, String.class);
        } catch (NoSuchMethodException e) {
            getProxyMethod = null;
        }
    }

    /**
     * 返回proxy的host
     *
     * @param context the context
     * @param proxy passed on to Proxy.getProxy
     * @return the proxy host or null.
     */
    public static String getProxyHost(Context context, String proxy) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            return Proxy.getHost(context);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            return Proxy.getDefaultHost();

        if(null == getProxyMethod) {
            return null;
        }
        try {
            // Invoked as a static method, so the receiver is null; the proxy argument goes through
            // as the String parameter.
            java.net.Proxy netProxy = (java.net.Proxy) getProxyMethod.invoke(null, context, proxy);
            if(netProxy == null) {
                return null;
            } else if(netProxy == java.net.Proxy.NO_PROXY) {
                return null;
            } else {
                // Assumes an InetSocketAddress; getHostName may do a reverse name lookup.
                return ((InetSocketAddress)netProxy.address()).getHostName();
            }
        }catch (IllegalAccessException ignored){
            return null;
        }catch (InvocationTargetException ignored){
            return null;
        }
    }

    /**
     *
     * 返回proxy的端口
     * @see #getProxyHost(Context, String)
     */
    public static int getProxyPort(Context context, String proxy){
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            return Proxy.getPort(context);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            return Proxy.getDefaultPort();

        if(null == getProxyMethod) {
            return -1;
        }
        try {
            java.net.Proxy netProxy = (java.net.Proxy) getProxyMethod.invoke(null, context, proxy);
            if(netProxy == null) {
                return -1;
            } else if(netProxy == java.net.Proxy.NO_PROXY) {
                return -1;
            } else {
                return ((InetSocketAddress)netProxy.address()).getPort();
            }
        }catch (IllegalAccessException ignored){
            return -1;
        }catch (InvocationTargetException ignored){
            return -1;
        }
    }
}

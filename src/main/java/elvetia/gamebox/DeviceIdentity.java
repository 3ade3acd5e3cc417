/*
 * Gets the install's id, or makes and stores it on the first call.
 */
package elvetia.gamebox;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * A stable id for this install (the "cuid" the server knows the caller by), made once and kept in
 * preferences.
 */
public class DeviceIdentity {

    /**
     * Synchronized, so two first calls cannot each make and store a different id.
     */
    public static synchronized String getDeviceId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("gamebox_identity", Context.MODE_PRIVATE);
        String cuid = prefs.getString("cuid", null);
        if (cuid == null) {
            // A random UUID with its dashes removed, giving 32 hex characters.
            cuid = UUID.randomUUID().toString().replace("-", "");
            // apply writes to disk in the background, but later reads in this process already see
            // the value.
            prefs.edit().putString("cuid", cuid).apply();
        }
        return cuid;
    }
}

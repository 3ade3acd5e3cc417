/*
 * One check: whether the process runs 64-bit.
 */
package elvetia.gamebox;

import android.os.Process;

public class EnvironmentChecker {

    /**
     * True when this process runs 64-bit, so the 64-bit native library is wanted.
     */
    public static boolean check() {
        return Process.is64Bit();
    }
}

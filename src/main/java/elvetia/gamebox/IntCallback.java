/*
 * Callback interface delivering one int result through onResult.
 */
package elvetia.gamebox;

public interface IntCallback{
    void onResult(final int info);
}

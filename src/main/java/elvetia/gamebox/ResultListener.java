package elvetia.gamebox;

/**
 * Reports the outcome of getting a cloud device: success, or an error code with a message.
 */
public interface ResultListener {

    /**
     * 获取云设备成功
     */
    void onComplete();

    /**
     * 获取云设备失败
     * @param errorCode 错误码
     * @param msg 错误msg
     */
    void onFailure(int errorCode, String msg);

}

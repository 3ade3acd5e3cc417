package elvetia.gamebox;

/**
 * 播放状态回调监听
 */
public interface PlayListener {

	/**
	 * 播放错误时的回调
	 */
	void onPlayError(ErrorInfo errorInfo);

	/**
	 * 当前播放阶段的回调
	 */
	void onStatus(String errorMsg, int statue);

	/**
	 * 远程播放数据就绪
	 */
	void onPlayReady();

	/**
	 * 远程设备的屏幕切换状态回调
	 */
	void onScreenChange(int landscape);

	/**
	 * 网络延迟的回调
	 */
	void onNetworkDelay(int delay);

	/**
	 * 帧信息的回调通知
	 *
	 * @param frameCount 帧数
	 * @param size       大小
	 */
	void onFrameInfo(int frameCount, int size);

	/**
	 * 无操作超时的回调
	 */
	void onNoOpsTimeout(int type, long timeout);

	/**
	 * 透传消息回调，由调用方实现
	 */
	void onTransparentMsg(int what, String pkgname, String retValueJson);

	/**
	 * 透传消息发送失败的回调
	 */
	void onTransparentMsgFail(int code, int reqId, String serviceName);

	/**
	 * 传感器信息的回调
	 */
	void onSensorInfo(int type, int state);
}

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
	 * 连接状态的回调
	 */
	void onConnectState(int statue);

	/**
	 * 当远程设备分辨率改变时的回调
	 *
	 * @param width  画面宽度
	 * @param height 画面高度
	 */
	void onResolutionChanged(int width, int height);

	/**
	 * 帧信息的回调通知
	 */
	void onFrameInfo(int infoType, long infoValue);

	/**
	 * 透传消息回调，由调用方实现
	 */
	void onTransparentMsg(int what, String pkgname, String retValueJson);

	/**
	 * 对外返回远程设备推送的信息
	 */
	void onRemoteData(int what, int result, String data);

	/**
	 * 网络质量监听
	 */
	void onNetworkQuality(int percent, int level);
}

/*
 * A process-wide manager that loads a native playback library and then starts remote play
 * sessions. init stores the result callback and data directory and configures HttpHelper. On the
 * first run, checkLibVersion sends a version query. If the cached library is current it is loaded;
 * if not, the zip is downloaded, checked by MD5 and unzipped, and then loaded. loadLibrary then
 * calls Player.onInit and reports success. play checks the device JSON and the attached
 * PlayFragment, resolves hosts on a background task, and then startToPlay writes the playback
 * settings into static fields and reconnects the fragment. init must succeed and setPlayFragment
 * must be called before play can work.
 */
package elvetia.gamebox;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.gc.brivitor.Player;
import com.brivitor.playsdk.fragment.PlayFragment;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaySdkManager {

	/**
	 * Playback settings are static and shared across the process; startToPlay overwrites them on
	 * every successful host resolution.
	 */
	public static GradeLevel gradeLevel = GradeLevel.GRADE_LEVEL_ORDINARY;
	/**
	 * Both timeouts are in milliseconds (60000 is 60 s, 180000 is 180 s); setTimeouts takes
	 * seconds and multiplies by 1000.
	 */
	public static long connectTimeOut = 60000L;// 连接超时时长
	public static long disconnectTimeOut = 180000L;// 断开重连的超时时长

	private static PlaySdkManager instance;
	/**
	 * The Player is static; it is created by play or sendTransparentMsg, replaced by setPlayer and
	 * cleared by destroy, and every send method checks it for null.
	 */
	private static Player player;

	private PlayFragment playFragment;
	private PlayListener playListener;
	private ResultListener playCallback;
	private QueueListener mOnSwitchQualityListener;
	private IntCallback mCountdownListener;

	private static String sessionId;
	public static String padCode;
	private static int userId;
	/**
	 * Reset to null at the start of each play that passes validation, and again in destroy.
	 */
	public static List<String> ipList =null;
	/**
	 * setVideoBitrateMode compares the requested grade with this value and returns at once when
	 * they are equal.
	 */
	public static int currentLevel =0;
	public static int connectCount=0;
	public static int reconnectCount=0;
	public static int bitrate =0;
	public static int resolutionWidth=0;
	public static int resolutionHeight, encodeType, fps, maxIdr;
	public static int reconnectUdpNextCount=0;
	public static int reconnectTcpNextCount=0;

	public enum CodecType {
		DEFAULT,
		X264,
		VPU
	}

	public static CodecType codecType = CodecType.DEFAULT;
	public static ResolutionLevel resolution = ResolutionLevel.LEVEL_DEFAULT;

	public enum ResolutionLevel {
		LEVEL_DEFAULT,
		LEVEL_720_1280,
		LEVEL_480_856,
		LEVEL_368_652,
		LEVEL_288_512
	}

	private Context appContext;

	/**
	 * Fallback used by startToPlay when play is given an empty package name; a successful start
	 * replaces it with the name that was used.
	 */
	public static String packageName = "com.brivitor.ioslauncher";

	public static boolean autoChangeMode = false;
	public static boolean playType = true;
	public static boolean useTcp = false;
	public static boolean autoQuality = false;
	private static String sdkDataDir = null;
	public static int audioMode = 0;
	public static int screenWidth = 0;

	public static int screenHeight = 0;

	public enum GradeLevel {
		GRADE_LEVEL_HD,
		GRADE_LEVEL_ORDINARY,
		GRADE_LEVEL_HS,
		GRADE_LEVEL_LS,
		GRADE_LEVEL_AUTO//自适应质量
	}

	/**
	 * Set only in notifyInitialized; once true, later init calls skip the library check and report
	 * success straight away.
	 */
	private boolean initialized = false;

	private File libSoFile;
	private File libZipFile;

	/**
	 * Lazily creates the single instance on the first call; every later call returns the same
	 * object.
	 */
	public static PlaySdkManager getInstance() {
		if (instance == null) {
			instance = new PlaySdkManager();
		}
		return instance;
	}

	public Player getPlayer() {
		return player;
	}

	/**
	 * Writes the static field, so the change is seen by every caller of getPlayer.
	 */
	public void setPlayer(Player player) {
		PlaySdkManager.player = player;
	}

	public PlayListener getPlayListener() {
		return playListener;
	}

	public IntCallback getCountdownListener() {
		return mCountdownListener;
	}

	public QueueListener getOnSwitchQualityListener() {
		return mOnSwitchQualityListener;
	}

	/**
	 * 初始化sdk,只有初始化成功后，才能播放其他接口才能具备使用功能
	 *
	 * @param application app启动时传入
	 * @param callback    初始化的结果回调
	 */
	public void init(final Application application, String key, boolean formal,
					 ResultListener callback, String dc, String env, String subEnv,
					 boolean upgrade, String playPath) {
		Logger.trace( "PlaySDK_VERSION :v2.1.3.20180522_shouzhu");
		Logger.trace( "PlaySDKManager.init");
		appContext = application.getApplicationContext();
		// Logging is turned on only when a data directory path is supplied; an empty or null path
		// disables it.
		if (TextUtils.isEmpty(playPath)) {
			Logger.setEnabled(false);
		} else {
			Logger.setEnabled(true);
		}

		playCallback = callback;
		PlaySdkManager.sdkDataDir = playPath;

		// The HTTP settings are applied only when dc is non-empty; env and subEnv are set along
		// with it, and dc becomes the base URL.
		if (!TextUtils.isEmpty(dc)) {
			HttpHelper.setDc(env);
			HttpHelper.setSc(subEnv);
			HttpHelper.setBaseUrl(dc);
		}

		// A repeated init after a success calls onComplete again without any network request.
		if (initialized) {
			Logger.info("isInit = true");
			this.notifyInitialized();
		} else {
			// The zip and the .so sit in the same private app directory; downloadLib unzips into
			// libSoFile's parent, so the extracted library lands at the path loadLibrary loads
			// from.
			libZipFile = new File(
				appContext.getDir("BriviTorSdk", Context.MODE_PRIVATE).getAbsoluteFile(),
				"libredfinger_qn.zip");
			libSoFile = new File(
				appContext.getDir("BriviTorSdk", Context.MODE_PRIVATE).getAbsoluteFile(),
				"libredfinger_qn.so");
			// The flag only chooses which originType value checkLibVersion sends.
			if (upgrade) {
				checkLibVersion(true);
			} else {
				checkLibVersion(false);
			}
		}
	}

	public void setPlayFragment(PlayFragment playFragment) {
		this.playFragment = playFragment;
	}

	/**
	 * 设置播放参数并播放
	 *
	 * @param deviceList   设备列表信息
	 * @param grade        分辨率档位
	 * @param packageName  包名
	 * @param playType     播放方式
	 * @param useTcp       是否强制 tcp
	 * @param codec        编解码方式
	 * @param resolution   传送分辨率
	 * @param screenWidth  屏幕宽度
	 * @param audioMode    音频模式
	 * @param screenHeight 屏幕高度
	 */
	public void play(String deviceList, final GradeLevel grade, final String packageName,
					 final boolean playType, final boolean useTcp, final CodecType codec,
					 final ResolutionLevel resolution, final int screenWidth, final int audioMode,
					 final int screenHeight) {
		Logger.trace( "PlaySDKManager.play :" + packageName + "\t" + grade.ordinal()
			+ "\t" + playType);
		Logger.debug("play start:" + (new Date()).toString());
		// The old reference is dropped without calling stop. A new Player is created further down
		// only after validation succeeds, so after a rejected call player stays null, sendAudio
		// and sendVideo return -3, and the other send methods do nothing.
		if (player != null) {
			player = null;
		}
		try {
			// deviceList must be JSON with a string sessionId and an int userId; malformed text or
			// a missing key reports error 10000 and returns.
			JSONObject jsonObject = new JSONObject(deviceList);
			sessionId = jsonObject.getString("sessionId");
			userId = jsonObject.getInt("userId");
			padCode = NodeListParser.getInstance().getPadCode(jsonObject);
		} catch (JSONException e) {
			if (playListener != null) {
				playListener.onPlayError(new ErrorInfo(10000, "传入设备列表信息格式错误!", true,
					NetworkUtils.getNetworkType(appContext), 0, 0));
			}
			return;
		}

		// The fragment has to be set through setPlayFragment and attached to its host; otherwise
		// error 10001 is reported and nothing starts.
		if (playFragment == null || !playFragment.isAdded()) {
			if (playListener != null) {
				playListener.onPlayError(new ErrorInfo(10001, "当前页面非播放页面!", true,
					NetworkUtils.getNetworkType(appContext), 0, 0));
			}
			return;
		}

		// 会话标识属于凭据，不写入日志
		Logger.debug("mSession:"+ (TextUtils.isEmpty(sessionId) ? "" : "***"));
		Logger.debug("mPadCode:"+ padCode);
		Logger.debug("mUserId:"+ userId);
		Logger.trace("padcode:" + padCode + "\t" + "userid:" + userId);
		// Both padCode and sessionId must be non-empty; otherwise error 10000 is reported and no
		// request is made.
		if (!TextUtils.isEmpty(padCode) && !TextUtils.isEmpty(sessionId)) {
			// The pad code is kept in the "PADCODE" preferences under the key mPadCode.
			appContext.getSharedPreferences("PADCODE", Context.MODE_PRIVATE).edit()
				.putString("mPadCode",padCode).apply();
			player = new Player(padCode);
			ipList = null;
			// The task receives deviceList as its parameter, and the body it returns on success is
			// passed unchanged to startToPlay.
			AsyncTask<String, ?, ?> task = new JsonRequestTask(
				new JsonRequestTask.Callback() {
					@Override
					public void onSuccess(String body) {
						Logger.trace("HostPreResolution success!");
						// destroy may have cleared the fragment while the request was running; in
						// that case the success is ignored and no listener is called.
						if (playFragment != null) {
							NodeListParser parser = NodeListParser.getInstance();
							// IP and port are read from the NodeListParser singleton when the
							// callback runs, together with the userId and sessionId parsed above.
							Player.updateLoginData(userId, sessionId, padCode,
								parser.getIp(), parser.getPort());
							startToPlay(body, grade, packageName, playType, useTcp,
								codec, resolution, screenWidth, audioMode, screenHeight);
						}
					}

					@Override
					public void onFailure(String errorMsg) {
						// Only this exact message maps to error 10003; any other failure text is
						// reported as 10000.
						if (errorMsg.equals("域名解析异常")) {
							Logger.debug("域名解析失败");
							if (playListener != null) {
								playListener.onPlayError(new ErrorInfo(10003,
									"域名解析失败!", true, NetworkUtils.getNetworkType(appContext),
									0, 0));
							}
						} else {
							if (playListener != null) {
								Logger.debug("传入的设备信息不准确");
								playListener.onPlayError(new ErrorInfo(10000, "传入设备列表信息格式错误!",
									true,
									NetworkUtils.getNetworkType(appContext), 0, 0));
							}
						}
					}
				});
			Logger.trace("HostPreResolution start ...");
			// Each play call creates its own single-thread executor. Calling shutdown right after
			// submitting lets the queued task finish, and then the thread ends.
			ExecutorService exec = Executors.newSingleThreadExecutor();
			task.executeOnExecutor(exec, deviceList);
			exec.shutdown();
		} else {
			if (playListener != null) {
				playListener.onPlayError(new ErrorInfo(10000, "传入设备列表信息格式错误!", true,
					NetworkUtils.getNetworkType(appContext), 0, 0));
			}
		}
	}

	private void startToPlay(String body, GradeLevel grade,
							   String packageName,
							   boolean playType, boolean useTcp,
							   CodecType codec, ResolutionLevel resolution,
							   int screenWidth, int audioMode,
							   int screenHeight) {
		Logger.trace( "PlaySDKManager startToPlay ...");
		Logger.debug(body);
		boolean isUpdateGrade = false;

		// AUTO is never sent to the player as such: it becomes ORDINARY with autoQuality and
		// autoChangeMode both true. For example, GRADE_LEVEL_AUTO stores gradeLevel ORDINARY,
		// autoQuality true and autoChangeMode true.
		if (grade == GradeLevel.GRADE_LEVEL_AUTO) {
			autoQuality = true;
			isUpdateGrade = true;
			grade = GradeLevel.GRADE_LEVEL_ORDINARY;
		} else {
			autoQuality = false;
		}
		// Only the empty string falls back to the stored default; a null package name passes
		// through and is stored.
		if ("".equals(packageName)) {
			packageName = PlaySdkManager.packageName;
		}
		Logger.debug( "start packageName:"
			+ packageName);

		// The settings are stored in static fields instead of being passed on, because Connect
		// below takes no arguments.
		PlaySdkManager.gradeLevel = grade;
		PlaySdkManager.packageName = packageName;
		PlaySdkManager.autoChangeMode = isUpdateGrade;
		PlaySdkManager.playType = playType;
		PlaySdkManager.useTcp = useTcp;
		PlaySdkManager.codecType = codec;
		PlaySdkManager.resolution = resolution;
		PlaySdkManager.screenWidth = screenWidth;
		PlaySdkManager.audioMode = audioMode;
		PlaySdkManager.screenHeight = screenHeight;
		// The fragment's values are reset before the network check, so they are reset even when no
		// connection follows.
		playFragment.resetValue();
		String networkTypeName = NetworkUtils.getNetworkTypeName(appContext);
		// Compared against the exact text "No network" returned by NetworkUtils; in that case
		// error 10002 is reported and no connection is attempted.
		if (networkTypeName.equals("No network")) {
			if (playListener != null) {
				playListener.onPlayError(new ErrorInfo(10002, "无可用网络", true,
					NetworkUtils.getNetworkType(appContext), 0, 0));
			}
		} else {
			// Any current stream is stopped before Connect so that a new session starts from a
			// stopped state.
			playFragment.stopPlay();
			playFragment.Connect();
		}
	}

	/**
	 * @param disconnectTimeOut 重连的超时时间（秒）
	 * @param connectTimeOut    连接的超时时间（秒）
	 */
	public void setTimeouts(long disconnectTimeOut, long connectTimeOut) {
		// Inputs are in seconds; setTimeouts(180, 60) gives back the defaults of 180000 and 60000
		// ms.
		PlaySdkManager.disconnectTimeOut = disconnectTimeOut * 1000L;
		PlaySdkManager.connectTimeOut = connectTimeOut * 1000L;
	}

	public void setPlayListener(PlayListener playListener) {
		Logger.trace( "PlaySDKManager setPlayListener ...");
		this.playListener = playListener;
		// The listener reaches the fragment only if it is already set, because setPlayFragment
		// does not forward it; call this after setPlayFragment.
		if (playFragment != null) {
			playFragment.setOnRemotePlayFailedListener(playListener);
		}
	}

	/**
	 * 设置播放模式
	 *
	 * @param playType 播放方式
	 */
	public void setPlayType(boolean playType) {
		Logger.trace( "PlaySDKManager setPlayType ...");
		// The static value is stored whether or not a player exists; the player is updated only
		// when it is non-null.
		PlaySdkManager.playType = playType;
		if (playFragment != null) {
			if (player != null) {
				player.setPlayType(playType);
			}
		} else {
			if (player != null) {
				player.setPlayType(playType);
			}
		}
	}

	/**
	 * 切换质量的监听
	 */
	public void setQualityListener(
		QueueListener onSwitchQualityListener) {
		Logger.trace( "PlaySDKManager setOnSwitchQualityListener ...");
		Logger.debug( "setOnSwitchQualityListener");
		mOnSwitchQualityListener = onSwitchQualityListener;
		// As with setPlayListener, this is forwarded only to a fragment that is already set, so
		// the order relative to setPlayFragment matters.
		if (playFragment != null) {
			playFragment.setOnSwitchQualityListener(onSwitchQualityListener);
		}
	}

	/**
	 * 设置分辨率
	 */
	public void setVideoBitrateMode(int grade, boolean nIsAutoChangeMode) {
		// A request equal to currentLevel returns before anything else, including the
		// autoChangeMode update.
		if (currentLevel == grade) {
			return;
		}
		Logger.debug( "setVideoBitrateMode");
		Logger.trace( "PlaySDKManager setVideoBitrateMode quality:" + grade + "\tnIsAutoChangeMode:" + nIsAutoChangeMode);
		PlaySdkManager.autoChangeMode = nIsAutoChangeMode;
		if (playFragment != null) {
			playFragment.getDisconnectNumber();
			playFragment.getReconnectNumber();
		}
		if (player != null) {
			try {
				// grade is an ordinal. AUTO (ordinal 4) becomes ORDINARY (ordinal 1) with
				// autoQuality set, so setVideoBitrateMode(4, true) calls setupPlay(1, 1,
				// audioMode).
				if (grade == GradeLevel.GRADE_LEVEL_AUTO.ordinal()) {
					autoQuality = true;
					grade = GradeLevel.GRADE_LEVEL_ORDINARY.ordinal();
				} else {
					autoQuality = false;
				}
				player.setupPlay(grade, nIsAutoChangeMode ? 1 : 0, audioMode);
			} catch (Exception e) {
				e.printStackTrace();
				Logger.debug( "setVideoBitrateMode error:" + e.getMessage());
			}
		}
	}

	/**
	 * 终止播放
	 */
	public void stopPlay() {

		if (player != null) {
			player.stop();
		}
	}

	/**
	 * 释放资源
	 */
	public void destroy() {
		// Clears listeners and references but leaves initialized true, so a later init reports
		// success at once. play reports 10001 until setPlayFragment is called again.
		Logger.trace( "PlaySDKManager destory");
		Logger.debug( "destory");
		playListener = null;
		mOnSwitchQualityListener = null;
		ipList = null;
		mCountdownListener = null;
		if (playFragment != null) {
			playFragment.stopPlay();
			playFragment = null;
		}

		if (player != null) {
			player.stop();
			player = null;
		}
	}

	/**
	 * sdk与云手机通信的透传通道
	 */
	public void sendTransparentMsg(int what, String msg, String reserve) {
		android.util.Log.d("RendfingerTest", "sendTransparentMsg start type = " + what + " ,data = " + msg + " ,binderService = " + reserve);
		// A Player is created for the current padCode if none exists; padCode is null until a play
		// call has parsed one.
		if (player == null) {
			player = new Player(padCode);
		}
		Player.sendTransparentMsg(padCode,what, msg, reserve);
		android.util.Log.d("RendfingerTest", "sendTransparentMsg end");
	}

	public void sendInputSensor(int type, float x, float y, float z) {
		if (player != null) {
			player.sendInputSensor(type, x, y, z);
		}
	}

	public void sendInputLocation(float altitude,
								  float latitude, float longitude,
								  float bearing, float speed,
								  float speedAcc, float bearingAcc, float horiAcc,
								  String str) {
		if (player != null) {
			player.sendInputLocation(altitude, latitude, longitude, bearing, speed,
				speedAcc, bearingAcc, horiAcc, str);
		}
	}

	/**
	 * Returns -3 when there is no player; otherwise it returns the player's own result.
	 */
	public int sendAudio(int size, byte[] data) {
		//发送音频
		int nRet = -3;
		if (player != null) {
			nRet = player.sendAudio(size, data);
		}
		return nRet;
	}

	public int sendVideo(int size, byte[] data) {
		//发送视频
		int nRet = -3;
		if (player != null) {
			nRet = player.sendVideo(size, data);
		}
		return nRet;
	}

	public void setOrientation(int orientation) {
		// The orientation is only recorded in ClientState; the player is not touched here.
		ClientState.setMode(orientation);
	}

	public void logResolution(int xRes, int yRes) {
		if (xRes > 0 && yRes > 0) {
			String logStr = xRes + " x " + yRes;
		}
	}

	/**
	 * 初始化成功回调
	 */
	private void notifyInitialized() {
		// Setting the flag has no effect after the first time, but the completion callback runs on
		// every call.
		if (!initialized) {
			initialized = true;
		}

		if (playCallback != null) {
			playCallback.onComplete();
		}

	}

	/**
	 * 初始化失败回调
	 */
	private void notifyError(final int errorCode, final String errorMsg) {
		// With no callback registered, errors are dropped without any logging.
		if (playCallback == null) {
			return;
		}
		playCallback.onFailure(errorCode, errorMsg);
	}

	/**
	 * 查询库版本号
	 */
	private void checkLibVersion(final boolean upgrade) {
		// A TreeMap keeps the request parameters sorted by key.
		TreeMap<String, String> params = new TreeMap<>();
		params.put("appkey", "YOUR_APP_KEY");
		params.put("nonce", "123");
		params.put("auth_ver", "2");
		params.put("s", "YOUR_SIGNATURE");
		JSONObject bodyparam = new JSONObject();
		String encryptParams = null;
		try {
			// upgrade true sends originType "164"; false sends "132".
			if (upgrade) {
				bodyparam.put("originType", "164");
			} else {
				bodyparam.put("originType", "132");
			}
			bodyparam.put("sdkVersion", "2.1.6");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// If encryption throws, encryptParams stays null and is still put under bodyParams, and
		// the request is sent anyway.
		try {
			encryptParams = new DesCipher().encryptToHex(
				bodyparam.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}

		params.put("bodyParams", encryptParams);
		HttpHelper httpHelper = HttpHelper.getInstance();

		httpHelper.postRequest(params, new HttpHelper.RequestCallback() {
			@Override
			public void onSuccess(String result) {

				try {
					JSONObject root = new JSONObject(result);
					// The check succeeds only when resultCode is present and equals 0; resultInfo
					// is then the MD5 expected for the library zip.
					if (root.has("resultCode")
						&& root.getInt("resultCode") == 0) {
						String nativeMd5 = root.getString("resultInfo");

						SharedPreferences sharedPreferences = appContext
							.getSharedPreferences("RED_FINGER", Context.MODE_PRIVATE);
						String libMd5 = sharedPreferences.getString("libMD5", "");
						Logger.info( "libMd5:" + libMd5);
						Logger.info( "md5:" + nativeMd5);
						// The cached library is reused only when the stored MD5 matches and the
						// .so file exists. On a first run the stored value is "", so the library
						// is downloaded.
						if (libMd5.equals(nativeMd5) && libSoFile.exists() && libSoFile.isFile()) {
							loadLibrary();
						} else {
							// A missing zipAddress gives an empty URL, which is still passed to
							// downloadLib.
							String dlUrlStr = getZipAddress(root);
							Logger.info( "os zip dlUrl is " + dlUrlStr);
							downloadLib(dlUrlStr, nativeMd5);
						}
					} else {
						Logger.info( "checkLib failed:" + result);
						notifyError(1001, "检测更新失败");
					}

				} catch (Exception e) {
					// Any exception here, such as unparseable JSON, is reported as 1002, the same
					// code used for a network failure.
					Logger.error( "checkLib exception:" + e.toString());
					notifyError(1002, "检测更新异常：" + e.toString());
				}

			}

			@Override
			public void onError(int errorCode, String message) {
				Logger.info("checkLib failed:"
					+ "errorCode:" + errorCode + "  msg:" + message);
				notifyError(1002, "检测更新失败：网络连接失败");
			}
		});
	}

	/**
	 * 加载so库并初始化播放器
	 */
	private void loadLibrary() {
		Logger.info("加载so");
		try {
			// Throwable is caught because a failed native load raises an Error
			// (UnsatisfiedLinkError), not an Exception; it is reported as 1005 and initialization
			// stops.
			System.load(libSoFile.getAbsolutePath());
		} catch (Throwable e) {
			e.printStackTrace();
			notifyError(1005, "加载so动态库失败！");
			return;
		}
		Logger.trace( "PlaySDKManager.initPlay");
		Logger.info( "init play start");
		// The directory is created only for a non-empty path; a mkdirs failure is logged and
		// initialization continues.
		if (!TextUtils.isEmpty(sdkDataDir)) {
			File file = new File(sdkDataDir);
			if (!file.exists()) {
				if (!file.mkdirs()) {
					Logger.debug(sdkDataDir + " make dir fail!");
				}
			}
		}
		try {
			// The same directory is passed for both arguments; only a successful onInit leads to
			// notifyInitialized.
			Player.onInit(sdkDataDir, sdkDataDir);
			notifyInitialized();
		} catch (Exception e) {
			Logger.debug("init failed :" + e.getMessage());
			notifyError(1000, e.toString());
		}

	}

	/**
	 * 下载库信息
	 *
	 * @param dlUrl 库压缩包下载地址
	 * @param md5   版本检查给出的库压缩包 MD5
	 */
	private void downloadLib(final String dlUrl, final String md5) {
		Logger.trace(
			"start download brivitor.so, dlUrl: " + dlUrl);

		HttpHelper httpHelper = HttpHelper.getInstance();

		httpHelper.downloadFile(dlUrl, libZipFile.getAbsolutePath(),
			new HttpHelper.DownloadCallback() {
				@Override
				public void onSuccess(String result) {
					try {
						// The downloaded zip's MD5 is compared with the value from the version
						// check. On a mismatch it reports 1003 and stores nothing, so the next
						// init downloads again.
						String destMD5 = DesCipher.fileDigest(libZipFile, "MD5");
						if (!destMD5.equals(md5)) {
							notifyError(1003, "下载更新包失败：MD5 不符");
							return;
						}
						// The MD5 is stored before unzipping. If unzipping fails, the next check
						// can still match the MD5, but it loads the library only if the .so
						// exists.
						appContext.getSharedPreferences("RED_FINGER", Context.MODE_PRIVATE)
							.edit()
							.putString("libMD5", destMD5).apply();

						// Extracts into libSoFile's parent; loadLibrary runs only when unzip
						// reports success, and failure or an exception gives 1004.
						boolean success = ZipUtil.getInstance(appContext)
							.unzip(libZipFile, libSoFile.getParent());

						if (success) {
							loadLibrary();
						} else {
							notifyError(1004, "解压更新包失败");
						}
					} catch (Exception e) {
						notifyError(1004, "解压更新包异常：" + e.toString());
					}
				}

				@Override
				public void onError(int errorCode, String message) {
					Logger.error( "download error, errorCode: "
					+ errorCode + ", errorMsg: " + message);
					notifyError(1003, "下载更新包失败：" + message);
				}
			});
	}

	/**
	 * Returns "" when zipAddress is absent or cannot be read, so callers always receive a non-null
	 * string.
	 */
	private String getZipAddress(JSONObject root) {
		String url = "";
		if (root.has("zipAddress")) {
			try {
				url = root.getString("zipAddress");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return url;
	}

}

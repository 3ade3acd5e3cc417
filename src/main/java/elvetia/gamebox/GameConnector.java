/*
 * Asks DeviceRequest.acquireDevice for a device through ThreadPoolManager.executeUi and reports
 * the outcome on ConnectCallback. Status 0 is success and gets the device type stamped on it;
 * status 1 with rank info is a queue place; any other reply is failure, and a null reply is
 * reported as -1. disconnect passes "/disconnect" to DeviceRequest.operateDevice on a new thread.
 */
package elvetia.gamebox;

import android.content.Context;

public class GameConnector{
    public interface ConnectCallback {
        void onSuccess(DeviceInfo deviceInfo);
        void onFail(int errorCode);
        void onQueue(DeviceInfo deviceInfo);
    }

    private Context appContext;

    public GameConnector(Context appContext) {
        // Keeps the application context rather than the context passed in, such as an Activity.
        this.appContext = appContext.getApplicationContext();
    }

    public void connect(final DeviceInfo.DeviceType deviceType, final String appId, final boolean playQueue,
                        final ConnectCallback callback){
        ThreadPoolManager.getInstance().executeUi(new Runnable() {
            @Override
            public void run() {
                DeviceInfo deviceInfo = DeviceRequest.acquireDevice(appContext, appId, playQueue, deviceType);
                if(deviceInfo != null){
                    if(deviceInfo.getStatus() == 0){
                        deviceInfo.setDeviceType(deviceType.getValue());
                    }
                }

                if(callback != null){
                    if(deviceInfo != null){
                        if(deviceInfo.getStatus() == 0){
                            callback.onSuccess(deviceInfo);
                        }else if(deviceInfo.getRankInfo() == null || deviceInfo.getStatus() != 1){
                            callback.onFail(deviceInfo.getStatus());
                        }else{
                            callback.onQueue(deviceInfo);
                        }
                    }else{
                        callback.onFail(-1);
                    }
                }
            }
        });
    }

    public void disconnect(final DeviceInfo deviceInfo, final String appId){
        if(deviceInfo != null){
            // A null device does nothing, and no result is ever reported for a disconnect.
            new Thread(){
                @Override
                public void run() {
                    DeviceRequest.operateDevice(appContext, "/disconnect", deviceInfo, appId);
                }
            }.start();
        }
    }
}

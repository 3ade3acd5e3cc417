/*
 * Builds a screen of a log TextView, a Stop button and a container that fills the rest, sets the
 * auth config and the play log path, then lists games on a worker thread. onGames takes the first
 * game and asks GameConnector for an Android device. A device that is handed out at once goes
 * straight to startGame. A queued one goes through joinQueue, which registers the control with
 * QueueManager and starts play when its queue callback reports code 1007. Every SDK callback
 * returns to the UI thread through runOnUiThread before it touches the log or control.
 */
package example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import com.yd.elvetia.gameboxlib.GameBoxManager;

import elvetia.gamebox.ApiConfig;
import elvetia.gamebox.DeviceInfo;
import elvetia.gamebox.GameConnector;
import elvetia.gamebox.GameData;
import elvetia.gamebox.GameDeviceControl;
import elvetia.gamebox.GameRequest;
import elvetia.gamebox.PlayInfo;
import elvetia.gamebox.QueueManager;

/**
 * The example app: lists the games, gets a device for the first one (joining the queue when told
 * to queue) and plays it in its container; each step and callback code is shown in a TextView.
 */
public class ExampleActivity extends Activity {
    /**
     * Fixed id given to the FrameLayout, so startGame can name the container by id alone.
     */
    static final int CONTAINER_ID = 0x7f0b0001;

    /**
     * Package-private, so ExampleRun can read the log text and click Stop directly.
     */
    TextView log;
    Button stop;
    /**
     * Null until a device is got or queued, so pressing Stop earlier does nothing; it is only set
     * on the UI thread.
     */
    private GameDeviceControl control;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        log = new TextView(this);
        stop = new Button(this);
        stop.setText("Stop");
        stop.setOnClickListener(v -> {
            if (control != null) {
                control.stopGame();
            }
        });
        FrameLayout container = new FrameLayout(this);
        container.setId(CONTAINER_ID);
        root.addView(log);
        root.addView(stop);
        // Width -1 (MATCH_PARENT), height 0 and weight 1, so the container takes whatever height
        // the log and button leave.
        root.addView(container, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);

        // An app the stand-in server knows; the play SDK logs into this app's files.
        ApiConfig.setAuthConfig("demo-app", "demo-sign-key-0123456789abcdef", "example");
        // getInstance ignores its Context and returns the one shared manager; the path lies under
        // the app's private files directory.
        GameBoxManager.getInstance(this).setLogFilePath(getFilesDir() + "/playsdk");
        show("listing games");
        // queryGameInfos returns its list directly rather than through a callback, so it runs here
        // off the UI thread and hands the list back with runOnUiThread.
        new Thread(() -> {
            List<GameData> games = GameRequest.queryGameInfos(getApplication(), 0, 10);
            runOnUiThread(() -> onGames(games));
        }).start();
    }

    private void show(String line) {
        log.append(line + "\n");
    }

    private void onGames(List<GameData> games) {
        // A null list and an empty list both end the flow here, with nothing else requested.
        if (games == null || games.isEmpty()) {
            show("no games");
            return;
        }
        for (GameData game : games) {
            show("game " + game.getGid() + ": " + game.getPkgName() + ", " + game.getRemainingTime() + " s left");
        }
        // Only the first game is played; the others are just logged.
        GameData game = games.get(0);
        show("getting a device for " + game.getPkgName());
        // Each callback re-posts to the UI thread before touching views or control, whatever
        // thread the connector calls it on.
        new GameConnector(this).connect(DeviceInfo.DeviceType.ANDROID, String.valueOf(game.getGid()), true,
                new GameConnector.ConnectCallback() {
                    @Override
                    public void onSuccess(DeviceInfo deviceInfo) {
                        runOnUiThread(() -> {
                            show("device " + deviceInfo.getPadCode());
                            // The last argument is false here and true in joinQueue; it is the
                            // only difference between the direct and the queued control.
                            control = new GameDeviceControl(getApplication(), game, deviceInfo, false);
                            startGame();
                        });
                    }

                    @Override
                    public void onFail(int errorCode) {
                        runOnUiThread(() -> show("no device: " + errorCode));
                    }

                    @Override
                    public void onQueue(DeviceInfo deviceInfo) {
                        runOnUiThread(() -> joinQueue(game, deviceInfo));
                    }
                });
    }

    private void joinQueue(GameData game, DeviceInfo deviceInfo) {
        show("queued at " + deviceInfo.getRankInfo().queueRanking);
        // The control is made before joining, so it can be registered below as the queue's
        // QueueQueryCallback.
        control = new GameDeviceControl(getApplication(), game, deviceInfo, true);
        // On code 1007 the example leaves the queue and starts play with the same deviceInfo; any
        // other code is only logged, with a ranking when the callback gives one.
        control.registerQueueCallback((rank, code) -> runOnUiThread(() -> {
            show("queue " + code + (rank == null ? "" : ", ranking " + rank.queueRanking));
            if (code == 1007) {
                QueueManager.getInstance().exitQueue();
                show("device " + deviceInfo.getPadCode());
                startGame();
            }
        }));
        PlayInfo playInfo = new PlayInfo();
        // PlayInfo's interval is in seconds, so the queue is polled every 2 seconds.
        playInfo.queueUpdateInterval = 2;
        playInfo.gameInfo = game;
        playInfo.deviceInfo = deviceInfo;
        QueueManager queue = QueueManager.getInstance();
        // The Activity and the control are registered first, and then joinQueue is called with the
        // place the connector returned.
        queue.attachContext(this);
        queue.registerQueueQueryCallback(control);
        queue.joinQueue(playInfo, deviceInfo.getRankInfo());
    }

    private void startGame() {
        show("starting the game");
        // Reached from both the direct path and the queue path, always on the UI thread with
        // control already set; the logged "(code)" form is what ExampleRun waits for.
        control.startGame(this, CONTAINER_ID, (msg, code) -> runOnUiThread(() -> show("game: " + msg + " (" + code + ")")));
    }
}

/*
 * Streams 16-bit stereo PCM at 44100 Hz to an AudioTrack from a worker thread that the constructor
 * starts. enqueue adds byte chunks to a concurrent queue and wakes the worker once a backlog has
 * built. run waits while the queue is empty and otherwise writes one chunk per pass while the
 * track plays. start begins playback; stop ends the worker, releases the track and interrupts the
 * thread.
 */
package elvetia.gamebox;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;

public class AudioPlayer implements Runnable{
    private Semaphore mStartSignal = new Semaphore(1);
    private AudioTrack track;
    private boolean stopped = false;
    private boolean isPlaying = false;
    private ConcurrentLinkedQueue<byte[]> soundDataQueue;
    /**
     * Set true by the worker when the queue runs dry; while true, enqueue sends no wake-up, so
     * writing resumes only after a backlog has built.
     */
    private boolean soundDataRefilling = true;
    private int soundDataQueueSize = 7;
    private int maxQueueSize = soundDataQueueSize + 3;
    private Thread trackThread;

    public AudioPlayer() {
        soundDataQueue  = new ConcurrentLinkedQueue<>();

        int minBufSize = AudioTrack.getMinBufferSize(44100,
                AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);

        // With no track, the thread is never started and start does nothing.
        if(minBufSize == AudioTrack.ERROR_BAD_VALUE){
            return;
        }
        synchronized (this){
            if(track == null){
                // getMinBufferSize only decides whether a track is made; the track itself gets a
                // fixed 8192-byte buffer.
                track = new AudioTrack(AudioManager.STREAM_MUSIC, 44100,
                        AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT,
                        8192, AudioTrack.MODE_STREAM);

            }
        }


        try {
            mStartSignal.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if(trackThread == null) {
            trackThread = new Thread(this);
            trackThread.start();
        }
    }

    public synchronized void enqueue(byte[] data){
        soundDataQueue.add(data);
        // Example: the eighth queued chunk makes the size 8, over 7, so refilling ends and this
        // and later calls notify the worker.
        if (soundDataQueue.size() > soundDataQueueSize) {
            soundDataRefilling = false;
        }

        // Example with the defaults: the 11th chunk makes the size 11, over 10, so the 7 oldest
        // are polled and 4 remain.
        if(soundDataQueue.size() > maxQueueSize){


            Logger.log("soundDataQueue.full");
            // 丢弃最旧的 soundDataQueueSize 条数据
            for (int i = 0; i < soundDataQueueSize; i++) {
                soundDataQueue.poll();
            }
        }

        if(!soundDataRefilling){
            synchronized (soundDataQueue) {
                soundDataQueue.notify();
            }
        }
    }
    /**
     * Does nothing without a track, when already playing, or while the track is uninitialized.
     */
    public void start(){
        if(track != null && !isPlaying) {
            if (track.getState() == AudioTrack.STATE_UNINITIALIZED) {
                return;
            }

            track.play();
            isPlaying = true;
        }
    }
    public void stop(){
        isPlaying = false;
        stopped = true;
        mStartSignal.release();

        if(track != null){
            // Locking the track waits out a write in progress on the worker, so release never
            // happens mid-write.
            synchronized (track) {
                if(track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                    track.stop();
                }
                track.release();
            }
            track = null;
        }

        if(trackThread != null){
            // Wakes the worker from its wait; it then sees stopped and leaves the loop.
            trackThread.interrupt();
        }
    }

    @Override
    public void run() {
        while (!stopped) {
            if(soundDataQueue != null && soundDataQueue.size() == 0) {
                Logger.log("soundDataQueue.empty");
                soundDataRefilling = true;
                synchronized (soundDataQueue) {
                    try {
                        soundDataQueue.wait();
                    } catch (InterruptedException e) {
                        // 被中断后继续检查停止标志
                    }
                }

            }
            if (stopped) {
                break;
            }
            // stop() may null the field at any time, so the track is read once
            AudioTrack track = this.track;
            if(track != null) {
                synchronized (track) {
                    int state = track.getPlayState();
                    // One chunk per pass; in MODE_STREAM this write blocks until the track's
                    // buffer has room.
                    if (state == AudioTrack.PLAYSTATE_PLAYING) {
                        byte[] data = soundDataQueue.poll();
                        if (data != null && data.length > 0) {
                            track.write(data, 0, data.length);
                        }
                    } else if (isPlaying) {
                        if (stopped) {
                            break;
                        }
                    } else {
                        // Reached when the track isn't playing and start hasn't set isPlaying; the
                        // worker ends, and only the constructor starts the thread.
                        return;
                    }
                }
            }
        }
    }

}

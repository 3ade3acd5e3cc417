/*
 * Decodes an H.264 stream onto a Surface with MediaCodec: the caller's thread feeds input, and a
 * separate thread running run() renders output. setVideoSize arms configuration, and putVideoData
 * stores frame type 3 as SPS and type 2 as PPS. Once both and a size are known, configureDecoder
 * starts the codec and the output thread and drains frames queued meanwhile. stop frees the codec
 * only when neither side is busy; otherwise the side that next sees released frees it.
 */
package elvetia.gamebox;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

public class VideoDecoder implements Runnable {
  private int videoWidth = 0;
  private int videoHeight = 0;
  private byte[] spsData = null;
  private byte[] ppsData = null;
  private MediaCodec codec;
  private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
  /**
   * Gates both paths: while false, feedInput queues frames instead of decoding, and run leaves its
   * loop.
   */
  private volatile boolean running = false;
  /**
   * Set by setVideoSize; while false, incoming SPS and PPS frames are ignored.
   */
  private boolean configPending;
  private Thread decodeThread;
  /**
   * With inputBusy, lets stop defer freeing the codec while the output loop or putVideoData is
   * mid-call; released records that stop was called.
   */
  private volatile boolean outputBusy = false;
  private volatile boolean inputBusy = false;
  private volatile boolean released = false;
  /**
   * Holds frames that arrive while not running; configureDecoder drains it, and once stop nulls it
   * such frames are dropped.
   */
  private ConcurrentLinkedQueue<Payload> pendingFrames = new ConcurrentLinkedQueue<>();

  private Surface surface;
  private DecoderListener callback;

  public VideoDecoder(Surface surface, Handler mainHandler) {
    this.surface = surface;
    this.configPending = false;
  }

  /**
   * Proceeds only when SPS, PPS and a positive size are all stored. Both setVideoSize and the
   * SPS/PPS cases call it, and the call that supplies the last piece does the work.
   */
  private synchronized void configureDecoder() {
    if (spsData == null || ppsData == null || videoWidth <= 0 || videoHeight <= 0) {
      return;
    }
    // Clearing running ends the old output loop at its next check, and releaseCodec waits for the
    // codec lock, so the old codec is not stopped mid-dequeue.
    this.running = false;
    releaseCodec();
    MediaFormat mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, videoWidth, videoHeight);
    mediaFormat.setByteBuffer("csd-0", ByteBuffer.wrap(spsData));
    mediaFormat.setByteBuffer("csd-1", ByteBuffer.wrap(ppsData));
    // Two bytes per pixel: 1280x720 allows 1,843,200 bytes per input buffer.
    mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, videoWidth * videoHeight * 2);
    try {
      this.codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
      Logger.info(" MediaCodec createDecoderByType:");
    } catch (IOException e) {
      Logger.error("createDecoderByType:" + e.getMessage());
      if(this.callback != null){
        callback.decoderAbnormal(100041);
      }
    }
    if (this.codec != null) {
      synchronized (this.codec) {
        try {
          this.codec.configure(mediaFormat, this.surface, null, 0);
          Logger.info(" MediaCodec configure:");
          this.codec.start();
          Logger.info(" MediaCodec start:");
          // Set before the output thread starts, which ends at once while running is false
          this.running = true;
          this.decodeThread = new Thread(this);
          this.decodeThread.start();
          this.configPending = false;
          // This configuration consumes SPS and PPS, so a reconfiguration needs both again,
          // accepted only after a new size sets configPending.
          this.ppsData = null;
          this.spsData = null;
        } catch (Exception e) {
          e.printStackTrace();
          Logger.error("Init decoder exception:" + e);
          if(this.callback != null){
            callback.decoderAbnormal(100041);
          }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
          Logger.debug("MediaCodec.name:" + this.codec.getName());
        }
      }
      try {
        // Feed frames that arrived before the decoder was ready, outside the codec lock that the
        // output thread needs to free input buffers
        while (this.pendingFrames != null && this.pendingFrames.size() > 0 && this.running) {
          Payload payload = this.pendingFrames.poll();
          this.feedInput(payload.data, payload.frameType);
        }
      } catch (Exception e) {
        Logger.error("Init decoder exception:" + e);
        if(this.callback != null){
          callback.decoderAbnormal(100041);
        }
      }
    }

  }

  private void releaseCodec() {
    if (this.codec != null) {
      // Holds the codec lock so release cannot interleave with a dequeue in run. Errors are only
      // logged, and codec is nulled anyway, which also ends run's loop.
      synchronized (this.codec) {
        try {
          this.codec.stop();
          this.codec.release();
        } catch (Exception e) {
          Logger.info("Stop decoder exception:" + e);
        }
      }
    }
    this.codec = null;
  }

  private void feedInput(byte[] data, int frameType) {
    if (this.running) {
      long time = System.currentTimeMillis();
      // Waits 150 microseconds per try and retries until a buffer frees up or running drops; if
      // running drops, the frame is dropped.
      int index = this.codec.dequeueInputBuffer(150);
      while (index < 0 && this.running) {
        index = this.codec.dequeueInputBuffer(150);
      }
      if (index >= 0) {
        ByteBuffer inputBuffer;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          inputBuffer = codec.getInputBuffer(index);
        } else {
          ByteBuffer[] inputBuffers = this.codec.getInputBuffers();
          inputBuffer = inputBuffers[index];
          inputBuffer.clear();
        }
        inputBuffer.put(data, 0, data.length);
        // Type 0 is queued as a key frame, types 2 and 3 as codec config and others with no flags,
        // all at presentation time 0.
        if (frameType != 0) {
          if (frameType == 2 || frameType == 3) {
            this.codec.queueInputBuffer(index, 0, data.length, 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
          } else {
            this.codec.queueInputBuffer(index, 0, data.length, 0, 0);
          }
        } else {
          this.codec.queueInputBuffer(index, 0, data.length, 0, MediaCodec.BUFFER_FLAG_KEY_FRAME);
        }
      }
      Logger.error(String.format("Wait decode time %d ms, nTimeStamp %d, index %d",
          System.currentTimeMillis() - time, frameType, index));

    } else {
      if(this.pendingFrames != null) {
        this.pendingFrames.add(new Payload(data, frameType));
      }
    }

    // If stop ran while this frame was being fed and the output loop is idle, the codec is freed
    // here.
    if(this.released) {
      if (!this.outputBusy) {
        releaseCodec();
        this.running = false;
      }
    }
  }

  /**
   * An unchanged size is a no-op. A new one sets configPending so the next SPS/PPS are accepted,
   * and configures at once if both are already stored.
   */
  public void setVideoSize(int width, int height) {
    if (this.videoWidth == width && this.videoHeight == height) {
      return;
    }
    this.videoWidth = width;
    this.videoHeight = height;
    this.configPending = true;
    this.configureDecoder();
  }


  /**
   * Synchronized so frames go in one at a time. inputBusy stays true for the whole call, so a
   * concurrent stop leaves freeing the codec to run.
   */
  public synchronized void putVideoData(final ByteBuffer buffer, final int frameType) {
    Logger.verbose("putVideoData  nTimeStamp:" + frameType);
    byte[] frameData = ByteBufferUtils.toByteArray(buffer);
    this.inputBusy = true;
    switch (frameType) {
      case 3:
        if(!configPending) {
          break;
        }
        // A new SPS pauses decoding, so later frames wait in pendingFrames until the reconfigured
        // decoder drains them.
        this.running = false;
        this.spsData = frameData.clone();
        if (this.ppsData != null && this.videoWidth != 0 && this.videoHeight != 0) {
          Logger.verbose("configMediaFormat?sps");
          this.configureDecoder();
        }
        break;
      case 2:
        if(!configPending) {
          break;
        }
        this.ppsData = frameData.clone();
        if (this.spsData != null && this.videoWidth != 0 && this.videoHeight != 0) {
          Logger.verbose("configMediaFormat?pps");
          this.configureDecoder();
        }
        break;
      default:
        try {
          this.feedInput(frameData,frameType);
        } catch (Exception e) {
          e.printStackTrace();
          Logger.error("Plug the data to decoder exception :" + e);
          if(this.callback != null){
            callback.decoderAbnormal(100042);
          }
        }
        break;
    }
    this.inputBusy = false;
  }

  /**
   * Setting released and running first stops both loops. The codec is freed here only if neither
   * side is mid-call; otherwise feedInput or run frees it.
   */
  public void stop() {
    this.released = true;
    this.running = false;
    try {
      if(!this.inputBusy && ! this.outputBusy){
        releaseCodec();
      }
    } catch (Exception e) {
      e.printStackTrace();
      Logger.error("Stop decoder exception :" + e);
      if(this.callback != null){
        callback.decoderAbnormal(100044);
      }
    }
    if(this.pendingFrames != null) {
      this.pendingFrames.clear();
      this.pendingFrames = null;
    }
    spsData = null;
    ppsData = null;
  }

  @Override
  public void run() {
    while (!this.released &&this.running && this.codec != null) {
      try {
        synchronized (this.codec) {
          this.outputBusy = true;
          // Waits up to 150 microseconds for a decoded frame and renders it to the surface;
          // negative indices, format changes included, are skipped.
          int index = codec.dequeueOutputBuffer(bufferInfo, 150);
          if (index >= 0) {
            codec.releaseOutputBuffer(index, true);
          }
          this.outputBusy = false;
        }
        // Once stop has been called and no input call is in progress, frees the codec here; codec
        // becomes null and the loop ends.
        if(this.released) {
          if (!this.inputBusy && this.codec != null) {
            releaseCodec();
            this.running = false;
          }
        }
      } catch (Exception e) {
        e.fillInStackTrace();
        Logger.error("Obtain decoding data exception :" + e);
        if(this.callback != null){
          callback.decoderAbnormal(100043);
        }
      }
    }
  }

  public void setCallback(DecoderListener listener) {
    this.callback = listener;
  }

}

/*
 * Keeps one native decryptor per receiver id, in separate audio and video maps, usually reached
 * through the lazily built shared instance. The create methods return the cached decryptor for an
 * id or build and store one. Every release path calls the decryptor's native release before
 * dropping its entry, whether per id, on a receiver dispose callback, or for all entries at once.
 */
package cn.rongcloud.rtc.crypto;

import cn.rongcloud.rtc.core.RtpReceiver;
import cn.rongcloud.rtc.utils.FinLog;

import java.util.HashMap;
import java.util.Map;

public class CustomFrameDecryptorFactory implements RtpReceiver.DisposeObserver {
    private final static String TAG = "CustomFrameDecryptorFactory";
    /**
     * Receiver id to decryptor; entries are removed only after their decryptor has been released.
     */
    private Map<String, CustomAudioFrameDecryptor> audioRecvMap;
    private Map<String, CustomVideoFrameDecryptor> videoRecvMap;

    public CustomFrameDecryptorFactory() {
        audioRecvMap = new HashMap<>();
        videoRecvMap = new HashMap<>();
    }

    /**
     * Dispose callback from a receiver: frees whichever audio or video decryptor is stored under
     * its id.
     */
    @Override
    public void onDispose(RtpReceiver receiver) {
        FinLog.i(TAG, "custom_crypto dispose frameDecryptor " + receiver.id());
        release(receiver);
    }

    /**
     * An unknown id is a no-op; the native release runs before the entry is removed.
     */
    public void releaseAudioDecryptor(String recvId) {
        CustomAudioFrameDecryptor decryptor = audioRecvMap.get(recvId);
        if (decryptor != null) {
            decryptor.release();
            audioRecvMap.remove(recvId);
        }
    }

    public void releaseVideoDecryptor(String recvId) {
        CustomVideoFrameDecryptor decryptor = videoRecvMap.get(recvId);
        if (decryptor != null) {
            decryptor.release();
            videoRecvMap.remove(recvId);
        }
    }

    /**
     * The holder class is initialised on the first call, so the JVM builds the shared instance
     * lazily; instances made with the public constructor keep their own maps.
     */
    public static CustomFrameDecryptorFactory getInstance() {
        return SingleHolder.instance;
    }


    /**
     * Only a kind of exactly "video" creates or returns a decryptor: ("video","r1") called twice
     * yields the same object, ("audio","r1") returns null, and a null kind throws
     * NullPointerException.
     */
    public CustomVideoFrameDecryptor createCustomVideoFrameDecryptor(String kind, String id) {
        Map<String, CustomVideoFrameDecryptor> videoRecvMap = this.videoRecvMap;
        if (kind.equals("video")) {
            if (videoRecvMap.get(id) == null) {
                CustomVideoFrameDecryptor frameDecryptor = CustomVideoFrameDecryptor.create();
                videoRecvMap.put(id, frameDecryptor);
                return frameDecryptor;
            } else {
                return videoRecvMap.get(id);
            }
        }
        return null;
    }


    /**
     * Mirrors the video method: kind must be exactly "audio", and an id already present returns
     * the cached decryptor rather than a new native one.
     */
    public CustomAudioFrameDecryptor createCustomAudioFrameDecryptor(String kind, String id) {
        Map<String, CustomAudioFrameDecryptor> audioRecvMap = this.audioRecvMap;
        if (kind.equals("audio")) {
            if (audioRecvMap.get(id) == null) {
                CustomAudioFrameDecryptor frameDecryptor = CustomAudioFrameDecryptor.create();
                audioRecvMap.put(id, frameDecryptor);
                return frameDecryptor;
            } else {
                return audioRecvMap.get(id);
            }
        }
        return null;
    }


    /**
     * Both maps are checked because the receiver's kind is not consulted; an id found in neither
     * map is a no-op.
     */
    private void release(RtpReceiver receiver) {
        Map<String, CustomVideoFrameDecryptor> videoRecvMap = this.videoRecvMap;
        Map<String, CustomAudioFrameDecryptor> audioRecvMap = this.audioRecvMap;
        CustomVideoFrameDecryptor videoFrameDecryptor = videoRecvMap.get(receiver.id());
        if (videoFrameDecryptor != null) {
            FinLog.i(TAG, "custom_crypto dispose release video recv " + receiver.id());
            videoFrameDecryptor.release();
            videoRecvMap.remove(receiver.id());
        }
        CustomAudioFrameDecryptor audioFrameDecryptor = audioRecvMap.get(receiver.id());
        if (audioFrameDecryptor != null) {
            FinLog.i(TAG, "custom_crypto dispose release audio recv " + receiver.id());
            audioFrameDecryptor.release();
            audioRecvMap.remove(receiver.id());
        }
    }

    /**
     * Every decryptor is released first and the maps are cleared afterwards, since removing
     * entries while iterating a keySet would throw ConcurrentModificationException.
     */
    public void release() {
        FinLog.i(TAG, "custom_crypto dispose release all ");
        for (String key : videoRecvMap.keySet()) {
            CustomVideoFrameDecryptor frameDecryptor = videoRecvMap.get(key);
            frameDecryptor.release();
        }
        for (String key : audioRecvMap.keySet()) {
            CustomAudioFrameDecryptor frameDecryptor = audioRecvMap.get(key);
            frameDecryptor.release();
        }
        videoRecvMap.clear();
        audioRecvMap.clear();
    }


    private static class SingleHolder {
        static CustomFrameDecryptorFactory instance = new CustomFrameDecryptorFactory();
    }

}

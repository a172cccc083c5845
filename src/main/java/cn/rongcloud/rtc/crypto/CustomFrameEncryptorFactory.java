/*
 * Keeps one native encryptor per sender id, in separate audio and video maps, usually reached
 * through the lazily built shared instance. The create methods return the cached encryptor for an
 * id or build and store one. Every release path calls the native release before dropping the
 * entry, whether for one sender, on its dispose callback, or for all entries.
 */
package cn.rongcloud.rtc.crypto;

import cn.rongcloud.rtc.core.RtpSender;
import cn.rongcloud.rtc.utils.FinLog;

import java.util.HashMap;
import java.util.Map;

public class CustomFrameEncryptorFactory implements RtpSender.DisposeObserver {
    private final static String TAG = "CustomFrameEncryptorFactory";
    /**
     * Sender id to encryptor; entries are removed only after their encryptor has been released.
     */
    private Map<String, CustomAudioFrameEncryptor> audioSendMap;
    private Map<String, CustomVideoFrameEncryptor> videoSendMap;

    public CustomFrameEncryptorFactory() {
        audioSendMap = new HashMap<>();
        videoSendMap = new HashMap<>();
    }

    /**
     * Dispose callback from a sender: frees whichever audio or video encryptor is stored under its
     * id.
     */
    @Override
    public void onDispose(RtpSender sender) {
        FinLog.i(TAG, "custom_crypto dispose frameEncryptor " + sender.id());
        release(sender);
    }

    /**
     * The holder class is initialised on the first call, so the JVM builds the shared instance
     * lazily.
     */
    public static CustomFrameEncryptorFactory getInstance() {
        return SingleHolder.instance;
    }

    /**
     * Only a kind of exactly "video" creates or returns an encryptor; a repeated id returns the
     * cached one, any other kind returns null, and a null kind throws NullPointerException.
     */
    public CustomVideoFrameEncryptor createCustomVideoFrameEncryptor(String kind, String id) {
        Map<String, CustomVideoFrameEncryptor> videoSenderMap = this.videoSendMap;
        if (kind.equals("video")) {
            if (videoSenderMap.get(id) == null) {
                CustomVideoFrameEncryptor frameEncryptor = CustomVideoFrameEncryptor.create();
                videoSenderMap.put(id, frameEncryptor);
                return frameEncryptor;
            } else {
                return videoSenderMap.get(id);
            }
        }
        return null;
    }

    /**
     * Mirrors the video method: ("audio","s1") twice yields one shared encryptor, while
     * ("video","s1") returns null.
     */
    public CustomAudioFrameEncryptor createCustomAudioFrameEncryptor(String kind, String id) {
        Map<String, CustomAudioFrameEncryptor> audioSendMap = this.audioSendMap;
        if (kind.equals("audio")) {
            if (audioSendMap.get(id) == null) {
                CustomAudioFrameEncryptor frameEncryptor = CustomAudioFrameEncryptor.create();
                audioSendMap.put(id, frameEncryptor);
                return frameEncryptor;
            } else {
                return audioSendMap.get(id);
            }
        }
        return null;
    }

    /**
     * Public here, so callers can free one sender's encryptors without a dispose callback; both
     * maps are checked because the kind is not consulted.
     */
    public void release(RtpSender sender) {
        Map<String, CustomVideoFrameEncryptor> videoSendMap = this.videoSendMap;
        Map<String, CustomAudioFrameEncryptor> audioSendMap = this.audioSendMap;
        CustomVideoFrameEncryptor videoFrameEncryptor = videoSendMap.get(sender.id());
        if (videoFrameEncryptor != null) {
            FinLog.i(TAG, "custom_crypto dispose release video send " + sender.id());
            videoFrameEncryptor.release();
            videoSendMap.remove(sender.id());
        }
        CustomAudioFrameEncryptor audioFrameEncryptor = audioSendMap.get(sender.id());
        if (audioFrameEncryptor != null) {
            FinLog.i(TAG, "custom_crypto dispose release audio send " + sender.id());
            audioFrameEncryptor.release();
            audioSendMap.remove(sender.id());
        }
    }

    /**
     * Every encryptor is released before the maps are cleared, because removing during keySet
     * iteration would throw ConcurrentModificationException.
     */
    public void release() {
        FinLog.i(TAG, "custom_crypto dispose release all ");
        for (String key : videoSendMap.keySet()) {
            CustomVideoFrameEncryptor frameEncryptor = videoSendMap.get(key);
            frameEncryptor.release();
        }
        for (String key : audioSendMap.keySet()) {
            CustomAudioFrameEncryptor frameEncryptor = audioSendMap.get(key);
            frameEncryptor.release();
        }
        videoSendMap.clear();
        audioSendMap.clear();
    }

    private static class SingleHolder {
        static CustomFrameEncryptorFactory instance = new CustomFrameEncryptorFactory();
    }
}

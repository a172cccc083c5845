package cn.rongcloud.rtc.api.report;

import android.os.Handler;
import android.os.Looper;

import cn.rongcloud.rtc.api.callback.IRCRTCStatusReportListener;
import cn.rongcloud.rtc.webrtc.RTCConnectionHolder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reports the tracks of one connection. Every interval milliseconds, while a listener is set and
 * the connection exists (RTCConnectionHolder.isAvailable), the listener hears each track added
 * with addReport and not removed since, in the order they were added, on the main thread. stop()
 * ends the reports for good.
 */
public class RTCStatusReportManager {
    private final RTCConnectionHolder mConnectionHolder;
    private final int mInterval;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Reported tracks by track id: {userId, streamId, trackId}.
     */
    private final Map<String, String[]> mReports = new LinkedHashMap<>();
    private volatile IRCRTCStatusReportListener mListener;
    private volatile boolean mStopped;

    private final Runnable mReportTask = new Runnable() {
        @Override
        public void run() {
            if (mStopped) {
                return;
            }
            report();
            mHandler.postDelayed(this, mInterval);
        }
    };

    public RTCStatusReportManager(RTCConnectionHolder connectionHolder, int interval) {
        mConnectionHolder = connectionHolder;
        mInterval = interval;
        mHandler.postDelayed(mReportTask, mInterval);
    }

    public void setRTCStatusReportListener(IRCRTCStatusReportListener listener) {
        mListener = listener;
    }

    public void addReport(String userId, String streamId, String trackId) {
        synchronized (mReports) {
            mReports.put(trackId, new String[]{userId, streamId, trackId});
        }
    }

    public void removeReport(String trackId) {
        synchronized (mReports) {
            mReports.remove(trackId);
        }
    }

    public void stop() {
        mStopped = true;
        mHandler.removeCallbacks(mReportTask);
        synchronized (mReports) {
            mReports.clear();
        }
    }

    private void report() {
        IRCRTCStatusReportListener listener = mListener;
        if (listener == null || !mConnectionHolder.isAvailable()) {
            return;
        }
        List<String[]> reports;
        synchronized (mReports) {
            reports = new ArrayList<>(mReports.values());
        }
        for (String[] report : reports) {
            listener.onConnectionStats(report[0], report[1], report[2]);
        }
    }
}

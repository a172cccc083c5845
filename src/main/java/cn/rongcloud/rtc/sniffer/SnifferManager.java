package cn.rongcloud.rtc.sniffer;

import cn.rongcloud.rtc.media.http.HttpClient;
import cn.rongcloud.rtc.media.http.Request;
import cn.rongcloud.rtc.media.http.Response;
import cn.rongcloud.rtc.utils.FinLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Finds the fastest way to the media server. A sniff asks the media server for the hosts it can be
 * reached at (GET {@value #SNIFF_PATH}, answer {"resultCode": "10000", "hosts": [base URLs]}),
 * times the same request to each of them, and gives the hosts that answered, fastest first.
 * One sniff runs at a time, on its own thread.
 */
public class SnifferManager {
    private static final String TAG = "SnifferManager";
    private static final String SNIFF_PATH = "/sniff";
    private static final String RESPONSE_OK = "10000";
    private static final SnifferManager INSTANCE = new SnifferManager();

    /**
     * The thread of the sniff in progress, null when none runs. A sniff whose thread is no longer
     * this one has been stopped and reports nothing.
     */
    private Thread mSniffThread;

    private SnifferManager() {
    }

    public static SnifferManager getInstance() {
        return INSTANCE;
    }

    /**
     * Starts a sniff of {@code mediaServer} (a base URL with its scheme). A sniff still in progress
     * is stopped first.
     */
    public synchronized void snifferServer(final String mediaServer, final SnifferListener listener) {
        release();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                sniff(mediaServer, listener);
            }
        }, TAG);
        thread.setDaemon(true);
        mSniffThread = thread;
        thread.start();
    }

    /**
     * Stops the sniff in progress, if any: it sends no further request and calls no listener.
     */
    public synchronized void release() {
        if (mSniffThread != null) {
            mSniffThread.interrupt();
            mSniffThread = null;
        }
    }

    private synchronized boolean isStopped() {
        return mSniffThread != Thread.currentThread();
    }

    /**
     * Ends the sniff: the listener hears the result unless the sniff was stopped meanwhile.
     */
    private void finish(SnifferListener listener, List<String> orderedHosts) {
        synchronized (this) {
            if (isStopped()) {
                FinLog.i(TAG, "sniff stopped, result dropped");
                return;
            }
            mSniffThread = null;
        }
        if (listener == null) {
            return;
        }
        if (orderedHosts == null || orderedHosts.isEmpty()) {
            listener.onFailed();
        } else {
            listener.onSuccess(new SnifferInfo(orderedHosts));
        }
    }

    private void sniff(String mediaServer, SnifferListener listener) {
        List<String> candidates = requestHosts(mediaServer);
        if (candidates == null) {
            finish(listener, null);
            return;
        }
        final List<String> hosts = new ArrayList<>();
        final List<Long> times = new ArrayList<>();
        for (String host : candidates) {
            if (isStopped()) {
                return;
            }
            long begin = System.nanoTime();
            Response<String> response = HttpClient.getDefault().syncRequest(sniffRequest(host));
            long cost = System.nanoTime() - begin;
            if (response.isSuccess()) {
                FinLog.d(TAG, "host " + host + " answered in " + (cost / 1000000) + " ms");
                hosts.add(host);
                times.add(cost);
            } else {
                FinLog.d(TAG, "host " + host + " failed: " + response.getResponseCode());
            }
        }
        List<String> ordered = new ArrayList<>(hosts);
        Collections.sort(ordered, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return Long.compare(times.get(hosts.indexOf(a)), times.get(hosts.indexOf(b)));
            }
        });
        FinLog.i(TAG, "sniff result: " + ordered);
        finish(listener, ordered);
    }

    /**
     * The candidate hosts the media server lists, or null when it gave none.
     */
    private List<String> requestHosts(String mediaServer) {
        Response<String> response = HttpClient.getDefault().syncRequest(sniffRequest(mediaServer));
        if (!response.isSuccess()) {
            FinLog.e(TAG, "host list request failed: " + response.getResponseCode());
            return null;
        }
        try {
            JSONObject result = new JSONObject(response.getData());
            if (!RESPONSE_OK.equals(result.getString("resultCode"))) {
                FinLog.e(TAG, "host list refused: " + response.getData());
                return null;
            }
            JSONArray array = result.getJSONArray("hosts");
            List<String> hosts = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                String host = array.getString(i);
                if (!hosts.contains(host)) {
                    hosts.add(host);
                }
            }
            return hosts;
        } catch (Exception e) {
            FinLog.e(TAG, "host list unreadable: " + e.getMessage());
            return null;
        }
    }

    private static Request sniffRequest(String host) {
        return new Request.Builder().url(host + SNIFF_PATH).method("GET").build();
    }
}

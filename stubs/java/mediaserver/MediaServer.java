/*
 * Stand-in for the media server: the HTTP service that the SDK's MediaSignalWrapper (SDP exchange,
 * subscribe, exit, live subscribe and exit, resolution change), RCRTCLiveInfoImpl (MCU config) and
 * SnifferManager (host list) talk to. A small working replacement on 127.0.0.1 that keeps, per room
 * and user, the tracks each user publishes, hands out a URI for each, and answers offers with the
 * streams a user subscribes. Tests and the example start it and act as other users' media through
 * exchange(...) and exit(...), which run the same code as the HTTP paths.
 */
package mediaserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Paths (all answer HTTP 200 with a JSON body whose "resultCode" is "10000" on success, or an error
 * code; an unknown path answers 404):
 * <ul>
 * <li>{@code /exchange}: reads the offer's tracks ("m=audio|video" then "a=msid:streamId trackId"),
 * keeps them as the user's published tracks (a track already known keeps its URI, a new one gets a
 * new URI, a track missing from the offer is dropped), and answers with an SDP holding the streams
 * of the URIs in "subscribeList", the user's "publishList" and, in a live room (any room type but
 * 0, the meeting), "urls" with the room's "liveUrl" and "configUrl" (this server).</li>
 * <li>{@code /subscribe}: the same without publishing, for a room the server knows; the SDP comes as
 * an offer that the client answers.</li>
 * <li>{@code /exit}: drops the user's tracks; the room goes when its last user leaves.</li>
 * <li>{@code /broadcast/subscribe}, {@code /broadcast/exit}: watching a live URL this server issued;
 * the answer holds the live room's streams ("mediaType" 0 audio only, 1 video only, else both)
 * and "subscribedList".</li>
 * <li>{@code /server/resolution/change}, {@code /server/mcu/config}: kept per user and per room.</li>
 * <li>{@code /sniff}: "hosts", the base URLs this server can be reached at.</li>
 * </ul>
 * Errors: 40003 (no matched room) for an unknown room or live URL, 50030 (not existing resource)
 * for an unknown URI, 41001 (token invalid) for a missing or revoked room token, 42002 (token
 * expired) for a missing or revoked live token, 50001 (parameter error) for a missing room id, user
 * id or an unreadable body.
 */
public class MediaServer {
    private static final int RESULT_OK = 10000;
    private static final int NO_MATCHED_ROOM = 40003;
    private static final int TOKEN_INVALID = 41001;
    private static final int TOKEN_EXPIRED = 42002;
    private static final int PARAMETER_ERROR = 50001;
    private static final int NOT_EXIST_RESOURCE = 50030;
    private static final int MEETING_ROOM_TYPE = 0;
    private static final int AUDIO = 0;
    private static final int VIDEO = 1;
    /**
     * The resource state given to every published track (the SDK's RCRTCResourceState.NORMAL):
     * the server does not know whether a track is muted, the publishing client does.
     */
    private static final int STATE_NORMAL = 0;

    private static class Track {
        String streamId;
        String trackId;
        String tag;
        int mediaType;
        String uri;
    }

    private static class Room {
        final String roomId;
        final int roomType;
        /**
         * The users who exchanged with this room, each with the tracks they publish.
         */
        final Map<String, List<Track>> tracks = new LinkedHashMap<>();
        final Map<String, String> resolutions = new HashMap<>();
        String liveUrl;
        String mcuConfig;

        Room(String roomId, int roomType) {
            this.roomId = roomId;
            this.roomType = roomType;
        }
    }

    private final int mPort;
    private HttpServer mServer;
    private final Map<String, Room> mRooms = new HashMap<>();
    private final Map<String, Room> mLives = new HashMap<>();
    private final Set<String> mRevokedTokens = new HashSet<>();
    private boolean mAllTokensRevoked;
    private final List<String> mSniffHosts = new ArrayList<>();
    private String mClusterId;
    private boolean mLiveInfoEnabled = true;
    private long mResponseDelay;
    private int mUriCount;
    /**
     * The body of the last request to each path (a GET's is ""), until takeRequest reads it.
     */
    private final Map<String, String> mRequests = new HashMap<>();

    /**
     * @param port the port to listen on, 0 for any free one
     */
    public MediaServer(int port) {
        mPort = port;
    }

    public void start() {
        try {
            mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), mPort), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        mServer.start();
    }

    public void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mServer = null;
        }
    }

    public int getPort() {
        return mServer != null ? mServer.getAddress().getPort() : mPort;
    }

    /**
     * The base URL, e.g. "http://127.0.0.1:8080".
     */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /*================ what tests and the example use to act as another user =================*/

    /**
     * Another user's /exchange, as its client would send it: publishes the tracks of
     * {@code offerSdp} (the SDP form the engine writes) and subscribes {@code subscribeUris}.
     * Returns the answer, whose "publishList" holds the user's resources with their URIs.
     */
    public JSONObject exchange(String roomId, int roomType, String userId, String token, String offerSdp,
                               String... subscribeUris) {
        try {
            JSONArray subscribeList = new JSONArray();
            for (String uri : subscribeUris) {
                subscribeList.put(new JSONObject().put("uri", uri));
            }
            JSONObject body = new JSONObject()
                    .put("sdp", new JSONObject().put("type", "offer").put("sdp", offerSdp))
                    .put("subscribeList", subscribeList)
                    .put("token", token);
            return handle("/exchange", headers(roomId, roomType, userId, token), body.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Another user's /exit.
     */
    public JSONObject exit(String roomId, String userId, String token) {
        try {
            return handle("/exit", headers(roomId, MEETING_ROOM_TYPE, userId, token),
                    new JSONObject().put("token", token).toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Requests carrying this token are refused from now on, as if it had expired.
     */
    public synchronized void revokeToken(String token) {
        mRevokedTokens.add(token);
    }

    /**
     * Every room and live token is refused from now on, those issued later included.
     */
    public synchronized void revokeAllTokens() {
        mAllTokensRevoked = true;
    }

    /**
     * Successful answers carry this "clusterId" (the host the client should use first); null for
     * none, the default.
     */
    public synchronized void setClusterId(String clusterId) {
        mClusterId = clusterId;
    }

    /**
     * Adds a base URL to the hosts that /sniff lists after this server's own.
     */
    public synchronized void addSniffHost(String url) {
        mSniffHosts.add(url);
    }

    /**
     * Whether answers in live rooms carry "urls" (default true).
     */
    public synchronized void setLiveInfoEnabled(boolean enabled) {
        mLiveInfoEnabled = enabled;
    }

    /**
     * Holds every HTTP answer back this long, in milliseconds (default 0).
     */
    public synchronized void setResponseDelay(long millis) {
        mResponseDelay = millis;
    }

    /**
     * The body of the last HTTP request to the path since the last call, or null when none came.
     */
    public synchronized String takeRequest(String path) {
        return mRequests.remove(path);
    }

    /**
     * The last "resolutionInfo" the user sent to /server/resolution/change, or null.
     */
    public synchronized String getResolutionInfo(String roomId, String userId) {
        Room room = mRooms.get(roomId);
        return room == null ? null : room.resolutions.get(userId);
    }

    /**
     * The last body posted to /server/mcu/config for the room, or null.
     */
    public synchronized String getMcuConfig(String roomId) {
        Room room = mRooms.get(roomId);
        return room == null ? null : room.mcuConfig;
    }

    /**
     * The resources the user publishes in the room, as in "publishList"; null when the user has
     * none there.
     */
    public synchronized JSONArray getPublishList(String roomId, String userId) {
        Room room = mRooms.get(roomId);
        List<Track> tracks = room == null ? null : room.tracks.get(userId);
        if (tracks == null || tracks.isEmpty()) {
            return null;
        }
        try {
            return resources(tracks);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /*======================================= HTTP =======================================*/

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String body = readBody(exchange.getRequestBody());
            synchronized (this) {
                mRequests.put(exchange.getRequestURI().getPath(), body);
            }
            Map<String, String> headers = new HashMap<>();
            for (Map.Entry<String, List<String>> entry : exchange.getRequestHeaders().entrySet()) {
                if (!entry.getValue().isEmpty()) {
                    headers.put(entry.getKey().toLowerCase(), entry.getValue().get(0));
                }
            }
            JSONObject answer = handle(exchange.getRequestURI().getPath(), headers, body);
            long delay;
            synchronized (this) {
                delay = mResponseDelay;
            }
            if (delay > 0) {
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            if (answer == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        } finally {
            exchange.close();
        }
    }

    private static String readBody(InputStream in) throws IOException {
        try {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    private static Map<String, String> headers(String roomId, int roomType, String userId, String token) {
        Map<String, String> headers = new HashMap<>();
        headers.put("roomid", roomId);
        headers.put("roomtype", String.valueOf(roomType));
        headers.put("userid", userId);
        headers.put("token", token);
        return headers;
    }

    /**
     * The answer to one request, null for an unknown path. Header names are lower case.
     */
    private synchronized JSONObject handle(String path, Map<String, String> headers, String body) {
        try {
            switch (path) {
                case "/exchange":
                    return exchangeSdp(headers, new JSONObject(body), true);
                case "/subscribe":
                    return exchangeSdp(headers, new JSONObject(body), false);
                case "/exit":
                    return exitRoom(headers, new JSONObject(body));
                case "/broadcast/subscribe":
                    return subscribeLive(headers, new JSONObject(body));
                case "/broadcast/exit":
                    return exitLive(headers, new JSONObject(body));
                case "/server/resolution/change":
                    return changeResolution(headers, new JSONObject(body));
                case "/server/mcu/config":
                    return setMcuConfig(headers, body);
                case "/sniff":
                    return sniff();
                default:
                    return null;
            }
        } catch (JSONException e) {
            return result(PARAMETER_ERROR);
        }
    }

    /*======================================= paths =======================================*/

    /**
     * The refusal of a room request without a room id or user id, or without a valid token (from
     * the headers, else the body); null when the request may go on.
     */
    private JSONObject checkRoomRequest(Map<String, String> headers, JSONObject body) {
        if (isEmpty(headers.get("roomid")) || isEmpty(headers.get("userid"))) {
            return result(PARAMETER_ERROR);
        }
        String token = headers.get("token");
        if (isEmpty(token)) {
            token = body.optString("token");
        }
        return isValidToken(token) ? null : result(TOKEN_INVALID);
    }

    private JSONObject exchangeSdp(Map<String, String> headers, JSONObject body, boolean publish) throws JSONException {
        JSONObject refusal = checkRoomRequest(headers, body);
        if (refusal != null) {
            return refusal;
        }
        String roomId = headers.get("roomid");
        String userId = headers.get("userid");
        Room room = mRooms.get(roomId);
        if (room == null && !publish) {
            return result(NO_MATCHED_ROOM);
        }
        // Every subscribed URI must be one of the room's tracks before anything changes.
        List<Track> subscribed = new ArrayList<>();
        JSONArray subscribeList = body.optJSONArray("subscribeList");
        if (subscribeList != null) {
            for (int i = 0; i < subscribeList.length(); i++) {
                Track track = findTrack(room, subscribeList.getJSONObject(i).optString("uri"));
                if (track == null) {
                    return result(NOT_EXIST_RESOURCE);
                }
                subscribed.add(track);
            }
        }
        JSONObject answer = result(RESULT_OK);
        if (publish) {
            String offer = body.getJSONObject("sdp").getString("sdp");
            if (room == null) {
                room = new Room(roomId, parseInt(headers.get("roomtype")));
                mRooms.put(roomId, room);
            }
            List<Track> tracks = publishedTracks(room.tracks.get(userId), userId, offer);
            room.tracks.put(userId, tracks);
            answer.put("sdp", sdp("answer", subscribed));
            answer.put("publishList", resources(tracks));
            if (room.roomType != MEETING_ROOM_TYPE) {
                if (room.liveUrl == null) {
                    room.liveUrl = getUrl() + "/live/" + roomId;
                    mLives.put(room.liveUrl, room);
                }
                if (mLiveInfoEnabled) {
                    answer.put("urls", new JSONObject()
                            .put("liveUrl", room.liveUrl)
                            .put("configUrl", getUrl()));
                }
            }
        } else {
            // The client has made an offer before: the server offers and the client answers.
            answer.put("sdp", sdp("offer", subscribed));
        }
        putClusterId(answer);
        return answer;
    }

    private JSONObject exitRoom(Map<String, String> headers, JSONObject body) {
        JSONObject refusal = checkRoomRequest(headers, body);
        if (refusal != null) {
            return refusal;
        }
        String roomId = headers.get("roomid");
        String userId = headers.get("userid");
        // A user who never exchanged in the room has nothing to drop.
        Room room = mRooms.get(roomId);
        if (room != null) {
            room.tracks.remove(userId);
            room.resolutions.remove(userId);
            if (room.tracks.isEmpty()) {
                mRooms.remove(roomId);
                if (room.liveUrl != null) {
                    mLives.remove(room.liveUrl);
                }
            }
        }
        return result(RESULT_OK);
    }

    private JSONObject subscribeLive(Map<String, String> headers, JSONObject body) throws JSONException {
        if (!isValidToken(headers.get("token"))) {
            return result(TOKEN_EXPIRED);
        }
        Room room = mLives.get(body.optString("liveUrl"));
        if (room == null) {
            return result(NO_MATCHED_ROOM);
        }
        // "mediaType": 0 audio, 1 video, anything else both.
        int mediaType = body.optInt("mediaType", -1);
        List<Track> tracks = new ArrayList<>();
        for (List<Track> userTracks : room.tracks.values()) {
            for (Track track : userTracks) {
                if ((mediaType != AUDIO && mediaType != VIDEO) || track.mediaType == mediaType) {
                    tracks.add(track);
                }
            }
        }
        JSONObject answer = result(RESULT_OK);
        answer.put("sdp", sdp("answer", tracks));
        answer.put("subscribedList", resources(tracks));
        answer.put("roomId", room.roomId);
        putClusterId(answer);
        return answer;
    }

    private JSONObject exitLive(Map<String, String> headers, JSONObject body) throws JSONException {
        if (!isValidToken(headers.get("token"))) {
            return result(TOKEN_EXPIRED);
        }
        if (!mLives.containsKey(body.optString("liveUrl"))) {
            return result(NO_MATCHED_ROOM);
        }
        return result(RESULT_OK);
    }

    private JSONObject changeResolution(Map<String, String> headers, JSONObject body) {
        JSONObject refusal = checkRoomRequest(headers, body);
        if (refusal != null) {
            return refusal;
        }
        Room room = mRooms.get(headers.get("roomid"));
        if (room == null) {
            return result(NO_MATCHED_ROOM);
        }
        JSONObject info = body.optJSONObject("resolutionInfo");
        room.resolutions.put(headers.get("userid"), info == null ? "{}" : info.toString());
        return result(RESULT_OK);
    }

    private JSONObject setMcuConfig(Map<String, String> headers, String body) throws JSONException {
        if (!isValidToken(headers.get("token"))) {
            return result(TOKEN_INVALID);
        }
        Room room = mRooms.get(headers.get("roomid"));
        if (room == null) {
            return result(NO_MATCHED_ROOM);
        }
        room.mcuConfig = body;
        return result(RESULT_OK);
    }

    private JSONObject sniff() throws JSONException {
        JSONArray hosts = new JSONArray();
        hosts.put(getUrl());
        for (String host : mSniffHosts) {
            hosts.put(host);
        }
        return result(RESULT_OK).put("hosts", hosts);
    }

    /*====================================== helpers ======================================*/

    /**
     * The user's tracks after an offer: those of the offer, each with the URI it had if it was
     * published before, or a new one.
     */
    private List<Track> publishedTracks(List<Track> before, String userId, String offer) {
        List<Track> tracks = new ArrayList<>();
        int mediaType = -1;
        for (String line : offer.split("\r?\n")) {
            if (line.startsWith("m=")) {
                mediaType = line.startsWith("m=audio") ? AUDIO : line.startsWith("m=video") ? VIDEO : -1;
            } else if (line.startsWith("a=msid:") && mediaType != -1) {
                String[] ids = line.substring("a=msid:".length()).trim().split(" ");
                Track track = new Track();
                track.streamId = ids[0];
                track.trackId = ids.length > 1 ? ids[1] : ids[0];
                track.mediaType = mediaType;
                track.tag = tagOf(userId, track.streamId);
                Track known = null;
                if (before != null) {
                    for (Track old : before) {
                        if (old.streamId.equals(track.streamId) && old.trackId.equals(track.trackId)
                                && old.mediaType == track.mediaType) {
                            known = old;
                            break;
                        }
                    }
                }
                track.uri = known != null ? known.uri
                        : "mediaserver:" + (++mUriCount) + ":" + track.streamId + ":" + (mediaType == AUDIO ? "audio" : "video");
                tracks.add(track);
                // One track per media section.
                mediaType = -1;
            }
        }
        return tracks;
    }

    /**
     * The stream id is userId + "_" + tag.
     */
    private static String tagOf(String userId, String streamId) {
        if (streamId.startsWith(userId + "_")) {
            return streamId.substring(userId.length() + 1);
        }
        int index = streamId.lastIndexOf('_');
        return index >= 0 ? streamId.substring(index + 1) : streamId;
    }

    private static Track findTrack(Room room, String uri) {
        if (room == null) {
            return null;
        }
        for (List<Track> tracks : room.tracks.values()) {
            for (Track track : tracks) {
                if (track.uri.equals(uri)) {
                    return track;
                }
            }
        }
        return null;
    }

    private static JSONObject sdp(String type, List<Track> tracks) throws JSONException {
        StringBuilder sb = new StringBuilder("v=0");
        for (Track track : tracks) {
            sb.append("\r\n").append(track.mediaType == AUDIO ? "m=audio" : "m=video");
            sb.append("\r\n").append("a=msid:").append(track.streamId).append(' ').append(track.trackId);
        }
        return new JSONObject().put("type", type).put("sdp", sb.toString());
    }

    private static JSONArray resources(List<Track> tracks) throws JSONException {
        JSONArray array = new JSONArray();
        for (Track track : tracks) {
            array.put(new JSONObject()
                    .put("msid", track.streamId)
                    .put("tag", track.tag)
                    .put("mediaType", track.mediaType)
                    .put("uri", track.uri)
                    .put("state", STATE_NORMAL));
        }
        return array;
    }

    private static JSONObject result(int code) {
        JSONObject result = new JSONObject();
        try {
            result.put("resultCode", String.valueOf(code));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return result;
    }

    private void putClusterId(JSONObject answer) throws JSONException {
        if (mClusterId != null) {
            answer.put("clusterId", mClusterId);
        }
    }

    private boolean isValidToken(String token) {
        return !isEmpty(token) && !mAllTokensRevoked && !mRevokedTokens.contains(token);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return MEETING_ROOM_TYPE;
        }
    }
}

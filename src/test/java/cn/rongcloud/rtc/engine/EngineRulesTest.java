/*
 * Checks the start-up rules of the engine and the dispatch rules of its state machine. The first
 * test calls init before and after IM sign-in, then checks which call's config and token survive
 * and how the server RTC config feeds audio stream defaults. The second swaps in a two-step chain
 * of Probe states to watch message data, deferral, transitions, dropped messages and callback
 * threads. It then puts the real UnInitState back.
 */
package cn.rongcloud.rtc.engine;

import android.os.Looper;
import android.os.Message;
import android.util.Log;

import cn.rongcloud.rtc.RTCTestBase;
import cn.rongcloud.rtc.api.RCRTCConfig;
import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.stream.RCRTCAudioStreamConfig;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.center.config.RCServerConfig;
import cn.rongcloud.rtc.center.stream.RCAudioStreamConfigImpl;

import io.rong.imlib.RoomService;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The first IM login of this JVM happens in start (the server config is fetched once). */
public class EngineRulesTest extends RTCTestBase {
    private final RTCEngineImpl engine = RTCEngineImpl.getInstance();

    @Test
    public void startInEitherOrderAndServerConfig() {
        RCRTCConfig first = RCRTCConfig.Builder.create().build();
        RCRTCConfig second = RCRTCConfig.Builder.create().build();
        // Set before sign-in, so the server config the engine fetches carries a bitrate of 64 and
        // an AGC compression of 3.
        RoomService.getInstance().setRTCConfig("{\"audioBitRate\":64,\"agcCompression\":3}");
        // Neither init can finish before sign-in, so the engine stays in UnInitState.
        engine.init(context, first);
        engine.init(context, second);
        idle(200);
        assertEquals("UnInitState", stateName());
        // Sign-in alone completes the pending init, with no further init call.
        signIn(ME);
        awaitState("IdleState");
        // An init while already in IdleState changes nothing: the config from the first pre-login
        // call is kept.
        engine.init(context, second);
        idle(200);
        assertSame(first, engine.mConfig);

        assertEquals(64, RCServerConfig.getAudioBitRate());
        // The builder takes its bitrate default from the server config, while the explicit AGC
        // value 5 wins over the server's 3.
        RCAudioStreamConfigImpl audio = (RCAudioStreamConfigImpl) RCRTCAudioStreamConfig.Builder.create()
                .setAGCCompression(5).build();
        assertEquals(64, audio.getAudioBitrate());
        assertEquals(5, (int) audio.getAgcCompression());
        assertTrue(audio.isHighPassFilters());

        engine.unInit();
        awaitState("UnInitState");
        // After a new sign-in and init, the token still equals ME, while the config is the one
        // just passed.
        signIn(ME + ":again");
        engine.init(context, second);
        awaitState("IdleState");
        assertEquals(ME, engine.mToken);
        assertSame(second, engine.mConfig);
    }

    @Test
    public void stateMachineRules() {
        awaitState("UnInitState");
        // Probe a defers everything except 1, 2 and 5; on 5 it moves to Probe b, which records
        // what it gets.
        engine.mCurrentState = new Probe("a", new Probe("b", null));
        Object one = new Object();
        // Messages 3 and 4 are deferred by a and replayed after the transition.
        engine.sendMessage(3, "x");
        engine.sendMessage(4);
        engine.sendMessage(1, one);
        assertSame(one, await());
        // The second data item is read with index 1, so "q" rather than "p" comes back.
        engine.sendMessage(2, "p", "q");
        assertEquals("q", await());
        engine.sendMessage(5);
        engine.sendMessage(8);
        // Trace: b's enter runs first, then the deferred 3 and 4 in send order, and only then 8,
        // though 8 was sent after 5.
        for (String expected : new String[] {"enter b", "b3", "b4", "b8"}) {
            assertEquals(expected, await());
        }
        // b returns false for 6, so the engine drops it and logs a warning under its own tag.
        engine.sendMessage(6);
        engine.sendMessage(7, new IRCRTCResultCallback() {
            @Override
            public void onSuccess() {
                // Records whether the success callback runs on the main looper; the test needs
                // true.
                results.add(Looper.myLooper() == Looper.getMainLooper());
            }

            @Override
            public void onFailed(RTCErrorCode errorCode) {
            }
        });
        assertEquals(true, await());
        boolean dropped = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RTCEngineImpl")) {
            dropped |= item.type == Log.WARN && item.msg.equals("b does not handle message 6, dropped");
        }
        assertTrue(dropped);
        // Puts the real state back so later tests do not run against the probes.
        engine.mCurrentState = engine.mUnInitState;
        // An unlisted number still gives a code, and a later lookup of another unlisted number
        // must not change the value it holds.
        RTCErrorCode unlisted = RTCErrorCode.valueOf(12345);
        int code = unlisted.getValue();
        RTCErrorCode.valueOf(23456);
        assertEquals(code, unlisted.getValue());
    }

    /** With a next state: 1 and 2 give their data, 5 moves on, others are deferred. */
    private class Probe extends AbstractBaseState {
        private final String name;
        private final AbstractBaseState next;

        Probe(String name, AbstractBaseState next) {
            super(RTCEngineImpl.getInstance());
            this.name = name;
            this.next = next;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public void enter() {
            results.add("enter " + name);
        }

        @Override
        protected boolean handleMessage(Message msg, MsgObjectWraper data) {
            // A probe without a next state ends the chain and handles every message except 6
            // itself.
            if (next == null) {
                if (msg.what == 6) {
                    return false;
                }
                if (msg.what == 7) {
                    // A null callback is passed first to show onSuccessCallback accepts it.
                    onSuccessCallback(null);
                    onSuccessCallback(data.<IRCRTCResultCallback>getData());
                } else {
                    results.add(name + msg.what);
                }
            } else if (msg.what == 1) {
                results.add(data.getData());
            } else if (msg.what == 2) {
                results.add(data.getData(1));
            } else if (msg.what == 5) {
                transitionTo(next);
            } else {
                // Hands the message back to the engine, which holds it until after a transition.
                mEngine.deferMessage(msg);
            }
            // Returning true tells the engine the message was taken; only false leads to the
            // dropped warning.
            return true;
        }
    }
}

/*
 * Drives the app from SplashActivity to CallService, with the backend answering status, save,
 * delete and WebSocket requests from an in-memory map. Each test stores a user, starts the
 * service, and feeds it IM messages and bus events. It then asserts on the CallEvents and
 * HomeNumberBeans posted, the requests logged, the activities started and the toasts shown. The
 * server answers on its own thread, while main-thread work runs only when the test idles the
 * looper, so waitFor interleaves real sleeps with simulated time.
 */
package com.example.tellwin;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.example.tellwin.event.CallEvent;
import com.example.tellwin.event.CallStatusEvent;
import com.example.tellwin.event.WebSocketEvent;
import com.example.tellwin.home.bean.HomeNumberBean;
import com.example.tellwin.question.act.AnswerActivity;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMSimpleMsgListener;
import com.tencent.imsdk.v2.V2TIMUserInfo;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import okhttp3.HttpUrl;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** The app from SplashActivity with a stored user; a MockWebServer on the port of serviceUrl plays the backend. */
@RunWith(RobolectricTestRunner.class)
public class CallServiceTest {
    private static final String ME = "alice";
    /**
     * Invite signal with callType 1, which ring() reuses.
     */
    private static final String INVITE = "{\"action\":\"invite\",\"callType\":1}";
    private final MockWebServer server = new MockWebServer();
    /**
     * Backend call status per user id, written both by the server thread and by the tests.
     */
    private final Map<String, String> statuses = new ConcurrentHashMap<>();
    /**
     * Log of handled requests in the form name?query, which count() reads.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final List<CallEvent> events = new CopyOnWriteArrayList<>();
    /**
     * Volatile because other threads write these fields while waitFor polls them.
     */
    private volatile HomeNumberBean number;
    private volatile WebSocket serverSocket;
    private Application app;
    private ServiceController<CallService> service;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                HttpUrl url = request.getRequestUrl();
                // The endpoint name is the third path segment, for example getIMStatus in
                // /heaven-api/api/getIMStatus.
                String name = url.pathSegments().get(2), userId = url.queryParameter("userId");
                MockResponse response = new MockResponse();
                // The WebSocket upgrade keeps the server end for pushing messages and answers a
                // client close with the normal close code 1000.
                if (name.equals("myWS"))
                    response.withWebSocketUpgrade(new WebSocketListener() {
                        @Override
                        public void onOpen(WebSocket webSocket, okhttp3.Response r) {
                            serverSocket = webSocket;
                        }

                        @Override
                        public void onClosing(WebSocket webSocket, int code, String reason) {
                            webSocket.close(1000, null);
                        }
                    });
                else if (name.equals("saveIMStatus"))
                    statuses.put(userId, url.queryParameter("status"));
                else if (name.equals("delIMStatus"))
                    statuses.remove(userId);
                else
                    response.setBody(statuses.getOrDefault(userId, "0"));
                // Recorded after handling, for example saveIMStatus?userId=bob&status=1.
                requests.add(name + "?" + url.query());
                return response;
            }
        });
        // Port 8080 matches the app's service URL, so both Retrofit and the WebSocket reach this
        // server.
        server.start(8080);
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() throws IOException {
        // The service is destroyed before the IM SDK is uninitialised. Identity is static, so it
        // is reset to keep a change from leaking into later tests, and shutdown frees port 8080
        // for the next test.
        if (service != null)
            service.destroy();
        EventBus.getDefault().unregister(this);
        V2TIMManager.getInstance().unInitSDK();
        MainApplication.Identity = "normal";
        server.shutdown();
    }

    @Subscribe
    public void onEvent(CallEvent event) {
        events.add(event);
    }

    @Subscribe
    public void onEvent(HomeNumberBean bean) {
        number = bean;
    }

    private CallService start(String userId) {
        // commit() writes synchronously, so SplashActivity sees the user at once; the token tk is
        // what the WebSocket test expects.
        app.getSharedPreferences("app", Context.MODE_PRIVATE).edit()
                .putString("user", "{\"userId\":\"" + userId + "\",\"token\":\"tk\"}").commit();
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CallService.class.getName(), started.getComponent().getClassName());
        // Kept in a field so that tearDown can destroy it.
        service = Robolectric.buildService(CallService.class, started).create();
        return service.get();
    }

    /** Moves the clock on while the backend answers in real time. */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Runs at most 400 rounds of 250 ms simulated time plus 25 ms real sleep, which is 100 s
        // of clock and about 10 s of wall time, before the final assert.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    private void runFor(int seconds) throws InterruptedException {
        // The count drops by one on each check, so runFor(15) advances 60 rounds, or 15 s. The
        // final assert then sees a negative count and passes.
        int[] steps = {seconds * 4};
        waitFor(() -> steps[0]-- <= 0);
    }

    /** A peer's message, which reaches this device through the IM stand-in. */
    private void signal(String json) {
        // Addressed to ME, so it arrives here as a custom message; idling then runs any
        // main-thread work it triggers.
        V2TIMManager.getInstance().sendC2CCustomMessage(json.getBytes(), ME, null);
        shadowOf(getMainLooper()).idle();
    }

    private void text(String text) {
        // Unlike signal, this does not idle the looper.
        V2TIMManager.getInstance().sendC2CTextMessage(text, ME, null);
    }

    private List<Integer> types() {
        return events.stream().map(e -> e.type).collect(Collectors.toList());
    }

    private long count(String name) {
        // Prefix match, so count("saveIMStatus") counts every save whatever its query.
        return requests.stream().filter(r -> r.startsWith(name)).count();
    }

    /**
     * Without a stored user, SplashActivity starts nothing. With one, the service runs in the
     * foreground on channel tell_win_id_01, and tapping its notification reopens SplashActivity.
     */
    @Test
    public void startsForegroundFromSplashAndStops() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertNull(shadowOf(app).getNextStartedService());
        CallService callService = start(ME);
        Notification notification = shadowOf(callService).getLastForegroundNotification();
        assertEquals("tell_win_id_01", notification.getChannelId());
        assertEquals(app.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, CallService.class);
        // Reporting CallService as running makes CallService.start skip launching a second
        // instance.
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(List.of(running));
        CallService.start(app);
        assertNull(shadowOf(app).getNextStartedService());

        CallService.stop(app);
        assertEquals(running.service, shadowOf(app).getNextStoppedService().getComponent());
        service.destroy();
        // Destroy clears the webSocket field, logs out of IM and unregisters the service from the
        // bus.
        assertNull(callService.webSocket);
        assertNull(V2TIMManager.getInstance().getLoginUser());
        assertFalse(EventBus.getDefault().isRegistered(callService));
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(List.of());
        start(ME);
        signal("{\"action\":\"leave\"}");
        // Exactly one event after the restart shows that the destroyed instance left no listener
        // or delegate behind.
        assertEquals(List.of(300002), types());
    }

    /**
     * After start, IM is logged in as the stored user with the nickname android.
     */
    @Test
    public void signsInToImCallingAndClassroom() {
        start(ME);
        assertEquals(ME, V2TIMManager.getInstance().getLoginUser());
        assertEquals("android", V2TIMManager.getInstance().getSelfInfo().getNickName());
    }

    /**
     * An empty user id makes the IM login fail with a toast that begins with its error code. After
     * destroy and a fresh start, one text message yields exactly one event.
     */
    @Test
    public void emptyUserIdFailsImLoginAndStopLeavesNoListener() {
        start("");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("IM登录失败：6017-"));
        assertNull(V2TIMManager.getInstance().getLoginUser());
        service.destroy();
        start(ME);
        text("{\"type\":300003}");
        assertEquals(List.of(300003), types());
    }

    @Test
    public void heartbeatRunsOnlyInCallScreens() {
        start(ME);
        List<String> texts = new ArrayList<>();
        V2TIMManager.getInstance().addSimpleMsgListener(new V2TIMSimpleMsgListener() {
            @Override
            public void onRecvC2CTextMessage(String msgID, V2TIMUserInfo sender, String text) {
                texts.add(text);
            }
        });
        // Status 1 sends no texts while only SplashActivity is resumed.
        EventBus.getDefault().post(new CallStatusEvent(1, ME));
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of(), texts);

        // With AnswerActivity resumed, status 1 sends checkCallStatus and then isOnLine, and an
        // isLine reply is followed 5 s later by another isOnLine.
        Robolectric.buildActivity(AnswerActivity.class).setup();
        EventBus.getDefault().post(new CallStatusEvent(1, ME));
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of("checkCallStatus", "isOnLine"), texts);
        text("isLine");
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(List.of("checkCallStatus", "isOnLine", "isLine", "isOnLine"), texts);

        // Status 2 sends stopCheckCallStatus and then nothing more for 20 s.
        EventBus.getDefault().post(new CallStatusEvent(2, ME));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(List.of("checkCallStatus", "isOnLine", "isLine", "isOnLine", "stopCheckCallStatus"), texts);
    }

    /**
     * Text and custom messages whose JSON carries a type become CallEvents with that type.
     * Non-JSON text and typeless JSON are dropped.
     */
    @Test
    public void imMessagesBecomeCallEvents() {
        start(ME);
        text("{\"type\":300003,\"classId\":\"c1\",\"orderId\":\"o1\"}");
        text("not json");
        signal("{\"type\":300006,\"classId\":\"c2\",\"orderId\":\"o2\"}");
        signal("{\"classId\":\"c3\"}");
        assertEquals(List.of(300003, 300006), types());
        assertEquals("c1", events.get(0).classId);
        assertEquals("o2", events.get(1).orderId);
    }

    /**
     * The first request carries the stored token, and a pushed {"onLineNumber":3} arrives as a
     * HomeNumberBean. A WebSocketEvent then opens a second connection.
     */
    @Test
    public void homeStatisticsOverWebSocket() throws InterruptedException {
        start(ME);
        waitFor(() -> serverSocket != null);
        assertEquals("myWS?token=tk", requests.get(0));
        serverSocket.send("{\"onLineNumber\":3}");
        waitFor(() -> number != null);
        assertEquals(3, number.onLineNumber);

        WebSocket first = serverSocket;
        EventBus.getDefault().post(new WebSocketEvent());
        // Compares by identity, waiting until a new server-side socket replaces the first one.
        waitFor(() -> serverSocket != first);
        assertEquals(2, count("myWS"));
    }

    /**
     * Status 3 for bob keeps saving status 1 repeatedly. Status 4 deletes it once and stops the
     * saves.
     */
    @Test
    public void callOutKeepsStatusUntilEnded() throws InterruptedException {
        start(ME);
        EventBus.getDefault().post(new CallStatusEvent(3, "bob"));
        waitFor(() -> count("saveIMStatus?userId=bob&status=1") >= 3);

        EventBus.getDefault().post(new CallStatusEvent(4, "bob"));
        waitFor(() -> count("delIMStatus?userId=bob") == 1);
        long saved = count("saveIMStatus");
        // If saving had continued, these 15 s would raise the save count.
        runFor(15);
        assertEquals(saved, count("saveIMStatus"));
        assertNull(statuses.get("bob"));
    }

    /**
     * Sets this user's backend status to "1", sends an invite, and builds the activity the service
     * started, so it becomes the resumed call screen.
     */
    private ActivityController<AnswerActivity> ring() throws InterruptedException {
        statuses.put(ME, "1");
        signal(INVITE);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(AnswerActivity.class, shadowOf(app).getNextStartedActivity()).setup();
    }

    @Test
    public void incomingCallRingsWhileCallerKeepsIt() throws InterruptedException {
        start(ME);
        // The status is still "0", so the invite causes one status query and no call screen.
        signal(INVITE);
        waitFor(() -> count("getIMStatus") == 1);
        runFor(1);
        assertNull(shadowOf(app).getNextStartedActivity());

        ActivityController<AnswerActivity> ringing = ring();
        Intent answer = ringing.getIntent();
        // The answer intent carries type 10010, this user's id, and the invite's callType.
        assertEquals(10010, answer.getIntExtra("type", 0));
        assertEquals(ME, answer.getStringExtra("userId"));
        assertEquals(1, answer.getIntExtra("Call_Type", 0));
        // A second invite while ringing only shows a toast and starts no second screen.
        signal(INVITE);
        waitFor(() -> "有新的来电!".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(app).getNextStartedActivity());
        // For 11 s with the caller's status still "1", nothing is posted; once the status becomes
        // "0", a 300012 event follows.
        runFor(11);
        assertEquals(List.of(), types());
        statuses.put(ME, "0");
        waitFor(() -> types().contains(300012));
        ringing.destroy();
        events.clear();

        // Neither an enter signal nor status 5 lets a later "0" produce 300012, so only enter's
        // own 300001 is recorded.
        for (Runnable stop : new Runnable[]{() -> signal("{\"action\":\"enter\"}"),
                () -> EventBus.getDefault().post(new CallStatusEvent(5, ME))}) {
            ringing = ring();
            stop.run();
            statuses.put(ME, "0");
            runFor(11);
            ringing.destroy();
        }
        assertEquals(List.of(300001), types());

        // As teacher, an invite with status "1" posts 300004 carrying callType 2. It sits at index
        // 1, after the earlier 300001.
        MainApplication.Identity = "teacher";
        statuses.put(ME, "1");
        signal("{\"action\":\"invite\",\"callType\":2}");
        waitFor(() -> types().contains(300004));
        assertEquals(2, events.get(1).callType);
    }

    /**
     * Each call-progress action maps to one event type, and reject and lineBusy share 300007.
     * lineBusy also shows a toast, and video carries the user id and the availability flag.
     */
    @Test
    public void callProgressBecomesEvents() throws InterruptedException {
        start(ME);
        for (String action : new String[]{"enter", "leave", "reject", "lineBusy", "noResp", "cancel", "timeout"})
            signal("{\"action\":\"" + action + "\"}");
        signal("{\"action\":\"video\",\"available\":true}");
        assertEquals(List.of(300001, 300002, 300007, 300007, 300010, 300005, 300009, 300008), types());
        assertEquals(ME, events.get(7).userId);
        assertTrue(events.get(7).isVideoAvailable);
        assertTrue(ShadowToast.showedToast("对方处于通话中，稍后再拨打"));

        // With a call screen resumed, an error signal shows a toast and finishes that screen.
        ActivityController<AnswerActivity> answer = Robolectric.buildActivity(AnswerActivity.class).setup();
        signal("{\"action\":\"error\",\"code\":-1,\"msg\":\"hung up\"}");
        assertEquals("对方已挂断！", ShadowToast.getTextOfLatestToast());
        assertTrue(answer.get().isFinishing());
    }
}

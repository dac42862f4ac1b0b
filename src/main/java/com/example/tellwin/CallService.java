/*
 * Runs as a foreground service that keeps the signed-in user reachable for calls. On creation it
 * opens a WebSocket for home-screen statistics and starts the IM SDK; after the IM login succeeds
 * it logs into the TRTC calling component and the TIC manager. IM text and custom messages,
 * WebSocket text and calling-delegate callbacks are turned into EventBus events or uiHandler
 * messages, and uiHandler runs the timed heartbeat and status polls on the service's looper. The
 * flags isOnLine, isCheckCalling, isCalling and isCallOutCheck are shared between the IM listener,
 * the handler, the presenter callbacks and the CallStatusEvent subscriber, and each five-second
 * poll continues only while its flag stays set.
 */
package com.example.tellwin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.apkfuns.logutils.LogUtils;
import com.example.tellwin.api.TwjfApi;
import com.example.tellwin.base.BaseService;
import com.example.tellwin.base.DaggerRxComponent;
import com.example.tellwin.event.CallEvent;
import com.example.tellwin.event.CallStatusEvent;
import com.example.tellwin.event.IMEventBean;
import com.example.tellwin.event.WebSocketEvent;
import com.example.tellwin.home.bean.HomeNumberBean;
import com.example.tellwin.mine.contract.CallContract;
import com.example.tellwin.mine.presenter.CallPresenter;
import com.example.tellwin.model.TRTCCalling;
import com.example.tellwin.model.TRTCCallingDelegate;
import com.example.tellwin.model.impl.TRTCCallingImpl;
import com.example.tellwin.question.act.AnswerActivity;
import com.example.tellwin.question.act.WriteBroadActivity;
import com.example.tellwin.test.GenerateTestUserSig;
import com.example.tellwin.tic.TICManager;
import com.example.tellwin.utils.LogUtil;
import com.example.tellwin.utils.ServiceUtils;
import com.example.tellwin.utils.ToastUtil;
import com.google.gson.Gson;
import com.tencent.imsdk.session.SessionWrapper;
import com.tencent.imsdk.v2.V2TIMCallback;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMMessage;
import com.tencent.imsdk.v2.V2TIMSDKConfig;
import com.tencent.imsdk.v2.V2TIMSDKListener;
import com.tencent.imsdk.v2.V2TIMSimpleMsgListener;
import com.tencent.imsdk.v2.V2TIMUserFullInfo;
import com.tencent.imsdk.v2.V2TIMUserInfo;
import com.tencent.imsdk.v2.V2TIMValueCallback;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Implements CallContract.View so the injected CallPresenter can report IM status results back to
 * the same object that drives it.
 */
public class CallService extends BaseService implements CallContract.View {
    /**
     * Id passed to startForeground; Android rejects an id of 0 there, so this must stay non-zero.
     */
    private static final int NOTIFICATION_ID = 1001;
    private static final int SDK_APP_ID = GenerateTestUserSig.SDKAPPID;         //腾讯云 IM 的 SDKAppID（占位）
    /**
     * The four heartbeat commands are matched by exact string in onRecvC2CTextMessage, so both
     * peers must use identical text; any other text is parsed as IMEventBean JSON.
     */
    private static final String CHECK_CALL = "checkCallStatus";                 //检测是否在线
    private static final String STOP_CHECK_CALL = "stopCheckCallStatus";       //进入前台，通知对方停止检测
    private static final String IS_ON_LINE = "isOnLine";                        //询问是否在线
    private static final String IS_LINE = "isLine";                             //回应仍在线
    /**
     * Handler `what` codes; they only need to be distinct from each other within uiHandler.
     */
    private static final int SET_HOME_NUMBER = 10001;                           //首页数据
    private static final int CHECK_CALL_STATUS = 10002;                         //检测本次通话
    private static final int STOP_CHECK_CALL_STATUS = 10003;                    //停止检测本次通话
    private static final int CHECK_CALL_ON_LINE = 10004;                        //对方是否在线
    private static final int CHECK_CALL_IM_LINE = 10005;                        //我已经在线了
    private static final int KEEP_CALL_OUT_STATUS = 10006;                      //保持呼出状态
    private static final int CHECK_CALL_IN_STATUS = 10007;                      //呼入状态检测
    /**
     * Delay in milliseconds (5 * 1000 = 5000) before each re-queued heartbeat round or status
     * poll.
     */
    private static final int CHECK_TIME_FREQ = 5 * 1000;                        //IM检测频率
    /**
     * While true, each save-success callback queues another call-out status save; case 4 of the
     * CallStatusEvent subscriber clears it.
     */
    private boolean isCallOutCheck = false;                                     //是否保持呼出状态
    /**
     * Set when the peer asks for checking and cleared when it asks to stop; only while it is true
     * does a successful "isOnLine" send schedule the next round.
     */
    private boolean isCheckCalling = false;                                     //是否正在心跳检测
    /**
     * Marks an incoming call being polled; cleared by onUserEnter or CallStatusEvent type 5.
     */
    private boolean isCalling = false;                                          //是否正在呼叫
    /**
     * Gate for every heartbeat send: it is set before a round starts or when an "isLine" reply
     * arrives, and cleared after each successful "isOnLine" send, so a missing reply stops the
     * next round.
     */
    private boolean isOnLine = false;                                           //一次对方是否在线检测

    /**
     * Replaced on each WebSocketEvent and closed in onDestroy; null between a close and the next
     * initWebSocket.
     */
    WebSocket webSocket;

    private TRTCCalling mTRTCCalling;
    protected TICManager mTicManager;

    /**
     * Filled by the Dagger inject call in onCreate, so no code path may touch it before that call.
     */
    @Inject
    CallPresenter mPresenter;

    @Override
    public void onIMSaveSuccess(String userId) {
        // Re-queues the call-out status save 5000 ms later, but only while isCallOutCheck holds,
        // so clearing the flag ends the cycle after at most one more save.
        if (isCallOutCheck)
            uiHandler.sendMessageDelayed(uiHandler.obtainMessage(KEEP_CALL_OUT_STATUS, userId), CHECK_TIME_FREQ);
    }

    @Override
    public void onIMCalling() {
        // Polls incoming-call status again after 5000 ms while isCalling holds; it passes this
        // user's own id, not the caller's.
        if (isCalling)
            uiHandler.sendMessageDelayed(uiHandler.obtainMessage(CHECK_CALL_IN_STATUS,
                    AppHelper.getInstance().getUserId()), CHECK_TIME_FREQ);
    }

    @Override
    public void onIMCall(final String userId, final int callType) {
        // Only the "normal" identity opens the answer screen; other identities get a CallEvent
        // carrying the call type instead.
        if (MainApplication.Identity.equals("normal")) {
            // When the answer screen is already in front, only a toast is shown, and no
            // incoming-status polling is started for this call.
            if (MainApplication.getCurActivity() instanceof AnswerActivity) {
                ToastUtil.show(this, "有新的来电!");
            } else {
                Intent intent = new Intent(this, AnswerActivity.class);
                // Fixed extra value that AnswerActivity receives alongside the caller id and call
                // type.
                intent.putExtra("type", 10010);
                intent.putExtra("userId", userId);
                intent.putExtra("Call_Type", callType);
                // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a
                // Service context rather than from an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                startActivity(intent);
                /**
                 * 标记呼入
                 */
                isCalling = true;
                // Sent without delay so the first status check runs at once; later checks are
                // re-queued through onIMCalling only because isCalling was set just above.
                uiHandler.sendMessage(uiHandler.obtainMessage(CHECK_CALL_IN_STATUS, AppHelper.getInstance().getUserId()));
            }
        } else {
            CallEvent event = new CallEvent();
            event.type = 300004;
            event.callType = callType;
            EventBus.getDefault().post(event);
        }
    }

    @Override
    public void onIMCallStop() {
        // The stop is posted only when the answer screen is in front; otherwise it is ignored.
        if (MainApplication.getCurActivity() instanceof AnswerActivity) {
            CallEvent event = new CallEvent();
            event.type = 300012;
            EventBus.getDefault().post(event);
        }
    }

    /**
     * 启动服务
     */
    public static void start(Context context) {
        // Skips a second start when the service is already running, so onCreate's logins and
        // socket are not repeated.
        if (ServiceUtils.isServiceRunning(CallService.class))
            return;
        Intent starter = new Intent(context, CallService.class);

        // On API 26 and later startForegroundService is used, which obliges the service to call
        // startForeground soon after; onCreate does that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(starter);
        } else {
            context.startService(starter);
        }
    }

    /**
     * 停止服务
     */
    public static void stop(Context context) {
        // stopService leads to onDestroy, which removes listeners, logs out and closes the socket.
        Intent starter = new Intent(context, CallService.class);
        context.stopService(starter);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Injection must precede attachView, because mPresenter is null until this call.
        DaggerRxComponent.builder().baseAppComponent(MainApplication.getAppComponent()).build().inject(this);
        mPresenter.attachView(this);
        EventBus.getDefault().register(this);
        // Called before any network setup so the foreground deadline set by startForegroundService
        // is met as early as possible.
        startForeground(NOTIFICATION_ID, createForegroundNotification());
        /**
         * 初始化WebSocket
         */
        initWebSocket();

        // The SDK is initialised only in the main process, while the login below runs in every
        // process that creates the service.
        if (SessionWrapper.isMainProcess(this)) {
            V2TIMSDKConfig v2TIMSDKConfig = new V2TIMSDKConfig();
            v2TIMSDKConfig.setLogLevel(3);
            // Connection-state callbacks are left empty, so connecting, success and failure are
            // not acted on.
            V2TIMManager.getInstance().initSDK(this, SDK_APP_ID, v2TIMSDKConfig, new V2TIMSDKListener() {
                @Override
                public void onConnecting() {

                }

                @Override
                public void onConnectSuccess() {

                }

                @Override
                public void onConnectFailed(int code, String error) {

                }
            });
        }

        /**
         * 腾讯云登录
         */
        String userId = AppHelper.getInstance().getUser().getUserId();
        // The same user id and signature generator are used for the IM, TRTC and TIC logins.
        String userSig = GenerateTestUserSig.genTestUserSig(userId);
        Log.d("Login", "login: " + userId);
        V2TIMManager.getInstance().login(userId, userSig, new V2TIMCallback() {
            @Override
            public void onSuccess() {
                LogUtils.e("IM登录成功");
                // TRTC and TIC logins are chained after IM success; on IM failure neither runs,
                // mTRTCCalling stays null, and onDestroy then skips the IM logout.
                initTxy();
                initTic();
            }

            @Override
            public void onError(int code, String desc) {
                LogUtils.e("IM登录失败：" + code + "-" + desc);
                ToastUtil.show(CallService.this, "IM登录失败：" + code + "-" + desc);
            }
        });

        /**
         * 注册消息监听
         */
        V2TIMManager.getInstance().addSimpleMsgListener(v2TIMSimpleMsgListener);
    }

    private V2TIMSimpleMsgListener v2TIMSimpleMsgListener = new V2TIMSimpleMsgListener() {
        @Override
        public void onRecvC2CTextMessage(String msgID, V2TIMUserInfo sender, String text) {
            LogUtils.e("接收IM：" + msgID + "-" + text);
            // Any exception, including a failed JSON parse or a null text reaching the switch, is
            // caught and the message is dropped.
            try {
                switch (text) {
                    // The peer went to the background: checking starts, and isOnLine is set so the
                    // first "isOnLine" question passes the handler's gate.
                    case CHECK_CALL:
                        isCheckCalling = true;
                        isOnLine = true;
                        LogUtil.e("心跳检测 --> 对方进入后台，开始检测");
                        uiHandler.sendMessage(uiHandler.obtainMessage(CHECK_CALL_ON_LINE, sender.getUserID()));
                        break;
                    case STOP_CHECK_CALL:
                        LogUtil.e("心跳检测 --> 对方进入前台，停止检测");
                        isCheckCalling = false;
                        // Removing the queued round ends the loop; a send already in flight will
                        // not re-queue because isCheckCalling is now false.
                        uiHandler.removeMessages(CHECK_CALL_ON_LINE);
                        break;
                    case IS_ON_LINE:
                        LogUtil.e("心跳检测 --> 对方询问是否还在线");
                        // Answers the sender through the handler, which sends "isLine" back if
                        // this side still passes the activity and isOnLine checks.
                        uiHandler.sendMessage(uiHandler.obtainMessage(CHECK_CALL_IM_LINE, sender.getUserID()));
                        break;
                    case IS_LINE:
                        LogUtil.e("心跳检测 --> 对方回应还在");
                        // Records the reply so the next 5000 ms round sends its question instead
                        // of logging a lost peer.
                        isOnLine = true;
                        break;
                    // Unlike the custom-message path, a parsed type of 0 is not filtered here and
                    // is posted as is.
                    default:
                        //其他：按事件消息解析并转发
                        IMEventBean bean = new Gson().fromJson(text, IMEventBean.class);
                        CallEvent event = new CallEvent();
                        event.type = bean.type;
                        event.classId = bean.classId;
                        event.orderId = bean.orderId;
                        EventBus.getDefault().post(event);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onRecvC2CCustomMessage(String msgID, V2TIMUserInfo sender, byte[] customData) {
            try {
                // new String(byte[]) decodes with the platform default charset.
                String json = new String(customData);
                LogUtils.e(json);
                IMEventBean bean = new Gson().fromJson(json, IMEventBean.class);
                // A type of 0 is treated as carrying no event and is dropped.
                if (bean.type == 0) {
                    return;
                }
                CallEvent event = new CallEvent();
                event.type = bean.type;
                event.classId = bean.classId;
                event.orderId = bean.orderId;
                EventBus.getDefault().post(event);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    /**
     * Builds a new client and socket on every call; onEvent(WebSocketEvent) relies on this to
     * reconnect with the current token.
     */
    private void initWebSocket() {
        // 1. 创建 OkHttpClient
        OkHttpClient mOkHttpClient = new OkHttpClient.Builder()
                .retryOnConnectionFailure(true) //连接失败后是否重新连接
                .readTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(5, TimeUnit.SECONDS)
                .connectTimeout(5, TimeUnit.SECONDS)
                .build();
        // 2. 创建 Request
        String url = TwjfApi.serviceUrl + "heaven-api/api/myWS?token=" + AppHelper.getInstance().getToken();
        // Logs only the base endpoint, leaving out the token query.
        LogUtils.d(TwjfApi.serviceUrl + "heaven-api/api/myWS");
        Request request = new Request.Builder().url(url).build();
        // 3. 创建 WebSocket
        webSocket = mOkHttpClient.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                super.onOpen(webSocket, response);
                LogUtils.d("onOpen");
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                super.onMessage(webSocket, text);
                LogUtils.d("Socket消息 onMessage:" + text);
                Message msg = new Message();
                msg.what = SET_HOME_NUMBER;
                msg.obj = text;
                uiHandler.sendMessage(msg);
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                super.onMessage(webSocket, bytes);
                LogUtils.d("Socket消息 onMessage");
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                super.onClosing(webSocket, code, reason);
                LogUtils.d("Socket消息 onClosing");
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                super.onClosed(webSocket, code, reason);
                LogUtils.d("Socket消息 onClosed");
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                super.onFailure(webSocket, t, response);
                LogUtils.d("Socket消息 onFailure");
                LogUtils.e(t);
                LogUtils.e(response);
            }
        });
    }

    private TRTCCallingDelegate trtcCallingDelegate = new TRTCCallingDelegate() {

        @Override
        public void onError(int errCode, String errMsg) {
            LogUtils.e(errCode + "-" + errMsg);
            ToastUtil.show(CallService.this, "对方已挂断！");
            if (MainApplication.getCurActivity() instanceof AnswerActivity) {
                MainApplication.getCurActivity().finish();
            }
        }

        @Override
        public void onInvited(String sender, List<String> userIdList, boolean isFromGroup, int callType) {
            LogUtils.d("onInvited，角色：" + MainApplication.Identity);
            mPresenter.getIMStatus(AppHelper.getInstance().getUserId(), sender, callType);
        }

        @Override
        public void onGroupCallInviteeListUpdate(List<String> userIdList) {
            LogUtils.d("onGroupCallInviteeListUpdate");
        }

        @Override
        public void onUserEnter(String userId) {
            LogUtils.d("onUserEnter");
            LogUtils.e(userId);
            CallEvent event = new CallEvent();
            event.type = 300001;
            EventBus.getDefault().post(event);
            isCalling = false;
            uiHandler.removeMessages(CHECK_CALL_IN_STATUS);
        }

        @Override
        public void onUserLeave(String userId) {
            LogUtils.d("onUserLeave");
            CallEvent event = new CallEvent();
            event.type = 300002;
            EventBus.getDefault().post(event);
        }

        @Override
        public void onReject(String userId) {
            LogUtils.d("onReject");
            CallEvent event = new CallEvent();
            event.type = 300007;
            EventBus.getDefault().post(event);
        }

        @Override
        public void onNoResp(String userId) {
            LogUtils.d("onNoResp");
            CallEvent event = new CallEvent();
            event.type = 300010;
            EventBus.getDefault().post(event);
        }

        @Override
        public void onLineBusy(String userId) {
            LogUtils.d("onLineBusy");
            ToastUtil.show(CallService.this, "对方处于通话中，稍后再拨打");
            CallEvent event = new CallEvent();
            event.type = 300007;
            EventBus.getDefault().post(event);
        }

        @Override
        public void onCallingCancel() {
            LogUtils.d("onCallingCancel");
            CallEvent event = new CallEvent();
            event.type = 300005;
            EventBus.getDefault().post(event);
        }

        @Override
        public void onCallingTimeout() {
            LogUtils.d("onCallingTimeout");
            CallEvent event = new CallEvent();
            event.type = 300009;
            EventBus.getDefault().post(event);
        }

        @Override
        public void onCallEnd() {
            LogUtils.d("onCallEnd");
        }

        @Override
        public void onUserVideoAvailable(String userId, boolean isVideoAvailable) {
            LogUtils.d("onUserVideoAvailable");
            LogUtils.e(userId);
            CallEvent event = new CallEvent();
            event.type = 300008;
            event.isVideoAvailable = isVideoAvailable;
            event.userId = userId;
            EventBus.getDefault().post(event);
        }

        @Override
        public void onUserAudioAvailable(String userId, boolean isVideoAvailable) {
            LogUtils.d("onUserAudioAvailable");
        }

        @Override
        public void onUserVoiceVolume(Map<String, Integer> volumeMap) {
            LogUtils.d("onUserVoiceVolume");
        }

    };

    private void initTxy() {
        // The delegate is added before login so callbacks raised during or after login reach this
        // service.
        mTRTCCalling = TRTCCallingImpl.sharedInstance(this);
        mTRTCCalling.addDelegate(trtcCallingDelegate);

        String userId = AppHelper.getInstance().getUser().getUserId();
        String userSig = GenerateTestUserSig.genTestUserSig(userId);

        mTRTCCalling.login(SDK_APP_ID, userId, userSig, new TRTCCalling.ActionCallBack() {
            @Override
            public void onError(int errCode, String errMsg) {
                LogUtils.e("腾讯云登录失败：" + errCode + "-" + errMsg);
                ToastUtil.show(CallService.this, "腾讯云登录失败：" + errCode + "-" + errMsg);
            }

            @Override
            public void onSuccess() {
                LogUtils.e("腾讯云登录成功");
            }
        });
    }

    /**
     * Run after IM login; on TIC success the IM nickname is set to "android", and any failure here
     * is only logged.
     */
    private void initTic() {
        mTicManager = MainApplication.getTICManager();
        String userId = AppHelper.getInstance().getUser().getUserId();
        String userSig = GenerateTestUserSig.genTestUserSig(userId);
        mTicManager.login(userId, userSig, new TICManager.TICCallback() {
            @Override
            public void onSuccess(Object data) {
                LogUtils.e("Tic登录成功");
                V2TIMUserFullInfo info = new V2TIMUserFullInfo();
                info.setNickname("android");
                V2TIMManager.getInstance().setSelfInfo(info, new V2TIMCallback() {
                    @Override
                    public void onSuccess() {
                        LogUtil.e("setSelfInfo onSuccess");
                    }

                    @Override
                    public void onError(int code, String desc) {
                        LogUtil.e("setSelfInfo onError " + desc);
                    }
                });
            }

            @Override
            public void onError(String errModule, int errCode, String errMsg) {
                LogUtils.e(":登录失败, err:" + errCode + "  msg: " + errMsg);
            }
        });
    }

    /**
     * Bound to the looper of the thread that constructs the service, the main thread for services;
     * requireNonNull throws if that thread had no looper.
     */
    private Handler uiHandler = new Handler(Objects.requireNonNull(Looper.myLooper())) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SET_HOME_NUMBER:
                    String text = (String) msg.obj;
                    /**
                     * 统计数据
                     */
                    HomeNumberBean bean = new Gson().fromJson(text, HomeNumberBean.class);
                    EventBus.getDefault().post(bean);
                    break;
                case CHECK_CALL_STATUS:
                case STOP_CHECK_CALL_STATUS:
                case CHECK_CALL_ON_LINE:
                case CHECK_CALL_IM_LINE:
                    // The four heartbeat codes share one send path; the inner switch maps each
                    // code to its command, e.g. CHECK_CALL_ON_LINE sends "isOnLine".
                    String content = "";
                    switch (msg.what) {
                        case CHECK_CALL_STATUS:
                            content = CHECK_CALL;
                            break;
                        case STOP_CHECK_CALL_STATUS:
                            content = STOP_CHECK_CALL;
                            break;
                        case CHECK_CALL_ON_LINE:
                            content = IS_ON_LINE;
                            break;
                        case CHECK_CALL_IM_LINE:
                            content = IS_LINE;
                            break;
                    }
                    // Heartbeats are sent only while AnswerActivity or WriteBroadActivity is in
                    // front; otherwise the message is dropped and nothing is re-queued, which ends
                    // a running loop.
                    if (MainApplication.getCurActivity() instanceof AnswerActivity ||
                            MainApplication.getCurActivity() instanceof WriteBroadActivity) {
                        //对方在线才可以询问
                        if (isOnLine) {
                            final String userId = (String) msg.obj;
                            final int finalMsg = msg.what;
                            final String finalMessage = content;
                            V2TIMManager.getInstance().sendC2CTextMessage(content, userId, new V2TIMValueCallback<V2TIMMessage>() {
                                @Override
                                public void onSuccess(V2TIMMessage message) {
                                    LogUtil.e("心跳检测 [成功] --> " + finalMessage);
                                    // Only a successful "isOnLine" send re-queues, and only while
                                    // isCheckCalling; a failed send re-queues nothing, so the loop
                                    // stops.
                                    if (isCheckCalling && finalMsg == CHECK_CALL_ON_LINE) {
                                        LogUtil.e("心跳检测 --> 持续检测");
                                        uiHandler.sendMessageDelayed(uiHandler.obtainMessage(CHECK_CALL_ON_LINE, userId), CHECK_TIME_FREQ);
                                        /**
                                         * 默认不在线，等对方回复再更新标识，否则标示一直为true
                                         */
                                        isOnLine = false;
                                    }
                                }

                                @Override
                                public void onError(int code, String desc) {
                                    LogUtil.e("心跳检测 [失败] --> " + desc);
                                }
                            });
                        } else {
                            // No re-queue happens on this branch, so the heartbeat ends after one
                            // unanswered round.
                            LogUtil.e("心跳检测 --> 对方没有回应，可能已经掉线了");
                        }
                    }
                    break;
                case KEEP_CALL_OUT_STATUS:
                    /**
                     * 标视呼出，呼出状态反馈
                     */
                    String userId = (String) msg.obj;
                    // Saves status "1" for this user; the next save is queued by onIMSaveSuccess
                    // while isCallOutCheck holds.
                    mPresenter.saveIMStatus(userId, "1");
                    break;
                case CHECK_CALL_IN_STATUS:
                    /**
                     * 呼入状态反馈
                     */
                    mPresenter.checkIMStatus((String) msg.obj);
                    break;
            }
        }
    };

    /**
     * 创建前台通知
     */
    private Notification createForegroundNotification() {
        // On API 26 and later a channel must exist before the notification can be posted under its
        // id.
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // 唯一的通知通道的Id。
        String notificationChannelId = "tell_win_id_01";
        // Android8.0以上的系统，新建消息通道
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 用户可见的通道名称
            String channelName = "TRTC Foreground Service Notification";
            // 通道的重要程序
            int importance = NotificationManager.IMPORTANCE_MIN;
            NotificationChannel notificationChannel = new NotificationChannel(notificationChannelId, channelName, importance);
            // 通道描述
            notificationChannel.setDescription("Channel description");
            // 不设置提示音
            notificationChannel.setSound(null, null);
            // 不允许震动
            notificationChannel.enableVibration(false);
            if (manager != null) {
                // Re-creating a channel whose id already exists keeps the user-facing settings it
                // already has, so changes here do not reach channels already created.
                manager.createNotificationChannel(notificationChannel);
            }
        }
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, notificationChannelId);
        notificationBuilder.setOnlyAlertOnce(true);//只提醒一次
        // A single zero-length entry and a null sound keep the builder silent on versions without
        // channels.
        notificationBuilder.setVibrate(new long[]{0});//设置震动为静音震动，不震动
        notificationBuilder.setSound(null);//声音为空
        notificationBuilder.setSmallIcon(R.mipmap.app_icon);//设置手机顶部上面的通知栏的小图标
        notificationBuilder.setContentTitle(getString(R.string.app_name));//设置标题
        notificationBuilder.setContentText("");
        notificationBuilder.setContentIntent(getMainPendingIntent());
        notificationBuilder.setWhen(System.currentTimeMillis());

        return notificationBuilder.build();
    }

    /**
     * 设置目标Activity，点击通知，打开启动页
     */
    private PendingIntent getMainPendingIntent() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(new ComponentName(getPackageName(), SplashActivity.class.getName()));
        // A launcher intent with RESET_TASK_IF_NEEDED brings an existing task forward rather than
        // stacking a new splash screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // Request code 0 with FLAG_UPDATE_CURRENT means each build reuses and updates the same
        // pending intent.
        return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Subscribe
    public void onEvent(WebSocketEvent event) {
        // The old socket is closed with code 1002 before a new one is opened, so at most one
        // socket is held in the field at a time.
        if (webSocket != null) {
            // 关闭 webSocket
            webSocket.close(1002, "切换身份");
            webSocket = null;
        }
        // initWebSocket reads the token again, so the new connection uses the current identity's
        // token.
        initWebSocket();
    }

    @Subscribe
    public void onEvent(CallStatusEvent event) {
        // Set before any command so the handler's isOnLine gate lets this side's own heartbeat
        // send through; unknown types only change this flag.
        isOnLine = true;
        switch (event.getType()) {
            case 1:
                LogUtil.e("心跳检测 --> 进入后台，通知对方心跳检测");
                // Type 1: this side went to the background and asks the peer to start checking on
                // it.
                uiHandler.sendMessage(uiHandler.obtainMessage(CHECK_CALL_STATUS, event.getUserId()));
                break;
            case 2:
                LogUtil.e("心跳检测 --> 进入前台，通知对方停止心跳检测");
                uiHandler.sendMessage(uiHandler.obtainMessage(STOP_CHECK_CALL_STATUS, event.getUserId()));
                break;
            case 3:
                LogUtil.e("语音呼出 --> 保持呼出状态");
                isCallOutCheck = true;
                // The first status save runs at once; further saves follow through
                // onIMSaveSuccess.
                uiHandler.sendMessage(uiHandler.obtainMessage(KEEP_CALL_OUT_STATUS, event.getUserId()));
                break;
            case 4:
                LogUtil.e("语音呼出 --> 结束语音呼出状态");
                isCallOutCheck = false;
                // Clearing the flag and the queue stops the save cycle before the status is
                // deleted through the presenter.
                uiHandler.removeMessages(KEEP_CALL_OUT_STATUS);
                mPresenter.delIMStatus(event.getUserId());
                break;
            case 5:
                // Type 5 stops incoming-status polling the same way onUserEnter does.
                isCalling = false;
                uiHandler.removeMessages(CHECK_CALL_IN_STATUS);
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mPresenter.detachView();
        // Passing null removes every queued poll and heartbeat, so no handler message fires
        // against a detached presenter.
        uiHandler.removeCallbacksAndMessages(null);
        V2TIMManager.getInstance().removeSimpleMsgListener(v2TIMSimpleMsgListener);
        LogUtils.e("销毁数据~~~~~~~~~~~~~~~~~~~");
        // mTRTCCalling is set only after a successful IM login, so the IM logout and unInitSDK run
        // only in that case.
        if (mTRTCCalling != null) {
            mTRTCCalling.removeDelegate(trtcCallingDelegate);
            mTRTCCalling.logout(null);
            V2TIMManager.getInstance().logout(null);
            V2TIMManager.getInstance().unInitSDK();
        }

        // Close code 1001 is sent here, unlike the 1002 used when switching identity.
        if (webSocket != null) {
            // 关闭 webSocket
            webSocket.close(1001, "关闭连接");
            webSocket = null;
        }
        // Unregistering last keeps event handling active until the rest of the teardown has run.
        EventBus.getDefault().unregister(this);
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is meant to be started, and any bindService call
        // ends in this exception.
        throw new UnsupportedOperationException("Not yet implemented");
    }
}

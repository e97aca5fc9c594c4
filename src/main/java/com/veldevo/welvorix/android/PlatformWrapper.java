/*
 * Connects the app's Java layers to a native networking and media core through one class. Its
 * constructor stores the instance in AppUtils as welvorixNative, crypter and executorFactory
 * before running native Initialize. Static methods fall into three groups. Factories wrap native
 * handles in Java task, socket and transmission objects. Drivers run those objects on Java threads
 * and executors. Event and query handlers look up the LinkcastLogic singleton and pass data to its
 * current RoomLogic, CallLogic, CompletionLogic or chat listener. On their normal paths, the
 * onQuery handlers that take a cQuery handle either answer it or delete it through
 * AppUtils.welvorixNative, and the instance methods reach the native declarations at the end,
 * adding null checks around the crypto calls.
 */
package com.veldevo.welvorix.android;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.res.AssetManager;

import app.chat.ChatEventHandler;
import call.control.CallManager;
import call.control.CallViewCallbacks;
import app.db.SqliteWrapper;
import app.melvovia.ExecutorGroup;
import app.melvovia.FinishMelvoViaTask;
import app.melvovia.FixedPoolExecutor;
import app.melvovia.HandShakeTask;
import app.melvovia.MelvoViaTask;
import app.melvovia.RelayHandShakeTask;
import app.melvovia.ScheduledPoolExecutor;
import app.core.callback.NetworkCreatedListener;
import core.callback.CallLogicListener;
import app.callback.ChatLogListener;
import app.callback.RoomListListener;
import app.callback.RoomListener;
import app.storage.Log;
import app.core.logic.CompletionLogic;
import core.net.LinkcastLogic;
import app.core.logic.SearchPhoneNumberUsersTask;
import app.stream.split.RequestImageInfo;
import app.welvorix.AnswerQueryTask;
import app.welvorix.CreateNetworkTask;
import app.welvorix.EnterMainNetworkTask;
import app.welvorix.EnterNetworkTask;
import app.welvorix.ExecutorFactory;
import app.welvorix.ExitNetworkTask;
import app.welvorix.ForceNoConnectTsdTask;
import app.welvorix.WelvorixNative;
import app.welvorix.WelvorixWrapper;
import app.welvorix.ListNetworksTask;
import app.welvorix.NetPollTask;
import app.welvorix.NetworkKey;
import app.welvorix.PacketPriority;
import app.welvorix.PacketReceivedTask;
import app.welvorix.PollTaskWrapper;
import app.welvorix.PollingCallTask;
import app.welvorix.PollingTask;
import app.welvorix.QueryTask;
import app.welvorix.RequestTsdTask;
import app.welvorix.SendNconnTask;
import app.welvorix.ForceTsdConnectTask;
import app.welvorix.TargetQueryTask;
import app.welvorix.TaskScheduler;
import app.welvorix.TimeoutTask;
import app.welvorix.TsdTask;
import app.welvorix.UdpExecutors;
import app.welvorix.UdpTransmission;
import app.welvorix.UpdateNetworkTask;
import app.welvorix.WorkerExecutor;
import crypto.text.Crypter;
import crypto.text.CrypterKeys;
import crypto.text.TextUtils2;
import app.welvorix.model.NetworkInfo;
import task.runner.model.PacketHeader;
import app.util.AppUtils;

import com.veldevo.welvorix.android.task.call.CallActivity;
import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.RoomData;
import com.veldevo.welvorix.core.builder.ApplicationBuildManager;
import com.veldevo.welvorix.core.data.ChatLogData;
import com.veldevo.welvorix.core.logic.CallLogic;
import com.veldevo.welvorix.core.logic.RoomLogic;
import com.veldevo.welvorix.core.logic.SearchPublicRoomLogic;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import jp.co.veldevo.welvorix.virtualsocket.DatagramUDPSocketWrapper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The bridge between the native welvorix core and Java. Static methods are called from native code
 * and hand work to Java executors or the app logic. Instance methods pass Java calls to native
 * code. Object arguments are the Java wrappers that the create methods returned, and long
 * arguments are native handles.
 */
public class PlatformWrapper implements Crypter, WelvorixNative, ExecutorFactory {

    public static final String TAG = "PlatformWrapper";

    static {
        // Runs once when the class is initialized, before any method here can reach native code.
        // If the library cannot be loaded, class initialization fails with UnsatisfiedLinkError
        // and later uses of the class fail as well.
        System.loadLibrary("main");
    }

    /**
     * The three AppUtils fields are set before Initialize runs. The static handlers in this class
     * call native code through AppUtils.welvorixNative, so they need a PlatformWrapper to have
     * been built first. Building a second instance points all three fields at the new one and
     * calls Initialize again.
     */
    public PlatformWrapper() {
        AppUtils.welvorixNative = this;
        AppUtils.crypter = this;
        AppUtils.executorFactory = this;
        Initialize();
    }

    /**
     * The welvorix object is the WelvorixWrapper that createWelvorix returned. Its scheduler must
     * be the ScheduledPoolExecutor built by createScheduledExecutorService, or the cast fails with
     * ClassCastException. The same rule holds for every other wrapper call that submits a task.
     */
    public static void answerQueryWelvorix(Object welvorix, long cQuery, String message, long userId) {
        // The query is not answered here. AnswerQueryTask receives the wrapper, query handle,
        // message and user id, and the scheduler decides when it runs.
        WelvorixWrapper wrapper = (WelvorixWrapper) welvorix;
        TaskScheduler scheduler = wrapper.scheduler;
        AnswerQueryTask task = new AnswerQueryTask(wrapper, cQuery, message, userId);
        ((ScheduledPoolExecutor) scheduler).execute(task);
    }

    /**
     * Cancelling here means waiting. The handshake, relay-handshake and finish threads are joined
     * in that order, and nothing here interrupts or signals them, so the caller blocks until each
     * started thread ends on its own. The native handle is only written to the log.
     */
    public static void cancelMelvoViaTask(Object melvoViaTask) {
        MelvoViaTask task = (MelvoViaTask) melvoViaTask;
        if (Log.isEnabled()) {
            Log.info("MelvoViaTaskWrapper",
                    AppUtils.newBuilderWith("cancel cMelvoViaTask:").append(task.nativeHandle).append(" start").toString());
        }
        try {
            // Each thread field is null until startMelvoViaTask creates it, so cancelling before
            // or during start skips the threads that do not exist yet.
            if (task.handShakeThread != null) {
                task.handShakeThread.join();
            }
            if (task.relayHandShakeThread != null) {
                task.relayHandShakeThread.join();
            }
            if (task.finishThread != null) {
                task.finishThread.join();
            }
        } catch (InterruptedException e) {
            // An interrupt ends the waiting early; threads not yet joined keep running, and the
            // end line is still logged afterwards.
            if (Log.isEnabled()) {
                Log.info(MelvoViaTask.class.getSimpleName(), "cancel: interrupted.");
            }
        }
        if (Log.isEnabled()) {
            Log.info("MelvoViaTaskWrapper",
                    AppUtils.newBuilderWith("cancel cMelvoViaTask:").append(task.nativeHandle).append(" end").toString());
        }
    }

    /**
     * The order matters. The receive thread is told to end, interrupted and joined first; only
     * then is closed set and the socket closed. Setting closed stops sendDatagramUDPSocket from
     * reporting further send errors for this socket to the native listener.
     */
    public static void closeDatagramUDPSocket(Object socketWrapper) {
        DatagramUDPSocketWrapper wrapper = (DatagramUDPSocketWrapper) socketWrapper;
        if (Log.isEnabled()) {
            Log.info("[DEBUG]", "DatagramUDPSocket close start.");
        }
        wrapper.receiveThread.setThreadEnd(true);
        wrapper.receiveThread.interrupt();
        try {
            // If the caller is interrupted during this join, the RuntimeException leaves closed
            // false and the socket open, and the end line is not logged.
            wrapper.receiveThread.join();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        wrapper.closed = true;
        wrapper.socket.close();
        if (Log.isEnabled()) {
            Log.info("[DEBUG]", "DatagramUDPSocket close end.");
        }
    }

    /**
     * Teardown runs in three phases. First stopped is set. Then all four threads are interrupted
     * and afterwards joined. Finally the five executors of the ExecutorGroup get shutdownNow,
     * followed by awaitTermination. Each await allows 10 seconds, so slow executors can hold the
     * caller for up to 5 × 10 = 50 seconds on top of the thread joins.
     */
    public static void closeUDPTransmission(Object udpTransmission) {
        UdpTransmission transmission = (UdpTransmission) udpTransmission;
        transmission.stopped = true;
        transmission.processThread0.interrupt();
        transmission.sendThread.interrupt();
        transmission.divideThread.interrupt();
        transmission.processThread1.interrupt();
        // An interrupt during these joins skips the joins still left, but the executor shutdown
        // below still runs.
        try {
            transmission.sendThread.join();
            transmission.processThread0.join();
            transmission.divideThread.join();
            transmission.processThread1.join();
        } catch (InterruptedException e) {
            // closing anyway
        }
        // The cast needs the ExecutorGroup built by setupExecutorsUDPTransmission. shutdownNow is
        // called on all five executors before any await, so none has to wait for an earlier one to
        // be told.
        ExecutorGroup executors = (ExecutorGroup) transmission.executors;
        executors.secondaryExecutor.shutdownNow();
        executors.primaryExecutor.shutdownNow();
        executors.tertiaryExecutor.shutdownNow();
        executors.extraExecutor.shutdownNow();
        executors.lazyExecutor.shutdownNow();
        // An interrupt while awaiting skips the remaining awaits; by then every executor has
        // already been told to shut down.
        try {
            executors.secondaryExecutor.awaitTermination(10L, TimeUnit.SECONDS);
            executors.primaryExecutor.awaitTermination(10L, TimeUnit.SECONDS);
            executors.tertiaryExecutor.awaitTermination(10L, TimeUnit.SECONDS);
            executors.extraExecutor.awaitTermination(10L, TimeUnit.SECONDS);
            executors.lazyExecutor.awaitTermination(10L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // closing anyway
        }
    }

    /**
     * Only wraps the native socket handle. Binding, buffer sizes and the receive thread are set up
     * later by startDatagramUDPSocket, and the error listener by setListenerDatagramUDPSocket.
     */
    public static Object createDatagramUDPSocket(long cSocket) {
        if (Log.isEnabled()) {
            Log.log("PlatformWrapper", "createDatagramUDPSocket");
        }
        return new DatagramUDPSocketWrapper(cSocket);
    }

    /**
     * Only wraps the handle. The handshake and finish threads are created in startMelvoViaTask, so
     * cancelMelvoViaTask called before that finds all three thread fields null.
     */
    public static Object createMelvoViaTask(long cMelvoViaTask) {
        return new MelvoViaTask(cMelvoViaTask);
    }

    /**
     * The three task arguments are cast to PollingTask, TimeoutTask and PollingCallTask. They must
     * be the objects returned by createPollingTask, createTimeoutTask and
     * createPollingTaskForCall; any other object throws ClassCastException, while null passes the
     * casts.
     */
    public static Object createWelvorix(long cWelvorix, Object pollingTask, Object timeoutTask,
                                        Object pollingTaskForCall) {
        return new WelvorixWrapper(cWelvorix, (PollingTask) pollingTask, (TimeoutTask) timeoutTask,
                (PollingCallTask) pollingTaskForCall);
    }

    /**
     * Wraps a net-poll handle; stopNetPollTask later casts this object back and shuts down its
     * scheduler.
     */
    public static Object createNetPollTask(long cNetPollTask) {
        return new NetPollTask(cNetPollTask);
    }

    /**
     * Pairs the native network handle with its type byte; scheduleSendNCONNetwork casts its
     * network argument back to NetworkKey.
     */
    public static Object createNetwork(long cNetwork, byte type) {
        return new NetworkKey(cNetwork, type);
    }

    /**
     * The message and isLocal flag travel unchanged inside CreateNetworkTask. The instance method
     * createNetworkWelvorix(long, String, boolean) is a separate path that calls native code
     * directly.
     */
    public static void createNetworkWelvorix(Object welvorix, String msg, boolean isLocal) {
        WelvorixWrapper wrapper = (WelvorixWrapper) welvorix;
        TaskScheduler scheduler = wrapper.scheduler;
        CreateNetworkTask task = new CreateNetworkTask(wrapper, msg, isLocal);
        ((ScheduledPoolExecutor) scheduler).execute(task);
    }

    /**
     * Wraps a poll-task handle. startPollWelvorix does not use this object; it takes the raw
     * handle and builds its own WelvorixWrapper.PollTask.
     */
    public static Object createPollTask(long cPollTask) {
        return new PollTaskWrapper(cPollTask);
    }

    /**
     * The returned PollingTask is meant as the pollingTask argument of createWelvorix, which casts
     * it back.
     */
    public static Object createPollingTask(long cPollingTask) {
        return new PollingTask(cPollingTask);
    }

    public static Object createPollingTaskForCall(long cPollingTask) {
        return new PollingCallTask(cPollingTask);
    }

    /**
     * The returned TimeoutTask is meant as the timeoutTask argument of createWelvorix.
     */
    public static Object createTimeoutTask(long cTimeoutTask) {
        return new TimeoutTask(cTimeoutTask);
    }

    public static Object createTsdTask(long cTsdTask) {
        return new TsdTask(cTsdTask);
    }

    /**
     * Wraps the handle without starting anything. startUDPTransmission starts the four threads; a
     * Java Thread can be started once, so a second start call throws IllegalThreadStateException.
     */
    public static Object createUDPTransmission(long cUDPTransmission) {
        return new UdpTransmission(cUDPTransmission);
    }

    /**
     * This static overload queues the entry on the wrapper's scheduler.
     * onGetMainNetListWelvorixLogic calls the instance overload instead, which takes the raw
     * handle and calls native code on the current thread.
     */
    public static void enterMainNetworkWelvorix(Object welvorix, boolean force, String networkKey) {
        WelvorixWrapper wrapper = (WelvorixWrapper) welvorix;
        TaskScheduler scheduler = wrapper.scheduler;
        EnterMainNetworkTask task = new EnterMainNetworkTask(wrapper, force, networkKey);
        ((ScheduledPoolExecutor) scheduler).execute(task);
    }

    /**
     * EnterNetworkTask carries only the wrapper. The instance enterNetworkWelvorix, with its user
     * id and force, cluster and relay flags, is a separate direct native call.
     */
    public static void enterNetworkWelvorix(Object welvorix) {
        WelvorixWrapper wrapper = (WelvorixWrapper) welvorix;
        TaskScheduler scheduler = wrapper.scheduler;
        EnterNetworkTask task = new EnterNetworkTask(wrapper);
        ((ScheduledPoolExecutor) scheduler).execute(task);
    }

    /**
     * The priority flag picks the executor: true sends the PacketReceivedTask to extraExecutor,
     * false sends it to lazyExecutor.
     */
    public static void executePacketReceiveProcessUDPTransmission(Object udpTransmission, long cPacketV1,
                                                                  boolean priority) {
        UdpTransmission transmission = (UdpTransmission) udpTransmission;
        PacketReceivedTask task = new PacketReceivedTask(transmission, cPacketV1);
        if (priority) {
            ((ExecutorGroup) transmission.executors).extraExecutor.execute(task);
        } else {
            ((ExecutorGroup) transmission.executors).lazyExecutor.execute(task);
        }
    }

    /**
     * threadNo indexes the ExecutorGroup executors array, so it must be between 0 and the array
     * length minus one, or ArrayIndexOutOfBoundsException is thrown. PacketV1Task is an inner
     * class created through transmission.new, so each task is bound to this transmission.
     */
    public static void executeProcessUDPTransmission(Object udpTransmission, long cPacketV1, int threadNo,
                                                     boolean onRetrying) {
        UdpTransmission transmission = (UdpTransmission) udpTransmission;
        UdpExecutors executors = transmission.executors;
        UdpTransmission.PacketV1Task task = transmission.new PacketV1Task(cPacketV1, onRetrying);
        ((ExecutorGroup) executors).executors[threadNo].execute(task);
    }

    /**
     * Queues the exit with a network id and type. The instance exitNetworkWelvorix(long, long)
     * instead passes a user id straight to native code.
     */
    public static void exitNetworkWelvorix(Object welvorix, long networkId, byte type) {
        WelvorixWrapper wrapper = (WelvorixWrapper) welvorix;
        TaskScheduler scheduler = wrapper.scheduler;
        ExitNetworkTask task = new ExitNetworkTask(wrapper, networkId, type);
        ((ScheduledPoolExecutor) scheduler).execute(task);
    }

    public static void forceNoConnectTsdWelvorix(Object welvorix) {
        WelvorixWrapper wrapper = (WelvorixWrapper) welvorix;
        TaskScheduler scheduler = wrapper.scheduler;
        ForceNoConnectTsdTask task = new ForceNoConnectTsdTask(wrapper);
        ((ScheduledPoolExecutor) scheduler).execute(task);
    }

    public static void listNetworksWelvorix(Object welvorix) {
        WelvorixWrapper wrapper = (WelvorixWrapper) welvorix;
        TaskScheduler scheduler = wrapper.scheduler;
        ListNetworksTask task = new ListNetworksTask(wrapper);
        ((ScheduledPoolExecutor) scheduler).execute(task);
    }

    /**
     * Writes a debug line with the peer id when logging is on; no room, search or call state is
     * changed here.
     */
    public static void onConnectionTimeoutWelvorixLogic(long peerId) {
        LinkcastLogic.getInstance();
        if (Log.isEnabled()) {
            Log.debug("LinkcastLogic", "Peer disconnected: " + peerId);
        }
    }

    /**
     * Cast finish is reported only when a room is current and its network id equals networkId;
     * exits from other networks change nothing here.
     */
    public static void onExitWelvorixLogic(long networkId, long userId) {
        RoomLogic roomLogic = LinkcastLogic.getInstance().getCurrentRoomLogic();
        if (roomLogic != null && roomLogic.getNetworkId() == networkId) {
            roomLogic.onCastFinish(userId);
        }
    }

    /**
     * Collects main-network ids and steps through mainNetworkKeys one key per callback. With three
     * keys and mainNetworkIndex 0, nextIndex is 1, so the index becomes 1 and key 1 is entered
     * with force true. When the index reaches 2, nextIndex 3 is not below the size, so the walk
     * ends. If no ids were collected by then, an empty room list is reported for a running search
     * and searching stops; otherwise searchNext takes over.
     */
    public static void onGetMainNetListWelvorixLogic(long[] networkIds, int count) {
        LinkcastLogic logic = LinkcastLogic.getInstance();
        if (networkIds != null && networkIds.length > 0) {
            // Ids are appended and never cleared here, so they build up over every call of one
            // walk.
            for (long networkId : networkIds) {
                logic.mainNetworkIds.add(Long.valueOf(networkId));
            }
        }
        int size = logic.mainNetworkKeys.size();
        int nextIndex = logic.mainNetworkIndex + 1;
        if (size > nextIndex) {
            long cWelvorix = logic.welvorixHandle;
            // A zero handle means there is no native welvorix to call, so the chain stops
            // silently. In that case neither the search finish nor searchNext runs.
            if (cWelvorix != 0L) {
                // try the next main network
                WelvorixNative welvorixNative = AppUtils.welvorixNative;
                List<String> keys = logic.mainNetworkKeys;
                // The index is advanced before the native call, so the next call of this method
                // continues after the key entered now.
                logic.mainNetworkIndex = nextIndex;
                welvorixNative.enterMainNetworkWelvorix(cWelvorix, true, keys.get(nextIndex));
            }
        } else if (logic.mainNetworkIds.isEmpty()) {
            SearchPublicRoomLogic searchLogic = logic.searchPublicRoomLogic;
            RoomListListener listener = searchLogic.listener;
            if (listener != null && searchLogic.searching) {
                // onRoomListEmpty is called only if a search is still marked running. This avoids
                // reporting a finish for a search that was already stopped.
                listener.onRoomListEmpty();
            }
            logic.stopSearching();
        } else {
            // searchIndex is reset to -1 before searchNext is called, and the collected ids stay
            // in mainNetworkIds.
            logic.searchIndex = -1;
            logic.searchPublicRoomLogic.searchNext();
        }
    }

    public static void onLoginedWelvorixLogic() {
        LinkcastLogic.getInstance().onLogined();
    }

    /**
     * There is no network id here, so no ignored-network check runs, and markPeerActive gets true.
     * A LOW packet is dropped before any marking unless the room accepts low priority; with a
     * current room, other priorities always pass. The size handed on is message.length. The peer
     * is marked active even when no listener is set.
     */
    public static void onMyPacketAudioWelvorixLogic(long userId, byte mediaType, int length, byte[] message,
                                                    byte packetType, int retryCount, int reliableCount,
                                                    byte priority) {
        RoomLogic roomLogic = LinkcastLogic.getInstance().getCurrentRoomLogic();
        if (roomLogic != null && (priority != PacketPriority.LOW || roomLogic.acceptLowPriority)) {
            roomLogic.markPeerActive(userId, mediaType, true);
            int size = message.length;
            PacketHeader info = new PacketHeader(packetType, retryCount, reliableCount, priority);
            RoomListener listener = roomLogic.roomListener;
            if (listener != null) {
                listener.onPacketReceived(userId, mediaType, size, message, info);
            }
        }
    }

    /**
     * Same filter as the audio variant, but the sender is marked through markHeroActive and the
     * data reaches the listener's onChatReceived instead of onPacketReceived.
     */
    public static void onMyPacketHeroAudioWelvorixLogic(long userId, byte mediaType, int length, byte[] message,
                                                        byte packetType, int retryCount, int reliableCount,
                                                        byte priority) {
        RoomLogic roomLogic = LinkcastLogic.getInstance().getCurrentRoomLogic();
        if (roomLogic != null && (priority != PacketPriority.LOW || roomLogic.acceptLowPriority)) {
            roomLogic.markHeroActive(userId, mediaType, true);
            int size = message.length;
            PacketHeader info = new PacketHeader(packetType, retryCount, reliableCount, priority);
            RoomListener listener = roomLogic.roomListener;
            if (listener != null) {
                listener.onChatReceived(userId, mediaType, size, message, info);
            }
        }
    }

    /**
     * Video packets have no LOW filter. The PacketHeader is built from frameType and partIndex in
     * place of retry and reliable counts, and onHeroVideo is called on the room whether or not a
     * listener exists.
     */
    public static void onMyPacketHeroVideoWelvorixLogic(long userId, byte mediaType, int length, byte[] message,
                                                        byte packetType, byte frameType, byte partIndex,
                                                        byte priority) {
        RoomLogic roomLogic = LinkcastLogic.getInstance().getCurrentRoomLogic();
        if (roomLogic != null) {
            roomLogic.markHeroActive(userId, mediaType, true);
            roomLogic.onHeroVideo(userId, mediaType, message.length, message,
                    new PacketHeader(packetType, frameType, partIndex, priority));
        }
    }

    /**
     * Same flow as the hero video variant, but through markPeerActive and onVideo, with true as
     * the marker flag.
     */
    public static void onMyPacketVideoWelvorixLogic(long userId, byte mediaType, int length, byte[] message,
                                                    byte packetType, byte frameType, byte partIndex,
                                                    byte priority) {
        RoomLogic roomLogic = LinkcastLogic.getInstance().getCurrentRoomLogic();
        if (roomLogic != null) {
            roomLogic.markPeerActive(userId, mediaType, true);
            roomLogic.onVideo(userId, mediaType, message.length, message,
                    new PacketHeader(packetType, frameType, partIndex, priority));
        }
    }

    /**
     * The pending networkCreateTimer is cancelled and cleared before the network is stored under
     * the "SUB" label and its id is added to subNetworkIds. networkCreatedListener is one-shot: it
     * is called once and then cleared, so a later created event reaches no listener until a new
     * one is set.
     */
    public static void onNetworkCreatedWelvorixLogic(long networkId) {
        LinkcastLogic logic = LinkcastLogic.getInstance();
        if (Log.isEnabled()) {
            Log.debug("LinkcastLogic", "Network created: " + networkId);
        }
        Timer timer = logic.networkCreateTimer;
        if (timer != null) {
            timer.cancel();
            logic.networkCreateTimer = null;
        }
        logic.networks.put(networkId, new NetworkInfo(networkId, "SUB", true));
        logic.subNetworkIds.add(Long.valueOf(networkId));
        NetworkCreatedListener listener = logic.networkCreatedListener;
        if (listener != null) {
            listener.onNetworkCreated(networkId);
            logic.networkCreatedListener = null;
        }
    }

    public static void onNetworkListReceivedWelvorixLogic() {
        LinkcastLogic.getInstance();
    }

    public static void onNetworkUpdatedWelvorixLogic(long networkId) {
        LinkcastLogic.getInstance();
    }

    /**
     * The network id is checked against ignored networks first. After that the flow matches
     * onMyPacketAudioWelvorixLogic, except that markPeerActive gets false.
     */
    public static void onPacketAudioWelvorixLogic(long netId, long userId, byte mediaType, int length,
                                                  byte[] message, byte packetType, int retryCount,
                                                  int reliableCount, byte priority) {
        LinkcastLogic logic = LinkcastLogic.getInstance();
        if (!logic.isIgnoredNetwork(netId)) {
            RoomLogic roomLogic = logic.getCurrentRoomLogic();
            if (roomLogic != null && (priority != PacketPriority.LOW || roomLogic.acceptLowPriority)) {
                roomLogic.markPeerActive(userId, mediaType, false);
                int size = message.length;
                PacketHeader info = new PacketHeader(packetType, retryCount, reliableCount, priority);
                RoomListener listener = roomLogic.roomListener;
                if (listener != null) {
                    listener.onPacketReceived(userId, mediaType, size, message, info);
                }
            }
        }
    }

    /**
     * A parsed post goes to the chat listener and is marked received in both branches. Only when
     * the current room has the post's room id is it also added to the room log; in that case its
     * image is requested, with false as the second argument, if RoomLogic.needsImageRequest says
     * so. A body that analyzePostBody cannot parse is logged and dropped. The chat listener must
     * be a ChatEventHandler, or the cast throws.
     */
    public static void onPacketCompletionWelvorixLogic(String body) {
        LinkcastLogic logic = LinkcastLogic.getInstance();
        Log.log("[\u88dc\u5b8c]LinkcastLogic.onPacketCompletion body:" + body);
        ChatLogData data = LinkcastLogic.analyzePostBody(body);
        if (data == null) {
            Log.log("[\u88dc\u5b8c]LinkcastLogic.onPacketCompletion analyzePostBody failure. return.");
        } else {
            RoomLogic roomLogic = logic.getCurrentRoomLogic();
            ArrayList<ChatLogData> list = new ArrayList<>();
            list.add(data);
            if (roomLogic != null && roomLogic.getRoomId() == data.getRoomId()) {
                roomLogic.addChatLogs(list);
                ChatLogListener listener = logic.chatLogListener;
                if (listener != null) {
                    ((ChatEventHandler) listener).onChatLogsReceived(list);
                }
                logic.completionLogic.markReceived(data.getRoomId(), data.getPostId());
                if (RoomLogic.needsImageRequest(data)) {
                    roomLogic.requestImage(new RequestImageInfo(data.getRoomId(), data.getPostId(), data.getPostBy(),
                            LinkcastLogic.toImageType(data.getPostType())), false);
                }
            } else {
                ChatLogListener listener = logic.chatLogListener;
                if (listener != null) {
                    ((ChatEventHandler) listener).onChatLogsReceived(list);
                }
                logic.completionLogic.markReceived(data.getRoomId(), data.getPostId());
            }
        }
    }

    /**
     * The contact post is stored with addChatLog only when a room listener exists; with no
     * listener it is neither stored nor shown.
     */
    public static void onPacketContactWelvorixLogic(long netId, String body) {
        LinkcastLogic logic = LinkcastLogic.getInstance();
        if (!logic.isIgnoredNetwork(netId)) {
            ChatLogData data = LinkcastLogic.analyzePostBody(body);
            if (data != null) {
                RoomLogic roomLogic = logic.getCurrentRoomLogic();
                if (roomLogic != null && roomLogic.roomListener != null) {
                    roomLogic.addChatLog(data);
                    roomLogic.roomListener.onChatLogLoaded(data);
                }
            }
        }
    }

    /**
     * The deletion reaches only the listener; the room's own chat log is not changed here.
     */
    public static void onPacketDeleteWelvorixLogic(long netId, String body) {
        LinkcastLogic logic = LinkcastLogic.getInstance();
        if (!logic.isIgnoredNetwork(netId)) {
            ChatLogData data = LinkcastLogic.analyzePostBody(body);
            if (data != null) {
                RoomLogic roomLogic = logic.getCurrentRoomLogic();
                if (roomLogic != null) {
                    RoomListener listener = roomLogic.roomListener;
                    if (listener != null) {
                        listener.deleteChatLog(data);
                    }
                }
            }
        }
    }

    /**
     * Hands type, room, user, post, data and hash to CompletionLogic.onPacketFileData. No
     * ignored-network check applies, since no network id arrives.
     */
    public static void onPacketFileDataWelvorixLogic(byte type, long roomId, long userId, int postId, byte[] data,
                                                     int dataLength, byte[] hash, int hashLength) {
        LinkcastLogic.getInstance().completionLogic.onPacketFileData(type, roomId, userId, postId, data, hash);
    }

    /**
     * A listener must exist, although the call goes to RoomLogic.onPacketFile rather than to the
     * listener.
     */
    public static void onPacketFileWelvorixLogic(long netId, String body) {
        LinkcastLogic logic = LinkcastLogic.getInstance();
        if (!logic.isIgnoredNetwork(netId)) {
            ChatLogData data = LinkcastLogic.analyzePostBody(body);
            if (data != null) {
                RoomLogic roomLogic = logic.getCurrentRoomLogic();
                if (roomLogic != null && roomLogic.roomListener != null) {
                    roomLogic.onPacketFile(data);
                }
            }
        }
    }

    public static void onPacketHeroAudioWelvorixLogic(long netId, long userId, byte mediaType, int length,
                                                      byte[] message, byte packetType, int retryCount,
                                                      int reliableCount, byte priority) {
        LinkcastLogic logic = LinkcastLogic.getInstance();
        if (!logic.isIgnoredNetwork(netId)) {
            RoomLogic roomLogic = logic.getCurrentRoomLogic();
            if (roomLogic != null && (priority != PacketPriority.LOW || roomLogic.acceptLowPriority)) {
                roomLogic.markHeroActive(userId, mediaType, false);
                int size = message.length;
                PacketHeader info = new PacketHeader(packetType, retryCount, reliableCount, priority);
                RoomListener listener = roomLogic.roomListener;
                if (listener != null) {
                    listener.onChatReceived(userId, mediaType, size, message, info);
                }
            }
        }
    }

    public static void onPacketHeroVideoWelvorixLogic(long netId, long userId, byte mediaType, int length,
                                                      byte[] message, byte packetType, byte frameType,
                                                      byte partIndex, byte priority) {
        LinkcastLogic logic = LinkcastLogic.getInstance();
        if (!logic.isIgnoredNetwork(netId)) {
            RoomLogic roomLogic = logic.getCurrentRoomLogic();
            if (roomLogic != null) {
                roomLogic.markHeroActive(userId, mediaType, false);
                roomLogic.onHeroVideo(userId, mediaType, message.length, message,
                        new PacketHeader(packetType, frameType, partIndex, priority));
            }
        }
    }

    /**
     * Same hand-off as the file-data handler, into CompletionLogic.onPacketImageData.
     */
    public static void onPacketImageDataWelvorixLogic(byte type, long roomId, long userId, int postId, byte[] data,
                                                      int dataLength, byte[] hash, int hashLength) {
        LinkcastLogic.getInstance().completionLogic.onPacketImageData(type, roomId, userId, postId, data, hash);
    }

    /**
     * A listener must exist, although the call goes to RoomLogic.onPacketImage.
     */
    public static void onPacketImageWelvorixLogic(long netId, String body) {
        LinkcastLogic logic = LinkcastLogic.getInstance();
        if (!logic.isIgnoredNetwork(netId)) {
            ChatLogData data = LinkcastLogic.analyzePostBody(body);
            if (data != null) {
                RoomLogic roomLogic = logic.getCurrentRoomLogic();
                if (roomLogic != null && roomLogic.roomListener != null) {
                    roomLogic.onPacketImage(data);
                }
            }
        }
    }

    /**
     * A location post is stored and then reported through onChatLogEdited, not onChatLogLoaded.
     */
    public static void onPacketLocationMapWelvorixLogic(long netId, String body) {
        LinkcastLogic logic = LinkcastLogic.getInstance();
        if (!logic.isIgnoredNetwork(netId)) {
            ChatLogData data = LinkcastLogic.analyzePostBody(body);
            if (data != null) {
                RoomLogic roomLogic = logic.getCurrentRoomLogic();
                if (roomLogic != null && roomLogic.roomListener != null) {
                    roomLogic.addChatLog(data);
                    roomLogic.roomListener.onChatLogEdited(data);
                }
            }
        }
    }

    /**
     * Unlike the sibling post handlers, this one skips the ignored-network check and passes netId
     * on. post_ids is a comma list. "3,,7" yields the set {3, 7}, because empty parts are skipped,
     * and "" yields an empty set that is still forwarded. A part that is not a number, a missing
     * key or a bad body lands in the catch, and nothing is forwarded.
     */
    public static void onPacketNonPossessionWelvorixLogic(long netId, String body) {
        LinkcastLogic logic = LinkcastLogic.getInstance();
        try {
            JSONObject object = new JSONObject(AppUtils.decodeBody(body));
            long roomId = object.getLong("room_id");
            String[] postIds = object.getString("post_ids").split(",");
            HashSet<Integer> set = new HashSet<>();
            for (String postId : postIds) {
                if (!postId.isEmpty()) {
                    set.add(Integer.parseInt(postId));
                }
            }
            logic.completionLogic.onPacketNonPossession(roomId, netId, set);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every answer reaches the listener as stashed first. For answers posted by this user, a
     * pending key is also removed. The key is the room id, an underscore, and the number before
     * the first underscore of the content: room 42 with content "15_2" removes "42_15". A content
     * whose prefix is not a number leaves the keys untouched.
     */
    public static void onPacketQuestionnaireAnswerWelvorixLogic(long netId, String body) {
        LinkcastLogic logic = LinkcastLogic.getInstance();
        if (!logic.isIgnoredNetwork(netId)) {
            ChatLogData data = LinkcastLogic.analyzePostBody(body);
            if (data != null) {
                RoomLogic roomLogic = logic.getCurrentRoomLogic();
                if (roomLogic != null) {
                    RoomListener listener = roomLogic.roomListener;
                    if (listener != null) {
                        listener.onChatLogStashed(data);
                        if (data.getPostBy() == MainUserData.getInstance().userId) {
                            try {
                                int questionnaireId = Integer.parseInt(data.getPostContent().split("_")[0]);
                                String key = data.getRoomId() + "_" + questionnaireId;
                                roomLogic.pendingQuestionnaireKeys.remove(key);
                            } catch (NumberFormatException e) {
                                // not a questionnaire answer of ours
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Questionnaire posts reach the listener as loaded; the room log is not changed here.
     */
    public static void onPacketQuestionnaireWelvorixLogic(long netId, String body) {
        LinkcastLogic logic = LinkcastLogic.getInstance();
        if (!logic.isIgnoredNetwork(netId)) {
            ChatLogData data = LinkcastLogic.analyzePostBody(body);
            if (data != null) {
                RoomLogic roomLogic = logic.getCurrentRoomLogic();
                if (roomLogic != null) {
                    RoomListener listener = roomLogic.roomListener;
                    if (listener != null) {
                        listener.onChatLogLoaded(data);
                    }
                }
            }
        }
    }

    /**
     * The room and post ids come from the JSON body, not from the current room, and go to the
     * listener unchecked. Any failure while decoding or parsing is printed and the notice is
     * dropped.
     */
    public static void onPacketReadWelvorixLogic(long netId, String body) {
        LinkcastLogic logic = LinkcastLogic.getInstance();
        if (!logic.isIgnoredNetwork(netId)) {
            RoomLogic roomLogic = logic.getCurrentRoomLogic();
            if (roomLogic != null && roomLogic.roomListener != null) {
                try {
                    JSONObject object = new JSONObject(AppUtils.decodeBody(body));
                    long roomId = object.getLong("room_id");
                    int postId = object.getInt("post_id");
                    roomLogic.roomListener.onReadPacketReceived(roomId, postId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * entryCount is raised even when no listener is set. With entryCount 2 it becomes 3, and
     * setSpeakerLevel(3) is called.
     */
    public static void onPacketRoomEntryWelvorixLogic(long netId) {
        LinkcastLogic logic = LinkcastLogic.getInstance();
        if (!logic.isIgnoredNetwork(netId)) {
            RoomLogic roomLogic = logic.getCurrentRoomLogic();
            if (roomLogic != null) {
                int entryCount = ++roomLogic.entryCount;
                RoomListener listener = roomLogic.roomListener;
                if (listener != null) {
                    listener.setSpeakerLevel(entryCount);
                }
            }
        }
    }

    /**
     * Runs only with a current room that has a listener and room data. update_db is read from the
     * post content JSON; if it is missing or the content is not JSON, the RuntimeException leaves
     * this handler and onChatLogCached is not called. The room is reloaded only for posts from
     * other users with update_db true.
     */
    public static void onPacketSettingWelvorixLogic(long netId, String body) {
        LinkcastLogic logic = LinkcastLogic.getInstance();
        if (!logic.isIgnoredNetwork(netId)) {
            ChatLogData data = LinkcastLogic.analyzePostBody(body);
            if (data != null) {
                RoomLogic roomLogic = logic.getCurrentRoomLogic();
                if (roomLogic != null && roomLogic.roomListener != null && roomLogic.roomData != null) {
                    boolean updateDb;
                    try {
                        updateDb = new JSONObject(data.getPostContent()).getBoolean("update_db");
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                    if (data.getPostBy() != MainUserData.getInstance().userId && updateDb) {
                        roomLogic.reloadRoom();
                    }
                    roomLogic.roomListener.onChatLogCached(data);
                }
            }
        }
    }

    /**
     * A stamp post is stored and then passed to onStampPacketReceived, both only while a listener
     * exists.
     */
    public static void onPacketStampWelvorixLogic(long netId, String body) {
        LinkcastLogic logic = LinkcastLogic.getInstance();
        if (!logic.isIgnoredNetwork(netId)) {
            ChatLogData data = LinkcastLogic.analyzePostBody(body);
            if (data != null) {
                RoomLogic roomLogic = logic.getCurrentRoomLogic();
                if (roomLogic != null && roomLogic.roomListener != null) {
                    roomLogic.addChatLog(data);
                    roomLogic.roomListener.onStampPacketReceived(data);
                }
            }
        }
    }

    /**
     * Logs netId and body before any filtering, then hands the post to RoomLogic.onPacketText
     * without checking for a listener.
     */
    public static void onPacketTextWelvorixLogic(long netId, String body) {
        LinkcastLogic logic = LinkcastLogic.getInstance();
        Log.log("LinkcastLogic.onPacketText netId:" + netId + " body:" + body);
        if (!logic.isIgnoredNetwork(netId)) {
            ChatLogData data = LinkcastLogic.analyzePostBody(body);
            if (data != null) {
                RoomLogic roomLogic = logic.getCurrentRoomLogic();
                if (roomLogic != null) {
                    roomLogic.onPacketText(data);
                }
            }
        }
    }

    /**
     * Transfer posts reach the listener as onChatLogUpdated; the room log itself is not changed
     * here.
     */
    public static void onPacketTransferWelvorixLogic(long netId, String body) {
        LinkcastLogic logic = LinkcastLogic.getInstance();
        if (!logic.isIgnoredNetwork(netId)) {
            ChatLogData data = LinkcastLogic.analyzePostBody(body);
            if (data != null) {
                RoomLogic roomLogic = logic.getCurrentRoomLogic();
                if (roomLogic != null) {
                    RoomListener listener = roomLogic.roomListener;
                    if (listener != null) {
                        listener.onChatLogUpdated(data);
                    }
                }
            }
        }
    }

    public static void onPacketVideoWelvorixLogic(long netId, long userId, byte mediaType, int length,
                                                  byte[] message, byte packetType, byte frameType,
                                                  byte partIndex, byte priority) {
        LinkcastLogic logic = LinkcastLogic.getInstance();
        if (!logic.isIgnoredNetwork(netId)) {
            RoomLogic roomLogic = logic.getCurrentRoomLogic();
            if (roomLogic != null) {
                roomLogic.markPeerActive(userId, mediaType, false);
                roomLogic.onVideo(userId, mediaType, message.length, message,
                        new PacketHeader(packetType, frameType, partIndex, priority));
            }
        }
    }

    /**
     * Passes netId and the raw body to LinkcastLogic.onPacketVote; this method does no parsing and
     * no ignored-network check.
     */
    public static void onPacketVoteWelvorixLogic(long netId, String body) {
        LinkcastLogic.getInstance().onPacketVote(netId, body);
    }

    /**
     * Three independent checks run in order, and none excludes another. A peer in the searched
     * network stops the search and reports searchNetworkId as found, with stopSearching running
     * first. Type 1 notifies CompletionLogic. Type 2, with a call whose room uses this network,
     * shows the ringing state. callWindow must be a CallManager, or the cast throws.
     */
    public static void onPeerAddedWelvorixLogic(long peerId, long networkId, byte type) {
        LinkcastLogic logic = LinkcastLogic.getInstance();
        if (Log.isEnabled()) {
            Log.debug("LinkcastLogic",
                    AppUtils.newBuilderLongStr("Peer added:", peerId, " to network ").append(networkId).toString());
        }
        if (networkId == logic.searchNetworkId) {
            logic.stopSearching();
            logic.searchPublicRoomLogic.onNetworkFound(logic.searchNetworkId);
        }
        if (type == 1) {
            logic.completionLogic.onPeerAdded(networkId);
        }
        if (type == 2) {
            CallLogic callLogic = logic.callLogic;
            if (callLogic != null) {
                RoomLogic roomLogic = callLogic.roomLogic;
                if (roomLogic != null && roomLogic.getNetworkId() == networkId) {
                    CallLogicListener listener = callLogic.callWindow;
                    if (listener != null) {
                        CallViewCallbacks callView = ((CallManager) listener).viewCallbacks;
                        if (callView != null) {
                            callView.showRingingState();
                        }
                    }
                    // lastPacketTime is refreshed only when the peer joins the network of the
                    // current call room.
                    callLogic.lastPacketTime = System.currentTimeMillis();
                }
            }
        }
    }

    /**
     * Writes a debug line with the peer id when logging is on; nothing else happens.
     */
    public static void onPeerConnectedWelvorixLogic(long peerId) {
        LinkcastLogic.getInstance();
        if (Log.isEnabled()) {
            Log.debug("LinkcastLogic", "Peer connected:" + peerId);
        }
    }

    /**
     * Only type 2 on the network of the current call room does anything. If no call is in progress
     * yet, the ActivityManager is fetched and cached on first need, and CallActivity is started
     * from the application when no view callbacks are registered. viewCallbacks is read again
     * after that launch, and showConnecting runs only if it is set at that moment. lastPacketTime
     * is refreshed whenever the room matches, even with no call window.
     */
    public static void onPollWelvorixLogic(long peerId, long networkId, byte type) {
        CallLogic callLogic = LinkcastLogic.getInstance().callLogic;
        if (callLogic != null && type == 2) {
            RoomLogic roomLogic = callLogic.roomLogic;
            if (roomLogic != null && roomLogic.getNetworkId() == networkId) {
                CallLogicListener listener = callLogic.callWindow;
                if (listener != null) {
                    CallManager callManager = (CallManager) listener;
                    CallLogic managerCallLogic = callManager.callLogic;
                    if (managerCallLogic != null) {
                        if (!managerCallLogic.isInCall()) {
                            if (callManager.activityManager == null) {
                                callManager.activityManager =
                                        (ActivityManager) BaseApplication.instance.getSystemService("activity");
                            }
                            if (callManager.viewCallbacks == null) {
                                Intent intent = new Intent(BaseApplication.instance, CallActivity.class);
                                intent.setFlags(268435456);
                                BaseApplication.instance.startActivity(intent);
                            }
                        }
                        CallViewCallbacks callView = callManager.viewCallbacks;
                        if (callView != null) {
                            callView.showConnecting();
                        }
                    }
                }
                callLogic.lastPacketTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * A positive castNetworkId is the answer. With no current room the value is 0, and 0 or any
     * negative value deletes the query instead.
     */
    public static void onQueryCastCheckWelvorixLogic(long cQuery) {
        RoomLogic roomLogic = LinkcastLogic.getInstance().getCurrentRoomLogic();
        long castNetworkId;
        if (roomLogic == null) {
            castNetworkId = 0L;
        } else {
            castNetworkId = roomLogic.castNetworkId;
        }
        if (castNetworkId > 0L) {
            AppUtils.welvorixNative.answerQueryCastCheckWelvorixLogic(cQuery, castNetworkId);
        } else {
            AppUtils.welvorixNative.deleteQuery(cQuery);
        }
    }

    /**
     * The finish goes to whatever room is current; no room or network id is compared here.
     */
    public static void onQueryCastFinishWelvorixLogic(long userId) {
        RoomLogic roomLogic = LinkcastLogic.getInstance().getCurrentRoomLogic();
        if (roomLogic != null) {
            roomLogic.onCastFinish(userId);
        }
    }

    /**
     * Gathers the requested posts and splits them into found and missing. Logs come from the room
     * listener first. Only if that gives none and a chat listener exists are they read from
     * SQLite, so partial results are not filled up from the database. Example: a request for [5,
     * 6, 7] with 5 and 7 found leaves {6} missing; completion data goes out for 6, and the answer
     * carries logs 5 and 7 with ids [5, 7]. A JSON error prints and deletes the query.
     */
    public static void onQueryChatLogRequestWelvorixLogic(long cQuery, long roomId, String postIdsJson,
                                                          long networkId) {
        LinkcastLogic logic = LinkcastLogic.getInstance();
        Log.log(AppUtils.newBuilderLongStr("[\u88dc\u5b8c]LinkcastLogic.onQueryChatLogRequest roomId:",
                roomId, " roomId:").append(roomId).append(" networkId:").append(networkId).toString());
        RoomLogic roomLogic = logic.getCurrentRoomLogic();
        try {
            JSONArray array = new JSONArray(postIdsJson);
            ArrayList<Integer> postIds = new ArrayList<>();
            int length = array.length();
            for (int i = 0; i < length; i++) {
                postIds.add(Integer.valueOf(array.getInt(i)));
            }
            ArrayList<ChatLogData> chatLogs;
            // The room listener is asked even when the current room differs from roomId; the
            // requested room id is passed to getChatLogsByIds.
            if (roomLogic == null) {
                chatLogs = new ArrayList<>();
            } else {
                RoomListener listener = roomLogic.roomListener;
                if (listener == null) {
                    chatLogs = new ArrayList<>();
                } else {
                    chatLogs = listener.getChatLogsByIds(roomId, postIds);
                }
            }
            if (chatLogs.isEmpty() && logic.chatLogListener != null) {
                ChatEventHandler handler = (ChatEventHandler) logic.chatLogListener;
                chatLogs = SqliteWrapper.getInstance().getChatLogsByPostIds(handler.getContext(), roomId, postIds);
            }
            HashSet<Integer> missingPostIds = new HashSet<>(postIds);
            for (ChatLogData data : chatLogs) {
                missingPostIds.remove(data.getPostId());
            }
            // With nothing found, completion data goes out for every requested id and the query is
            // deleted. Each sendCompletionData call gets a fresh native listener handle built from
            // the same room and ids it sends.
            if (chatLogs.isEmpty()) {
                logic.sendCompletionData(networkId, roomId, postIds,
                        AppUtils.welvorixNative.createSendCompletionDataListener(roomId, AppUtils.toIntArray(postIds)));
                AppUtils.welvorixNative.deleteQuery(cQuery);
            } else {
                // sendCompletionData runs even when every id was found, then with an empty missing
                // set.
                logic.sendCompletionData(networkId, roomId, missingPostIds,
                        AppUtils.welvorixNative.createSendCompletionDataListener(roomId,
                                AppUtils.toIntArray(missingPostIds)));
                // After removeAll, postIds holds the found ids in request order; these go with the
                // answer.
                postIds.removeAll(missingPostIds);
                JSONArray answer = new JSONArray();
                for (ChatLogData data : chatLogs) {
                    answer.put(data.toJSON());
                }
                AppUtils.welvorixNative.answerQueryChatLogRequestWelvorixLogic(cQuery, roomId, answer.toString(),
                        AppUtils.toIntArray(postIds));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            AppUtils.welvorixNative.deleteQuery(cQuery);
        }
    }

    /**
     * Reloads whatever room is current; no room id is checked here.
     */
    public static void onQueryCurtainChangeWelvorixLogic() {
        RoomLogic roomLogic = LinkcastLogic.getInstance().getCurrentRoomLogic();
        if (roomLogic != null) {
            roomLogic.reloadRoom();
        }
    }

    /**
     * Does nothing while RoomLogic.suspended is true. Otherwise the room is told only if it is the
     * current one, while CompletionLogic and the chat listener are told for any room, the listener
     * with the file-none string resource.
     */
    public static void onQueryFileDataNoneWelvorixLogic(long roomId, int postId) {
        LinkcastLogic logic = LinkcastLogic.getInstance();
        if (!RoomLogic.suspended) {
            RoomLogic roomLogic = logic.getCurrentRoomLogic();
            if (roomLogic != null && roomLogic.getRoomId() == roomId) {
                roomLogic.onFileDataNone(postId);
            }
            logic.completionLogic.onFileDataNone(roomId, postId);
            ChatLogListener listener = logic.chatLogListener;
            if (listener != null) {
                ((ChatEventHandler) listener).notifyFileDataNone(roomId, postId,
                        R.string.file_notification_download_file_none);
            }
        }
    }

    /**
     * Logs, then forwards network, post and root user to CompletionLogic.onGotRequestImage.
     */
    public static void onQueryGotRequestImageWelvorixLogic(long networkId, int postId, long rootUserId) {
        LinkcastLogic logic = LinkcastLogic.getInstance();
        Log.log("[\u88dc\u5b8c]onQueryGotRequestImage postId:" + postId + " networkId:" + networkId
                + " rootUserId:" + rootUserId);
        logic.completionLogic.onGotRequestImage(networkId, postId, rootUserId);
    }

    public static void onQueryHeroCastStartWelvorixLogic(long userId) {
        RoomLogic roomLogic = LinkcastLogic.getInstance().getCurrentRoomLogic();
        if (roomLogic != null) {
            roomLogic.onCastStart(userId);
        }
    }

    public static void onQueryPostedFileCancelRequestForReclaimWelvorixLogic(long roomId, int postId, long userId) {
        LinkcastLogic.getInstance().onPostedFileCancelRequestForReclaim(roomId, postId, userId);
    }

    /**
     * Passes true as forceFinishCompletion to removeSendFileData for the given room and post.
     */
    public static void onQueryPostedFileCancelRequestWelvorixLogic(long roomId, int postId) {
        LinkcastLogic.getInstance().completionLogic.removeSendFileData(roomId, postId, true);
    }

    /**
     * Answers with this user's id when hasPostedData finds the post with byte argument 30, and
     * deletes the query otherwise. The thumbnail and image checks pass 8 instead and, unlike this
     * method, report a miss to CompletionLogic.
     */
    public static void onQueryPostedFileCheckWelvorixLogic(long cQuery, long roomId, int postId) {
        LinkcastLogic logic = LinkcastLogic.getInstance();
        Log.log("[\u88dc\u5b8c]onQueryPostedFileCheck roomId:" + roomId + " postId:" + postId);
        ApplicationBuildManager.BuildType buildType = ApplicationBuildManager.buildType;
        ApplicationBuildManager.BuildType debugType = ApplicationBuildManager.BuildType.DEBUG;
        if (Log.isEnabled()) {
            Log.log("CompletionCheck",
                    AppUtils.concatLongInt("\u6240\u6301\u78ba\u8a8d\u53d7\u3051\u53d6\u308a\u307e\u3057\u305f roomId:",
                            roomId, " postId:", postId));
        }
        if (logic.hasPostedData(roomId, postId, (byte) 30)) {
            AppUtils.welvorixNative.answerQueryPostedFileCheckWelvorixLogic(cQuery, MainUserData.getInstance().userId,
                    postId);
            if (Log.isEnabled()) {
                Log.log("CompletionCheck",
                        AppUtils.concatLongInt("\u6301\u3063\u3066\u307e\u3059\u3063\u3066\u8a00\u3044\u307e\u3057\u305f roomId:",
                                roomId, " postId:", postId));
            }
        } else {
            AppUtils.welvorixNative.deleteQuery(cQuery);
        }
    }

    /**
     * Acts only when this user is the invited one; for any other invitee the query is deleted.
     * Otherwise the network is entered with all three flags false, and after that the query is
     * answered with the room and post ids.
     */
    public static void onQueryPostedFileInviteNetworkRequestWelvorixLogic(long cQuery, long roomId, int postId,
                                                                          long networkId, long inviteUserId) {
        LinkcastLogic logic = LinkcastLogic.getInstance();
        StringBuilder builder = AppUtils.newBuilderLongIntStr(
                "[\u88dc\u5b8c]onQueryPostedFileInviteNetworkRequest roomId:", roomId, " postId:", postId);
        AppUtils.appendStringLongString(builder, " networkId:", networkId, " inviteUserId:");
        Log.log(builder.append(inviteUserId).toString());
        if (MainUserData.getInstance().userId != inviteUserId) {
            AppUtils.welvorixNative.deleteQuery(cQuery);
        } else {
            logic.enterNetwork(networkId, false, false, false);
            AppUtils.welvorixNative.answerQueryPostedFileInviteNetworkRequestWelvorixLogic(cQuery, roomId, postId);
        }
    }

    /**
     * Logs the request, then forwards room, post, network, root user, the index range strings and
     * the file hash to LinkcastLogic.onPostedFileRequest.
     */
    public static void onQueryPostedFileRequestWelvorixLogic(long roomId, int postId, long networkId,
                                                             long rootUserId, String index, String indexEnd,
                                                             long fileHash, boolean hasCirculation) {
        LinkcastLogic logic = LinkcastLogic.getInstance();
        StringBuilder builder = AppUtils.newBuilderLongIntStr("[\u88dc\u5b8c]onQueryPostedFileRequest roomId:", roomId,
                " postId:", postId);
        AppUtils.appendStringLongString(builder, " networkId:", networkId, " rootUserId:");
        Log.log(builder.append(rootUserId).append(" index:").append(index).append(" indexEnd:")
                .append(indexEnd).toString());
        logic.onPostedFileRequest(roomId, postId, networkId, rootUserId, index, indexEnd, fileHash);
    }

    /**
     * Only imageType values whose P2P_IMAGE_TYPE ordinal is 0 or 2 can be answered, and for other
     * values hasPostedData is not called at all. For example, ordinal 1 goes straight to the miss
     * path. A miss reports onPostedDataMissing with network, post and root user before deleting
     * the query; a hit answers through answerQueryFileThumbnailCheck with this user's id.
     */
    public static void onQueryPostedFileThumbnailCheckWelvorixLogic(long cQuery, long roomId, int postId,
                                                                    int imageType, long networkId, long rootUserId) {
        LinkcastLogic logic = LinkcastLogic.getInstance();
        StringBuilder builder = AppUtils.newBuilderLongIntStr("[\u88dc\u5b8c]onQueryPostedFileThumbnailCheck roomId:",
                roomId, " postId:", postId);
        AppUtils.appendStringLongString(builder, " networkId:", networkId, " rootUserId");
        Log.log(builder.append(rootUserId).toString());
        ApplicationBuildManager.BuildType buildType = ApplicationBuildManager.buildType;
        ApplicationBuildManager.BuildType debugType = ApplicationBuildManager.BuildType.DEBUG;
        if (Log.isEnabled()) {
            Log.log("CompletionCheck",
                    AppUtils.concatLongInt("\u6240\u6301\u78ba\u8a8d\u53d7\u3051\u53d6\u308a\u307e\u3057\u305f roomId:",
                            roomId, " postId:", postId));
        }
        int ordinal = RoomLogic.P2P_IMAGE_TYPE.indexOf(imageType).ordinal();
        boolean hasData = (ordinal == 0 || ordinal == 2) && logic.hasPostedData(roomId, postId, (byte) 8);
        if (hasData) {
            AppUtils.welvorixNative.answerQueryFileThumbnailCheckWelvorixLogic(cQuery,
                    MainUserData.getInstance().userId, postId);
            if (Log.isEnabled()) {
                Log.log("CompletionCheck",
                        AppUtils.concatLongInt("\u6301\u3063\u3066\u307e\u3059\u3063\u3066\u8a00\u3044\u307e\u3057\u305f roomId:",
                                roomId, " postId:", postId));
            }
        } else {
            logic.completionLogic.onPostedDataMissing(networkId, postId, rootUserId);
            AppUtils.welvorixNative.deleteQuery(cQuery);
        }
    }

    /**
     * Forwards room, post and user to LinkcastLogic.onPostedImageCancelRequestForReclaim.
     */
    public static void onQueryPostedImageCancelRequestForReclaimWelvorixLogic(long roomId, int postId, long userId) {
        LinkcastLogic.getInstance().onPostedImageCancelRequestForReclaim(roomId, postId, userId);
    }

    /**
     * Same decision as the thumbnail check, with a hit answered through
     * answerQueryPostedImageCheck instead.
     */
    public static void onQueryPostedImageCheckWelvorixLogic(long cQuery, long roomId, int postId, int imageType,
                                                            long networkId, long rootUserId) {
        LinkcastLogic logic = LinkcastLogic.getInstance();
        StringBuilder builder = AppUtils.newBuilderLongIntStr("[\u88dc\u5b8c]onQueryPostedImageCheck roomId:", roomId,
                " postId:", postId);
        AppUtils.appendStringLongString(builder, " networkId:", networkId, " rootUserId");
        Log.log(builder.append(rootUserId).toString());
        ApplicationBuildManager.BuildType buildType = ApplicationBuildManager.buildType;
        ApplicationBuildManager.BuildType debugType = ApplicationBuildManager.BuildType.DEBUG;
        if (Log.isEnabled()) {
            Log.log("CompletionCheck",
                    AppUtils.concatLongInt("\u6240\u6301\u78ba\u8a8d\u53d7\u3051\u53d6\u308a\u307e\u3057\u305f roomId:",
                            roomId, " postId:", postId));
        }
        int ordinal = RoomLogic.P2P_IMAGE_TYPE.indexOf(imageType).ordinal();
        boolean hasData = (ordinal == 0 || ordinal == 2) && logic.hasPostedData(roomId, postId, (byte) 8);
        if (hasData) {
            AppUtils.welvorixNative.answerQueryPostedImageCheckWelvorixLogic(cQuery,
                    MainUserData.getInstance().userId, postId);
            if (Log.isEnabled()) {
                Log.log("CompletionCheck",
                        AppUtils.concatLongInt("\u6301\u3063\u3066\u307e\u3059\u3063\u3066\u8a00\u3044\u307e\u3057\u305f roomId:",
                                roomId, " postId:", postId));
            }
        } else {
            logic.completionLogic.onPostedDataMissing(networkId, postId, rootUserId);
            AppUtils.welvorixNative.deleteQuery(cQuery);
        }
    }

    /**
     * Logs the request, then forwards every argument, hasCirculation included, to
     * LinkcastLogic.onPostedImageRequest.
     */
    public static void onQueryPostedImageRequestWelvorixLogic(long roomId, int postId, long networkId, int imageType,
                                                              long rootUserId, String index, String indexEnd,
                                                              long imageHash, boolean hasCirculation) {
        LinkcastLogic logic = LinkcastLogic.getInstance();
        StringBuilder builder = AppUtils.newBuilderLongIntStr("[\u88dc\u5b8c]onQueryPostedImageRequest roomId:", roomId,
                " postId:", postId);
        AppUtils.appendStringLongString(builder, " networkId:", networkId, " rootUserId:");
        Log.log(builder.append(rootUserId).append(" index:").append(index).append(" indexEnd:")
                .append(indexEnd).toString());
        logic.onPostedImageRequest(roomId, postId, networkId, imageType, rootUserId, index, indexEnd, imageHash,
                hasCirculation);
    }

    /**
     * Handled like a hero cast start: both call onCastStart on the current room.
     */
    public static void onQueryResponseCastCheckWelvorixLogic(long userId) {
        RoomLogic roomLogic = LinkcastLogic.getInstance().getCurrentRoomLogic();
        if (roomLogic != null) {
            roomLogic.onCastStart(userId);
        }
    }

    /**
     * A response that fails to parse is dropped whole, even if earlier entries parsed. The posts
     * are added to whatever room is current, sent to the chat listener and marked received, all
     * marked under the first entry's room id. The list is then reversed in place, so image
     * requests go out last post first: for posts 3 then 4, post 4 is requested before 3. Requests
     * go through the room when it is active and has that room id, and otherwise through
     * LinkcastLogic.requestImage with the network id.
     */
    public static void onQueryResponseChatLogRequestWelvorixLogic(long networkId, String chatLogStr) {
        LinkcastLogic logic = LinkcastLogic.getInstance();
        Log.log("[\u88dc\u5b8c]onQueryResponseChatLogRequest networkId:" + networkId + " chatLogStr:"
                + chatLogStr);
        RoomLogic roomLogic = logic.getCurrentRoomLogic();
        ArrayList<ChatLogData> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(chatLogStr);
            int length = array.length();
            for (int i = 0; i < length; i++) {
                list.add(ChatLogData.fromJSON(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        if (!list.isEmpty()) {
            if (roomLogic != null) {
                roomLogic.addChatLogs(list);
            }
            ChatLogListener listener = logic.chatLogListener;
            if (listener != null) {
                ((ChatEventHandler) listener).onChatLogsReceived(list);
            }
            long roomId = list.get(0).getRoomId();
            for (ChatLogData data : list) {
                logic.completionLogic.markReceived(roomId, data.getPostId());
            }
            // The same list object was handed to addChatLogs and to the listener, so any holder of
            // that reference sees it reversed from here on.
            Collections.reverse(list);
            if (roomLogic != null && roomLogic.isActive() && roomLogic.getRoomId() == roomId) {
                for (ChatLogData data : list) {
                    if (RoomLogic.needsImageRequest(data)) {
                        roomLogic.requestImage(new RequestImageInfo(data.getRoomId(), data.getPostId(),
                                data.getPostBy(), LinkcastLogic.toImageType(data.getPostType())), false);
                    }
                }
            } else {
                for (ChatLogData data : list) {
                    if (RoomLogic.needsImageRequest(data)) {
                        logic.requestImage(networkId, data.getRoomId(), data.getPostId(),
                                LinkcastLogic.toImageType(data.getPostType()), data.getPostBy(), false);
                    }
                }
            }
        }
    }

    /**
     * Logs, then forwards network, user, post and result to
     * CompletionLogic.onResponsePostedFileCheck.
     */
    public static void onQueryResponsePostedFileCheckWelvorixLogic(long networkId, long userId, int postId,
                                                                   int result) {
        LinkcastLogic logic = LinkcastLogic.getInstance();
        Log.log(AppUtils.newBuilderLongStr("[\u88dc\u5b8c]onQueryResponsePostedFileCheck networkId:",
                networkId, " userId:").append(userId).append(" postId:").append(postId).toString());
        logic.completionLogic.onResponsePostedFileCheck(networkId, userId, postId, result);
    }

    /**
     * Logs, then forwards room and post to
     * CompletionLogic.onResponsePostedFileInviteNetworkRequest.
     */
    public static void onQueryResponsePostedFileInviteNetworkRequestWelvorixLogic(long roomId, int postId) {
        LinkcastLogic logic = LinkcastLogic.getInstance();
        Log.log("[\u88dc\u5b8c]onQueryResponsePostedFileInviteNetworkRequest roomId:" + roomId + " postId:"
                + postId);
        logic.completionLogic.onResponsePostedFileInviteNetworkRequest(roomId, postId);
    }

    /**
     * Thumbnail responses go to onResponsePostedImageCheck with the same arguments as image
     * responses, so CompletionLogic receives the two in the same form.
     */
    public static void onQueryResponsePostedFileThumbnailCheckWelvorixLogic(long networkId, long userId, int postId,
                                                                            int result) {
        LinkcastLogic logic = LinkcastLogic.getInstance();
        Log.log(AppUtils.newBuilderLongStr("[\u88dc\u5b8c]onQueryResponsePostedFileThumbnailCheck networkId:",
                networkId, " userId:").append(userId).append(" postId:").append(postId).toString());
        logic.completionLogic.onResponsePostedImageCheck(networkId, userId, postId, result);
    }

    public static void onQueryResponsePostedImageCheckWelvorixLogic(long networkId, long userId, int postId,
                                                                    int result) {
        LinkcastLogic logic = LinkcastLogic.getInstance();
        Log.log(AppUtils.newBuilderLongStr("[\u88dc\u5b8c]onQueryResponsePostedImageCheck networkId:",
                networkId, " userId:").append(userId).append(" postId:").append(postId).toString());
        logic.completionLogic.onResponsePostedImageCheck(networkId, userId, postId, result);
    }

    /**
     * Forwards network and room id to the public room search through onResponseRoomCheck.
     */
    public static void onQueryResponseRoomCheckWelvorixLogic(long networkId, long roomId) {
        LinkcastLogic.getInstance().searchPublicRoomLogic.onResponseRoomCheck(networkId, roomId);
    }

    /**
     * Answers with the current room id only for a P2P_LIMITED room that passes every requested
     * check, and deletes the query otherwise. Each U+3000 in the keyword becomes a plain space,
     * and the result is split on spaces with empty words skipped. Each remaining word must be a
     * case-sensitive substring of a tag, the name or the gist: "cat dog" matches name "cat room"
     * with gist "dog lovers". A keyword of only spaces matches any room, while a null keyword with
     * checkKeyword set matches none. Each other flag is compared only when its check flag is true.
     */
    public static void onQueryRoomCheckWelvorixLogic(long cQuery, boolean checkKeyword, String keyword,
                                                     boolean checkDenialGuest, boolean denialGuest,
                                                     boolean checkHeroMode, boolean heroMode,
                                                     boolean checkPolite, boolean polite) {
        RoomLogic roomLogic = LinkcastLogic.getInstance().getCurrentRoomLogic();
        long roomId = 0L;
        if (roomLogic != null) {
            RoomData roomData = roomLogic.roomData;
            if (roomData != null && roomData.getOpenness() == RoomData.OPENNESS.P2P_LIMITED.getIndex()) {
                boolean matched = true;
                if (checkKeyword) {
                    if (roomLogic.roomData != null && keyword != null) {
                        // every word must appear in a tag, the name or the gist
                        for (String word : keyword.replaceAll("\u3000", " ").split(" ")) {
                            if (word.isEmpty()) {
                                continue;
                            }
                            boolean tagMatched = false;
                            Iterator<String> iterator = roomLogic.roomData.getTags().iterator();
                            while (iterator.hasNext()) {
                                if (iterator.next().contains(word)) {
                                    tagMatched = true;
                                    break;
                                }
                            }
                            if (!tagMatched && !roomLogic.roomData.getName().contains(word)
                                    && !roomLogic.roomData.getGist().contains(word)) {
                                matched = false;
                                break;
                            }
                        }
                    } else {
                        matched = false;
                    }
                }
                if (matched
                        && (!checkDenialGuest || roomLogic.roomData.getDenialGuest() == denialGuest)
                        && (!checkHeroMode || roomLogic.roomData.isHeroMode() == heroMode)
                        && (!checkPolite || roomLogic.roomData.isPolite() == polite)) {
                    roomId = roomLogic.getRoomId();
                }
            }
        }
        if (roomId > 0L) {
            AppUtils.welvorixNative.answerQueryRoomCheckWelvorixLogic(cQuery, roomId);
        } else {
            AppUtils.welvorixNative.deleteQuery(cQuery);
        }
    }

    /**
     * The video cast finish goes to whatever room is current, with no room id compared.
     */
    public static void onQueryVideoCastFinishWelvorixLogic(long userId) {
        RoomLogic roomLogic = LinkcastLogic.getInstance().getCurrentRoomLogic();
        if (roomLogic != null) {
            roomLogic.onVideoCastFinish(userId);
        }
    }

    /**
     * Queues the packet handle on toDivides, and put may block the caller. On an interrupt the
     * handle is not queued and no native call is made for it.
     */
    public static void onReceiveUDPTransmission(Object udpTransmission, long cPacketV1) {
        UdpTransmission transmission = (UdpTransmission) udpTransmission;
        try {
            transmission.toDivides.put(cPacketV1);
        } catch (InterruptedException e) {
            // dropped while shutting down
        }
    }

    /**
     * Clears waitingResponse and stamps lastReceivedTime with the wall clock;
     * onServerPollWelvorixLogic does the same after its log line.
     */
    public static void onReceivedWelvorixLogic() {
        LinkcastLogic logic = LinkcastLogic.getInstance();
        logic.waitingResponse.set(false);
        logic.lastReceivedTime.set(System.currentTimeMillis());
    }

    /**
     * onRelayActivated runs once per pending request, since the first activation clears
     * relayPending. A second call only sets relayActive again.
     */
    public static void onRelayActiveWelvorixLogic() {
        LinkcastLogic logic = LinkcastLogic.getInstance();
        if (logic.relayPending) {
            logic.onRelayActivated();
            logic.relayPending = false;
        }
        logic.relayActive = true;
    }

    public static void onRelayPollWelvorixLogic() {
        LinkcastLogic.getInstance();
        if (Log.isEnabled()) {
            Log.debug("LinkcastLogic", "onRelayPoll:");
        }
    }

    /**
     * The body is not parsed here; it goes into a SearchPhoneNumberUsersTask handed to
     * LinkcastLogic.post.
     */
    public static void onSearchedPhoneNumberUsersWelvorixLogic(String body) {
        LinkcastLogic logic = LinkcastLogic.getInstance();
        logic.post(new SearchPhoneNumberUsersTask(logic, body));
    }

    public static void onServerPollWelvorixLogic() {
        LinkcastLogic logic = LinkcastLogic.getInstance();
        if (Log.isEnabled()) {
            Log.debug("LinkcastLogic", "onServerPoll:");
        }
        logic.waitingResponse.set(false);
        logic.lastReceivedTime.set(System.currentTimeMillis());
    }

    /**
     * Message and error code go unchanged to LinkcastLogic.onSocketException.
     */
    public static void onSocketExceptionWelvorixLogic(String message, int errorCode) {
        LinkcastLogic.getInstance().onSocketException(message, errorCode);
    }

    public static void onTsdFailedWelvorixLogic(long peerId) {
        LinkcastLogic.getInstance();
        if (Log.isEnabled()) {
            Log.debug("LinkcastLogic", "TSD failed for " + peerId);
        }
    }

    public static void onTsdFinishWelvorixLogic() {
        LinkcastLogic.getInstance();
        if (Log.isEnabled()) {
            Log.debug("LinkcastLogic", "onTsdFinish:");
        }
    }

    /**
     * The message, network id and type travel unchanged inside QueryTask to the wrapper's
     * scheduler.
     */
    public static void queryWelvorix(Object welvorix, String message, long networkId, byte type) {
        WelvorixWrapper wrapper = (WelvorixWrapper) welvorix;
        TaskScheduler scheduler = wrapper.scheduler;
        QueryTask task = new QueryTask(wrapper, message, networkId, type);
        ((ScheduledPoolExecutor) scheduler).execute(task);
    }

    /**
     * A null postIds array means the whole room, so removeAllSendData(roomId) runs instead of one
     * removeSendData per id. [3, 4] removes 3 and then 4, and an empty array removes nothing but
     * still logs.
     */
    public static void removeSendDataWelvorixLogic(long roomId, int[] postIds) {
        LinkcastLogic logic = LinkcastLogic.getInstance();
        if (postIds != null) {
            CompletionLogic completionLogic = logic.completionLogic;
            for (int postId : postIds) {
                completionLogic.removeSendData(roomId, postId);
            }
            if (Log.isEnabled()) {
                Log.log("CompletionCheck",
                        AppUtils.newBuilderLongStr("\u9001\u308a\u7d42\u308f\u308a\u307e\u3057\u305f[\u6295\u7a3f] roomId:",
                                roomId, " postIds:").append(Arrays.toString(postIds)).toString());
            }
        } else {
            logic.completionLogic.removeAllSendData(roomId);
            if (Log.isEnabled()) {
                Log.log("CompletionCheck",
                        "\u9001\u308a\u7d42\u308f\u308a\u307e\u3057\u305f[\u6295\u7a3f] roomId:" + roomId);
            }
        }
    }

    /**
     * A postId of -1 stands for every file of the room. removeAllSendFileData takes no
     * forceFinishCompletion, so that flag reaches CompletionLogic only for a single post.
     */
    public static void removeSendFileDataWelvorixLogic(long roomId, int postId, boolean forceFinishCompletion) {
        LinkcastLogic logic = LinkcastLogic.getInstance();
        if (postId != -1) {
            logic.completionLogic.removeSendFileData(roomId, postId, forceFinishCompletion);
            if (Log.isEnabled()) {
                Log.log("CompletionCheck",
                        AppUtils.newBuilderLongIntStr("\u9001\u308a\u7d42\u308f\u308a\u307e\u3057\u305f[\u30d5\u30a1\u30a4\u30eb] roomId:",
                                roomId, " postId:", postId).append(" forceFinishCompletion:")
                                .append(forceFinishCompletion).toString());
            }
        } else {
            logic.completionLogic.removeAllSendFileData(roomId);
            if (Log.isEnabled()) {
                Log.log("CompletionCheck",
                        "\u9001\u308a\u7d42\u308f\u308a\u307e\u3057\u305f[\u30d5\u30a1\u30a4\u30eb] roomId:" + roomId);
            }
        }
    }

    /**
     * Same -1 rule as for files: -1 clears every image of the room, and forceFinishCompletion is
     * passed only for a single post.
     */
    public static void removeSendImageDataWelvorixLogic(long roomId, int postId, boolean forceFinishCompletion) {
        LinkcastLogic logic = LinkcastLogic.getInstance();
        if (postId != -1) {
            logic.completionLogic.removeSendImageData(roomId, postId, forceFinishCompletion);
            if (Log.isEnabled()) {
                Log.log("CompletionCheck",
                        AppUtils.newBuilderLongIntStr("\u9001\u308a\u7d42\u308f\u308a\u307e\u3057\u305f[\u753b\u50cf] roomId:",
                                roomId, " postId:", postId).append(" forceFinishCompletion:")
                                .append(forceFinishCompletion).toString());
            }
        } else {
            logic.completionLogic.removeAllSendImageData(roomId);
            if (Log.isEnabled()) {
                Log.log("CompletionCheck",
                        "\u9001\u308a\u7d42\u308f\u308a\u307e\u3057\u305f[\u753b\u50cf] roomId:" + roomId);
            }
        }
    }

    /**
     * The message and peer id travel unchanged inside RequestTsdTask to the wrapper's scheduler.
     */
    public static void requestTSDWelvorix(Object welvorix, String message, long peerId) {
        WelvorixWrapper wrapper = (WelvorixWrapper) welvorix;
        TaskScheduler scheduler = wrapper.scheduler;
        RequestTsdTask task = new RequestTsdTask(wrapper, message, peerId);
        ((ScheduledPoolExecutor) scheduler).execute(task);
    }

    /**
     * Delegates to WelvorixWrapper.resetAndAwait; the instance resetAndAwaitWelvorix(long) instead
     * calls native code directly.
     */
    public static void resetAndAwaitWelvorix(Object welvorix) {
        ((WelvorixWrapper) welvorix).resetAndAwait();
    }

    /**
     * Calls shutdown on the scheduler's executor and returns. Unlike stopNetPollTask, it does not
     * follow the shutdown with awaitTermination.
     */
    public static void resetWelvorix(Object welvorix) {
        ((ScheduledPoolExecutor) ((WelvorixWrapper) welvorix).scheduler).executor.shutdown();
        if (Log.isEnabled()) {
            Log.info("Welvorix", "scheduler shutdown");
        }
    }

    /**
     * The NCON send is delayed by 20 ms using schedule on the raw executor rather than execute. If
     * schedule throws RejectedExecutionException, the trace is printed and the task is dropped.
     */
    public static void scheduleSendNCONNetwork(Object network, Object welvorix, String message) {
        NetworkKey target = (NetworkKey) network;
        WelvorixWrapper wrapper = (WelvorixWrapper) welvorix;
        SendNconnTask task = new SendNconnTask(target, message);
        ScheduledPoolExecutor scheduler = (ScheduledPoolExecutor) wrapper.scheduler;
        try {
            scheduler.executor.schedule(task, 20L, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            e.printStackTrace();
        }
    }

    /**
     * If a native welvorix exists but no AV sender is running, the packet is released right away,
     * so the native pool does not leak. In every other case it is queued.
     */
    public static void sendAVPacketWelvorixLogic(long cRecyclablePacket) {
        LinkcastLogic logic = LinkcastLogic.getInstance();
        if (logic.welvorixHandle != 0L && logic.avPacketSender == null) {
            // When welvorixHandle is 0 the packet is queued even though no sender exists.
            AppUtils.welvorixNative.releaseRecyclablePacket(cRecyclablePacket);
        } else {
            try {
                // put may wait for room in avPacketQueue; if interrupted, the packet is neither
                // queued nor released.
                logic.avPacketQueue.put(cRecyclablePacket);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends wrapper.sendBuffer from offset for length bytes. That buffer is the one
     * setSendBufferDatagramUDPSocket hands to native code, so a fill and a send belong together. A
     * closed socket fails at once. A SocketException whose message names a RETRY_ERRNO is retried;
     * any other is reported. Reports reach the native listener only while the socket is open and
     * not marked closed, the message matches no hostErrorMessages entry, and a listener is set; in
     * every other case the error is only printed.
     */
    public static void sendDatagramUDPSocket(Object socketWrapper, int offset, int length, String host, int port) {
        DatagramUDPSocketWrapper wrapper = (DatagramUDPSocketWrapper) socketWrapper;
        try {
            if (wrapper.socket.isClosed()) {
                throw new DatagramUDPSocketWrapper.SendFailureException("socket.isClosed()");
            }
            // InetAddress.getByName resolves the host. An UnknownHostException is not a
            // SocketException, so it falls to the last catch and never reaches the listener.
            DatagramPacket packet = new DatagramPacket(wrapper.sendBuffer, offset, length,
                    InetAddress.getByName(host), port);
            // Attempts are numbered 1 to 100, and each failed retriable attempt sleeps 50 ms, so a
            // send can stall about 100 × 50 = 5000 ms. After the hundredth failure the loop simply
            // ends, with no exception and no report.
            int retryCount = 0;
            // retry up to 100 times while the error is a temporary one
            while (retryCount++ < 100) {
                try {
                    wrapper.socket.send(packet);
                    break;
                } catch (SocketException e) {
                    String message = e.getMessage();
                    String retryErrno = null;
                    for (DatagramUDPSocketWrapper.RETRY_ERRNO errno : DatagramUDPSocketWrapper.RETRY_ERRNO.values()) {
                        if (message.contains(errno.name())) {
                            retryErrno = errno.name();
                            break;
                        }
                    }
                    if (retryErrno == null) {
                        throw e;
                    }
                    if (Log.isEnabled()) {
                        Log.error("DatagramUDPSocketWrapper", retryErrno + " exception: retryCnt:" + retryCount);
                    }
                    try {
                        Thread.sleep(50L);
                    } catch (InterruptedException interrupted) {
                        // An interrupt during the pause ends retrying with a SendFailureException,
                        // which the outer catches handle.
                        throw new DatagramUDPSocketWrapper.SendFailureException("Interrupt during retry.");
                    }
                }
            }
        } catch (SocketException e) {
            if (!wrapper.closed && !wrapper.socket.isClosed()) {
                String message = e.getMessage();
                boolean ignored = false;
                for (String ignoredError : DatagramUDPSocketWrapper.hostErrorMessages) {
                    if (message.contains(ignoredError)) {
                        ignored = true;
                        break;
                    }
                }
                if (!ignored) {
                    long listener = wrapper.receiveThread.listenerId;
                    if (listener != 0L) {
                        AppUtils.welvorixNative.onErrorDatagramUDPSocket(listener, TextUtils2.stackTraceToString(e));
                    }
                }
            }
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Every call ends with a sleep of 0 ms plus 100,000 ns, whatever the outcome; an
            // interrupt during it is ignored.
            Thread.sleep(0L, 100000);
        } catch (InterruptedException e) {
            // only a short pause between sends
        }
    }

    /**
     * The packet is either queued or handed back through finishSendUDPTransmission. Priority
     * packets go to toSends with a blocking put and are finished if interrupted. Other packets go
     * to toReSends with offer; when offer returns false, an error is logged and the packet is
     * finished.
     */
    public static void sendUDPTransmission(Object udpTransmission, long cPacketV1, boolean priority) {
        UdpTransmission transmission = (UdpTransmission) udpTransmission;
        if (priority) {
            try {
                transmission.toSends.put(cPacketV1);
            } catch (InterruptedException e) {
                AppUtils.welvorixNative.finishSendUDPTransmission(cPacketV1);
            }
        } else if (!transmission.toReSends.offer(Long.valueOf(cPacketV1))) {
            if (Log.isEnabled()) {
                Log.error("UDPTransmission", "toSend.offer failure");
            }
            AppUtils.welvorixNative.finishSendUDPTransmission(cPacketV1);
        }
    }

    /**
     * A listenerId of 0 stops error reports from sendDatagramUDPSocket, which checks for 0 before
     * calling onErrorDatagramUDPSocket.
     */
    public static void setListenerDatagramUDPSocket(Object socketWrapper, long listener) {
        DatagramUDPSocketWrapper wrapper = (DatagramUDPSocketWrapper) socketWrapper;
        if (Log.isEnabled()) {
            AppUtils.logDebugLong("DatagramUDPSocket setListener:", listener, "[DEBUG]");
        }
        wrapper.receiveThread.listenerId = listener;
    }

    /**
     * The socket's sendBuffer goes to native code as dest for this packet, and
     * sendDatagramUDPSocket later sends from that same buffer.
     */
    public static void setSendBufferDatagramUDPSocket(Object socketWrapper, long cPacketV1) {
        DatagramUDPSocketWrapper wrapper = (DatagramUDPSocketWrapper) socketWrapper;
        AppUtils.welvorixNative.setSendBufferUDPTransmission(cPacketV1, wrapper.sendBuffer);
    }

    /**
     * setReuseAddress must precede bind to take effect, so the options are set before the socket
     * is bound to host with port 0, which lets the system pick a free port. That port is returned.
     * If any step throws, 0 is returned, yet the receive thread is still started with this socket.
     * A second call throws IllegalThreadStateException from start.
     */
    public static int startDatagramUDPSocket(Object socketWrapper, String host, int sendBufferSize,
                                             int receiveBufferSize) {
        DatagramUDPSocketWrapper wrapper = (DatagramUDPSocketWrapper) socketWrapper;
        if (Log.isEnabled()) {
            Log.info("[DEBUG]", "DatagramUDPSocketWrapper.start() host:" + host + " send bufSize:"
                    + sendBufferSize + " recv bufSize:" + receiveBufferSize);
        }
        int localPort;
        try {
            wrapper.socket.setReuseAddress(true);
            wrapper.socket.setSendBufferSize(sendBufferSize);
            wrapper.socket.setReceiveBufferSize(receiveBufferSize);
            wrapper.socket.bind(new InetSocketAddress(InetAddress.getByName(host), 0));
            localPort = wrapper.socket.getLocalPort();
        } catch (SocketException | UnknownHostException e) {
            e.printStackTrace();
            localPort = 0;
        }
        DatagramUDPSocketWrapper.ReceiveThread receiveThread = wrapper.receiveThread;
        receiveThread.socket = wrapper.socket;
        receiveThread.setThreadEnd(false);
        wrapper.receiveThread.start();
        return localPort;
    }

    /**
     * Runs the handshake and relay-handshake threads side by side and blocks the caller until both
     * finish, then starts the finish thread without waiting for it. If the wait is interrupted,
     * the trace is printed and the finish thread starts anyway, possibly while a handshake thread
     * is still running. Each thread field is set as its thread is created, which is what
     * cancelMelvoViaTask reads.
     */
    public static void startMelvoViaTask(Object melvoViaTask) {
        MelvoViaTask task = (MelvoViaTask) melvoViaTask;
        if (Log.isEnabled()) {
            Log.info("MelvoViaTaskWrapper",
                    AppUtils.newBuilderWith("run: cMelvoViaTask:").append(task.nativeHandle).append(" start").toString());
        }
        (task.handShakeThread = new Thread(new HandShakeTask(task))).start();
        (task.relayHandShakeThread = new Thread(new RelayHandShakeTask(task))).start();
        try {
            task.handShakeThread.join();
            task.relayHandShakeThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        (task.finishThread = new Thread(new FinishMelvoViaTask(task))).start();
        if (Log.isEnabled()) {
            Log.info("MelvoViaTaskWrapper",
                    AppUtils.newBuilderWith("run: cMelvoViaTask:").append(task.nativeHandle).append(" end").toString());
        }
    }

    /**
     * The initial delay and the period are both 9000 in the scheduler's unit, so the first poll
     * comes one full period after the start, not at once. The PollTask is built from the handle
     * and null.
     */
    public static void startPollWelvorix(Object welvorix, long cPollTask) {
        WelvorixWrapper wrapper = (WelvorixWrapper) welvorix;
        if (Log.isEnabled()) {
            AppUtils.logDebugLong("startPoll: cPollTask:", cPollTask, WelvorixWrapper.class.getSimpleName());
        }
        TaskScheduler scheduler = wrapper.scheduler;
        WelvorixWrapper.PollTask runner = new WelvorixWrapper.PollTask(cPollTask, null);
        ((ScheduledPoolExecutor) scheduler).scheduleAtFixedRate(runner, 9000L, 9000L);
    }

    /**
     * Two jobs go to the same scheduler. ForceTsdConnectTask is queued at once with the native
     * welvorix handle. Then a TsdTask repeats with delay and period both 30000, so its first run
     * waits one full period.
     */
    public static void startTsdWelvorix(Object welvorix, long cWelvorix, long cTsdTask) {
        WelvorixWrapper wrapper = (WelvorixWrapper) welvorix;
        if (Log.isEnabled()) {
            AppUtils.logDebugLong("startTsd: cTsdTask:", cTsdTask, WelvorixWrapper.class.getSimpleName());
        }
        TaskScheduler scheduler = wrapper.scheduler;
        ForceTsdConnectTask task = new ForceTsdConnectTask(wrapper, cWelvorix);
        ((ScheduledPoolExecutor) scheduler).execute(task);
        TaskScheduler tsdScheduler = wrapper.scheduler;
        WelvorixWrapper.TsdTask runner = new WelvorixWrapper.TsdTask(cTsdTask, null);
        ((ScheduledPoolExecutor) tsdScheduler).scheduleAtFixedRate(runner, 30000L, 30000L);
    }

    /**
     * Starts the send, first process, divide and second process threads in that order;
     * closeUDPTransmission interrupts and joins these same four.
     */
    public static void startUDPTransmission(Object udpTransmission) {
        UdpTransmission transmission = (UdpTransmission) udpTransmission;
        transmission.sendThread.start();
        transmission.processThread0.start();
        transmission.divideThread.start();
        transmission.processThread1.start();
    }

    /**
     * Delegates to WelvorixWrapper.stop; the instance stopWelvorix(long) calls native code
     * directly instead.
     */
    public static void stopWelvorix(Object welvorix) {
        ((WelvorixWrapper) welvorix).stop();
    }

    /**
     * Unlike resetWelvorix, this waits after the shutdown: awaitTermination(10L) holds the caller
     * until the poll scheduler ends or the limit passes.
     */
    public static void stopNetPollTask(Object netPollTask) {
        NetPollTask task = (NetPollTask) netPollTask;
        ((ScheduledPoolExecutor) task.scheduler).executor.shutdown();
        ((ScheduledPoolExecutor) task.scheduler).awaitTermination(10L);
    }

    /**
     * The first argument must be a CompletionLogic, or the cast throws; all other arguments pass
     * to storeFileData unchanged.
     */
    public static void storeFileDataCompletionLogic(Object completionLogic, long roomId, long networkId, int postId,
                                                    int index, long rootUserId, long fileHash, byte[] data) {
        ((CompletionLogic) completionLogic).storeFileData(roomId, networkId, postId, index, rootUserId, fileHash,
                data);
    }

    /**
     * The first argument must be a CompletionLogic, or the cast throws; all other arguments pass
     * to storeImageData unchanged.
     */
    public static void storeImageDataCompletionLogic(Object completionLogic, long roomId, long networkId, int postId,
                                                     int index, long rootUserId, long imageHash, int imageType,
                                                     byte[] data) {
        ((CompletionLogic) completionLogic).storeImageData(roomId, networkId, postId, index, rootUserId, imageHash,
                imageType, data);
    }

    /**
     * Both the numeric targetId and the target string travel unchanged inside TargetQueryTask.
     */
    public static void targetQueryWelvorix(Object welvorix, String message, long targetId, String target) {
        WelvorixWrapper wrapper = (WelvorixWrapper) welvorix;
        TaskScheduler scheduler = wrapper.scheduler;
        TargetQueryTask task = new TargetQueryTask(wrapper, message, targetId, target);
        ((ScheduledPoolExecutor) scheduler).execute(task);
    }

    /**
     * Network id, message and isLocal travel unchanged inside UpdateNetworkTask to the wrapper's
     * scheduler.
     */
    public static void updateNetworkWelvorix(Object welvorix, long networkId, String msg, boolean isLocal) {
        WelvorixWrapper wrapper = (WelvorixWrapper) welvorix;
        TaskScheduler scheduler = wrapper.scheduler;
        UpdateNetworkTask task = new UpdateNetworkTask(wrapper, networkId, msg, isLocal);
        ((ScheduledPoolExecutor) scheduler).execute(task);
    }

    @Override
    public void answerQueryCastCheckWelvorixLogic(long cQuery, long netId) {
        nativeAnswerQueryCastCheckWelvorixLogic(cQuery, netId);
    }

    @Override
    public void answerQueryChatLogRequestWelvorixLogic(long cQuery, long roomId, String postBodys, int[] modelPostIds) {
        nativeAnswerQueryChatLogRequestWelvorixLogic(cQuery, roomId, postBodys, modelPostIds);
    }

    @Override
    public void answerQueryFileThumbnailCheckWelvorixLogic(long cQuery, long deviceUserId, int postId) {
        nativeAnswerQueryFileThumbnailCheckWelvorixLogic(cQuery, deviceUserId, postId);
    }

    @Override
    public void answerQueryPostedFileCheckWelvorixLogic(long cQuery, long deviceUserId, int postId) {
        nativeAnswerQueryPostedFileCheckWelvorixLogic(cQuery, deviceUserId, postId);
    }

    @Override
    public void answerQueryPostedFileInviteNetworkRequestWelvorixLogic(long cQuery, long roomId, int postId) {
        nativeAnswerQueryPostedFileInviteNetworkRequestWelvorixLogic(cQuery, roomId, postId);
    }

    @Override
    public void answerQueryPostedImageCheckWelvorixLogic(long cQuery, long deviceUserId, int postId) {
        nativeAnswerQueryPostedImageCheckWelvorixLogic(cQuery, deviceUserId, postId);
    }

    @Override
    public void answerQueryRoomCheckWelvorixLogic(long cQuery, long roomId) {
        nativeAnswerQueryRoomCheckWelvorixLogic(cQuery, roomId);
    }

    /**
     * Takes no id and calls clearCrypters, whereas removeRSAPublicKey removes the entry for a
     * single netUId.
     */
    public void clearRSAPublicKey() {
        clearCrypters();
    }

    /**
     * Returns a FixedPoolExecutor with the requested thread count as the plain worker pool.
     */
    @Override
    public WorkerExecutor createExecutorService(int threadCount) {
        return new FixedPoolExecutor(threadCount);
    }

    /**
     * Schedulers built here give the static queueing methods the ScheduledPoolExecutor they cast
     * WelvorixWrapper.scheduler to.
     */
    @Override
    public TaskScheduler createScheduledExecutorService(int threadCount) {
        return new ScheduledPoolExecutor(threadCount);
    }

    /**
     * 送り終わったことを伝えるListenerパッケージのデータを作成します
     */
    @Override
    public long createSendCompletionDataListener(long roomId, int[] postIds) {
        return nativeCreateSendCompletionDataListener(roomId, postIds);
    }

    @Override
    public long createSendFileCompletionDataListener(long roomId, int postId, boolean hasCirculation) {
        return nativeCreateSendFileCompletionDataListener(roomId, postId, hasCirculation);
    }

    /**
     * 送り終わったことを伝えるListenerパッケージのデータを作成します
     */
    @Override
    public long createSendImageCompletionDataListener(long roomId, int postId, boolean hasCirculation) {
        return nativeCreateSendImageCompletionDataListener(roomId, postId, hasCirculation);
    }

    @Override
    public byte[] decodeBodyEncrypter(byte[] strBody, byte[] publicKey) {
        return nativeDecodeBodyEncrypter(strBody, publicKey);
    }

    /**
     * The onQuery handlers above call this on their decline paths, instead of one of the answer
     * methods.
     */
    @Override
    public void deleteQuery(long cQuery) {
        nativeDeleteQuery(cQuery);
    }

    @Override
    public byte dividePacketUdpTransmission(long cPacketV1) {
        return nativeDividePacketUdpTransmission(cPacketV1);
    }

    @Override
    public void dumpNetworksWelvorix(long cWelvorix, byte timeout) {
        nativeDumpNetworksWelvorix(cWelvorix, timeout);
    }

    @Override
    public void finishRunMelvoViaTask(long cMelvoViaTask) {
        nativeFinishRunMelvoViaTask(cMelvoViaTask);
    }

    /**
     * sendUDPTransmission calls this for a packet it could not queue.
     */
    @Override
    public void finishSendUDPTransmission(long cPacketV1) {
        nativeFinishSendUDPTransmission(cPacketV1);
    }

    @Override
    public void forceTsdServerConnection(long cWelvorix) {
        nativeForceTsdServerConnection(cWelvorix);
    }

    /**
     * A null id returns 0 without a native call. The native id is a byte widened to int with its
     * sign, so byte 0xC8 comes back as -56, not 200.
     */
    public int getConnectionID(String netUId) {
        int connectionId = 0;

        if (netUId != null) {
            connectionId = getConnectionId(netUId);
        }
        return connectionId;
    }

    @Override
    public int getConnectionIdEncrypter(long cWelvorix, long userId, byte version) {
        return nativeGetConnectionIdEncrypter(cWelvorix, userId, version);
    }

    /**
     * Any null argument skips the native call and returns null, so a null result can mean missing
     * input or a null native result.
     */
    public byte[] getDecryptedBody(String netUId, byte[] bodyStr, byte[] keyStr, byte version) {
        byte[] decryptionData = null;

        if (netUId != null && bodyStr != null && keyStr != null) {
            decryptionData = getDecodedData(netUId, bodyStr, keyStr, version);
        }
        return decryptionData;
    }

    /**
     * A null id or key returns null without reaching native code.
     */
    public byte[] getDecryptedKey(String netUId, byte[] encryptionKey, byte version) {
        byte[] decryptionKey = null;

        if (netUId != null && encryptionKey != null) {
            decryptionKey = getDecodedKey(netUId, encryptionKey, version);
        }
        return decryptionKey;
    }

    /**
     * A null id or body returns null without reaching native code.
     */
    public byte[] getEasyDecryptedBody(String netUId, byte[] bodyStr, byte version) {
        byte[] decryptionData = null;

        if (netUId != null && bodyStr != null) {
            decryptionData = getEasyDecodedData(netUId, bodyStr, version);
        }
        return decryptionData;
    }

    /**
     * A null id or key returns null without reaching native code.
     */
    public byte[] getEasyEncryptedData(String netUId, byte[] keyStr) {
        byte[] encryptionData = null;

        if (netUId != null && keyStr != null) {
            encryptionData = getEasyEncodedData(netUId, keyStr);
        }
        return encryptionData;
    }

    /**
     * Encrypts for the server in three native steps. encodeDataToServer returns a handle, the key
     * and data sizes are read from it, and getEncodedData fills buffers of those sizes. A size of
     * 0 or less leaves its buffer null, and null is passed in its place. For sizes 0 and 48, a
     * null key buffer and a 48-byte data buffer are passed. Null is returned for null input or
     * when getEncodedData reports false.
     */
    public CrypterKeys getEncryptedData(byte[] input) {
        CrypterKeys encryptedData = null;

        if (input == null) {
            return null;
        }
        long output = encodeDataToServer(input);
        byte[] dataKey = null;
        byte[] encryptedStr = null;
        int keySize = getEncodedKeySize(output);
        int dataSize = getEncodedDataSize(output);

        //暗号化データ格納領域の確保
        if (keySize > 0) {
            dataKey = new byte[keySize];
        }
        if (dataSize > 0) {
            encryptedStr = new byte[dataSize];
        }
        //暗号化データの取得
        if (getEncodedData(output, dataKey, encryptedStr)) {
            encryptedData = new CrypterKeys(dataKey, encryptedStr);
        }
        return encryptedData;
    }

    /**
     * Null input returns null before native code is reached; getHashedTextEncrypter below has no
     * such check.
     */
    public String getHashedText(String input) {
        String hashedText = null;

        if (input == null) {
            return null;
        }
        hashedText = nativeGetHashedText(input);
        return hashedText;
    }

    @Override
    public String getHashedTextEncrypter(String input) {
        return nativeGetHashedTextEncrypter(input);
    }

    public String getPeersWelvorix(long cWelvorix, long networkId, byte timeout) {
        return nativeGetPeersWelvorix(cWelvorix, networkId, timeout);
    }

    @Override
    public int getPeersNumWelvorix(long cWelvorix, long networkId, byte timeout) {
        return nativeGetPeersNumWelvorix(cWelvorix, networkId, timeout);
    }

    public String getPeersStrWelvorix(long cWelvorix, long networkId, byte timeout) {
        return nativeGetPeersStrWelvorix(cWelvorix, networkId, timeout);
    }

    /**
     * A null id returns null without asking native code for the key.
     */
    public byte[] getRSAPublicKey(String netUId, byte version) {
        byte[] rsaPublicKey = null;

        if (netUId != null) {
            rsaPublicKey = getRSAKey(netUId, version);
        }
        return rsaPublicKey;
    }

    @Override
    public long getServerCurrentTimeWelvorix(long cWelvorix) {
        return nativeGetServerCurrentTimeWelvorix(cWelvorix);
    }

    @Override
    public int getUdpPortWelvorix(long cWelvorix) {
        return nativeGetUdpPortWelvorix(cWelvorix);
    }

    /**
     * A null id returns null without asking native code for the key.
     */
    public byte[] getXORPublicKey(String netUId, byte version) {
        byte[] xorPublicKey = null;

        if (netUId != null) {
            xorPublicKey = getXORKey(netUId, version);
        }
        return xorPublicKey;
    }

    @Override
    public void initCrypter() {
        nativeInitCrypter();
    }

    @Override
    public void loginWelvorix(long cWelvorix) {
        nativeLoginWelvorix(cWelvorix);
    }

    /**
     * sendDatagramUDPSocket reports send errors not on the ignored list here, with the stack trace
     * as text.
     */
    @Override
    public void onErrorDatagramUDPSocket(long cListener, String message) {
        nativeOnErrorDatagramUDPSocket(cListener, message);
    }

    @Override
    public void onPacketReceivedUDPTransmission(long cUDPTransmission, long cPacketV1) {
        nativeOnPacketReceivedUDPTransmission(cUDPTransmission, cPacketV1);
    }

    @Override
    public void onReceiveDatagramUDPSocket(long cListener, byte[] data, int offset, int length, String host,
                                           int port) {
        nativeOnReceiveDatagramUDPSocket(cListener, data, offset, length, host, port);
    }

    @Override
    public void onSentPacketPacketSentListener(long cListener) {
        nativeOnSentPacketPacketSentListener(cListener);
    }

    @Override
    public void packetV1ProcessUDPTransmission(long cUDPTransmission, long cPacketV1, boolean onRetrying) {
        nativePacketV1ProcessPacketUDPTransmission(cUDPTransmission, cPacketV1, onRetrying);
    }

    @Override
    public void parseDataCompletionLogic(Object completionLogic, long cData, byte type, byte[] data) {
        nativeParseDataCompletionLogic(completionLogic, cData, type, data);
    }

    @Override
    public void processPacketUDPTransmission(long cUDPTransmission, int threadNo, long cPacketV1) {
        nativeProcessPacketUDPTransmission(cUDPTransmission, threadNo, cPacketV1);
    }

    /**
     * Registers the RSA key, then the XOR key, then the connection id, and the first failure
     * returns false. A failed XOR registration leaves any RSA key already registered in place. The
     * connection id is registered only after both key steps passed or were skipped; with publicKey
     * and iv both null, only registConnectionId runs and true is returned.
     */
    public boolean registRsaXorKey(String id, byte[] publicKey, byte[] iv,
                                   byte connectionType, byte version) {
        if (id == null) {
            if (Log.isEnabled()) {
                Log.error(PlatformWrapper.class.getSimpleName(), "netUId is null");
            }
            return false;
        }

        if (publicKey != null) {
            if (!registRSAKey(id, publicKey, version)) {
                if (Log.isEnabled()) {
                    Log.error(PlatformWrapper.class.getSimpleName(), "registRSAKey() failed");
                }
                return false;
            }
        }
        if (iv != null) {
            if (!registXORKey(id, iv, version)) {
                if (Log.isEnabled()) {
                    Log.error(PlatformWrapper.class.getSimpleName(), "registXORKey() failed");
                }
                return false;
            }
        }
        registConnectionId(id, connectionType);
        return true;
    }

    @Override
    public void releaseWelvorix(long cWelvorix) {
        nativeReleaseWelvorix(cWelvorix);
    }

    /**
     * sendAVPacketWelvorixLogic calls this for a packet that has no AV sender to take it.
     */
    @Override
    public void releaseRecyclablePacket(long cRecyclablePacket) {
        nativeReleaseRecyclablePacket(cRecyclablePacket);
    }

    /**
     * A null id returns at once; otherwise removeCrypter runs for that one id.
     */
    public void removeRSAPublicKey(String netUId) {
        if (netUId == null) {
            return;
        }
        removeCrypter(netUId);
    }

    @Override
    public void runAVPacketSenderWelvorixLogic(long cAVPacketSender) {
        nativeRunAVPacketSenderWelvorixLogic(cAVPacketSender);
    }

    @Override
    public void runAnswerQueryWelvorix(long cWelvorix, long cQuery, String message, long userId) {
        nativeRunAnswerQueryWelvorix(cWelvorix, cQuery, message, userId);
    }

    @Override
    public void runCreateNetWorkWelvorix(long cWelvorix, String msg, boolean isLocal) {
        nativeRunCreateNetworkWelvorix(cWelvorix, msg, isLocal);
    }

    @Override
    public void runEnterMainNetworkWelvorix(long cWelvorix, boolean force, String networkKey) {
        nativeRunEnterMainNetworkWelvorix(cWelvorix, force, networkKey);
    }

    @Override
    public void runEnterNetworkWelvorix(long cWelvorix) {
        nativeRunEnterNetworkWelvorix(cWelvorix);
    }

    @Override
    public void runExitNetworkWelvorix(long cWelvorix, long networkId, byte type) {
        nativeRunExitNetworkWelvorix(cWelvorix, networkId, type);
    }

    @Override
    public void runForceNoConnectTsdWelvorix(long cWelvorix) {
        nativeRunForceNoConnectTsdWelvorix(cWelvorix);
    }

    @Override
    public void runListNetworksWelvorix(long cWelvorix) {
        nativeRunListNetworksWelvorix(cWelvorix);
    }

    @Override
    public void runNetPollTask(long cNetPollTask) {
        nativeRunNetPollTask(cNetPollTask);
    }

    @Override
    public void runPollTask(long cPollTask) {
        nativeRunPollTask(cPollTask);
    }

    @Override
    public void runPollingTask(long cPollingTask) {
        nativeRunPollingTask(cPollingTask);
    }

    @Override
    public void runPollingTaskForCall(long cPollingTask) {
        nativeRunPollingTaskForCall(cPollingTask);
    }

    @Override
    public void runQueryWelvorix(long cWelvorix, String message, long networkId, byte type) {
        nativeRunQueryWelvorix(cWelvorix, message, networkId, type);
    }

    @Override
    public void runRequestTSDWelvorix(long cWelvorix, String message, long peerId) {
        nativeRunRequestTSDWelvorix(cWelvorix, message, peerId);
    }

    @Override
    public void runResetWelvorix(long cWelvorix) {
        nativeRunResetWelvorix(cWelvorix);
    }

    @Override
    public void runSendNCONNetwork(long cNetwork, byte type, String message) {
        nativeRunSendNCONNetwork(cNetwork, type, message);
    }

    @Override
    public void runStopWelvorix(long cWelvorix) {
        nativeRunStopWelvorix(cWelvorix);
    }

    @Override
    public void runTargetQueryWelvorix(long cWelvorix, String message, long targetId, String target) {
        nativeRunTargetQueryWelvorix(cWelvorix, message, targetId, target);
    }

    @Override
    public void runTimeoutTask(long cTimeoutTask) {
        nativeRunTimeoutTask(cTimeoutTask);
    }

    @Override
    public void runTsdTask(long cTsdTask) {
        nativeRunTsdTask(cTsdTask);
    }

    @Override
    public void runUpdateNetworkWelvorix(long cWelvorix, long networkId, String msg, boolean isLocal) {
        nativeRunUpdateNetworkWelvorix(cWelvorix, networkId, msg, isLocal);
    }

    @Override
    public void sendPacketAudioWelvorix(long cWelvorix, byte[] message, int size,
                                        boolean oddCeiling, long priorityUserId) {
        nativeSendPacketAudioWelvorix(cWelvorix, message, size, oddCeiling, priorityUserId);
    }

    @Override
    public void sendPacketCastFinishWelvorix(long cWelvorix, long netId, boolean remain) {
        nativeSendPacketCastFinishWelvorix(cWelvorix, netId, remain);
    }

    @Override
    public void sendPacketCompletionWelvorix(long cWelvorix, long netId, String message, long userId) {
        nativeSendPacketCompletionWelvorix(cWelvorix, netId, message, userId);
    }

    @Override
    public void sendPacketContactWelvorix(long cWelvorix, long netId, String message) {
        nativeSendPacketContactWelvorix(cWelvorix, netId, message);
    }

    @Override
    public void sendPacketDeleteWelvorix(long cWelvorix, long netId, String message) {
        nativeSendPacketDeleteWelvorix(cWelvorix, netId, message);
    }

    @Override
    public boolean sendPacketFileDataWelvorix(long cWelvorix, long netId, int postId, int postBy,
                                              byte[] message, long iHash, long deviceUserId,
                                              long destId, long fromId) {
        return nativeSendPacketFileDataWelvorix(cWelvorix, netId, postId, postBy, message, iHash,
                                                deviceUserId, destId, fromId);
    }

    @Override
    public void sendPacketFileWelvorix(long cWelvorix, long netId, String message) {
        nativeSendPacketFileWelvorix(cWelvorix, netId, message);
    }

    @Override
    public void sendPacketHeroAudioWelvorix(long cWelvorix, byte[] message, int size,
                                            long userId, int retryCount, int reliableCount,
                                            byte peerNum) {
        nativeSendPacketHeroAudioWelvorix(cWelvorix, message, size, userId, retryCount, reliableCount, peerNum);
    }

    @Override
    public void sendPacketHeroVideoWelvorix(long cWelvorix, byte[] message, int size,
                                            long priorityUserId, byte peerNum) {
        nativeSendPacketHeroVideoWelvorix(cWelvorix, message, size, priorityUserId, peerNum);
    }

    @Override
    public boolean sendPacketImageDataWelvorix(long cWelvorix, long netId, int postId, int postBy,
                                               byte[] message, long iHash, int length,
                                               long deviceUserId, long destId, long fromId) {
        return nativeSendPacketImageDataWelvorix(cWelvorix, netId, postId, postBy, message,
                                                 iHash, length, deviceUserId, destId, fromId);
    }

    @Override
    public void sendPacketImageWelvorix(long cWelvorix, long netId, String message) {
        nativeSendPacketImageWelvorix(cWelvorix, netId, message);
    }

    @Override
    public void sendPacketLocationWelvorix(long cWelvorix, long netId, String message) {
        nativeSendPacketLocationWelvorix(cWelvorix, netId, message);
    }

    @Override
    public void sendPacketNonPossessionWelvorix(long cWelvorix, long netId, String message, long userId) {
        nativeSendPacketNonPossessionWelvorix(cWelvorix, netId, message, userId);
    }

    @Override
    public void sendPacketQuestionnaireAnswerWelvorix(long cWelvorix, long netId, String message) {
        nativeSendPacketQuestionnaireAnswerWelvorix(cWelvorix, netId, message);
    }

    @Override
    public void sendPacketQuestionnaireWelvorix(long cWelvorix, long netId, String message) {
        nativeSendPacketQuestionnaireWelvorix(cWelvorix, netId, message);
    }

    @Override
    public void sendPacketReadWelvorix(long cWelvorix, long netId, int postIdMax, long userId) {
        nativeSendPacketReadWelvorix(cWelvorix, netId, postIdMax, userId);
    }

    @Override
    public void sendPacketRoomEntryWelvorix(long cWelvorix, long netId) {
        nativeSendPacketRoomEntryWelvorix(cWelvorix, netId);
    }

    @Override
    public void sendPacketSearchPhoneNumberWelvorix(long cWelvorix, String message) {
        nativeSendPacketSearchPhoneNumberWelvorix(cWelvorix, message);
    }

    @Override
    public void sendPacketSettingWelvorix(long cWelvorix, long netId, String message) {
        nativeSendPacketSettingWelvorix(cWelvorix, netId, message);
    }

    @Override
    public void sendPacketStampWelvorix(long cWelvorix, long netId, String message) {
        nativeSendPacketStampWelvorix(cWelvorix, netId, message);
    }

    @Override
    public void sendPacketTextWelvorix(long cWelvorix, long netId, String message) {
        nativeSendPacketTextWelvorix(cWelvorix, netId, message);
    }

    @Override
    public void sendPacketTransferWelvorix(long cWelvorix, long netId, String message) {
        nativeSendPacketTransferWelvorix(cWelvorix, netId, message);
    }

    @Override
    public void sendPacketUDPTransmission(long cUDPTransmission, long cPacketV1) {
        nativeSendPacketUDPTransmission(cUDPTransmission, cPacketV1);
    }

    @Override
    public void sendPacketVideoWelvorix(long cWelvorix, byte[] message, int size, long priorityUserId) {
        nativeSendPacketVideoWelvorix(cWelvorix, message, size, priorityUserId);
    }

    @Override
    public void sendPacketVoteWelvorix(long cWelvorix, long netId, String message) {
        nativeSendPacketVoteWelvorix(cWelvorix, netId, message);
    }

    @Override
    public void sendQueryCastCheckWelvorix(long cWelvorix, long netId) {
        nativeSendQueryCastCheckWelvorix(cWelvorix, netId);
    }

    @Override
    public void sendQueryCastFinishWelvorix(long cWelvorix, long netId, long userId) {
        nativeSendQueryCastFinishWelvorix(cWelvorix, netId, userId);
    }

    @Override
    public void sendQueryChatLogRequestWelvorix(long cWelvorix, long netId, long roomId, int[] postIds) {
        nativeSendQueryChatLogRequestWelvorix(cWelvorix, netId, roomId, postIds);
    }

    @Override
    public void sendQueryCurtainChangeWelvorix(long cWelvorix, long netId, long userId) {
        nativeSendQueryCurtainChangeWelvorix(cWelvorix, netId, userId);
    }

    @Override
    public void sendQueryFileDataNoneWelvorix(long cWelvorix, long netId, long roomId, int postId) {
        nativeSendQueryFileDataNoneWelvorix(cWelvorix, netId, roomId, postId);
    }

    @Override
    public void sendQueryHeroCastStartWelvorix(long cWelvorix, long netId, long userId, long targetUserId) {
        nativeSendQueryHeroCastStartWelvorix(cWelvorix, netId, userId, targetUserId);
    }

    @Override
    public void sendQueryPostedFileCancelRequestForReclaimWelvorix(long cWelvorix, long netId, long roomId,
                                                                   int postId, long userId) {
        nativeSendQueryPostedFileCancelRequestForReclaimWelvorix(cWelvorix, netId, roomId, postId, userId);
    }

    public void sendQueryPostedFileCancelRequestWelvorix(long cWelvorix, long netId, long roomId, int postId) {
        nativeSendQueryPostedFileCancelRequestWelvorix(cWelvorix, netId, roomId, postId);
    }

    @Override
    public void sendQueryPostedFileCheckWelvorix(long cWelvorix, long netId, long roomId, int postId,
                                                 int retryCount) {
        nativeSendQueryPostedFileCheckWelvorix(cWelvorix, netId, roomId, postId, retryCount);
    }

    @Override
    public void sendQueryPostedFileInviteNetworkRequestWelvorix(long cWelvorix, long netId, long roomId, int postId,
                                                                long networkId, long inviteUserId) {
        nativeSendQueryPostedFileInviteNetworkRequestWelvorix(cWelvorix, netId, roomId, postId, networkId,
                inviteUserId);
    }

    @Override
    public void sendQueryPostedFileRequestWelvorix(long cWelvorix, long netId, long roomId, int postId, int index,
                                                   int indexEnd, long fileHash) {
        nativeSendQueryPostedFileRequestWelvorix(cWelvorix, netId, roomId, postId, index, indexEnd, fileHash);
    }

    @Override
    public void sendQueryPostedFileThumbnailCheckWelvorix(long cWelvorix, long netId, long roomId, int postId,
                                                          int imageType) {
        nativeSendQueryPostedFileThumbnailCheckWelvorix(cWelvorix, netId, roomId, postId, imageType);
    }

    @Override
    public void sendQueryPostedImageCancelRequestForReclaimWelvorix(long cWelvorix, long netId, long roomId,
                                                                    int postId, long userId) {
        nativeSendQueryPostedImageCancelRequestForReclaimWelvorix(cWelvorix, netId, roomId, postId, userId);
    }

    @Override
    public void sendQueryPostedImageCheckWelvorix(long cWelvorix, long netId, long roomId, int postId,
                                                  int imageType) {
        nativeSendQueryPostedImageCheckWelvorix(cWelvorix, netId, roomId, postId, imageType);
    }

    @Override
    public void sendQueryPostedImageRequestWelvorix(long cWelvorix, long netId, long roomId, int postId,
                                                    int imageType, int index, int indexEnd, long imageHash) {
        nativeSendQueryPostedImageRequestWelvorix(cWelvorix, netId, roomId, postId, imageType, index, indexEnd,
                imageHash);
    }

    @Override
    public void sendQueryRoomCheckWelvorix(long cWelvorix, long netId, String keyword, int denialGuest,
                                           int heroMode, int polite) {
        nativeSendQueryRoomCheckWelvorix(cWelvorix, netId, keyword, denialGuest, heroMode, polite);
    }

    public void sendQueryVideoCastFinishWelvorix(long cWelvorix, long netId, long userId) {
        nativeSendQueryVideoCastFinishWelvorix(cWelvorix, netId, userId);
    }

    @Override
    public void sendTargetQueryGotRequestImageWelvorix(long cWelvorix, long netId, long targetUserId, long roomId,
                                                       int postId, int imageType) {
        nativeSendTargetQueryGotRequestImageWelvorix(cWelvorix, netId, targetUserId, roomId, postId, imageType);
    }

    @Override
    public void sendTargetQueryPostedImageRequestWelvorix(long cWelvorix, long netId, long targetUserId,
                                                          long roomId, int postId, int imageType, int index,
                                                          int indexEnd) {
        nativeSendTargetQueryPostedImageRequestWelvorix(cWelvorix, netId, targetUserId, roomId, postId, imageType,
                index, indexEnd);
    }

    @Override
    public void setPollTaskForCallWelvorix(long cWelvorix, boolean enabled, long networkId, String message) {
        nativeSetPollTaskForCallWelvorix(cWelvorix, enabled, networkId, message);
    }

    @Override
    public void setSendBufferUDPTransmission(long cPacketV1, byte[] dest) {
        nativeSetSendBufferUDPTransmission(cPacketV1, dest);
    }

    @Override
    public void setServerPublicKeyEncrypter() {
        nativeSetServerPublicKeyEncrypter();
    }

    /**
     * closeUDPTransmission and the execute methods cast transmission.executors back to this
     * ExecutorGroup, so any other UdpExecutors type would fail those casts.
     */
    @Override
    public UdpExecutors setupExecutorsUDPTransmission() {
        return new ExecutorGroup();
    }

    @Override
    public void startWelvorix(long cWelvorix) {
        nativeStartWelvorix(cWelvorix);
    }

    @Override
    public void tryHandShakeMelvoViaTask(long cMelvoViaTask) {
        nativeTryHandShakeMelvoViaTask(cMelvoViaTask);
    }

    @Override
    public void tryRelayHandShakeMelvoViaTask(long cMelvoViaTask) {
        nativeTryRelayHandShakeMelvoViaTask(cMelvoViaTask);
    }

    /**
     * Returns the raw native handle. The static createWelvorix(long, Object, Object, Object) is a
     * different method that wraps a handle and its tasks in a WelvorixWrapper.
     */
    @Override
    public long createWelvorix(String packetUrl, String handShakeUrl, String melvoViaUrl
                             , int melvoViaPort, String serverPublicKey, int serverVersion) {
        return nativeCreateWelvorix(packetUrl, handShakeUrl, melvoViaUrl, melvoViaPort,
                                    serverPublicKey, serverVersion);
    }

    /**
     * Overload without a net id, decoding with a data key alone; either null argument returns null
     * without a native call.
     */
    public byte[] getDecryptedBody(byte[] bodyStr, byte[] dataKey) {
        byte[] decryptionData = null;

        if (bodyStr != null && dataKey != null) {
            decryptionData = getDecodedBody(bodyStr, dataKey);
        }
        return decryptionData;
    }

    /**
     * The direct native reset; the static resetAndAwaitWelvorix(Object) goes through
     * WelvorixWrapper.resetAndAwait instead.
     */
    @Override
    public void resetAndAwaitWelvorix(long cWelvorix) {
        nativeResetAndAwaitWelvorix(cWelvorix);
    }

    @Override
    public void setServerPublicKeyEncrypter(String publicKey, byte version) {
        nativeSetServerPublicKeyEncrypterWithKey(publicKey, version);
    }

    @Override
    public void stopWelvorix(long cWelvorix) {
        nativeStopWelvorix(cWelvorix);
    }

    @Override
    public void createNetworkWelvorix(long cWelvorix, String msg, boolean isLocal) {
        nativeCreateNetworkWelvorix(cWelvorix, msg, isLocal);
    }

    @Override
    public void enterMainNetworkWelvorix(long cWelvorix, boolean force, String networkKey) {
        nativeEnterMainNetworkWelvorix(cWelvorix, force, networkKey);
    }

    /**
     * A direct native entry with a user id and three flags; the static
     * enterNetworkWelvorix(Object) queues an EnterNetworkTask that carries only the wrapper.
     */
    @Override
    public void enterNetworkWelvorix(long cWelvorix, long userId, boolean force, boolean cluster,
                                     boolean relayJackable) {
        nativeEnterNetworkWelvorix(cWelvorix, userId, force, cluster, relayJackable);
    }

    @Override
    public void exitNetworkWelvorix(long cWelvorix, long userId) {
        nativeExitNetworkWelvorix(cWelvorix, userId);
    }

    /**
     * Same three native steps as the server overload, but encodeData is keyed by netUId, and a
     * null netUId or null input returns null at once.
     */
    public CrypterKeys getEncryptedData(String netUId, byte[] input) {
        CrypterKeys encryptedData = null;

        if (netUId == null || input == null) {
            return encryptedData;
        }
        long output = encodeData(netUId, input);
        byte[] dataKey = null;
        byte[] encryptedStr = null;
        int keySize = getEncodedKeySize(output);
        int dataSize = getEncodedDataSize(output);

        //暗号化データ格納領域の確保
        if (keySize > 0) {
            dataKey = new byte[keySize];
        }
        if (dataSize > 0) {
            encryptedStr = new byte[dataSize];
        }
        //暗号化データの取得
        if (getEncodedData(output, dataKey, encryptedStr)) {
            encryptedData = new CrypterKeys(dataKey, encryptedStr);
        }
        return encryptedData;
    }

    /**
     * Apart from generateUUID, the declarations from here on are native and implemented in the
     * library loaded by the static initializer; a call whose symbol the library lacks throws
     * UnsatisfiedLinkError.
     */
    public static native int GetDominantColor(byte[] imageData, int length);

    public static native void Initialize();

    public static native void InitializeFreeImage();

    public static native void clearCrypters();

    /**
     * Codec, resampler and WebM objects live as long handles: each create call returns one, and
     * the dispose call of the same kind takes it back.
     */
    public static native long createOpusDecoderWithParams(int samplingRate, int channels);

    public static native long createOpusEncoderWithParams(int samplingRate, int channels);

    public static native long createSpeexResampler(int channels, int inputRate, int outputRate);

    public static native long createVp8Decoder();

    public static native long createVp8Encoder(int width, int height, boolean threadMode);

    public static native long createVpxImage();

    public static native long createWebMFile(String filePath);

    public static native void disableAR();

    public static native void disposeOpusDecoder(long context);

    public static native void disposeOpusEncoder(long context);

    public static native void disposeSpeexResampler(long context);

    public static native void disposeVp8Decoder(long vpxContext);

    public static native void disposeVp8Encoder(long vpxContext);

    public static native void disposeVpxImage(long vpxImage);

    public static native void disposeWebMFile(long context);

    public static native void drawGL();

    public static native long durationMsWebMFile(long context);

    /**
     * encodeData and encodeDataToServer return a handle that getEncodedKeySize, getEncodedDataSize
     * and getEncodedData read, in that order in both getEncryptedData methods.
     */
    public static native long encodeData(String netUId, byte[] input);

    public static native long encodeDataToServer(byte[] input);

    /**
     * fileOpen returns the long handle taken by fileRead, fileReadNextBytes, fileReadNextInt,
     * fileWrite, fileWritePair and fileClose, while fileDelete, fileExists, fileMove and fileSize
     * take paths.
     */
    public static native boolean fileClose(long file);

    public static native boolean fileDelete(String filePath);

    public static native boolean fileExists(String filePath);

    public static native boolean fileMove(String fromPath, String toPath);

    public static native long fileOpen(String filePath);

    public static native boolean fileRead(long file, int position, long size, byte[] buffer);

    public static native byte[] fileReadNextBytes(long file, long position, int maxNum);

    public static native int fileReadNextInt(long file, long position);

    public static native long fileSize(String filePath);

    public static native boolean fileWrite(long file, byte[] data, int length);

    public static native boolean fileWritePair(long file, int index, byte[] first, byte[] second);

    public static void generateUUID(byte[] uuid) {}

    /**
     * Returns a byte; getConnectionID widens it to int and keeps its sign.
     */
    public static native byte getConnectionId(String netUId);

    public static native byte[] getDecodedBody(byte[] bodyStr, byte[] dataKey);

    public static native byte[] getDecodedData(String netUId, byte[] bodyStr, byte[] keyStr, byte version);

    public static native byte[] getDecodedKey(String netUId, byte[] encryptionKey, byte version);

    public static native byte[] getEasyDecodedData(String netUId, byte[] bodyStr, byte version);

    public static native byte[] getEasyEncodedData(String netUId, byte[] keyStr);

    /**
     * Fills buffers that the caller sized from the two size calls and returns whether it
     * succeeded; both Java callers turn false into a null result.
     */
    public static native boolean getEncodedData(long cCryptData, byte[] dataKey, byte[] encryptedStr);

    public static native int getEncodedDataSize(long cCryptData);

    public static native int getEncodedKeySize(long cCryptData);

    public static native double getFpsWebMFile(long context);

    public static native byte[] getRSAKey(String netUId, byte version);

    public static native byte[] getXORKey(String netUId, byte version);

    public static native boolean hasAudioWebMFile(long context);

    public static native boolean hasVideoWebMFile(long context);

    public static native void initGL(int width, int height, String internalFilePath);

    public static native void initGeoLite2pp(String cityDBPath, String countryDBPath);

    public static native void nativeAnswerQueryCastCheckWelvorixLogic(long cQuery, long netId);

    public static native void nativeAnswerQueryChatLogRequestWelvorixLogic(long cQuery, long roomId,
                                                                           String postBodys, int[] modelPostIds);

    public static native void nativeAnswerQueryFileThumbnailCheckWelvorixLogic(long cQuery, long deviceUserId,
                                                                               int postId);

    public static native void nativeAnswerQueryPostedFileCheckWelvorixLogic(long cQuery, long deviceUserId,
                                                                            int postId);

    public static native void nativeAnswerQueryPostedFileInviteNetworkRequestWelvorixLogic(long cQuery, long roomId,
                                                                                           int postId);

    public static native void nativeAnswerQueryPostedImageCheckWelvorixLogic(long cQuery, long deviceUserId,
                                                                             int postId);

    public static native void nativeAnswerQueryRoomCheckWelvorixLogic(long cQuery, long roomId);

    public static native long nativeCreateWelvorix(String packetUrl, String handShakeUrl, String melvoViaUrl,
                                                   int melvoViaPort, String serverPublicKey, int serverVersion);

    public static native void nativeCreateNetworkWelvorix(long cWelvorix, String msg, boolean isLocal);

    public static native long nativeCreateSendCompletionDataListener(long roomId, int[] postIds);

    public static native long nativeCreateSendFileCompletionDataListener(long roomId, int postId,
                                                                         boolean hasCirculation);

    public static native long nativeCreateSendImageCompletionDataListener(long roomId, int postId,
                                                                          boolean hasCirculation);

    public static native byte[] nativeDecodeBodyEncrypter(byte[] strBody, byte[] publicKey);

    public static native void nativeDeleteQuery(long cQuery);

    public static native byte nativeDividePacketUdpTransmission(long cPacketV1);

    public static native void nativeDumpNetworksWelvorix(long cWelvorix, byte timeout);

    public static native void nativeEnterMainNetworkWelvorix(long cWelvorix, boolean force, String networkKey);

    public static native void nativeEnterNetworkWelvorix(long cWelvorix, long userId, boolean force,
                                                         boolean cluster, boolean relayJackable);

    public static native void nativeExitNetworkWelvorix(long cWelvorix, long userId);

    public static native void nativeFinishRunMelvoViaTask(long cMelvoViaTask);

    public static native void nativeFinishSendUDPTransmission(long cPacketV1);

    public static native void nativeForceTsdServerConnection(long cWelvorix);

    public static native int nativeGetConnectionIdEncrypter(long cWelvorix, long userId, byte version);

    public static native String nativeGetHashedText(String input);

    public static native String nativeGetHashedTextEncrypter(String input);

    public static native String nativeGetPeersWelvorix(long cWelvorix, long networkId, byte timeout);

    public static native int nativeGetPeersNumWelvorix(long cWelvorix, long networkId, byte timeout);

    public static native String nativeGetPeersStrWelvorix(long cWelvorix, long networkId, byte timeout);

    public static native long nativeGetServerCurrentTimeWelvorix(long cWelvorix);

    public static native int nativeGetUdpPortWelvorix(long cWelvorix);

    public static native void nativeInitCrypter();

    public static native void nativeLoginWelvorix(long cWelvorix);

    public static native void nativeOnErrorDatagramUDPSocket(long cListener, String message);

    public static native void nativeOnPacketReceivedUDPTransmission(long cUDPTransmission, long cPacketV1);

    public static native void nativeOnReceiveDatagramUDPSocket(long cListener, byte[] data, int offset, int length,
                                                               String host, int port);

    public static native void nativeOnSentPacketPacketSentListener(long cListener);

    public static native void nativePacketV1ProcessPacketUDPTransmission(long cUDPTransmission, long cPacketV1,
                                                                         boolean onRetrying);

    public static native void nativeParseDataCompletionLogic(Object completionLogic, long cData, byte type,
                                                             byte[] data);

    public static native void nativeProcessPacketUDPTransmission(long cUDPTransmission, int threadNo,
                                                                 long cPacketV1);

    public static native void nativeReleaseWelvorix(long cWelvorix);

    public static native void nativeReleaseRecyclablePacket(long cRecyclablePacket);

    public static native void nativeResetAndAwaitWelvorix(long cWelvorix);

    public static native void nativeRunAVPacketSenderWelvorixLogic(long cAVPacketSender);

    public static native void nativeRunAnswerQueryWelvorix(long cWelvorix, long cQuery, String message,
                                                           long userId);

    public static native void nativeRunCreateNetworkWelvorix(long cWelvorix, String msg, boolean isLocal);

    public static native void nativeRunEnterMainNetworkWelvorix(long cWelvorix, boolean force, String networkKey);

    public static native void nativeRunEnterNetworkWelvorix(long cWelvorix);

    public static native void nativeRunExitNetworkWelvorix(long cWelvorix, long networkId, byte type);

    public static native void nativeRunForceNoConnectTsdWelvorix(long cWelvorix);

    public static native void nativeRunListNetworksWelvorix(long cWelvorix);

    public static native void nativeRunNetPollTask(long cNetPollTask);

    public static native void nativeRunPollTask(long cPollTask);

    public static native void nativeRunPollingTask(long cPollingTask);

    public static native void nativeRunPollingTaskForCall(long cPollingTask);

    public static native void nativeRunQueryWelvorix(long cWelvorix, String message, long networkId, byte type);

    public static native void nativeRunRequestTSDWelvorix(long cWelvorix, String message, long peerId);

    public static native void nativeRunResetWelvorix(long cWelvorix);

    public static native void nativeRunSendNCONNetwork(long cNetwork, byte type, String message);

    public static native void nativeRunStopWelvorix(long cWelvorix);

    public static native void nativeRunTargetQueryWelvorix(long cWelvorix, String message, long targetId,
                                                           String target);

    public static native void nativeRunTimeoutTask(long cTimeoutTask);

    public static native void nativeRunTsdTask(long cTsdTask);

    public static native void nativeRunUpdateNetworkWelvorix(long cWelvorix, long networkId, String msg,
                                                             boolean isLocal);

    public static native void nativeSendPacketAudioWelvorix(long cWelvorix, byte[] message, int size,
                                                            boolean oddCeiling, long priorityUserId);

    public static native void nativeSendPacketCastFinishWelvorix(long cWelvorix, long netId, boolean remain);

    public static native void nativeSendPacketCompletionWelvorix(long cWelvorix, long netId, String message,
                                                                 long userId);

    public static native void nativeSendPacketContactWelvorix(long cWelvorix, long netId, String message);

    public static native void nativeSendPacketDeleteWelvorix(long cWelvorix, long netId, String message);

    public static native boolean nativeSendPacketFileDataWelvorix(long cWelvorix, long netId, int postId,
                                                                  int postBy, byte[] message, long iHash,
                                                                  long deviceUserId, long destId, long fromId);

    public static native void nativeSendPacketFileWelvorix(long cWelvorix, long netId, String message);

    public static native void nativeSendPacketHeroAudioWelvorix(long cWelvorix, byte[] message, int size,
                                                                long userId, int retryCount, int reliableCount,
                                                                byte peerNum);

    public static native void nativeSendPacketHeroVideoWelvorix(long cWelvorix, byte[] message, int size,
                                                                long priorityUserId, byte peerNum);

    public static native boolean nativeSendPacketImageDataWelvorix(long cWelvorix, long netId, int postId,
                                                                   int postBy, byte[] message, long iHash,
                                                                   int length, long deviceUserId, long destId,
                                                                   long fromId);

    public static native void nativeSendPacketImageWelvorix(long cWelvorix, long netId, String message);

    public static native void nativeSendPacketLocationWelvorix(long cWelvorix, long netId, String message);

    public static native void nativeSendPacketNonPossessionWelvorix(long cWelvorix, long netId, String message,
                                                                    long userId);

    public static native void nativeSendPacketQuestionnaireAnswerWelvorix(long cWelvorix, long netId,
                                                                          String message);

    public static native void nativeSendPacketQuestionnaireWelvorix(long cWelvorix, long netId, String message);

    public static native void nativeSendPacketReadWelvorix(long cWelvorix, long netId, int postIdMax, long userId);

    public static native void nativeSendPacketRoomEntryWelvorix(long cWelvorix, long netId);

    public static native void nativeSendPacketSearchPhoneNumberWelvorix(long cWelvorix, String message);

    public static native void nativeSendPacketSettingWelvorix(long cWelvorix, long netId, String message);

    public static native void nativeSendPacketStampWelvorix(long cWelvorix, long netId, String message);

    public static native void nativeSendPacketTextWelvorix(long cWelvorix, long netId, String message);

    public static native void nativeSendPacketTransferWelvorix(long cWelvorix, long netId, String message);

    public static native void nativeSendPacketUDPTransmission(long cUDPTransmission, long cPacketV1);

    public static native void nativeSendPacketVideoWelvorix(long cWelvorix, byte[] message, int size,
                                                            long priorityUserId);

    public static native void nativeSendPacketVoteWelvorix(long cWelvorix, long netId, String message);

    public static native void nativeSendQueryCastCheckWelvorix(long cWelvorix, long netId);

    public static native void nativeSendQueryCastFinishWelvorix(long cWelvorix, long netId, long userId);

    public static native void nativeSendQueryChatLogRequestWelvorix(long cWelvorix, long netId, long roomId,
                                                                    int[] postIds);

    public static native void nativeSendQueryCurtainChangeWelvorix(long cWelvorix, long netId, long userId);

    public static native void nativeSendQueryFileDataNoneWelvorix(long cWelvorix, long netId, long roomId,
                                                                  int postId);

    public static native void nativeSendQueryHeroCastStartWelvorix(long cWelvorix, long netId, long userId,
                                                                   long targetUserId);

    public static native void nativeSendQueryPostedFileCancelRequestForReclaimWelvorix(long cWelvorix, long netId,
                                                                                       long roomId, int postId,
                                                                                       long userId);

    public static native void nativeSendQueryPostedFileCancelRequestWelvorix(long cWelvorix, long netId, long roomId,
                                                                             int postId);

    public static native void nativeSendQueryPostedFileCheckWelvorix(long cWelvorix, long netId, long roomId,
                                                                     int postId, int retryCount);

    public static native void nativeSendQueryPostedFileInviteNetworkRequestWelvorix(long cWelvorix, long netId,
                                                                                    long roomId, int postId,
                                                                                    long networkId,
                                                                                    long inviteUserId);

    public static native void nativeSendQueryPostedFileRequestWelvorix(long cWelvorix, long netId, long roomId,
                                                                       int postId, int index, int indexEnd,
                                                                       long fileHash);

    public static native void nativeSendQueryPostedFileThumbnailCheckWelvorix(long cWelvorix, long netId,
                                                                              long roomId, int postId,
                                                                              int imageType);

    public static native void nativeSendQueryPostedImageCancelRequestForReclaimWelvorix(long cWelvorix, long netId,
                                                                                        long roomId, int postId,
                                                                                        long userId);

    public static native void nativeSendQueryPostedImageCheckWelvorix(long cWelvorix, long netId, long roomId,
                                                                      int postId, int imageType);

    public static native void nativeSendQueryPostedImageRequestWelvorix(long cWelvorix, long netId, long roomId,
                                                                        int postId, int imageType, int index,
                                                                        int indexEnd, long imageHash);

    public static native void nativeSendQueryRoomCheckWelvorix(long cWelvorix, long netId, String keyword,
                                                               int denialGuest, int heroMode, int polite);

    public static native void nativeSendQueryVideoCastFinishWelvorix(long cWelvorix, long netId, long userId);

    public static native void nativeSendTargetQueryGotRequestImageWelvorix(long cWelvorix, long netId,
                                                                           long targetUserId, long roomId,
                                                                           int postId, int imageType);

    public static native void nativeSendTargetQueryPostedImageRequestWelvorix(long cWelvorix, long netId,
                                                                              long targetUserId, long roomId,
                                                                              int postId, int imageType, int index,
                                                                              int indexEnd);

    public static native void nativeSetPollTaskForCallWelvorix(long cWelvorix, boolean enabled, long networkId,
                                                               String message);

    public static native void nativeSetSendBufferUDPTransmission(long cPacketV1, byte[] dest);

    public static native void nativeSetServerPublicKeyEncrypter();

    public static native void nativeSetServerPublicKeyEncrypterWithKey(String publicKey, byte version);

    public static native void nativeStartWelvorix(long cWelvorix);

    public static native void nativeStopWelvorix(long cWelvorix);

    public static native void nativeTryHandShakeMelvoViaTask(long cMelvoViaTask);

    public static native void nativeTryRelayHandShakeMelvoViaTask(long cMelvoViaTask);

    public static native int opusDecode(long context, byte[] encodedPacket, int offset, int encodedPacketSize,
                                        short[] pcmBuffer, int frameSize);

    public static native int opusEncode(long context, short[] pcmBuffer, int pcmSamples, byte[] encodedPacket,
                                        int maxEncodedPacketSize);

    public static native int processIntSpeexResampler(long context, int channel, short[] inData, short[] outData,
                                                      int[] lengths);

    public static native int readVideoWebMFile(long context, long[] timestamps, byte[] buffer);

    /**
     * Called as the last step of registRsaXorKey, once any keys given have been registered.
     */
    public static native void registConnectionId(String netUId, byte connectionId);

    public static native boolean registRSAKey(String netUId, byte[] publicKey, byte version);

    public static native boolean registXORKey(String netUId, byte[] publicKey, byte version);

    public static native void removeCrypter(String netUId);

    public static native void setAR(double[] matrix, int length);

    public static native void setAssetManager(AssetManager assetManager);

    public static native boolean setTextureTransform(long handle, boolean isOes, float[] pos, float[] texelPos,
                                                     float shiftY);

    public static native void setViewportSize(int width, int height);

    public static native boolean subImage(long vpxImage, int x, int y, int width, int height, int[] pixels);

    public static native void uninitGL();

    public static native boolean unloadTexture(long texId);

    public static native int vp8Decode(long context, byte[] encodedData, int offset, int encodedSize,
                                       byte[] decodedData, int decodedSize);

    public static native int vp8Encode(long context, long vpxImage, byte[] source, int width, int height,
                                       int stride, byte[] encodedData, int maxEncodedSize, long timestamp);
}

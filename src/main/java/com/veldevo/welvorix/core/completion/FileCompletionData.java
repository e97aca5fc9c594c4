/*
 * Tracks the completion progress of file posts in one room and recovers stalled ones. A
 * single-thread scheduler calls checkTimeouts every 100 ms. Each tick compares every post's
 * updatedTime against a timeout that depends on its STATE and on the instance's TYPE, and then
 * either re-queues the post, collects it for a wake-up request, or removes it and notifies the
 * listener. Callers register posts with addPost and advance them through markSent,
 * onAnswerReceived, onPacketReceived and completePost. sendGcm and sendWakeUp post wake-up
 * requests, and their callbacks update or drop the targeted posts. The entries map is shared by
 * the caller threads, the scheduler and the request callbacks, always under its own monitor, and
 * sendingCount counts requests in flight.
 */
package com.veldevo.welvorix.core.completion;

import app.stream.split.CompletionCallback;
import app.stream.split.CompletionPushManager;
import app.storage.Log;
import core.net.LinkcastLogic;
import app.main.client.core.logic.RoomListener;
import app.model.VersionCheckListenerManager;
import app.net.ApiEndpoints;
import app.net.AsyncPostRequest;
import app.net.ImageRequest;
import app.net.PostRequest;
import app.net.RequestFactory;
import app.net.ResultCallback;
import app.melvovia.ScheduledPoolExecutor;

import app.util.AppUtils;

import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.net.entity.ResultData;

import app.welvorix.TaskScheduler;
import crypto.text.TextUtils2;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class FileCompletionData implements CompletionCallback {
  /**
   * Keyed by postId and guarded by synchronizing on the map itself; every method that reads or
   * changes entries takes this lock.
   */
  public final HashMap<Integer, PostEntry> entries = new HashMap<Integer, PostEntry>();
  public final TaskScheduler executor;
  /**
   * Read by the scheduled task at each tick; clearing it makes ticks return at once, but the
   * scheduler keeps firing until close shuts it down.
   */
  public boolean running;
  public boolean stopped = false;
  public RoomListener listener;
  public long roomId;
  public long netId;
  /**
   * Incremented in sendGcm before each sendWakeUp and decremented by the request callbacks or by
   * sendWakeUp's early return. While it is above zero, sendGcm sends nothing and close keeps
   * waiting.
   */
  public int sendingCount = 0;
  public TYPE type;

  public FileCompletionData(RoomListener listener, long roomId, long netId, TYPE type) {
    this.running = true;
    this.listener = listener;
    this.roomId = roomId;
    this.netId = netId;
    this.type = type;
    // A single thread means checkTimeouts ticks never overlap one another.
    executor = AppUtils.executorFactory.createScheduledExecutorService(1);

    final Runnable task =
        new Runnable() {
          @Override
          public void run() {
            if (!running) return;
            // Errors from one tick are printed here and do not leave the task.
            try {
              FileCompletionData.this.checkTimeouts();
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        };
    ((ScheduledPoolExecutor) executor).scheduleAtFixedRate(task, 1000L, 100L);

    if (Log.isEnabled()) {
      Log.log("FileCompletionData", "fileCompletionData : " + roomId);
    }
  }

  /**
   * Used to keep group posts on the group path: sendGcm batches them under the room's netId, and a
   * successful wake-up moves them to SENT_GCM_GROUP rather than SENT_GCM.
   */
  public static boolean isGroupState(STATE state) {
    return state == STATE.ENTERED_GROUP
        || state == STATE.SENT_QUERY_GROUP
        || state == STATE.ANSWER_RECEIVED_GROUP
        || state == STATE.SENT_GCM_GROUP;
  }

  public boolean containsPost(final int postId) {
    synchronized (entries) {
      return entries.containsKey(postId);
    }
  }

  public void stop() {
    running = false;
    stopped = true;
  }

  /**
   * Returns a snapshot taken under the lock, in HashMap iteration order rather than insertion
   * order.
   */
  public int[] getPostIds() {
    synchronized (entries) {
      int[] postIds = new int[entries.size()];
      int i = 0;
      for (int postId : entries.keySet()) {
        postIds[i++] = postId;
      }
      return postIds;
    }
  }

  public int getPostCount() {
    synchronized (entries) {
      return entries.size();
    }
  }

  public boolean isPostMapEmpty() {
    synchronized (entries) {
      return entries.isEmpty();
    }
  }

  /**
   * Resetting retryCount gives each stall a fresh budget of three retries; unknown postIds are
   * ignored.
   */
  public void onPacketReceived(final int postId) {
    synchronized (entries) {
      final PostEntry entry = entries.get(postId);
      if (entry != null) {
        entry.setState(STATE.PACKET_RECEIVED);
        entry.retryCount = 0;
        entry.updatedTime = System.currentTimeMillis();
        if (Log.isEnabled()) {
          Log.log(
              "FileCompletionData", "receivedFilePacket : roomId:" + roomId + " postId:" + postId);
        }
      }
    }
  }

  public void removePost(final int postId) {
    synchronized (entries) {
      entries.remove(postId);
    }
  }

  /**
   * Only the four entered or woken states change; for any other state the post keeps its state,
   * but updatedTime is still refreshed, which restarts its timeout clock.
   */
  public void markSent(final int postId) {
    synchronized (entries) {
      final PostEntry entry = entries.get(postId);
      if (entry != null) {
        switch (entry.state) {
          case ENTERED_GROUP:
            entry.setState(STATE.SENT_QUERY_GROUP);
            break;
          case ENTERED:
            entry.setState(STATE.SENT_QUERY);
            break;
          case SENT_GCM:
            entry.setState(STATE.SENT_QUERY);
            break;
          case SENT_GCM_GROUP:
            entry.setState(STATE.SENT_QUERY_GROUP);
            break;
        }
        entry.updatedTime = System.currentTimeMillis();
      }
    }
  }

  @Override
  public void close() {
    // Shuts the scheduler first so that no new tick can start a wake-up while this method waits
    // for the ones in flight.
    stopped = true;

    ((ScheduledPoolExecutor) executor).executor.shutdown();
    try {
      ((ScheduledPoolExecutor) executor).awaitTermination(5606024L);
      while (sendingCount > 0) {
        // 送信中のリクエストが終わるまで待つ
        Thread.sleep(10);
      }
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

  /**
   * Returns -1 for an unknown postId, which is also the initial size of every PostEntry, so -1 can
   * mean either case.
   */
  public long getPostSize(int postId) {
    synchronized (entries) {
      final PostEntry entry = entries.get(postId);
      if (entry != null) {
        return entry.size;
      }
    }
    return -1L;
  }

  /**
   * Runs on the scheduler thread. It decides everything under the entries lock and makes the
   * listener calls and sendGcm after releasing it, because removePost and sendGcm take the lock
   * again themselves.
   */
  public final void checkTimeouts() {
    final HashSet<Integer> removeSet = new HashSet<Integer>();
    final HashSet<GcmTarget> gcmTargets = new HashSet<GcmTarget>();
    // Captured before this tick removes anything, so stop happens on the tick after the last post
    // is gone, not on the same tick.
    final boolean isEmpty;
    synchronized (entries) {
      isEmpty = entries.isEmpty();
      for (Map.Entry<Integer, PostEntry> entry : entries.entrySet()) {
        final int postId = entry.getKey();
        final PostEntry value = entry.getValue();
        final STATE state = value.state;
        final long updatedTime = value.updatedTime;
        long timeout = 0L;
        switch (state) {
          case ENTERED_GROUP:
          case ENTERED:
            // Only SEND_FILE_GCM gives entered posts 5000 ms; for the receive types these states
            // fall through to the 1000 ms query timeout.
            if (TYPE.SEND_FILE_GCM == type) {
              timeout = 5000L;
              break;
            }
            // fallthrough
          case SENT_QUERY_GROUP:
          case ANSWER_RECEIVED_GROUP:
          case SENT_QUERY:
            timeout = 1000L;
            break;
          case SENT_GCM_GROUP:
          case SENT_GCM:
            timeout = 10000L;
            break;
          case PACKET_RECEIVED:
            timeout = 3000L;
            break;
          // Timeout stays 0, so these posts time out as soon as the clock has moved past
          // updatedTime.
          case COMPLETE:
          case ERROR:
            break;
        }
        // Applies only to SEND_FILE_GCM: a post created more than 300000 ms ago is removed
        // whatever its state.
        if (value.createdTime < System.currentTimeMillis() - 300000 && TYPE.SEND_FILE_GCM == type) {
          // 作成から5分以上経過したPostは破棄の対象とする
          removeSet.add(postId);
          continue;
        }
        // Example: a SENT_QUERY post updated at t=10000 has a 1000 ms timeout; at a tick at
        // t=11050, 10000 < 10050, so it fires.
        if (updatedTime < System.currentTimeMillis() - timeout) {
          // Resetting updatedTime here means a timed-out post is handled once per timeout period
          // and not on every 100 ms tick.
          value.updatedTime = System.currentTimeMillis();

          switch (type) {
            case RECEIVE_FILE:
            case RECEIVE_FILE_GROUP:
              {
                if (Log.isEnabled()) {
                  Log.log(
                      "FileCompletionData",
                      "receive timeOut roomId:" + roomId + " postId:" + postId + " state:" + state);
                }
                // These posts have had no packet or wake-up yet, so they become wake-up targets;
                // their state changes only if the request succeeds.
                switch (state) {
                  case ENTERED_GROUP:
                  case SENT_QUERY_GROUP:
                  case ANSWER_RECEIVED_GROUP:
                  case ENTERED:
                  case SENT_QUERY:
                    gcmTargets.add(new GcmTarget(postId, value.itemId));
                    if (Log.isEnabled()) {
                      Log.log(
                          "FileCompletionData",
                          "receive addGcm roomId:"
                              + roomId
                              + " postId:"
                              + postId
                              + " state:"
                              + state);
                    }
                    break;
                  case PACKET_RECEIVED:
                  case SENT_GCM_GROUP:
                  case SENT_GCM:
                  case COMPLETE:
                  case ERROR:
                    if (Log.isEnabled()) {
                      Log.log(
                          "FileCompletionData",
                          "receive remove roomId:"
                              + roomId
                              + " postId:"
                              + postId
                              + " state:"
                              + state);
                    }
                    // The post-increment allows retries while the count was 0, 1 or 2; the fourth
                    // timeout, with a count of 3, removes the post.
                    if (value.retryCount++ < 3) {
                      if (Log.isEnabled()) {
                        Log.log(
                            "FileCompletionData",
                            "receive retry roomId:"
                                + roomId
                                + " postId:"
                                + postId
                                + " state:"
                                + state
                                + " count:"
                                + value.retryCount);
                      }
                      // Restarts the post at the entering state of its type, so the next query
                      // cycle begins again.
                      value.setState(
                          type == TYPE.RECEIVE_FILE ? STATE.ENTERED : STATE.ENTERED_GROUP);

                      // 二回目のリクエストから送信
                      if (value.retryCount > 1) {
                        final HashSet<Long> itemIds = new HashSet<Long>();
                        itemIds.add(value.itemId);
                        CompletionPushManager.getInstance().sendPush(roomId, itemIds, 29);
                      }
                    } else {
                      removeSet.add(postId);
                    }
                    break;
                }
              }
              break;
            case SEND_FILE_GCM:
              {
                // For sending, any timed-out post not yet COMPLETE is removed and reported as
                // complete through completePost(..., true) below.
                switch (state) {
                  case COMPLETE:
                    break;
                  default:
                    removeSet.add(postId);
                    break;
                }
              }
              break;
          }
        }
      }
    }
    if (!removeSet.isEmpty()) {
      for (final Integer postId : removeSet) {
        final int pId = postId.intValue();
        switch (type) {
          case RECEIVE_FILE_GROUP:
          case RECEIVE_FILE:
            {
              // For the receive types, a removal aborts the post, drops it from entries, reports
              // an error and notifies LinkcastLogic, in that order.
              listener.abortPost(roomId, pId, false);
              removePost(postId);
              listener.onPostError(roomId, pId);
              LinkcastLogic.getInstance().onPostRemoved(roomId, pId);
            }
            break;
          case SEND_FILE_GCM:
            {
              removePost(postId);
              listener.completePost(roomId, pId, true);
            }
            break;
        }
      }
    }
    if (!gcmTargets.isEmpty()) {
      sendGcm(gcmTargets);
    }
    // Receive types report the room idle and SEND_FILE_GCM reports it done; stop only silences
    // later ticks and does not shut the scheduler down.
    if (isEmpty) {
      switch (type) {
        case RECEIVE_FILE_GROUP:
        case RECEIVE_FILE:
          {
            listener.onRoomIdle(roomId);
          }
          break;
        case SEND_FILE_GCM:
          {
            listener.onRoomDone(roomId);
          }
          break;
      }
      stop();
    }
  }

  /**
   * An unknown postId yields ERROR, so callers cannot tell a missing post from one in the ERROR
   * state.
   */
  public STATE getPostState(int postId) {
    STATE state = STATE.ERROR;
    synchronized (entries) {
      final PostEntry entry = entries.get(postId);
      if (entry != null) {
        state = entry.state;
      }
    }
    return state;
  }

  /**
   * The postId must already be registered, because entry is dereferenced without a check. The post
   * is set to ANSWER_RECEIVED_GROUP whatever the TYPE; the nested lock taken by setPostState is
   * reentrant on the same thread.
   */
  public void onAnswerReceived(final int postId) {
    synchronized (entries) {
      PostEntry entry = entries.get(postId);
      setPostState(postId, STATE.ANSWER_RECEIVED_GROUP);
      entry.updatedTime = System.currentTimeMillis();
    }
  }

  public int getPostCode(int postId) {
    synchronized (entries) {
      final PostEntry entry = entries.get(postId);
      if (entry != null) {
        return entry.code;
      }
    }
    return -1;
  }

  /**
   * A duplicate postId is ignored and keeps its first itemId and code. Only RECEIVE_FILE_GROUP
   * starts posts at ENTERED_GROUP; the other types start at ENTERED.
   */
  public void addPost(int postId, final long itemId, int code) {
    synchronized (entries) {
      if (!entries.containsKey(postId)) {
        final STATE state = (TYPE.RECEIVE_FILE_GROUP == type) ? STATE.ENTERED_GROUP : STATE.ENTERED;
        entries.put(postId, new PostEntry(postId, itemId, code, state));
      }
    }
  }

  public void setPostState(int postId, STATE state) {
    // Logs on every call, without the Log.isEnabled check that the other log calls use.
    Log.log(
        new StringBuilder("[補完]FileCompletionData:setState roomId:")
            .append(roomId)
            .append(" netId:")
            .append(netId)
            .append(" postId:")
            .append(postId)
            .append(" state:")
            .append(state)
            .append(" type:")
            .append(type)
            .toString());
    synchronized (entries) {
      final PostEntry entry = entries.get(postId);
      if (entry != null) {
        entry.setState(state);
      }
    }
  }

  public void setPostSize(int postId, final long size) {
    synchronized (entries) {
      PostEntry entry = entries.get(postId);
      if (entry != null) {
        entry.size = size;
      }
    }
  }

  /**
   * Marks the post but does not remove it; for SEND_FILE_GCM a COMPLETE post is skipped by the
   * timeout removal.
   */
  public void completePost(int postId) {
    synchronized (entries) {
      final PostEntry entry = entries.get(postId);
      if (entry != null) {
        entry.setState(STATE.COMPLETE);
      }
    }
  }

  public final void sendGcm(final Set<GcmTarget> targets) {
    Log.log(
        new StringBuilder("[補完]FileCompletionData:gcmDatas roomId:")
            .append(roomId)
            .append(" netId:")
            .append(netId)
            .append(" type:")
            .append(type)
            .toString());

    // The targets of this tick are dropped; their updatedTime has already been reset, so they are
    // reconsidered after the next timeout.
    if (sendingCount > 0) {
      Log.log(
          new StringBuilder("[補完]FileCompletionData:gcmDatas roomId:")
              .append(roomId)
              .append(" netId:")
              .append(netId)
              .append(" type:")
              .append(type)
              .append(" now sendProcessing return.")
              .toString());
      return;
    }

    // Posts still in a group state are sent together under the room's netId. The others are
    // bucketed by their size field, and each size is sent as the netId of its own request.
    // Example: post 1 in SENT_QUERY_GROUP, posts 2 and 3 with size 7 and post 4 with size 9 give
    // three requests, under netId, 7 and 9.
    if (type == TYPE.RECEIVE_FILE_GROUP) {
      final HashSet<GcmTarget> firstTargets = new HashSet<>();
      final HashMap<Long, HashSet<GcmTarget>> targetMap = new HashMap<>();

      synchronized (entries) {
        for (final GcmTarget target : targets) {
          final PostEntry entry = entries.get(target.postId);
          // Skips posts that were removed between the tick and this call.
          if (entry == null) {
            continue;
          }
          if (isGroupState(entry.state)) {
            firstTargets.add(target);
            continue;
          }
          if (!targetMap.containsKey(entry.size)) {
            targetMap.put(entry.size, new HashSet<GcmTarget>());
          }
          targetMap.get(entry.size).add(target);
        }
      }

      if (firstTargets.size() > 0) {
        // The count is raised before each request starts, so a callback cannot bring it below zero
        // for that request.
        sendingCount++;
        sendWakeUp(netId, firstTargets);
      }
      if (targetMap.size() > 0) {
        for (final Map.Entry<Long, HashSet<GcmTarget>> entry : targetMap.entrySet()) {
          sendingCount++;
          sendWakeUp(entry.getKey(), entry.getValue());
        }
      }

    } else {
      if (targets.size() > 0) {
        sendingCount++;
        sendWakeUp(netId, targets);
      }
    }
  }

  public final void sendWakeUp(final long netId, final Set<GcmTarget> targets) {
    Log.log(
        new StringBuilder("[補完]FileCompletionData:executeWakeUp roomId:")
            .append(roomId)
            .append(" netId:")
            .append(netId)
            .append(" type:")
            .append(type)
            .toString());

    final PostRequest requestCallback =
        RequestFactory.createPostRequest(
            new ResultCallback() {
              @Override
              public void onSuccess(String response) throws Exception {
                // The response is URL-decoded before parsing; a flag of 0 in its "ret" object
                // means success.
                final String decodeResponse = URLDecoder.decode(response, "UTF-8");
                JSONObject resultObj = new JSONObject(decodeResponse);
                final ResultData result = ResultData.fromJSON(resultObj.getJSONObject("ret"));
                if (result.getFlag() == 0) {
                  Log.log(
                      new StringBuilder("[補完]FileCompletionData:executeWakeUp roomId:")
                          .append(roomId)
                          .append(" netId:")
                          .append(netId)
                          .append(" type:")
                          .append(type)
                          .append(" SUCCESS")
                          .toString());

                  // On success, each target that still exists moves to its woken state with a
                  // fresh updatedTime, which gives it the 10000 ms timeout in checkTimeouts.
                  for (final GcmTarget target : targets) {
                    synchronized (entries) {
                      final PostEntry entry = entries.get(target.postId);
                      if (entry != null) {
                        entry.setState(
                            isGroupState(entry.state) ? STATE.SENT_GCM_GROUP : STATE.SENT_GCM);
                        entry.updatedTime = System.currentTimeMillis();
                      }
                    }
                  }
                } else {
                  Log.log(
                      new StringBuilder("[補完]FileCompletionData:executeWakeUp roomId:")
                          .append(roomId)
                          .append(" netId:")
                          .append(netId)
                          .append(" type:")
                          .append(type)
                          .append(" FAILURE")
                          .toString());

                  // On a non-zero flag, every target is dropped and reported, and the error code
                  // is then passed to the version check.
                  for (final GcmTarget target : targets) {
                    removePost(target.postId);
                    listener.onPostError(roomId, target.postId);
                    LinkcastLogic.getInstance().onPostRemoved(roomId, target.postId);
                  }
                  VersionCheckListenerManager.handleVersionResponse(result.getError_code(), resultObj);
                }

                // This is reached only if parsing above did not throw. An exception there goes to
                // onFailure through the request, which lowers sendingCount instead.
                sendingCount--;
              }

              @Override
              public void onFailure(Exception e) {
                e.printStackTrace();
                for (final GcmTarget target : targets) {
                  removePost(target.postId);
                  listener.onPostError(roomId, target.postId);
                  LinkcastLogic.getInstance().onPostRemoved(roomId, target.postId);
                }
                sendingCount--;
              }
            });
    // The body lists only postIds, joined by commas through GcmTarget.toString; for example,
    // targets 4 and 7 give "4,7" or "7,4", following HashSet order.
    final String postData = TextUtils2.join(",", targets);
    // With no request object or an empty body, the room is reported idle and polling stops, and
    // the count raised in sendGcm is undone.
    if (requestCallback == null || postData.isEmpty()) {
      listener.onRoomIdle(roomId);
      stop();
      sendingCount--;
      Log.log(
          new StringBuilder("[補完]FileCompletionData:executeWakeUp roomId:")
              .append(roomId)
              .append(" netId:")
              .append(netId)
              .append(" type:")
              .append(type)
              .append(" postData.isEmpty() return.")
              .toString());
      return;
    }
    final ImageRequest url = ApiEndpoints.POST_ENDPOINT;
    final JSONObject parameter = new JSONObject();
    try {
      parameter.put("user_id", MainUserData.getInstance().userId);
      parameter.put("room_id", roomId);
      parameter.put("net_id", netId);
      parameter.put("post_data", postData);
      parameter.put("post_type", 31);
      parameter.put("res_code", 1);
      VersionCheckListenerManager.addCommonParams(parameter);
    } catch (JSONException e) {
      // Wrapped as unchecked; when called from a tick, it reaches the scheduled task, which prints
      // it.
      throw new RuntimeException(e);
    }
    final String param = parameter.toString();
    ((AsyncPostRequest) requestCallback).execute(url, param);
  }

  /**
   * The first four values form the group lifecycle and the next four the individual lifecycle;
   * COMPLETE and ERROR are shared by both.
   */
  public enum STATE {
    ENTERED_GROUP,
    SENT_QUERY_GROUP,
    ANSWER_RECEIVED_GROUP,
    SENT_GCM_GROUP,
    ENTERED,
    SENT_QUERY,
    PACKET_RECEIVED,
    SENT_GCM,
    COMPLETE,
    ERROR,
  }

  public enum TYPE {
    SEND_FILE_GCM, // 送信時処理
    RECEIVE_FILE, // 個別処理
    RECEIVE_FILE_GROUP // グループ用処理
  }

  /**
   * An inner, non-static class so that setState can log the enclosing roomId; its mutable fields
   * are changed under the entries lock.
   */
  public class PostEntry {
    public final int postId;
    public final int code;
    public final long itemId;
    public long createdTime;
    public long updatedTime;
    public STATE state;
    public int retryCount;
    /**
     * -1 means the size is unset; for group receives this value also picks the wake-up bucket in
     * sendGcm.
     */
    public long size;

    public PostEntry(int postId, final long itemId, int code, STATE state) {
      this.postId = postId;
      this.setState(state);
      this.itemId = itemId;
      this.code = code;
      this.createdTime = System.currentTimeMillis();
      this.updatedTime = System.currentTimeMillis();
      this.retryCount = 0;
      this.size = -1;
    }

    /**
     * All state changes of a post go through this method, which also logs each change when logging
     * is enabled.
     */
    public void setState(STATE state) {
      this.state = state;
      if (Log.isEnabled()) {
        Log.warn(
            "FileCompletionData",
            new StringBuilder("setState: roomId:")
                .append(roomId)
                .append(" postId:")
                .append(postId)
                .append(" state:")
                .append(state)
                .toString());
      }
    }
  }

  /**
   * Holds only the postId; the itemId argument is not stored. It does not override equals or
   * hashCode, so a HashSet treats two targets with the same postId as distinct.
   */
  public class GcmTarget {
    public int postId;

    /**
     * Gives the decimal postId, which forms the comma-joined post_data in sendWakeUp.
     */
    @Override
    public String toString() {
      return new StringBuilder().append(postId).toString();
    }

    public GcmTarget(int postId, final long itemId) {
      this.postId = postId;
    }
  }
}

package app.welvorix;

/**
 * Entry points implemented on the native side. A parameter prefixed with "c", such as cWelvorix or
 * cQuery, carries a handle value produced natively. Callers must pass a handle that was obtained
 * from that side and has not yet been released.
 */
public interface WelvorixNative {

    /**
     * Returns the handle that every later cWelvorix parameter expects. After releaseWelvorix, that
     * handle must not be passed to any method here.
     */
    long createWelvorix(
            String domain,
            String path,
            String identifierToken,
            int port,
            String databaseDirectory,
            int level
    );

    /**
     * Driven by the scheduled PollingTask; it performs one polling step per call.
     */
    void runPollingTask(long cWelvorix);

    /**
     * Frees the native instance. WelvorixWrapper calls this last, after the stop or reset step has
     * run, so no later call may use the handle.
     */
    void releaseWelvorix(long cWelvorix);

    /**
     * Runs a query step for one destination. QueryTask calls this from a worker thread.
     */
    void runQueryWelvorix(
            long cWelvorix,
            String listenerId,
            long destinationUserId,
            byte destinationType
    );

    /**
     * Configures the call poll task for this instance. The isReceiver flag selects the receiving
     * side of the call.
     */
    void setPollTaskForCallWelvorix(long cWelvorix, boolean isReceiver, long callId, String secret);

    void startWelvorix(long cWelvorix);

    void stopWelvorix(long cWelvorix);

    void runCreateNetWorkWelvorix(long cWelvorix, String listenerName, boolean isPrivate);

    void forceTsdServerConnection(long cWelvorix);

    /**
     * Returns the server's current time as known to the native instance.
     */
    long getServerCurrentTimeWelvorix(long cWelvorix);

    void sendPacketQuestionnaireAnswerWelvorix(long cWelvorix, long contactId, String content);

    /**
     * Called by TargetQueryTask. Its fourth argument there is the opponent public key, passed in
     * as requestToken.
     */
    void runTargetQueryWelvorix(
            long cWelvorix,
            String listenerId,
            long destinationUserId,
            String requestToken
    );

    /**
     * Answers a received query identified by its cQuery handle.
     */
    void answerQueryCastCheckWelvorixLogic(long cWelvorix, long cQuery);

    void sendQueryCastFinishWelvorix(long cWelvorix, long destinationUserId, long contactId);

    /**
     * Called every 1500 ms by TimeoutTask through the WelvorixWrapper scheduler.
     */
    void runTimeoutTask(long cWelvorix);

    void dumpNetworksWelvorix(long cWelvorix, byte i);

    /**
     * Runs one step of the task behind a TsdTask handle.
     */
    void runTsdTask(long cTsd);

    void tryHandShakeMelvoViaTask(long cMelvoViaSession);

    void sendQueryHeroCastStartWelvorix(
            long cWelvorix,
            long destinationUserId,
            long callId,
            long contactId
    );

    void sendQueryCastCheckWelvorix(long cWelvorix, long destinationUserId);

    /**
     * Hands signal bytes to the native side together with a Java listener object that receives the
     * result.
     */
    void parseDataCompletionLogic(
            Object listener,
            long cWelvorix,
            byte netType,
            byte[] signalBytes
    );

    void answerQueryRoomCheckWelvorixLogic(long cWelvorix, long cQuery);

    void sendPacketQuestionnaireWelvorix(long cWelvorix, long contactId, String content);

    void sendPacketRoomEntryWelvorix(long cWelvorix, long contactId);

    /**
     * Returns a handle for a completion listener that covers the listed data ids.
     */
    long createSendCompletionDataListener(long cWelvorix, int[] dataIds);

    void sendPacketContactWelvorix(
            long cWelvorix,
            long contactId,
            String serializedCastData
    );

    void runEnterMainNetworkWelvorix(
            long cWelvorix,
            boolean requestAffiliation,
            String unidentifiedLabel
    );

    void sendQueryChatLogRequestWelvorix(
            long cWelvorix,
            long contactId,
            long filterValue,
            int[] chatDataIds
    );

    /**
     * Returns an allocated packet handle to the native side; the handle must not be used after
     * this call.
     */
    void releaseRecyclablePacket(long cAllocatedPacket);

    /**
     * Returns a connection id for the packet on the given network type.
     */
    int getConnectionIdEncrypter(
            long cAllocatedPacket,
            long pidEncrypterEncrypter,
            byte netType
    );

    void sendQueryPostedFileRequestWelvorix(
            long cWelvorix,
            long destinationUserId,
            long castId,
            int networkId,
            int networkRole,
            int connectorId,
            long referenceId
    );

    /**
     * Resets the native instance and waits for it to settle.
     */
    void resetAndAwaitWelvorix(long cWelvorix);

    void sendPacketHeroVideoWelvorix(
            long cWelvorix,
            byte[] payloadBytes,
            int payloadLength,
            long lifetimeMs,
            byte networkRole
    );

    void sendQueryPostedFileInviteNetworkRequestWelvorix(
            long cWelvorix,
            long destinationUserId,
            long contactId,
            int castId,
            long reservedTransferTicket,
            long roleId
    );

    void answerQueryChatLogRequestWelvorixLogic(
            long cWelvorix,
            long cQuery,
            String filterValue,
            int[] chatDataIds
    );

    void sendPacketSettingWelvorix(long cWelvorix, long contactId, String settingPayload);

    void answerQueryFileThumbnailCheckWelvorixLogic(long cWelvorix, long cQuery, int castId);

    void sendPacketAudioWelvorix(
            long cWelvorix,
            byte[] payloadBytes,
            int payloadLength,
            boolean isIncoming,
            long lifetimeMs
    );

    void runExitNetworkWelvorix(long cWelvorix, long answerId, byte netType);

    void runRequestTSDWelvorix(long cWelvorix, String listenerId, long destinationUserId);

    void enterNetworkWelvorix(
            long cWelvorix,
            long contactId,
            boolean disable,
            boolean connectivityTimeout,
            boolean forceExecution
    );

    long createSendFileCompletionDataListener(
            long cWelvorix,
            int dataId,
            boolean encryptionMode
    );

    void sendPacketNonPossessionWelvorix(
            long cWelvorix,
            long destinationUserId,
            String serializedOwnershipData,
            long nonPossessionListenerId
    );

    void sendQueryPostedImageCheckWelvorix(
            long cWelvorix,
            long reservationTicket,
            long networkId,
            int cameraId,
            int networkRole
    );

    /**
     * Exits the network identified by roleId.
     */
    void exitNetworkWelvorix(long cWelvorix, long roleId);

    void answerQueryPostedFileInviteNetworkRequestWelvorixLogic(
            long cWelvorix,
            long destinationUserId,
            int connectorId
    );

    void enterMainNetworkWelvorix(
            long cWelvorix,
            boolean disable,
            String unusedParameter
    );

    void loginWelvorix(long cWelvorix);

    void answerQueryPostedFileCheckWelvorixLogic(
            long cWelvorix,
            long cQuery,
            int destinationUserId
    );

    /**
     * Returns the number of peers on the given cast for that network type.
     */
    int getPeersNumWelvorix(long cWelvorix, long castId, byte netType);

    void sendQueryPostedFileCancelRequestForReclaimWelvorix(
            long cWelvorix,
            long contactId,
            long destinationUserId,
            int fileId,
            long chatId
    );

    void sendQueryPostedFileThumbnailCheckWelvorix(
            long cWelvorix,
            long contactId,
            long destinationUserId,
            int destinationType,
            int destinationId
    );

    void sendQueryFileDataNoneWelvorix(
            long cWelvorix,
            long destinationUserId,
            long answerId,
            int chatDataId
    );

    /**
     * Copies the content into the send buffer of the packet handle.
     */
    void setSendBufferUDPTransmission(long cAllocatedPacket, byte[] content);

    String getHashedTextEncrypter(String serializedParameters);

    void sendQueryPostedFileCheckWelvorix(
            long cWelvorix,
            long contactId,
            long destinationUserId,
            int contactType,
            int unusedParameter
    );

    void sendPacketCompletionWelvorix(
            long cWelvorix,
            long destinationUserId,
            String serializedLogs,
            long logListenerId
    );

    void runUpdateNetworkWelvorix(
            long cWelvorix,
            long answerId,
            String listenerName,
            boolean isPrivate
    );

    void sendQueryRoomCheckWelvorix(
            long cWelvorix,
            long destinationUserId,
            String roomToken,
            int permissions,
            int unusedParameter,
            int roomType
    );

    /**
     * Called by PacketV1Task, which passes its isV1 flag as the direction argument.
     */
    void packetV1ProcessUDPTransmission(long cWelvorix, long cAllocatedPacket, boolean direction);

    void sendPacketSearchPhoneNumberWelvorix(long cWelvorix, String phoneNumber);

    void sendPacketDeleteWelvorix(long cWelvorix, long destinationUserId, String messageLog);

    /**
     * WelvorixWrapper.resetAndAwait may call this twice: once on the scheduler and once more
     * directly if the scheduler has not terminated in time.
     */
    void runResetWelvorix(long cWelvorix);

    /**
     * WelvorixWrapper.stop may call this twice in the same way.
     */
    void runStopWelvorix(long cWelvorix);

    void sendQueryCurtainChangeWelvorix(long cWelvorix, long destinationUserId, long answerId);

    void sendPacketHeroAudioWelvorix(
            long cWelvorix,
            byte[] payloadBytes,
            int payloadLength,
            long lifetimeMs,
            int isOutgoing,
            int audioType,
            byte networkRole
    );

    void sendPacketStampWelvorix(long cWelvorix, long destinationUserId, String encodedParameters);

    void sendTargetQueryPostedImageRequestWelvorix(
            long cWelvorix,
            long contactId,
            long reservationTicket,
            long timestamp,
            int networkId,
            int cameraId,
            int startOffset,
            int chunkSize
    );

    void answerQueryPostedImageCheckWelvorixLogic(long cWelvorix, long cQuery, int imageId);

    void sendPacketReadWelvorix(
            long cWelvorix,
            long destinationUserId,
            int contactType,
            long unusedParameter
    );

    void createNetworkWelvorix(long networkId, String label, boolean isPrivate);

    byte[] decodeBodyEncrypter(byte[] input, byte[] pid);

    /**
     * Classifies the packet by network type. UdpTransmission routes 1 to process queue 0 and 2 to
     * process queue 1, and drops any other value.
     */
    byte dividePacketUdpTransmission(long cAllocatedPacket);

    void sendPacketTextWelvorix(long cWelvorix, long destinationUserId, String logEntryData);

    void sendQueryPostedImageCancelRequestForReclaimWelvorix(
            long cWelvorix,
            long contactId,
            long destinationUserId,
            int chatDataId,
            long chatId
    );

    void sendTargetQueryGotRequestImageWelvorix(
            long cWelvorix,
            long destinationUserId,
            long chatId,
            long timestamp,
            int destinationType,
            int imageDataId
    );

    /**
     * Notifies the native side that the packet has been sent.
     */
    void onSentPacketPacketSentListener(long cAllocatedPacket);

    void sendPacketVideoWelvorix(
            long cWelvorix,
            byte[] payloadBytes,
            int payloadLength,
            long lifetimeMs
    );

    /**
     * Always called after sendPacketUDPTransmission for the same packet, including when that send
     * is the last one before stopping.
     */
    void finishSendUDPTransmission(long cAllocatedPacket);

    void sendPacketLocationWelvorix(long cWelvorix, long destinationUserId, String encodedParameters);

    /**
     * Receives a datagram. The payload starts at payloadOffset and spans payloadLength bytes
     * within payloadBytes.
     */
    void onReceiveDatagramUDPSocket(
            long cUDPSocket,
            byte[] payloadBytes,
            int payloadLength,
            int payloadOffset,
            String sourceAddress,
            int sourcePort
    );

    void tryRelayHandShakeMelvoViaTask(long cMelvoViaSession);

    void sendPacketImageWelvorix(long cWelvorix, long contactId, String content);

    void onErrorDatagramUDPSocket(long cUDPSocket, String errorMessage);

    void sendQueryPostedImageRequestWelvorix(
            long cWelvorix,
            long contactId,
            long destinationUserId,
            int destinationType,
            int unusedParameter,
            int fileId,
            int chatId,
            long imageDataId
    );

    void sendPacketFileWelvorix(long cWelvorix, long contactId, String content);

    void sendPacketCastFinishWelvorix(
            long cWelvorix,
            long destinationUserId,
            boolean direction
    );

    void sendPacketVoteWelvorix(long cWelvorix, long contactId, String payloadEncoded);

    /**
     * Called only from the UdpTransmission send thread, one packet at a time.
     */
    void sendPacketUDPTransmission(long cWelvorix, long cAllocatedPacket);

    void setServerPublicKeyEncrypter(String serverPublicKey, byte isFromTsd);

    void finishRunMelvoViaTask(long pidEncrypterEncrypter);

    /**
     * Returns the current UDP port.
     */
    int getUdpPortWelvorix(long cWelvorix);

    /**
     * Returns a boolean result for the image-data send.
     */
    boolean sendPacketImageDataWelvorix(
            long cWelvorix,
            long contactId,
            int castId,
            int dataId,
            byte[] proofBytes,
            long size,
            int quality,
            long bandwidth,
            long transmissionMode,
            long timestamp
    );

    void runAVPacketSenderWelvorixLogic(long cWelvorix);

    /**
     * Returns a boolean result for the file-data send.
     */
    boolean sendPacketFileDataWelvorix(
            long cWelvorix,
            long contactId,
            int castId,
            int dataId,
            byte[] proofBytes,
            long size,
            long savedPosition,
            long bandwidth,
            long timestamp
    );

    void runAnswerQueryWelvorix(
            long cWelvorix,
            long cQuery,
            String listenerId,
            long destinationUserId
    );

    void sendPacketTransferWelvorix(long cWelvorix, long destinationUserId, String content);

    long createSendImageCompletionDataListener(
            long cWelvorix,
            int dataId,
            boolean encryptionMode
    );

    /**
     * Deletes the query identified by its cQuery handle.
     */
    void deleteQuery(long cQuery);

    void onPacketReceivedUDPTransmission(long cWelvorix, long cAllocatedPacket);

    /**
     * The processIndex argument is 0 or 1, matching the queue the packet was routed to.
     */
    void processPacketUDPTransmission(long cWelvorix, int processIndex, long cAllocatedPacket);

    void runEnterNetworkWelvorix(long cWelvorix);

    void runForceNoConnectTsdWelvorix(long cWelvorix);

    void runListNetworksWelvorix(long cWelvorix);

    /**
     * Called every 5000 ms by NetPollTask.
     */
    void runNetPollTask(long cWelvorix);

    /**
     * Runs one step of the task behind a PollTask handle.
     */
    void runPollTask(long cPollTask);

    void runPollingTaskForCall(long cWelvorix);

    void runSendNCONNetwork(long cNetwork, byte netType, String data);

    /**
     * Overload that takes no arguments, separate from the two-argument
     * setServerPublicKeyEncrypter.
     */
    void setServerPublicKeyEncrypter();

}

/*
 * Holds one chat message, or a section header or footer row, as a Serializable value object with
 * public fields. The factories build instances: the short create fills the core post fields, and
 * the long create adds the extension fields on top of it. toJSON and fromJSON convert to and from
 * matching JSON keys, but the two completion states are not among those keys, so they come back as
 * NONE. Identity for equals uses roomId and postId, isUpdate compares the core content, and
 * checkDelete decides against the current clock whether a reserved deletion is due.
 */
package com.veldevo.welvorix.core.data;

import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.completion.CompletionData;
import com.veldevo.welvorix.core.completion.ImageCompletionData;

import java.io.Serializable;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatLogData implements Serializable {
    /**
     * Allowed values of deletionType. checkDelete and isDeletionReservation treat any other value,
     * including the default 0, as having no reserved deletion.
     */
    public static final int DELETION_TYPE_SEND = 1;
    public static final int DELETION_TYPE_READ = 2;

    /** チャットの投稿待ちの状態 */
    public static int POST_ID_BEFORE_SEND = -2;
    /** チャットの投稿に失敗 */
    public static int POST_ID_SEND_FAILED = -3;
    /** NGによりチャットの投稿に失敗 */
    public static int POST_ID_SEND_FAILED_NG = -4;

    public long roomId = -1;
    public int postId = -1;
    public int postType = -1;
    public long postBy = -1;
    public String postUserName = "";
    public long postAt = 0;
    public String postContent = "";
    // 各種、拡張項目
    /** テキストサイズ */
    public int textSize = 0;
    /** 削除予約時間 */
    public long deletionReservationTime = 0;
    /** 削除予約タイプ */
    public int deletionType = 0;
    /** forward元のユーザ情報 */
    public long sourceUserId = -1;
    public String sourceUserName = "";
    /** セクションヘッダ */
    public boolean bSectionHeader = false;
    public boolean bSectionFooter = false;
    public String strHeader = "";
    public CompletionData.STATE completionState = CompletionData.STATE.NONE;
    public ImageCompletionData.STATE imageCompletionState = ImageCompletionData.STATE.NONE;
    public long created_at = 0;
    public long updated_at = 0;
    public boolean isDeleted = false;
    public boolean isMask = false;


    /**
     * Null name or content is skipped, so the "" defaults stay and later equals() calls in
     * isUpdate cannot hit null through this path.
     */
    public static ChatLogData create(long in_roomId, int in_postId, int in_postType, long in_postBy, String in_postUserName, long in_postAt, String in_postContent) {
        ChatLogData buffer = new ChatLogData();
        buffer.roomId = in_roomId;
        buffer.postId = in_postId;
        buffer.postType = in_postType;
        buffer.postBy = in_postBy;
        if (in_postUserName != null)
            buffer.postUserName = in_postUserName;
        buffer.postAt = in_postAt;
        if (in_postContent != null)
            buffer.postContent = in_postContent;
        return buffer;
    }

    /**
     * Each extension value is applied only when positive, so 0 or a negative value keeps the
     * default. The forward source is stored only as a pair: for example, id 5 with name "" leaves
     * sourceUserId at -1 and sourceUserName at "". isMask is always copied.
     */
    public static ChatLogData create(long in_roomId, int in_postId, int in_postType, long in_postBy, String in_postUserName, long in_postAt, String in_postContent,
                                     int in_textSize, long in_deletionReservationTime, int in_deletionType, String in_sourceUserName, long in_sourceUserId, boolean in_isMask) {
        ChatLogData buffer = create(in_roomId, in_postId, in_postType, in_postBy, in_postUserName, in_postAt, in_postContent);
        if (in_textSize > 0)
            buffer.setTextSize(in_textSize);
        if (in_deletionReservationTime > 0)
            buffer.setDeletionReservationTime(in_deletionReservationTime);
        if (in_deletionType > 0)
            buffer.setDeletionType(in_deletionType);
        if (in_sourceUserId > 0 && in_sourceUserName != null && !in_sourceUserName.isEmpty()) {
            buffer.setSourceUserId(in_sourceUserId);
            buffer.setSourceUserName(in_sourceUserName);

        }
        buffer.setMask(in_isMask);
        return buffer;
    }

    public static ChatLogData createEmpty() {
        return new ChatLogData();
    }

    /**
     * Only the header flag, text and postAt are set, and roomId and postId stay -1, so equals()
     * treats any two section headers as equal.
     */
    public static ChatLogData createSectionHeader(String cmStrHeader, long in_postAt) {
        ChatLogData buffer = new ChatLogData();
        buffer.bSectionHeader = true;
        buffer.strHeader = cmStrHeader;
        buffer.postAt = in_postAt;
        return buffer;
    }

    /**
     * Each missing key falls back to the field's default, so an empty object gives the same state
     * as createEmpty(). completionState and imageCompletionState are not read and stay NONE.
     */
    public static ChatLogData fromJSON(JSONObject json){
        ChatLogData buffer = new ChatLogData();
        buffer.roomId = json.optLong("roomId", buffer.roomId);
        buffer.postId = json.optInt("postId", buffer.postId);
        buffer.postType = json.optInt("postType", buffer.postType);
        buffer.postBy = json.optLong("postBy", buffer.postBy);
        buffer.postUserName = json.optString("postUserName", buffer.postUserName);
        buffer.postAt = json.optLong("postAt", buffer.postAt);
        buffer.postContent = json.optString("postContent", buffer.postContent);
        buffer.textSize = json.optInt("textSize", buffer.textSize);
        buffer.deletionReservationTime = json.optLong("deletionReservationTime", buffer.deletionReservationTime);
        buffer.deletionType = json.optInt("deletionType", buffer.deletionType);
        buffer.sourceUserId = json.optLong("sourceUserId", buffer.sourceUserId);
        buffer.sourceUserName = json.optString("sourceUserName", buffer.sourceUserName);
        buffer.bSectionHeader = json.optBoolean("bSectionHeader", buffer.bSectionHeader);
        buffer.bSectionFooter = json.optBoolean("bSectionFooter", buffer.bSectionFooter);
        buffer.strHeader = json.optString("strHeader", buffer.strHeader);
        buffer.created_at = json.optLong("created_at", buffer.created_at);
        buffer.updated_at = json.optLong("updated_at", buffer.updated_at);
        buffer.isDeleted = json.optBoolean("isDeleted", buffer.isDeleted);
        buffer.isMask = json.optBoolean("isMask", buffer.isMask);
        return buffer;
    }

    // 削除日時を経過しているかチェック
    public boolean checkDelete(){
        boolean ret = false;
        if(deletionReservationTime>0){
            switch (deletionType){
                case DELETION_TYPE_READ:
                    // For read-type deletion, the sender's own copy counts from postAt. Other
                    // users' copies count from updated_at, and only once updated_at differs from
                    // created_at; while the two are equal, the message never expires.
                    if(postBy == MainUserData.getInstance().userId) {
                        ret = System.currentTimeMillis() > (postAt + deletionReservationTime);
                    }
                    else{
                        ret = (created_at != updated_at) && (System.currentTimeMillis() > (updated_at + deletionReservationTime));
                    }
                    break;
                case DELETION_TYPE_SEND:
                    // 送信方式
                    ret = System.currentTimeMillis() > (postAt + deletionReservationTime);
                    break;
                // Unknown deletion types return false, which matches isDeletionReservation.
                default:
                    break;
            }
        }

        return ret;
    }

    /**
     * Matches on roomId and postId only, so a re-fetched copy with edited content is still equal
     * to the old one.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ChatLogData))
            return false;

        ChatLogData e = (ChatLogData) obj;

        if (e.getRoomId() == this.roomId && e.getPostId() == this.postId)
            return true;

        return false;
    }

    public CompletionData.STATE getCompletionState() {
        return this.completionState;
    }

    public long getCreatedAt() {
        return this.created_at;
    }

    public long getDeletionReservationTime() {
        return this.deletionReservationTime;
    }

    public int getDeletionType() {
        return this.deletionType;
    }

    public String getHeader() {
        return this.strHeader;
    }

    public ImageCompletionData.STATE getImageCompletionState() {
        return this.imageCompletionState;
    }

    public long getPostAt() {
        return this.postAt;
    }

    public long getPostBy() {
        return this.postBy;
    }

    public String getPostContent() {
        return this.postContent;
    }

    public int getPostId() {
        return this.postId;
    }

    public int getPostType() {
        return this.postType;
    }

    public String getPostUserName() {
        return postUserName;
    }

    public long getRoomId() {
        return this.roomId;
    }

    public long getSourceUserId(){return this.sourceUserId;}

    public String getSourceUserName(){return this.sourceUserName;}

    public int getTextSize() {
        return this.textSize;
    }

    public long getUpdatedAt() {
        return this.updated_at;
    }

    public boolean isDeleted() {
        return this.isDeleted;
    }

    /**
     * True only for a positive reservation time together with one of the two DELETION_TYPE
     * constants.
     */
    public boolean isDeletionReservation() {
        if (this.deletionReservationTime > 0 && (this.deletionType == DELETION_TYPE_SEND || this.deletionType == DELETION_TYPE_READ))
            return true;
        else
            return false;
    }

    public boolean isFooter() {
        return this.bSectionFooter;
    }

    public boolean isHeader() {
        return this.bSectionHeader;
    }

    public boolean isMask() {
        return this.isMask;
    }

    // 全項目が一致する場合にtrue
    public boolean isUpdate(Object obj) {
        if (obj == null)
            return false;

        if (!(obj instanceof ChatLogData))
            return false;

        ChatLogData e = (ChatLogData) obj;

        if (getRoomId() == e.getRoomId()
                && getPostId() == e.getPostId()
                && getPostType() == e.getPostType()
                && getPostBy() == e.getPostBy()
                && getPostUserName().equals(e.getPostUserName())
                && getPostAt() == e.getPostAt()
                && getPostContent().equals(e.getPostContent()))
            return true;

        return false;
    }

    public void setCompletionState(CompletionData.STATE in_completionState) {
        this.completionState = in_completionState;
    }

    public void setCreatedAt(long in_created_at) {
        this.created_at = in_created_at;
    }

    public void setDeleted(boolean in_isDeleted) {
        this.isDeleted = in_isDeleted;
    }

    public void setDeletionReservationTime(long in_deletionReservationTime) {
        this.deletionReservationTime = in_deletionReservationTime;
    }

    public void setDeletionType(int in_deletionType) {
        this.deletionType = in_deletionType;
    }

    public void setImageCompletionState(ImageCompletionData.STATE in_imageCompletionState) {
        this.imageCompletionState = in_imageCompletionState;
    }

    public void setMask(boolean in_isMask) {
        this.isMask = in_isMask;
    }

    public void setPostAt(long in_postAt) {
        this.postAt = in_postAt;
    }

    public void setPostContent(String in_postContent) {
        this.postContent = in_postContent;
    }

    public void setPostId(int in_postId) {
        this.postId = in_postId;
    }


    public void setSourceUserId(long in_sourceUserId) {
        this.sourceUserId = in_sourceUserId;
    }

    public void setSourceUserName(String in_sourceUserName) {
        this.sourceUserName = in_sourceUserName;
    }

    public void setTextSize(int in_textSize) {
        this.textSize = in_textSize;
    }

    public void setUpdatedAt(long in_updated_at) {
        this.updated_at = in_updated_at;
    }

    /**
     * Writes the same keys that fromJSON reads. A checked JSONException is rethrown unchecked, so
     * callers need no try block.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("roomId", roomId);
            json.put("postId", postId);
            json.put("postType", postType);
            json.put("postBy", postBy);
            json.put("postUserName", postUserName);
            json.put("postAt", postAt);
            json.put("postContent", postContent);
            json.put("textSize", textSize);
            json.put("deletionReservationTime", deletionReservationTime);
            json.put("deletionType", deletionType);
            json.put("sourceUserId", sourceUserId);
            json.put("sourceUserName", sourceUserName);
            json.put("bSectionHeader", bSectionHeader);
            json.put("bSectionFooter", bSectionFooter);
            json.put("strHeader", strHeader);
            json.put("created_at", created_at);
            json.put("updated_at", updated_at);
            json.put("isDeleted", isDeleted);
            json.put("isMask", isMask);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return json;
    }

    @Override
    public String toString() {
        // Uses the default locale, so the digits in the output can vary by device locale.
        return String.format(Locale.getDefault(), "ChatLogData[%d, %d, %d, %d, %s, %d, %s, %d, %d]",
                this.roomId, this.postId, this.postType, this.postBy, this.postUserName, this.postAt, this.postContent, this.created_at, this.updated_at);
    }
}

/*
 * Extends the room record with four per-room settings: a join time, a position and two
 * notification flags, all stored as ints. Instances are built by copying a RoomData and adding
 * those settings, from explicit values, or from JSON. For JSON, fromJSON lets
 * RoomData.fromJSONCore fill the inherited fields before it reads its own keys. isUpdate compares
 * another record field by field to decide whether it differs from this one. The setters change
 * single fields in place, and several of them ignore null strings.
 */
package com.veldevo.welvorix.core;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailRoomData extends RoomData implements Serializable {

    public static final long serialVersionUID = -8525893685460385923L;

    /**
     * These defaults hold when JSON lacks the key: 0 for join_at and position, and 1 for both
     * notification flags.
     */
    public int join_at = 0;
    public int position = 0;
    public int notify_enabled = 1;
    public int hero_notification = 1;

    public DetailRoomData(){
        super();
    }


    /**
     * Only the fields read here are copied; cast_at, total_visitors, is_casting, the icon and
     * curtain paths, room_code and ng_word keep their defaults. A null string on the source leaves
     * the "" default in place.
     */
    public DetailRoomData(RoomData roomData, int postId, int joinAt, int position, int notifyEnabled, int heroNotification) {
        this.id = roomData.getId();
        if(roomData.getIdText() != null) this.id_text = roomData.getIdText();
        if(roomData.getName() != null) this.name = roomData.getName();
        this.openness = roomData.getOpenness();
        this.num_client = roomData.getNumClient();
        this.capacity = roomData.getCapacity();
        this.post_at = roomData.getPostAt();
        if(roomData.getGist() != null) this.gist = roomData.getGist();
        this.denial_guest = roomData.getDenialGuest();
        this.high_quality = roomData.isHighQualityMode();
        this.heroMode = roomData.isHeroMode();
        this.polite = roomData.isPolite();
        if(roomData.getGreeting() != null) this.greeting = roomData.getGreeting();
        if(roomData.getHint() != null) this.hint = roomData.getHint();
        // Tags go through addTag into this object's own list, so duplicates in the source collapse
        // to one entry. Later changes to either list do not reach the other.
        if(roomData.getTags().size() > 0){
            for(int i = 0; i < roomData.getTags().size(); i++){
                this.addTag(roomData.getTags().get(i));
            }
        }

        this.post_id = postId;
        this.join_at = joinAt;
        this.position = position;
        this.notify_enabled = notifyEnabled;
        this.hero_notification = heroNotification;
    }

    /**
     * A null string argument keeps its "" default, as in the copying constructor. cast_at is not a
     * parameter here and stays 0.
     */
    public DetailRoomData(long id, String idText, String name, int openness, int num_client, int capacity, long post_at, String gist, boolean denial_guest, boolean high_quality, boolean hero, boolean polite, String greeting, String hint, int postId, int join_at, int position, int notify_enabled, int hero_notification) {
        this.id = id;
        if(idText != null) this.id_text = idText;
        if(name != null) this.name = name;
        this.openness = openness;
        this.num_client = num_client;
        this.capacity = capacity;
        this.post_at = post_at;
        if(gist != null) this.gist = gist;
        this.denial_guest = denial_guest;
        this.high_quality = high_quality;
        this.heroMode = hero;
        this.polite = polite;
        if(greeting != null) this.greeting = greeting;
        if(hint != null) this.hint = hint;
        this.post_id = postId;
        this.join_at = join_at;
        this.position = position;
        this.notify_enabled = notify_enabled;
        this.hero_notification = hero_notification;
    }

    /**
     * A key missing from data keeps its default, because each optInt falls back to the value the
     * new instance already holds. For example, JSON whose only extra key is "position": 3 gives
     * position 3, join_at 0, notify_enabled 1 and hero_notification 1.
     */
    public static DetailRoomData fromJSON(JSONObject data){
        DetailRoomData instance = new DetailRoomData();
        RoomData.fromJSONCore(data, instance);

        instance.join_at = data.optInt("join_at", instance.join_at);
        instance.position = data.optInt("position", instance.position);
        instance.notify_enabled = data.optInt("notify_enabled", instance.notify_enabled);
        instance.hero_notification = data.optInt("hero_notification", instance.hero_notification);

        return instance;
    }

    /**
     * Builds one entry per array element, in order; getJSONObject throws JSONException if an
     * element is not an object.
     */
    public static DetailRoomData[] fromJSONArray(JSONArray data) throws JSONException {
        int length = data.length();
        DetailRoomData[] result = new DetailRoomData[length];
        for(int i = 0; i < length; i++){
            result[i] = fromJSON(data.getJSONObject(i));
        }
        return result;
    }

    public void changeHeroMode(boolean applyHeroMode){
        this.heroMode = applyHeroMode;
    }

    public void changeDenialGuest(boolean applyDenialGuest){
        this.denial_guest = applyDenialGuest;
    }

    public int getHeroNotification() {
        return hero_notification;
    }

    public int getJoinAt() {
        return join_at;
    }

    public int getNotifyEnabled() {
        return notify_enabled;
    }

    public int getPosition() {
        return position;
    }

    /**
     * Returns true when obj is another DetailRoomData that differs from this one in name,
     * openness, capacity, post id or time, position, gist, hero mode or either notification flag.
     * It also returns true when obj's notify_enabled or hero_notification is -1, even if this side
     * is -1 as well. Tags, greeting, hint, num_client and denial_guest are not compared. getName
     * and getGist turn null into "", so the equals calls never see null.
     */
    public boolean isUpdate(Object obj){
        boolean result = false;
        if (obj == null) return false;
        if (!(obj instanceof DetailRoomData)) return false;
        DetailRoomData object = (DetailRoomData) obj;

        if(!this.getName().equals(object.getName())
                || this.getOpenness() != object.getOpenness()
                || this.getCapacity() != object.getCapacity()
                || this.getPostId() != object.getPostId()
                || this.getPostAt() != object.getPostAt()
                || this.getPosition() != object.getPosition()
                || !this.getGist().equals(object.getGist())
                || this.isHeroMode() != object.isHeroMode()
                || object.getNotifyEnabled() == -1
                || this.getNotifyEnabled() != object.getNotifyEnabled()
                || object.getHeroNotification() == -1
                || this.getHeroNotification() != object.getHeroNotification()
            ){
            result = true;
        }else{
            result = false;
        }

        return result;
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    /**
     * A null gist is ignored and the old value stays; setGreeting and setRoomName below follow the
     * same rule.
     */
    public void setGist(String gist) {
        if(gist != null) this.gist = gist;
    }

    public void setGreeting(String greeting){
        if(greeting != null) this.greeting = greeting;
    }

    public void setHeroNotification(int hero_notification) {
        this.hero_notification = hero_notification;
    }

    public void setNotifyEnabled(int notify_enabled) {
        this.notify_enabled = notify_enabled;
    }

    public void setOpenness(int openness) {
        this.openness = openness;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setPost(int postId, long postAt){
        this.post_id = postId;
        this.post_at = postAt;
    }

    public void setRoomName(String roomName){
        if (roomName != null) {
            this.name = roomName;
        }
    }

}

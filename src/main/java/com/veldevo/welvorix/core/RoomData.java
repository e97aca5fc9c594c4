/*
 * Models a room as public fields with defaults, filled from constructors, setters or JSON.
 * fromJSONCore is the shared JSON reader: each key falls back to the value already on the
 * instance, which lets DetailRoomData reuse it on top of its own defaults. addTag and deleteTag
 * create the tag list when it is null and keep entries unique. equals treats two rooms as the same
 * when their ids match. OPENNESS maps the stored int openness to named levels, and
 * getOpponentUserId uses the PRIVATE level to read user ids from the name.
 */
package com.veldevo.welvorix.core;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoomData implements Serializable {

    /**
     * The indexes are not contiguous: 0 to 3, then 99 for UNKNOWN.
     */
    public static enum OPENNESS{
        PUBLIC(0),
        LIMITED(1),
        PRIVATE(2),
        P2P_LIMITED(3),
        UNKNOWN(99);

        public int index;

        private OPENNESS(int index){
            this.index = index;
        }
        public int getIndex(){ return this.index; }
        /**
         * This overload takes the stored int and is separate from Enum.valueOf(String); any index
         * not listed, such as 4, gives UNKNOWN.
         */
        public static OPENNESS valueOf(int index){
            for(OPENNESS value : OPENNESS.values()){
                if (value.getIndex() == index ){
                    return value;
                }
            }
            return UNKNOWN;
        }
    }

    public static enum Section {
        UNKNOWN, INVITED, FAVORITE, JOINED
    }

    /**
     * These defaults hold whenever a constructor or JSON leaves a field unset. id and capacity
     * start at -1, and the text fields other than the paths and room_code start at "".
     */
    public long id = -1;
    public String id_text = "";
    public String name = "";
    public String gist = "";
    public int openness = 0;
    public int num_client = 0;
    public int total_visitors = 0;
    public int capacity = -1;
    public int post_id = 0;
    public long post_at = 0;
    public long cast_at = 0;
    public boolean denial_guest = false;
    public boolean high_quality = false;
    public ArrayList<String> tags = new ArrayList<>();
    public boolean heroMode = false;
    public boolean is_casting = false;

    public boolean polite = false;
    public String greeting = "";
    public String hint = "";

    public String icon_path = null;
    public String curtain_path = null;

    public String room_code = null;
    public boolean ng_word = false;

    public RoomData(){}

    /**
     * Null strings keep their "" defaults, so this path never stores null in the name, gist or
     * text fields.
     */
    public RoomData(long id, String id_text, String name, int openness, int num_client, int capacity, long post_at, long cast_at, String gist, boolean denial_guest, boolean high_quality, boolean hero, boolean polite, String greeting, String hint){
        this.id = id;
        if(id_text != null) this.id_text = id_text;
        if(name != null) this.name = name;
        this.openness = openness;
        this.num_client = num_client;
        this.capacity = capacity;
        this.post_at = post_at;
        this.cast_at = cast_at;
        if(gist != null) this.gist = gist;
        this.denial_guest = denial_guest;
        this.high_quality = high_quality;
        this.heroMode = hero;
        this.polite = polite;
        if(greeting != null) this.greeting = greeting;
        if(hint != null) this.hint = hint;
    }

    /**
     * id_text becomes the decimal form of userId, so 42 becomes "42".
     */
    public RoomData(long id, long userId){
        this.id = id;
        this.id_text = "" + userId;
    }

    public static RoomData fromJSON(JSONObject data){
        RoomData instance = new RoomData();
        fromJSONCore(data, instance);
        return instance;
    }

    public static RoomData[] fromJSONArray(JSONArray data) throws JSONException {
        int length = data.length();
        RoomData[] result = new RoomData[length];
        for(int i = 0; i < length; i++){
            result[i] = fromJSON(data.getJSONObject(i));
        }
        return result;
    }

    /**
     * Every key is optional and falls back to the instance's current value. On a fresh RoomData
     * this gives the field defaults; on a prepared subclass instance it keeps that subclass's
     * values.
     */
    public static void fromJSONCore(JSONObject data, RoomData instance){
        instance.id = data.optLong("id", instance.id);
        instance.id_text = data.optString("id_text", instance.id_text);
        instance.name = data.optString("name", instance.name);
        instance.gist = data.optString("gist", instance.gist);
        instance.openness = data.optInt("openness", instance.openness);
        instance.num_client = data.optInt("num_client", instance.num_client);
        instance.total_visitors = data.optInt("total_visitors", instance.total_visitors);
        instance.capacity = data.optInt("capacity", instance.capacity);
        instance.post_id = data.optInt("post_id", instance.post_id);
        instance.post_at = data.optLong("post_at", instance.post_at);
        instance.cast_at = data.optLong("cast_at", instance.cast_at);
        instance.denial_guest = data.optBoolean("denial_guest", instance.denial_guest);
        instance.high_quality = data.optBoolean("high_quality", instance.high_quality);
        // When "tags" is present, the list is replaced by a new one holding every element in
        // order, duplicates included, because addTag is not used here. When the key is absent, the
        // existing list stays. A JSONException while reading an element is rethrown as a
        // RuntimeException.
        JSONArray tagsJson = data.optJSONArray("tags");
        ArrayList<String> applyTags = instance.tags;
        if(tagsJson != null) {
            applyTags = new ArrayList<>();
            try {
                int length = tagsJson.length();
                for(int i = 0; i < length; i++){
                    applyTags.add(tagsJson.getString(i));
                }
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
        instance.tags =  applyTags;
        instance.heroMode = data.optBoolean("heroMode", instance.heroMode);
        instance.is_casting = data.optBoolean("is_casting", instance.is_casting);

        instance.polite = data.optBoolean("polite", instance.polite);
        instance.greeting = data.optString("greeting", instance.greeting);
        instance.hint = data.optString("hint", instance.hint);

        // The paths and room_code default to null, so they stay null when their key is missing.
        instance.icon_path = data.optString("icon_path", instance.icon_path);
        instance.curtain_path = data.optString("curtain_path", instance.curtain_path);

        instance.room_code = data.optString("room_code", instance.room_code);
        instance.ng_word = data.optBoolean("ng_word", instance.ng_word);
    }

    /**
     * Duplicates are found with indexOf, which compares with String.equals; returns true only when
     * the tag was added.
     */
    public boolean addTag(String tag){
        if(tags == null) tags = new ArrayList<>();
        if(tags.indexOf(tag) == -1){
            tags.add(tag);
            return true;
        }
        return false;
    }
    public void deleteAllTag(){
        if(tags == null) tags = new ArrayList<>();
        tags.clear();
    }

    /**
     * Removes the first equal entry and reports whether one was there.
     */
    public boolean deleteTag(String tag){
        if(tags == null) tags = new ArrayList<>();
        if(tags.indexOf(tag) != -1){
            tags.remove(tag);
            return true;
        }
        return false;
    }

    /**
     * Equality rests on id alone, so two rooms with the same id and different names are equal.
     */
    @Override
    public boolean equals(Object obj){
        if(obj == null) return false;
        if(obj instanceof RoomData){
            RoomData item = (RoomData)obj;
            return this.id == item.getId();
        }else{
            return false;
        }
    }

    public int getCapacity() {
        return capacity;
    }

    public long getCastAt() {
        return cast_at;
    }

    public String getCurtainPath() {
        return curtain_path;
    }

    public boolean getDenialGuest() {
        return denial_guest;
    }

    /**
     * A null gist is replaced with "" and stored, so callers can call equals on the result;
     * getName does the same.
     */
    public String getGist() {
        if(gist == null) gist = "";
        return gist;
    }

    public String getIconPath() {
        return icon_path;
    }

    public long getId() {
        return id;
    }

    public String getIdText() {
        return id_text;
    }

    public String getName() {
        if(name == null) name = "";
        return name;
    }

    public String getGreeting() {
        return greeting;
    }

    public String getHint() {
        return hint;
    }

    public int getNumClient() {
        return num_client;
    }

    public int getOpenness() {
        return openness;
    }

    /**
     * For a PRIVATE room (openness 2), the name holds comma-separated user ids. The first id is
     * returned unless it is the current user's id, in which case the second is. For example, name
     * "15,42" with current user 15 gives 42. A non-numeric part makes parseLong throw
     * NumberFormatException, and any other openness gives -1.
     */
    public long getOpponentUserId(){
        if(openness == OPENNESS.PRIVATE.getIndex() && name != null) {
            String[] names = name.split(",");
            long result = Long.parseLong(names[0]);
            if(result == MainUserData.getInstance().userId) result = Long.parseLong(names[1]);
            return result;
        }else{
            return -1L;
        }
    }

    public long getPostAt() {
        return post_at;
    }

    public int getPostId() {
        return post_id;
    }

    public String getRoomCode() {
        return room_code;
    }

    public String getTagString(final String joinSep){
      return getTagString(joinSep, "");
    }

    /**
     * Skips empty tags, puts joinSep only between kept tags and puts decorator before each one.
     * Tags ["a", "", "b"] with "," and "#" give "#a,#b", and no tags give "".
     */
    public String getTagString(final String joinSep, final String decorator){
        String result = "";
        if(tags != null && tags.size() > 0){
            for(String tag : tags){
                if(!tag.isEmpty()) {
                    if(!result.isEmpty()) result = result + joinSep;
                    result = result + decorator + tag;
                }
            }
        }
        return result;
    }

    public ArrayList<String> getTags() {
        return tags;
    }

    public int getTotalVisitors() {
        return total_visitors;
    }

    public boolean isCasting() {
        return is_casting;
    }

    public boolean isHeroMode() {
        return heroMode;
    }

    public boolean isHighQualityMode() {
        return high_quality;
    }

    public boolean isNgWord() {
        return ng_word;
    }

    public boolean isPolite() {
        return polite;
    }

    public void setCastAt(long cast_at) {
        this.cast_at = cast_at;
    }

    public void setCurtainPath(String curtain_path) {
        this.curtain_path = curtain_path;
    }

    public void setHeroMode(boolean heroMode) {
        this.heroMode = heroMode;
    }

    public void setIconPath(String icon_path) {
        this.icon_path = icon_path;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setIdText(String id_text) {
        this.id_text = id_text;
    }

    public void setNgWord(boolean ng_word) {
        this.ng_word = ng_word;
    }

    /**
     * Negative counts are clamped to 0, so -3 is stored as 0.
     */
    public void setNumClient(int num_client) {
        this.num_client = num_client;
        if(this.num_client < 0) this.num_client = 0;
    }

    public void setPostAt(long post_at) {
        this.post_at = post_at;
    }

    @Override
    public String toString() {
        return "{RoomData: id:" + this.id + " name:" + this.name + "}";
    }
}

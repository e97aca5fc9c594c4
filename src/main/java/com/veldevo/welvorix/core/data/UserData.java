/*
 * Holds one user's profile as a Serializable value object, with id as its identity for both equals
 * and hashCode. fromJSON and fromJSONArray build instances from JSON, and toJSON writes most
 * fields back. The setters and the text constructor ignore null strings. getName and getSelfIntro
 * also replace a null field with "", so the equals() calls in isUpdate operate on non-null values
 * for those two fields. isUpdate reports whether any compared field differs.
 */
package com.veldevo.welvorix.core.data;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserData implements Serializable {
    public long id = -1;
    public String name = "";
    public String selfIntro = "";
    public long coin = 0;
    public boolean hidden = false;
    public String phoneNumber = "";
    public int relation = 0;
    public String icon_path = null;
    public boolean notification = false;

    public enum Section {
        REQUEST,
        PROFILE,
        FAVORITE,
        RECOMMENDED,
        FRIEND,
        CONTACT
    }

    /**
     * Only id is set, and every other field keeps its default.
     */
    public UserData(long id) {
        this.id = id;
    }

    public static UserData fromJSON(JSONObject buffer) {
        // Missing keys give -1 for id, 0 or false for the numbers and flags, and "" for the
        // strings (org.json optString), so icon_path becomes "" rather than null.
        UserData e = new UserData(buffer.optLong("id",-1));
        e.setName(buffer.optString("name"));
        e.setSelfIntro(buffer.optString("selfIntro"));
        e.setCoin(buffer.optLong("coin"));
        e.setHidden(buffer.optBoolean("hidden"));
        e.setPhoneNumber(buffer.optString("phoneNumber"));
        e.setRelation(buffer.optInt("relation"));
        e.setIconPath(buffer.optString("icon_path"));
        e.setNotification(buffer.optBoolean("notification"));
        return e;
    }

    /**
     * Throws JSONException if an element is not an object. An empty array yields a zero-length
     * result.
     */
    public static UserData[] fromJSONArray(JSONArray array) throws JSONException {
        final int len = array.length();
        UserData[] data = new UserData[len];
        for (int i=0; i<len; i++) {
            data[i] = fromJSON(array.getJSONObject(i));
        }
        return data;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;

        if (!(obj instanceof UserData))
            return false;

        return id == ((UserData) obj).getId();
    }

    public long getCoin() {
        return this.coin;
    }

    public String getIconPath() {
        return this.icon_path;
    }

    public long getId() {
        return this.id;
    }

    /**
     * The public field can be set to null directly, so the getter restores "" on read.
     */
    public String getName() {
        if (name == null) {
            name = "";
        }
        return this.name;
    }

    public String getPhoneNumber() {
        return this.phoneNumber;
    }

    public int getRelation() {
        return this.relation;
    }

    public String getSelfIntro() {
        if (selfIntro == null) {
            selfIntro = "";
        }
        return this.selfIntro;
    }

    @Override
    public int hashCode() {
        // Consistent with equals because equal ids give equal hashes. Example: id 2147483648
        // hashes to 1, and a negative id such as -1 stays -1.
        return (int) (id % Integer.MAX_VALUE);
    }

    public boolean isHidden() {
        return this.hidden;
    }

    public boolean isNotification() {
        return this.notification;
    }

    /**
     * Returns true when any of id, selfIntro, relation, name or phoneNumber differs, which is the
     * opposite sense of equality. coin, hidden, icon_path and notification are not compared.
     */
    public boolean isUpdate(Object obj) {
        if (obj == null)
            return false;

        if (!(obj instanceof UserData))
            return false;

        UserData e = (UserData) obj;

        if (getId() != e.getId())
            return true;

        if (!getSelfIntro().equals(e.getSelfIntro()))
            return true;

        if (getRelation() != e.getRelation())
            return true;

        if (!getName().equals(e.getName()))
            return true;

        if (!getPhoneNumber().equals(e.getPhoneNumber()))
            return true;

        return false;
    }

    public void setCoin(long coin) {
        this.coin = coin;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setIconPath(String in_icon_path) {
        this.icon_path = in_icon_path;
    }

    public void setName(String name) {
        if (name != null)
            this.name = name;
    }

    public void setNotification(boolean in_notification) {
        this.notification = in_notification;
    }

    public void setPhoneNumber(String phoneNumber) {
        if (phoneNumber != null)
            this.phoneNumber = phoneNumber;
    }

    public void setRelation(int relation) {
        this.relation = relation;
    }

    public void setSelfIntro(String selfIntro) {
        if (selfIntro != null)
            this.selfIntro = selfIntro;
    }

    public UserData(long in_userId, String in_userName, String in_phoneNumber, String in_userIntro, int in_relationId) {
        this.id = in_userId;

        if (in_userName != null)
            this.name = in_userName;
        if (in_phoneNumber != null)
            this.phoneNumber = in_phoneNumber;
        if (in_userIntro != null)
            this.selfIntro = in_userIntro;
        this.relation = in_relationId;
    }

    /**
     * Reads through the getters, which replace a null name or selfIntro in the source object with
     * "".
     */
    public UserData(UserData other) {
        this.id = other.getId();
        this.name = other.getName();
        this.selfIntro = other.getSelfIntro();
        this.coin = other.getCoin();
        this.hidden = other.isHidden();
        this.phoneNumber = other.getPhoneNumber();
        this.relation = other.getRelation();
        this.icon_path = other.getIconPath();
        this.notification = other.isNotification();
    }

    /**
     * Writes seven keys. id and notification are not written, so passing this output to fromJSON
     * gives id -1 and notification false.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("name", name);
            json.put("selfIntro", selfIntro);
            json.put("coin", coin);
            json.put("hidden", hidden);
            json.put("phoneNumber", phoneNumber);
            json.put("relation", relation);
            json.put("icon_path", icon_path);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return json;
    }

    @Override
    public String toString() {
        return name + " " + selfIntro;
    }
}

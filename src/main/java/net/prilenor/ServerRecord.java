/*
 * Immutable record that keeps a JSONObject alongside thirteen separately passed values. Every
 * string field is stored as an empty string when null is passed, so readers never get null text,
 * while the numbers, the boolean and the json reference are stored exactly as given.
 */
package net.prilenor;

import org.json.JSONObject;

public class ServerRecord {
    public final JSONObject json;
    public final long userId;
    public final int level;
    public final long timestamp;
    public final String name;
    public final String title;
    public final int count;
    public final boolean flag;
    public final String message;
    public final long score;
    public final int rank;
    public final long expireTime;
    public final String thumbnail;
    public final String url;
    
    public ServerRecord(JSONObject json, long userId, int level, long timestamp, 
                       String name, String title, int count, boolean flag, 
                       String message, long score, int rank, long expireTime, 
                       String thumbnail, String url) {
        this.json = json;
        this.userId = userId;
        this.level = level;
        this.timestamp = timestamp;
        // Null is replaced by an empty string only for name, title, message, thumbnail and url;
        // json may still be null.
        this.name = name != null ? name : "";
        this.title = title != null ? title : "";
        this.count = count;
        this.flag = flag;
        this.message = message != null ? message : "";
        this.score = score;
        this.rank = rank;
        this.expireTime = expireTime;
        this.thumbnail = thumbnail != null ? thumbnail : "";
        this.url = url != null ? url : "";
    }
}

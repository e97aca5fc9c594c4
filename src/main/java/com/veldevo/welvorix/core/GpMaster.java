/*
 * Holds one item record read from JSON: an id, a coin count, an integer price_ja, float prices
 * under three other keys, and product id strings for Android and iOS. fromJSON and fromJSONArray
 * build the instances. The getters, setters and toString then read and change the fields directly.
 */
package com.veldevo.welvorix.core;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GpMaster implements Serializable {
    public static final long serialVersionUID = -1727429199634777921L;

    public int id;
    public int coin;
    public int price_ja;
    public float price_en;
    public float price_zh_CN;
    public float price_zh_TW;
    public String product_id_android;
    public String product_id_ios;

    /**
     * Missing keys get the defaults of optInt (0), optDouble (NaN) and optString (""). The double
     * prices are narrowed to float, so a value such as 0.99 is stored as the nearest float.
     */
    public static GpMaster fromJSON(JSONObject data){
        GpMaster instance = new GpMaster();

        instance.id = data.optInt("id");
        instance.coin = data.optInt("coin");
        instance.price_ja = data.optInt("price_ja");
        instance.price_en = (float)data.optDouble("price_en");
        instance.price_zh_CN = (float) data.optDouble("price_zh_CN");
        instance.price_zh_TW = (float) data.optDouble("price_zh_TW");
        instance.product_id_android = data.optString("product_id_android");
        instance.product_id_ios = data.optString("product_id_ios");

        return instance;
    }

    /**
     * Builds one entry per array element, in order; a non-object element makes getJSONObject throw
     * JSONException.
     */
    public static GpMaster[] fromJSONArray(JSONArray data) throws JSONException {
        int length = data.length();
        GpMaster[] result = new GpMaster[length];
        for(int i = 0; i < length; i++){
            result[i] = fromJSON(data.getJSONObject(i));
        }
        return result;
    }


    public int getCoin() {
        return coin;
    }

    public int getId() {
        return id;
    }


    public float getPrice_en() {
        return price_en;
    }

    public int getPrice_ja() {
        return price_ja;
    }

    public float getPrice_zh_CN() {
        return price_zh_CN;
    }

    public float getPrice_zh_TW() {
        return price_zh_TW;
    }

    public String getProduct_id_android() {
        return product_id_android;
    }

    public String getProduct_id_ios() {
        return product_id_ios;
    }

    public void setCoin(int coin) {
        this.coin = coin;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setPrice_en(float price_en) {
        this.price_en = price_en;
    }

    public void setPrice_ja(int price_ja) {
        this.price_ja = price_ja;
    }

    public void setPrice_zh_CN(float price_zh_CN) {
        this.price_zh_CN = price_zh_CN;
    }

    public void setPrice_zh_TW(float price_zh_TW) {
        this.price_zh_TW = price_zh_TW;
    }

    public void setProduct_id_android(String product_id_android) {
        this.product_id_android = product_id_android;
    }

    public void setProduct_id_ios(String product_id_ios) {
        this.product_id_ios = product_id_ios;
    }

    @Override
    public String toString() {
        // Product ids are wrapped in single quotes, so an empty id stays visible as
        // product_id_android=''.
        return "GpMaster{" +
                "id=" + id +
                ", coin=" + coin +
                ", price_ja=" + price_ja +
                ", price_en=" + price_en +
                ", price_zh_CN=" + price_zh_CN +
                ", price_zh_TW=" + price_zh_TW +
                ", product_id_android='" + product_id_android + '\'' +
                ", product_id_ios='" + product_id_ios + '\'' +
                '}';
    }

    public void decode() {
    }

    /**
     * Instance accessor for the static serialVersionUID constant.
     */
    public long getSerialVersionUID() {
        return serialVersionUID;
    }
}

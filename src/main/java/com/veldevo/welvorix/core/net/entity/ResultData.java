/*
 * Holds the status part of a server reply, read from a JSON object by fromJSON, with a one-line
 * text form for logs.
 */
package com.veldevo.welvorix.core.net.entity;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class ResultData implements Serializable {

	public int flag;
	public int error_code;
	public String message;

	/**
	 * flag and error_code are required: getInt throws JSONException when either is missing or not
	 * a number. optString gives an empty string when message is absent.
	 */
	public static ResultData fromJSON(JSONObject result) throws JSONException {
		ResultData entity = new ResultData();
		entity.setFlag(result.getInt("flag"));
		entity.setError_code(result.getInt("error_code"));
		entity.setMessage(result.optString("message"));
		return entity;
	}

	public int getError_code() {
		return this.error_code;
	}

	public int getFlag() {
		return this.flag;
	}

	public String getMessage() {
		return this.message;
	}

	public void setError_code(int error_code) {
		this.error_code = error_code;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("ResultData: ");
		b.append("flag=");
		b.append(this.flag);
		b.append(", ");
		b.append("error_code=");
		b.append(this.error_code);
		b.append(", ");
		b.append("message=");
		b.append(this.message);
		return b.toString();
	}

}

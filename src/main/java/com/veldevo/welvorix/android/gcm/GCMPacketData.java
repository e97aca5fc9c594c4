/*
 * Holds one push packet: its type, id, number and an attached chat log, all filled by the
 * constructor.
 */
package com.veldevo.welvorix.android.gcm;

import com.veldevo.welvorix.core.data.ChatLogData;

public class GCMPacketData {

	public int type;
	public long id;
	public int number;
	public ChatLogData chatLog;

	public GCMPacketData(int type, long id, int number, ChatLogData chatLog) {

		this.type = type;
		this.id = id;
		this.number = number;
		this.chatLog = chatLog;
	}
}

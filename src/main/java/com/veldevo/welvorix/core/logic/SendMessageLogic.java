/*
 * Posts one message (text, image, file or stamp) to a list of chosen rooms, one room at a time.
 * setSelectedRooms resets progress and fills selectedRooms, then a send method posts to the room
 * at currentIndex through the WelvorixLogic singleton. The matching on...Sent callback checks that
 * the reply is for that room, records it in sentRoomIds, completes the post and calls the same
 * send method for the next room. After the last room, or on a failure, the listener is told
 * through onMessageSending. Every step does nothing while no listener is registered, and the send
 * and callback methods expect selectedRooms to be non-empty.
 */
package com.veldevo.welvorix.core.logic;

import app.welvorix.data.RoomPostComparator;
import app.welvorix.callback.WelvorixLogic;
import app.welvorix.callback.RefCountedHolder;
import app.storage.Log;
import app.callback.MarkerD;
import app.callback.SendMessageListener;
import app.util.AppUtils;

import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.RoomData;
import com.veldevo.welvorix.core.data.ChatLogData;

import java.util.ArrayList;
import java.util.Collections;

public class SendMessageLogic implements RefCountedHolder {

	public enum ERROR_TYPE {
		NOT_SELECT_ROOM,
		NO_TEXT;
	}

	/**
	 * Shared by every screen that registers; listenerCount tracks how many registrations are still
	 * outstanding.
	 */
	public SendMessageListener listener = null;
	public byte listenerCount = 0;

	/**
	 * Each non-null call replaces the listener and adds one to the count, and a null call only
	 * clears it when the count drops to zero; for example, register A then B (count 2), then pass
	 * null once: the count is 1 and B stays active.
	 */
	public void setListener(SendMessageListener listener) {
		if ( listener == null ) {
			listenerCount--;
			if ( listenerCount == 0 ) {
				this.listener = null;
			}
		} else {
			listenerCount++;
			this.listener = listener;
		}
	}


	/**
	 * δεδομένα του image που θέλει να στείλει
	 */
	public byte[] imageData;
	
	/**
	 * μέγεθος file για το αρχείο που θέλει να στείλει
	 */
	public long fileSize;
	
	/**
	 * τύπος του Message
	 */
	public int messageType;

	/**
	 * όλα τα Room
	 */
	public java.util.ArrayList<RoomData> allRooms = new ArrayList<>();
	
	/**
	 * τα Room που έχει επιλέξει
	 */
	public java.util.ArrayList<RoomData> selectedRooms = new ArrayList<>();
	
	/**
	 * τα rooms στα οποία στάλθηκε το μήνυμα
	 */
	public ArrayList<Long> sentRoomIds = new ArrayList<>();

	/**
	 * τα rooms στα οποία δεν στάλθηκε το μήνυμα
	 */
	public ArrayList<Long> failedRooms = new ArrayList<>();
	
	/**
	 * index του room που στέλνεται τώρα
	 */
	public int currentIndex = 0;
	
	/**
	 * μέγεθος text
	 */
	public boolean largeText = false;
	
	/**
	 * το μήνυμα
	 */
	public String text = "";

	/**
	 * το stamp που θέλει να στείλει και η θέση του στο πακέτο
	 */
	public long stampId;
	public int stampIndex;

	public SendMessageLogic() {
	}

	/**
	 * θέτει το λίστα με το room που έχει επιλέξει να στείλει.
	 */
	public void setSelectedRooms (ArrayList<RoomData> selected) {
		// Progress is reset before the empty check, so an empty selection still leaves all lists
		// cleared and the index at zero.
		sentRoomIds.clear();
		failedRooms.clear();
		selectedRooms.clear();
		currentIndex = 0;
		
		if ( selected.isEmpty() ) {
			return;
		}
		
		// The caller's list is sorted in place, and the backward loop then copies it reversed, so
		// a sorted [A, B, C] becomes selectedRooms [C, B, A].
		Collections.sort(selected, new RoomPostComparator());
		for ( int i = selected.size(); --i >= 0; ) {
			
			if ( Log.isEnabled() ) Log.debug("SendMessageLogic", AppUtils.newBuilderWith("setSelectedRoomList:").append(selected.get(i).getId()).toString());
			selectedRooms.add(selected.get(i));
		}
	}
	
	/**
	 * ελέγχει αν το μήνυμα μπορεί να σταλεί.
	 */
	public boolean isSendable () {
		MarkerD marker = WelvorixLogic.getInstance().eventHandler;
		
		return true;
	}
	
	/**
	 * Retrying is left entirely to the listener; without one this does nothing.
	 */
	public void retrySending () {
		if ( listener == null ) {
			return;
		}
		listener.onMessageRetry();
	}

	/**
	 * σταματάει το μήνυμα
	 */
	public void stopSending () {
		if ( listener != null ) {
			listener.onMessageBack();
		}
	}

	public void sendTextMessage () {

		if ( listener == null ) {
			return;
		}
		// Throws IndexOutOfBoundsException if selectedRooms is empty or currentIndex has passed
		// its end.
		RoomData posting = selectedRooms.get(currentIndex);
		// The room is opened by the number parsed from getIdText, while getId keys the listener
		// lookups and the post; a non-numeric id text throws NumberFormatException.
		WelvorixLogic.getInstance().openRoom(Long.parseLong(posting.getIdText()), true, false);

		// The listener supplies, per room, whether this is a new message plus the id and count
		// passed along with the post.
		boolean newMessage = listener.isMessageSent(posting.getId());
		long id = listener.getMessageId(posting.getId());
		int count = listener.getMessageCount(posting.getId());
		// largeText picks the XXLARGE text size, otherwise the DEFAULT size is used.
		WelvorixLogic.getInstance().postMessage(posting.getId(), text, Long.parseLong(posting.getIdText()), -1L, largeText == true ? RoomLogic.TEXT_SIZE.XXLARGE.getSize() : RoomLogic.TEXT_SIZE.DEFAULT.getSize(), newMessage, id, count);
	}

	public void sendImageMessage() {

		if ( listener == null ) {
			return;
		}
		RoomData posting = selectedRooms.get(currentIndex);
		WelvorixLogic.getInstance().openRoom(Long.parseLong(posting.getIdText()), true, false);

		long id = listener.getMessageId(posting.getId());
		int count = listener.getMessageCount(posting.getId());
		// Posts the same imageData bytes to each room in turn; onImageSent calls this again for
		// the next room.
		WelvorixLogic.getInstance().postImage(posting.getId(), imageData, Long.parseLong(posting.getIdText()), null, -1L, id, count);
	}
	
	private void sendFileMessage() {

		if ( listener == null ) {
			return;
		}
		RoomData posting = selectedRooms.get(currentIndex);
		WelvorixLogic.getInstance().openRoom(Long.parseLong(posting.getIdText()), true, false);

		long id = listener.getMessageId(posting.getId());
		int count = listener.getMessageCount(posting.getId());
		// Only fileSize and messageType are sent for a file; onFileSent chains this to the next
		// room.
		WelvorixLogic.getInstance().postFile(posting.getId(), fileSize, messageType, Long.parseLong(posting.getIdText()), -1L, id, count);
	}
	
	/**
	 * στέλνει το stamp στο room που στέλνεται τώρα
	 */
	public void sendNext() {

		if ( listener == null ) {
			return;
		}
		RoomData posting = selectedRooms.get(currentIndex);
		WelvorixLogic.getInstance().openRoom(Long.parseLong(posting.getIdText()), true, false);

		long id = listener.getMessageId(posting.getId());
		int count = listener.getMessageCount(posting.getId());
		// onStampSent calls this again after advancing currentIndex, so stamps go out one room at
		// a time.
		WelvorixLogic.getInstance().postStamp(posting.getId(), stampId, stampIndex, Long.parseLong(posting.getIdText()), -1L, id, count);
	}

	public void onStampSent(long roomId, long postId) {

		if ( listener == null ) {
			return;
		}

		// Ignores a repeated confirmation for a room already recorded.
		if ( sentRoomIds.contains(roomId) ) {
			return;
		}
		// Ignores confirmations for any room other than the one currently being sent.
		if ( selectedRooms.get(currentIndex).getId() != roomId ) {
			return;
		}

		sentRoomIds.add(roomId);
		WelvorixLogic.getInstance().completePost(postId, roomId);

		// With 3 rooms, at index 1 the index moves to 2 and the next stamp is sent; at index 2, 3
		// > 3 is false, so the listener is told sending has finished.
		if ( selectedRooms.size() > currentIndex + 1 ) {
			currentIndex++;
			sendNext();
		} else {
			listener.onMessageSending();
		}
	}

	/**
	 * η αποστολή στο room απέτυχε: αυτό και τα επόμενα rooms μένουν χωρίς το μήνυμα
	 */
	public void onSendFailed(long roomId) {

		if ( listener == null || selectedRooms.isEmpty() ) {
			return;
		}
		if ( sentRoomIds.contains(roomId) || failedRooms.contains(roomId) ) {
			return;
		}
		if ( selectedRooms.get(currentIndex).getId() != roomId ) {
			return;
		}

		// The current room and all rooms after it are marked failed; for example, a failure at
		// index 1 of 3 rooms adds the rooms at 1 and 2, while room 0 stays in sentRoomIds.
		for ( int i = currentIndex; i < selectedRooms.size(); i++ ) {
			failedRooms.add(selectedRooms.get(i).getId());
		}
		listener.onMessageSending();
	}

	public void onImageCompleted (long roomId) {

		if ( listener == null ) {
			return;
		}
		long current = selectedRooms.get(currentIndex).getId();
		if ( Log.isEnabled() ) AppUtils.logDebugLong("sendImageCompleted:", roomId, "SendMessageLogic");

		// Unlike onImageSent, this path checks the current room, not roomId, against sentRoomIds,
		// and it advances without recording the room or completing a post.
		if ( sentRoomIds.contains(current) ) {
			return;
		}
		if ( roomId != current ) {
			return;
		}

		if ( selectedRooms.size() > currentIndex + 1 ) {
			currentIndex++;
			sendImageMessage();
		} else {
			listener.onMessageSending();
		}
	}

	public void onFileSent(long roomId, long postId) {

		if ( listener == null ) {
			return;
		}
		
		if ( sentRoomIds.contains(roomId) ) {
			return;
		}
		if ( selectedRooms.get(currentIndex).getId() != roomId ) {
			return;
		}
		
		sentRoomIds.add(roomId);
		WelvorixLogic.getInstance().completePost(postId, roomId);

		if ( selectedRooms.size() > currentIndex + 1 ) {
			currentIndex++;
			sendFileMessage();
		} else {
			listener.onMessageSending();
		}
	}
	
	public void onTextSent(long roomId, long postId) {

		if ( listener == null ) {
			return;
		}
		
		if ( sentRoomIds.contains(roomId) ) {
			return;
		}
		if ( selectedRooms.get(currentIndex).getId() != roomId ) {
			return;
		}
		
		sentRoomIds.add(roomId);
		WelvorixLogic.getInstance().completePost(postId, roomId);

		if ( selectedRooms.size() > currentIndex + 1 ) {
			currentIndex++;
			sendTextMessage();
		} else {
			listener.onMessageSending();
		}
	}

	public void onImageSent(long roomId, long postId) {

		if ( listener == null ) {
			return;
		}

		if ( sentRoomIds.contains(roomId) ) {
			return;
		}
		if ( selectedRooms.get(currentIndex).getId() != roomId ) {
			return;
		}

		sentRoomIds.add(roomId);
		WelvorixLogic.getInstance().completePost(postId, roomId);

		if ( selectedRooms.size() > currentIndex + 1 ) {
			currentIndex++;
			sendImageMessage();
		} else {
			listener.onMessageSending();
		}
	}

	/**
	 * Passes a posted chat log to the listener only when it belongs to the current room, that room
	 * is not yet recorded as sent, and the post was made by the main user.
	 */
	public void onChatLogPosted(ChatLogData post) {

		if ( listener == null ) {
			return;
		}
		RoomData posting = selectedRooms.get(currentIndex);
		final long roomId = posting.getId();
		long id = Long.parseLong(posting.getIdText());

		if ( Log.isEnabled() ) {
			AppUtils.logDebugLong("sendImageCompleted:", id, "SendMessageLogic");
		}
		if ( sentRoomIds.contains(roomId) ) {
			return;
		}
		if ( post == null || post.getRoomId() != roomId ) {
			return;
		}
		if ( post.getPostBy() != MainUserData.getInstance().userId ) {
			return;
		}
		listener.showChatLog(post);
	}
}

/*
 * Owns an unbound UDP socket, a 2 MiB send buffer and a receive thread. The thread blocks on
 * receive and passes each datagram to a native callback keyed by listenerId. It reports socket
 * errors through another native callback unless its own interrupt caused the close. The
 * constructor does not give the thread a socket or listenerId. Callers must assign them before
 * starting it.
 */
package jp.co.veldevo.welvorix.virtualsocket;

import app.util.AppUtils;

import app.storage.Log;

import com.veldevo.welvorix.core.builder.ApplicationBuildManager;

import crypto.text.TextUtils2;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

public class DatagramUDPSocketWrapper {
	public static class SendFailureException extends Exception {
		public SendFailureException(final String message) {super(message);}
	}
	public enum RETRY_ERRNO {  //リトライするエラーコード
		ENOBUFS,    //送信バッファが不足 送信失敗
		EPERM,
	}
	public static final String hostErrorMessages[] = {
			"(No route to host)",
			"(Host is down)",
	};
	
	/**
	 * run calls socket.isClosed() without a null check, so socket must be set before start().
	 */
	public static class ReceiveThread extends Thread {
		public volatile boolean threadEnd = false;
		public DatagramSocket socket = null;
		public long listenerId = 0;
		public byte[] receiveData = null;
		public DatagramPacket packet = null;
		public boolean closing = false;
		public ReceiveThread() {
		}
		public void setThreadEnd(final boolean threadEnd) {
			if(Log.isEnabled()) Log.warn("[DEBUG]", "ReceiveThread setThreadEnd:" + threadEnd);
			this.threadEnd = threadEnd;
		}
		/**
		 * interrupt alone does not wake a blocked receive, so the socket is closed as well.
		 * closing is set first so the SocketException that follows is not reported as an error.
		 */
		@Override
		public void interrupt() {
			if(Log.isEnabled()) Log.warn("[DEBUG]", "ReceiveThread interrupt start.");
			super.interrupt();
			if(socket != null && !socket.isClosed()) {
				closing = true;
				socket.close();
			}
			if(Log.isEnabled()) Log.warn("[DEBUG]", "ReceiveThread interrupt end.");
		}
		@Override
		public void run() {
			if(Log.isEnabled()) Log.warn("[DEBUG]", "ReceiveThread start.");
			// One packet and one 2 MiB array are reused for every receive, so the data passed to
			// the callback is overwritten by the next datagram.
			receiveData = new byte[2097152];
			packet = new DatagramPacket(receiveData, receiveData.length);
			while(!threadEnd) {
				boolean noError = true;
				try {
					if(socket.isClosed()) break;
					socket.receive(packet);
					// A listenerId of 0 means nobody is listening, so datagrams are received and
					// dropped.
					if(this.listenerId != 0L) {
						AppUtils.welvorixNative.onReceiveDatagramUDPSocket(
								this.listenerId,
								packet.getData(),
								packet.getOffset(),
								packet.getLength(),
								packet.getAddress().getHostAddress(),
								packet.getPort());
					}
				} catch (final SocketException e) {
					noError = false;
					// Any socket or I/O exception ends the loop. Only an unexpected
					// SocketException with a listener set is reported.
					if(!closing && this.listenerId != 0L) {
						AppUtils.welvorixNative.onErrorDatagramUDPSocket(this.listenerId, TextUtils2.stackTraceToString(e));
					}
				} catch (final IOException e) {
					noError = false;
				}
				if(!noError) break;
				try {
					// This pauses 100000 ns (0.1 ms) between receives. An interrupt during the
					// pause ends the thread.
					Thread.sleep(0, 100000);
				} catch (final InterruptedException e) {
					break;
				}
			}
			if(Log.isEnabled()) Log.warn("[DEBUG]", "ReceiveThread end.");
		}
	}
	
	public final DatagramSocket socket;
	public final byte[] sendBuffer = new byte[2097152];
	public boolean closed;
	public final ReceiveThread receiveThread;
	public static native void fixSocketForIOS(DatagramSocket datagramSocket);

	public DatagramUDPSocketWrapper(final long timeoutInSeconds) {
		DatagramSocket datagramSocket = null;
		try {
			// Passing null creates the socket unbound, so it can be configured and bound before
			// use.
			datagramSocket = new DatagramSocket(null);
			if (ApplicationBuildManager.buildOs == ApplicationBuildManager.BuildOS.IOS) {
				fixSocketForIOS(datagramSocket);
			}
		} catch (final SocketException e) {
			// A failure to create the socket is rethrown unchecked, so the constructor declares no
			// exception.
			throw new RuntimeException(e);
		}
		socket = datagramSocket;
		closed = false;
		receiveThread = new ReceiveThread();
	}

}

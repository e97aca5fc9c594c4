/*
 * Base for an on-screen video window that holds its renderer, visibility, size and timing state,
 * with the animation and refresh left to subclasses. hide marks the window stopped, records when,
 * and hands a 200 ms animation to animateTo.
 */
package com.veldevo.welvorix.core.av.video;

import app.stream.window.ImageStream;
import app.stream.window.VideoWindowManager;
import app.stream.window.WindowMarker;

public abstract class VideoWindow {

	public enum VideoSize {
		/**
		 * floatValue is value divided by 16, e.g. LARGE is 7 / 16 = 0.4375 and FULL is 16 / 16 =
		 * 1.
		 */
		NONE(0, 0.0f), SMALL(2, 0.125f), MEDIUM(4, 0.25f), LARGE(7, 0.4375f), FULL(16, 1f);

		public int value;
		public float floatValue;

		private VideoSize(int v, float f) {
			this.value = v;
			this.floatValue = f;
		}

		public float getFloatValue() {
			return floatValue;
		}

		public int getValue() {
			return value;
		}
	}// enum

	public VideoWindowManager view;

	public ImageStream renderer = null;

	/**
	 * The volatile fields can be written on one thread and read on another with the write visible.
	 */
	public volatile float ratio = 0;

	public long timestamp = 0;

	public String label = null;

	public boolean visible = false;

	public volatile boolean stopped = false;

	public boolean fullscreen = false;

	/**
	 * -1 until hide or other code records a change time in milliseconds.
	 */
	public volatile long lastChangeAt = -1;

	public byte state = 0;

	public VideoSize size;

	public int width;

	public int height;

	public VideoWindow(VideoWindowManager view, int width, int height, VideoSize size) {
		this.view = view;
		this.width = width;
		this.height = height;
		this.size = size;
	}

	public abstract void animateTo(
			VideoSize from, VideoSize to, long duration,
			long delay, WindowMarker marker, boolean overwrite);

	public abstract void refresh();

	public void hide() {
		stopped = true;
		lastChangeAt = System.currentTimeMillis();
		VideoWindow.VideoSize target = VideoWindow.VideoSize.NONE;
		// Passes NONE as from and the current size as to, over 200 ms with no delay and no marker,
		// and asks the subclass to overwrite any running animation.
		animateTo(target, this.size, 200L, 0, null, true); // hide実行。
	}

	/**
	 * Leaves width and height at 0 and sets size to FULL.
	 */
	public VideoWindow(VideoWindowManager view) {
		this.view = view;
		this.size = VideoSize.FULL;
	}
}//abstract class

package com.common.utils;

import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

/**
 * Frame animations from an array resource whose items are drawables: the frames are shown one by
 * one on an ImageView at a fixed rate, looping until stopped. Only one frame is loaded at a time.
 */
public class AnimationsContainer {

	private final int resId;	//R.array of frames
	private final int fps;

	private AnimationsContainer(int resId, int fps) {
		this.resId = resId;
		this.fps = fps;
	}

	/**
	 * @param resId an array resource, each item a drawable
	 * @param fps   frames per second
	 */
	public static AnimationsContainer getInstance(int resId, int fps) {
		return new AnimationsContainer(resId, fps);
	}

	/** Binds the frames to this view; call start() to run them. */
	public FramesSequenceAnimation createProgressDialogAnim(ImageView imageView) {
		return new FramesSequenceAnimation(imageView, getFrames(imageView), fps);
	}

	private int[] getFrames(ImageView imageView) {
		TypedArray array = imageView.getResources().obtainTypedArray(resId);
		int[] frames = new int[array.length()];
		for (int i = 0; i < frames.length; i++) {
			frames[i] = array.getResourceId(i, 0);
		}
		array.recycle();
		return frames;
	}

	public static class FramesSequenceAnimation {
		private final ImageView imageView;
		private final int[] frames;
		private final int delayMillis;
		private final Handler handler = new Handler(Looper.getMainLooper());
		private int index = -1;
		private volatile boolean running = false;

		FramesSequenceAnimation(ImageView imageView, int[] frames, int fps) {
			this.imageView = imageView;
			this.frames = frames;
			this.delayMillis = 1000 / Math.max(fps, 1);
			if (frames.length > 0) {
				imageView.setImageResource(frames[0]);
			}
		}

		private final Runnable next = new Runnable() {
			@Override
			public void run() {
				if (!running || frames.length == 0) {
					return;
				}
				index = (index + 1) % frames.length;
				imageView.setImageResource(frames[index]);
				handler.postDelayed(this, delayMillis);
			}
		};

		public synchronized boolean isRunning() {
			return running;
		}

		/** Runs the frames from the first one, looping. May be called from any thread. */
		public synchronized void start() {
			if (running) {
				return;
			}
			running = true;
			index = -1;
			handler.post(next);
		}

		/** Stops on the frame now shown. */
		public synchronized void stop() {
			running = false;
			handler.removeCallbacks(next);
		}
	}
}

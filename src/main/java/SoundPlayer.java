/*
 * Wraps one MMAPI Player per sound and tracks a single static current sound. play gives way to a
 * current sound of equal or higher priority that is still playing, and waits at least a second
 * after lastStartTime. It then stops the old sound and realises, prefetches and starts the new
 * one. tick, called repeatedly, keeps lastStartTime fresh while the current sound plays and stops
 * it once priorityThreshold has gone negative. requestPlay decides whether to stop, defer or start
 * a looping sound. load uses only index to pick the MIME type.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer {

	/**
	 * Ordered to match the 0..3 results of mediaTypeIndex.
	 */
	private static final String[] MIME_TYPES = {
			"audio/amr",
			"audio/midi",
			"audio/x-tone-seq",
			"audio/x-wav"
	};

	private Player player = null;

	private static SoundPlayer current = null;

	private byte priority = 0;

	/**
	 * Written through setPriority from play's volume level; a negative value makes the next tick
	 * stop the current sound.
	 */
	private static int priorityThreshold = 0;

	private static long lastStartTime = 0;

	public SoundPlayer(int mediaType, byte[] audioData, int index)
			throws IOException {
		this.load(mediaType, audioData, index);
	}

	public static final int mediaTypeIndex(int mediaType) {
		if (mediaType == 6)
			return 0;

		if (mediaType == 3)
			return 1;

		if (mediaType == 7)
			return 2;

		if (mediaType == 8)
			return 3;

		return -1;
	}

	public static final void clearCurrent() {
		SoundPlayer.current = null;
	}

	public final void load(int mediaType, byte[] audioData, int index)
			throws IOException {
		try {
			// If creation fails the trace is printed and player stays null, so play returns at
			// once.
			this.player = Manager.createPlayer(new ByteArrayInputStream(
					audioData), SoundPlayer.MIME_TYPES[index]);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public final void play(boolean looping, byte priority, int volumeLevel) {
		if (this.player == null)
			return;

		if (!ResourceManager.isOptionOn(ResourceManager.OPT_SOUND))
			return;

		try {
			if ((SoundPlayer.current != null)
					&& (SoundPlayer.current.priority >= priority)
					&& (SoundPlayer.current.isPlaying()))
				return;

			// Because tick keeps moving lastStartTime while a sound plays, the one-second gap is
			// measured from the last tick that saw it playing.
			if (GameView.frameTime - SoundPlayer.lastStartTime < 1000L) {
				return;
			}

			SoundPlayer.lastStartTime = GameView.frameTime;

			this.priority = priority;

			// Restarting the current sound skips the stop and prefetch below.
			if (this == SoundPlayer.current) {
				this.player.start();
				return;
			}

			SoundPlayer.stopCurrent();
			SoundPlayer.current = this;

			if (this.player.getState() == Player.STARTED)
				this.player.deallocate();

			this.player.realize();
			this.player.prefetch();

			// Busy-waits until prefetch completes before starting.
			while (this.player.getState() != Player.PREFETCHED)
				Thread.yield();

			SoundPlayer.setPriority(volumeLevel);

			this.player.start();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public final boolean isPlaying() {
		return (this.player != null) && (this.player.getState() == Player.STARTED);
	}

	public static final SoundPlayer getCurrent() {
		return SoundPlayer.current;
	}

	public static final void stopCurrent() {
		if (SoundPlayer.current == null)
			return;

		if (SoundPlayer.current.player != null) {
			try {
				SoundPlayer.current.player.stop();
				SoundPlayer.current.player.deallocate();
				// Yields until the player has actually left the started state.
				while (SoundPlayer.current.player.getState() == Player.STARTED)
					Thread.yield();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		SoundPlayer.current = null;
	}

	public static final void setPriority(int priorityLevel) {
		SoundPlayer.priorityThreshold = priorityLevel;
	}

	public static final void tick() {
		if (SoundPlayer.current == null)
			return;

		if (SoundPlayer.current.isPlaying()) {
			SoundPlayer.lastStartTime = GameView.frameTime;
		}

		if (SoundPlayer.priorityThreshold < 0) {
			SoundPlayer.stopCurrent();
			SoundPlayer.priorityThreshold = 0;
		}
	}

	public static final void requestPlay(Object player, boolean shouldPlay,
			boolean forcePriority, boolean forceReplay, boolean alwaysReplay) {
		boolean isCurrentlyPlaying = false;

		if (SoundPlayer.current != null
				&& (isCurrentlyPlaying = SoundPlayer.current.isPlaying())
				&& (!shouldPlay || (forceReplay && SoundPlayer.current != player))) {
			// With forcePriority the sound is not cut now; threshold -5 makes the next tick stop
			// it, and isCurrentlyPlaying stays true so nothing new starts in this call.
			if (forcePriority) {
				SoundPlayer.setPriority(-5);
			} else {
				SoundPlayer.stopCurrent();
				isCurrentlyPlaying = false;
			}
		}

		if (shouldPlay && !isCurrentlyPlaying && player != null) {
			// Starts looping at top priority 127, unless it is already current and alwaysReplay is
			// false.
			if (player != SoundPlayer.current || alwaysReplay)
				((SoundPlayer) player).play(
						true,
						(byte) 127,
						forcePriority ? 5 : 0);
		}
	}

}

/*
 * Plays short game sounds from the app's assets through one SoundPool allowing four streams at
 * once. playSound loads a sound on its first use and remembers its pool id under the caller's
 * name. It then plays the sound at the stored sound-effects volume. A name whose load failed never
 * enters the map, so the next play tries to load it again.
 */
package com.melvarel.zygolex.sound;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.util.Log;

import com.melvarel.zygolex.Zygolex;

import java.io.IOException;
import java.util.HashMap;

/**
 * Sound effects from the assets folder, kept by name in one SoundPool and played at the stored
 * sound effects volume.
 */
public class SoundPools {
	public static final String LOGTAG = "ZYGOLEX";
	private static final int MAX_STREAMS = 4;

	private SoundPool _soundPool;
	private HashMap<String, Integer> _soundIds = new HashMap<String, Integer>();

	public SoundPools() {
		AudioAttributes attributes = new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_GAME)
				.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
				.build();
		_soundPool = new SoundPool.Builder()
				.setMaxStreams(MAX_STREAMS)
				.setAudioAttributes(attributes)
				.build();
	}

	public void loadSound(Context context, String name, String file) {
		try {
			AssetFileDescriptor afd = context.getAssets().openFd(file);
			// Priority 1; load hands back an id at once while decoding goes on in the background.
			int soundId = _soundPool.load(afd, 1);
			afd.close();
			_soundIds.put(name, soundId);
		} catch (IOException ex) {
			Log.e(LOGTAG, "Failed to load sound " + name + " from " + file + ": " + ex.getMessage());
		}
	}

	public void playSound(Context context, String name, String file) {
		if (!_soundIds.containsKey(name))
			loadSound(context, name, file);

		Integer soundId = _soundIds.get(name);
		if (soundId == null)
			return;

		// 0 when the player has muted the sound effects.
		float volume = Zygolex.SoundEffectsVolumeLevel(context);
		// Same volume on left and right, priority 1, loop 0 for a single play, rate 1.0 for normal
		// speed.
		_soundPool.play(soundId, volume, volume, 1, 0, 1.0f);
	}
}

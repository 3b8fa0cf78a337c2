package com.syrorio.utils.sound;

import com.syrorio.utils.StreamUtils;

import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

/**
 * A sound read whole into memory, ready for SoundUtils.playSound: its format and its sample bytes.
 */
public class SampledSound
{
	AudioFormat format;
	byte[] data;

	/**
	 * Reads the stream to its end, e.g. AudioSystem.getAudioInputStream(file).
	 */
	public SampledSound(AudioInputStream in) throws IOException
	{
		format = in.getFormat();
		data = StreamUtils.readAll(in);
	}
}

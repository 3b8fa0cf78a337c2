package com.syrorio.utils.sound;

import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Mixer;

import org.junit.Test;

public class SoundUtilsTest
{
	static SampledSound tone() throws Exception
	{
		AudioFormat f = new AudioFormat(8000, 16, 1, true, false);
		byte[] pcm = new byte[1600];
		for (int i = 0; i < 800; i++)
		{
			short v = (short) (8000 * Math.sin(i * 2 * Math.PI * 440 / 8000));
			pcm[2 * i] = (byte) v;
			pcm[2 * i + 1] = (byte) (v >> 8);
		}
		return new SampledSound(new AudioInputStream(new ByteArrayInputStream(pcm), f, 800));
	}

	@Test
	public void playsOnAMixerOrSaysThereIsNone() throws Exception
	{
		SampledSound s = tone();
		Mixer m = SoundUtils.getMixer(s, 1);
		if (AudioSystem.getMixerInfo().length == 0)
			assertNull(m);
		else
			SoundUtils.playSound(s, m);
	}
}

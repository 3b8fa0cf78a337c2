package com.syrorio.utils.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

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

	/** A mixer whose one line offers a gain control in dB, as sound cards' lines do. */
	@Test
	public void volumeSetsTheLinesGain() throws Exception
	{
		final FloatControl gain = new FloatControl(FloatControl.Type.MASTER_GAIN, -80f, 6f, 0.01f, 0, 0f, "dB") {};
		final ClassLoader cl = getClass().getClassLoader();
		InvocationHandler h = new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				switch (method.getName())
				{
				case "getControls": return new Control[] {gain};
				case "getLine": return Proxy.newProxyInstance(cl, new Class[] {SourceDataLine.class}, this);
				case "isLineSupported": return true;
				}
				return method.getReturnType() == int.class ? 0 : null;
			}
		};
		Mixer m = (Mixer) Proxy.newProxyInstance(cl, new Class[] {Mixer.class}, h);
		SoundUtils.playSound(tone(), m, 0.5f, 0.5f, 0);
		assertEquals(-6.02f, gain.getValue(), 0.01f);
	}
}

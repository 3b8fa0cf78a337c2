package com.syrorio.sdesktop.util;

import com.syrorio.utils.message.Message;
import com.syrorio.utils.zip.DEFLATEer;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The whiteboard Message as the technician's Controller writes it: width, height and the ARGB
 * ints (big-endian, row-major) in a DEFLATEer archive.
 */
public class WhiteboardData
{
	public static BufferedImage fromMessage(Message m) throws IOException
	{
		int w = ((Integer) m.get(0)).intValue();
		int h = ((Integer) m.get(1)).intValue();
		byte[] dat = new DEFLATEer().decompress((byte[]) m.get(2));
		if (w <= 0 || h <= 0 || dat.length != w * h * 4)
		{
			throw new IOException("Bad whiteboard " + w + "x" + h + " with " + dat.length + " bytes");
		}
		int[] argb = new int[w * h];
		ByteBuffer.wrap(dat).asIntBuffer().get(argb);
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		img.setRGB(0, 0, w, h, argb, 0, w);
		return img;
	}
}

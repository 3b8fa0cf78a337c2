/*
 * Benchmarks two chunk filters against each other. It writes zero-filled 1 KB blocks through a
 * ChunkFilterOutputStream, drains them back through a ChunkFilterInputStream in 512-byte reads,
 * and times the whole round trip. testSpeed keeps tripling the block count until either filter
 * takes at least 200 ms, then prints how many times faster the quicker one was.
 */
package com.syrorio.utils.streamenc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;

public class Test
{
    public static void main(String[] args)
    {
        try
        {
            testSpeed(new NullFilter(), new PriorityFilter(-1L, 1, -1L, 1));
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }

    public static void testSpeed(ChunkFilter c1, ChunkFilter c2) throws Exception
    {
        DecimalFormat nf = new DecimalFormat("#.00");
        String c1n = c1.getClass().getName();
        String c2n = c2.getClass().getName();
        c1n = c1n.substring(c1n.lastIndexOf('.') + 1);
        c2n = c2n.substring(c2n.lastIndexOf('.') + 1);
        System.out.println("Comparing " + c1n + " and " + c2n);
        int n = 1000;

        double t1 = 0;
        double t2 = 0;
        // Each size is timed twice per filter and only the second timing is kept. Example: n runs
        // 1000, 3000, 9000 and so on until either time reaches 200.
        while (t1 < 200 && t2 < 200)
        {
            t1 = getSpeedF(c1, n);
            t1 = getSpeedF(c1, n);
            t2 = getSpeedF(c2, n);
            t2 = getSpeedF(c2, n);
            n = n * 3;
        }
        double rat = 0;
        // Divides the slower time by the faster one. Example: t1 = 400 and t2 = 200 report c2 as
        // 2.00 times faster.
        if (t1 > t2)
        {
            rat = t1 / t2;
            System.out.println(c2n + "(" + t2 + ") is " + nf.format(rat) + " times faster than " + c1n + "(" + t1 + ")");
        }
        else
        {
            rat = t2 / t1;
            System.out.println(c1n + "(" + t1 + ") is " + nf.format(rat) + " times faster than " + c2n + "(" + t2 + ")");
        }
    }

    /**
     * Same round trip as getSpeedF, but through in-memory byte arrays instead of a file. One
     * filter instance serves both the writing and the reading stream.
     */
    public static long getSpeedM(ChunkFilter filter, int COUNT) throws Exception
    {
        byte dat[] = new byte[1024];
        byte[] buf = new byte[512];
        int n = 0;
        long t = System.currentTimeMillis();
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        OutputStream out = new ChunkFilterOutputStream(bout, filter);
        for (int i = 0; i < COUNT; i++)
        {
            out.write(dat);
        }
        ByteArrayInputStream bin = new ByteArrayInputStream(bout.toByteArray());
        InputStream in = new ChunkFilterInputStream(bin, filter);
        // n starts at 0, so the loop runs at least once, and it ends when read returns -1 at end
        // of stream.
        while (n != -1)
        {
            n = in.read(buf);
        }
        return System.currentTimeMillis() - t;
    }

    public static long getSpeedF(ChunkFilter filter, int COUNT) throws Exception
    {
        byte dat[] = new byte[1024];
        byte[] buf = new byte[512];
        int n = 0;
        long t = System.currentTimeMillis();
        // Writes to a fixed file name in the working directory, replacing that file's earlier
        // contents.
        FileOutputStream fout = new FileOutputStream("tmp_fileout");
        OutputStream out = new ChunkFilterOutputStream(fout, filter);
        for (int i = 0; i < COUNT; i++)
        {
            out.write(dat);
        }
        fout.close();
        FileInputStream fin = new FileInputStream("tmp_fileout");
        InputStream in = new ChunkFilterInputStream(fin, filter);
        while (n != -1)
        {
            n = in.read(buf);
        }
        in.close();
        return System.currentTimeMillis() - t;
    }
}

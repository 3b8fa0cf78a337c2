package com.syrorio.utils.streamenc;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * Passes chunks through unchanged (raw, like NullFilter) but lets more urgent streams go first.
 * Before a chunk moves, the filter waits while a filter of higher priority (a larger number) has
 * moved a chunk in the same direction within the last wait ms, and never waits longer than wait
 * ms in all. A wait of 0 or -1 never waits. All filters of the program share the schedule.
 */
public class PriorityFilter implements ChunkFilter
{
    static TreeMap last_read = new TreeMap();
    static TreeMap last_write = new TreeMap();

    long read_wait;
    int read_priority;
    long write_wait;
    int write_priority;

    public PriorityFilter(long read_wait, int read_priority, long write_wait, int write_priority)
    {
        this.read_wait = read_wait;
        this.read_priority = read_priority;
        this.write_wait = write_wait;
        this.write_priority = write_priority;
    }

    public byte[] readChunk(InputStream in) throws IOException
    {
        schedule(last_read, read_priority, read_wait);
        try
        {
            return ChunkFilterUtils.readBytes(in);
        }
        catch (EOFException eof)
        {
            return null;
        }
    }

    public void writeChunk(byte dat[], OutputStream out) throws IOException
    {
        schedule(last_write, write_priority, write_wait);
        out.write(dat);
    }

    private static void schedule(TreeMap last, int priority, long wait)
    {
        long now = System.currentTimeMillis();
        long until = now + wait;
        while (wait > 0)
        {
            long busy = 0;
            synchronized (last)
            {
                Iterator it = last.tailMap(Integer.valueOf(priority), false).values().iterator();
                while (it.hasNext())
                {
                    busy = Math.max(busy, ((Long) it.next()).longValue());
                }
            }
            long free = Math.min(busy + wait, until);
            if (free <= now)
            {
                break;
            }
            try
            {
                Thread.sleep(free - now);
            }
            catch (InterruptedException itt)
            {
                break;
            }
            now = System.currentTimeMillis();
        }
        synchronized (last)
        {
            last.put(Integer.valueOf(priority), Long.valueOf(now));
        }
    }
}

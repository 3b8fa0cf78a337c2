/*
 * Collects bytes written through the OutputStream methods in memory so a consumer thread can pull
 * them with fetchBytes. LOCK guards curData, preCleared and the waiting flags. Writers block while
 * the buffer would pass max_buf, fetchBytes blocks while it is empty, and each side wakes the
 * other. fetchBytes(max) parks an oversized chunk in preCleared and serves it in pieces, counting
 * each piece toward waitUntilCleared through notifyAfter and notifyMe. setClosed and close store
 * an error that writes throw at once and that fetches throw only when no data is buffered.
 */
package com.syrorio.nodelink.utils;

import com.syrorio.nodelink.InfiniteLoop;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ContinuousByteOutputStream  extends OutputStream
{
    public static final int INFINITE_BUF = -1;
    public static final int DEFAULT_BUF = 400000;
    Object LOCK = new Object();
    ByteArrayOutputStream curData = new ByteArrayOutputStream();
    byte[] preCleared = null;
    boolean waitingForData = false;
    boolean waitingForSpace = false;
    IOException fatalerror = null;

    public String toString()
    {
        // Shows the buffered byte count and the preCleared array reference, not its contents.
        return ""+curData.size()+" / "+preCleared;
    }

    public ContinuousByteOutputStream()
    {
        this.max_buf = DEFAULT_BUF;
    }

    public ContinuousByteOutputStream(int max_buffer)
    {
        this.max_buf = max_buffer;
    }

    public int size()
    {
        // Counts curData only, so bytes waiting in preCleared do not count toward the write limit.
        return curData.size();
    }

    /**
     * Refills preCleared only when it is empty, then hands out at most max bytes. Example: with 10
     * bytes pending and max 4, it returns 4 and keeps 6; max 0 returns an empty array, and a
     * negative max makes new byte[max] throw NegativeArraySizeException.
     */
    public byte[] fetchBytes(int max) throws IOException, InterruptedException
    {
        synchronized(LOCK)
        {
            if(preCleared==null)
            {
                preCleared = fetchBytes();
            }
            if(max >= preCleared.length)
            {
                byte[] tmp = preCleared;
                preCleared = null;
                notifyListeners(tmp.length);
                return tmp;
            }
            else
            {
                byte[] tmp = new byte[max];
                byte[] ncache = new byte[preCleared.length-max];
                System.arraycopy(preCleared, 0, tmp, 0, max);
                System.arraycopy(preCleared, max, ncache, 0, preCleared.length-max);
                preCleared = ncache;
                notifyListeners(tmp.length);
                return tmp;
            }
        }
    }

    /**
     * Takes everything buffered and empties curData. Buffered data is still returned after
     * setClosed; the error is thrown only once the buffer is empty. The bytes count towards
     * waitUntilCleared only when fetchBytes(max) hands them out.
     */
    public byte[] fetchBytes()
            throws IOException, InterruptedException
    {
        synchronized(LOCK)
        {
            InfiniteLoop il = new InfiniteLoop();
            // one thread should be in this method at a time
            while (curData.size() == 0)
            {
                il.LOOP();
                // Checked before and after each wait, so an error set while waiting ends the call.
                throwIoException();
                waitingForData = true;
                LOCK.wait();
                waitingForData = false;
                throwIoException();
            }
            if(InfiniteLoop.BROKEN)System.out.println("CBOS - data is ready");
            byte[] tmp = curData.toByteArray();
            curData.reset();
            // Emptying curData freed room, so writers blocked in write are woken to recheck the
            // limit.
            if (waitingForSpace)
            {
                LOCK.notifyAll();
            }
            return tmp;
        }
    }

    /**
     * Runs under LOCK from fetchBytes(max). Example: with notifyAfter 100, pieces of 60 and 50
     * leave 40 and then -10, so the second piece wakes waitUntilCleared.
     */
    private void notifyListeners(int read)
    {
        if(notifyAfter > 0)
        {
            notifyAfter -= read;
            if(notifyAfter <=0)
            {
                synchronized(notifyMe)
                {
                    notifyMe.notifyAll();
                }
            }
        }
    }


    /**
     * notifyAll wakes both blocked writers and blocked fetchers so each rechecks fatalerror.
     */
    public void setClosed(IOException t)
    {
        fatalerror = t;
        synchronized (LOCK)
        {
            LOCK.notifyAll();
        }
    }

    private void throwIoException()
            throws IOException
    {
        if (fatalerror != null)
        {
            IOException e = new IOException(fatalerror.getMessage());
            e.initCause(fatalerror);
            throw e;
        }
    }

    int max_buf = 400000;

    public void close()
    {
        setClosed(new IOException("stream closed"));
    }
    /**
     * Nothing needs pushing out, as written bytes are already in curData for fetchBytes.
     */
    public void flush()
    {
        
    }
    public void write(byte[] b)
            throws IOException
    {
        // Empty writes return before the error check, so they succeed even after close.
        if (b.length == 0)
        {
            return;
        }
        synchronized (LOCK)
        {
            throwIoException();
            InfiniteLoop il = new InfiniteLoop();
            // Blocks while the buffer would pass max_buf, but only while it holds data, so one
            // write larger than max_buf still goes into an empty buffer; a negative max_buf turns
            // off blocking. Example: with max_buf 400000 and 390000 buffered, a 20000-byte write
            // waits for a fetch. Interrupts are swallowed and the loop keeps waiting.
            while ((b.length + size() > max_buf) && (size() != 0) && (max_buf >= 0))
            {
                il.LOOP();
                waitingForSpace = true;
                try
                {
                    LOCK.wait();
                }
                catch (InterruptedException e)
                {
                }
                waitingForSpace = false;
                throwIoException();
            }
            curData.write(b, 0, b.length);
            if (waitingForData)
            {
                LOCK.notifyAll();
            }
        }
    }

    public void write(byte[] b, int off, int len)
            throws IOException
    {
        if (len == 0)
        {
            return;
        }
        synchronized (LOCK)
        {
            throwIoException();
            InfiniteLoop il = new InfiniteLoop();
            // Same limit as write(byte[]), counted on len rather than on the array length.
            while ((len + size() > max_buf) && (size() != 0) && (max_buf >= 0))
            {
                il.LOOP();
                waitingForSpace = true;
                try
                {
                    LOCK.wait();
                }
                catch (InterruptedException e)
                {
                }
                waitingForSpace = false;
                throwIoException();
            }
            curData.write(b, off, len);
            if (waitingForData)
            {
                LOCK.notifyAll();
            }
        }
    }

    public void write(int b)
            throws IOException
    {
        synchronized (LOCK)
        {
            throwIoException();
            InfiniteLoop il = new InfiniteLoop();
            while ((1 + size() > max_buf) && (size() != 0) && (max_buf >= 0))
            {
                il.LOOP();
                waitingForSpace = true;
                try
                {
                    LOCK.wait();
                }
                catch (InterruptedException e)
                {
                }
                waitingForSpace = false;
                throwIoException();
            }
            // ByteArrayOutputStream keeps only the low 8 bits of b.
            curData.write(b);
            if (waitingForData)
            {
                LOCK.notifyAll();
            }
        }
    }
    
    /**
     * Bytes still to be handed out by fetchBytes(max) before waitUntilCleared wakes; zero or below
     * means no wait is pending.
     */
    long notifyAfter = 0;
    Object notifyMe = new Object();
    /**
     * Waits until the bytes buffered now have been fetched, or timeout ms pass; a timeout returns
     * without an error. A fetched remainder still pending is counted too. Returns at once if
     * nothing is buffered.
     */
    public void waitUntilCleared(int timeout)
        throws InterruptedException
    {
        synchronized(LOCK)
        {
            int bufferedData = curData.size();
            if(preCleared!=null)
            {
                bufferedData += preCleared.length;
            }
            // Set under LOCK so the count matches the buffer at this moment; a later call replaces
            // the count set by an earlier one.
            notifyAfter = bufferedData;
        }
        synchronized(notifyMe)
        {
            // A timeout of 0 makes Object.wait block with no limit.
            if(notifyAfter > 0)notifyMe.wait(timeout);
        }
    }

    EventThreadChecker check = new EventThreadChecker();


}

/*
 * Buffers byte chunks handed in through addData and lets a consumer read them back as a blocking
 * InputStream. All state is guarded by LOCK: queued chunks wait in byteArrays, while dataBuf and
 * dataPtr hold the chunk being read. Readers block when nothing is queued, and producers block
 * while the buffer would pass max_buf. Each side wakes the other through the waitingForData and
 * waitingForSpace flags. After setClosed, readers drain what is left, then get -1 or the stored
 * IOException.
 */
package com.syrorio.nodelink.utils;

import com.syrorio.nodelink.InfiniteLoop;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.LinkedList;

public class BlockingByteInputStream extends InputStream
{
    public static final int INFINITE_BUF = -1;
    public static final int DEFAULT_BUF = 400000;
    Object LOCK = new Object();
    /**
     * Chunks not yet taken for reading, oldest first; lengthBytes is their total size and excludes
     * whatever is left in dataBuf.
     */
    LinkedList byteArrays = new LinkedList();
    int lengthBytes = 0;
    byte[] dataBuf = new byte[0];
    int dataPtr = 0;
    boolean isClosed = false;
    IOException fatalerror = null;
    boolean waitingForData = false;

    public BlockingByteInputStream()
    {
        this.max_buf = DEFAULT_BUF;
    }

    public BlockingByteInputStream(int max_buffer)
    {
        this.max_buf = max_buffer;
    }

    public int length()
    {
        synchronized (LOCK)
        {
            // Example: queued chunks of 100 and 50 bytes plus a current 30-byte chunk with dataPtr
            // 10 give 150 + 20 = 170.
            return lengthBytes + (dataBuf.length - dataPtr);
        }
    }

    /**
     * Must run with LOCK held, as LOCK.wait needs its monitor; read reaches it through
     * getNextData. Interrupts are swallowed, so only new data or a close ends the wait.
     */
    private void waitUntilData()
    {
        InfiniteLoop il = new InfiniteLoop();
        while ((lengthBytes <= 0) && (!isClosed))
        {
            il.LOOP();
            try
            {
                waitingForData = true;
                LOCK.wait();
                waitingForData = false;
            }
            catch (InterruptedException e)
            {
            }
        }
    }

    public void setClosed()
    {
        isClosed = true;
        synchronized (LOCK)
        {
            if (waitingForData) LOCK.notifyAll();
        }
    }

    /**
     * The error reaches readers only after every buffered byte has been read, because read checks
     * for an empty buffer before calling throwError.
     */
    public void setClosed(IOException t)
    {
        synchronized (LOCK)
        {
            fatalerror = t;
            isClosed = true;
            if (waitingForData) LOCK.notifyAll();
        }
    }

    private void throwError()
            throws IOException
    {
        if (fatalerror != null)
        {
            IOException e = new IOException(fatalerror.getMessage());
            e.initCause(fatalerror);
            throw e;
        }
    }

    public int read()
            throws IOException
    {
        byte[] dat = new byte[1];
        InfiniteLoop il = new InfiniteLoop();
        int n;
        // Retries while a read hands back no bytes, so the caller gets either one byte or end of
        // stream.
        while ((n = read (dat)) == 0)
        {
            il.LOOP();
        }
        if (n < 0)
        {
            return -1;
        }
        {
            // Masking makes the result 0..255; a byte of -1 comes back as 255.
            return (0xFF & dat[0]);
        }
    }

    public int read(byte b[])
            throws IOException
    {
        return read(b, 0, b.length);
    }


    /**
     * Returns bytes from one chunk only. Example: with 10 bytes left in dataBuf and length 4, it
     * copies 4 and advances dataPtr by 4; a following call with length 100 returns just the
     * remaining 6.
     */
    public int read(byte[] b, int off, int length) throws IOException
    {
        synchronized (LOCK)
        {
            if ((isClosed) && (lengthBytes == 0) && (dataPtr >= dataBuf.length))
            {
                throwError();
                return -1;
            }
            getNextData();
            // Checked again because the wait in getNextData can end through a close rather than
            // through new data.
            if ((isClosed) && (lengthBytes == 0) && (dataPtr >= dataBuf.length))
            {
                throwError();
                return -1;
            }
            int tmplen = dataBuf.length - dataPtr;
            if (tmplen <= length)
            {
                // copy the entire buffer
                System.arraycopy(dataBuf, dataPtr, b, off, tmplen);
                dataPtr += tmplen;
                return tmplen;
            }
            else // tmplen > length
            {
                System.arraycopy(dataBuf, dataPtr, b, off, length);
                dataPtr += length;
                return length;
            }
        }
    }

    private void getNextData()
    {
        if (dataPtr >= dataBuf.length)
        {
            waitUntilData();
            // A close with nothing queued leaves dataBuf used up, so read's second check returns
            // end of stream.
            if ((!isClosed) || (lengthBytes > 0))
            {
                dataBuf = (byte[]) byteArrays.removeFirst();
                lengthBytes -= dataBuf.length;
                dataPtr = 0;
            }
            // Taking a chunk freed room, so any producer blocked in addData is woken to recheck
            // the limit.
            if (waitingForSpace)
            {
                LOCK.notifyAll();
            }
        }
    }

    /**
     * Byte limit for addData; a negative value such as INFINITE_BUF turns off blocking.
     */
    int max_buf = 400000;
    boolean waitingForSpace = false;

    public void addData(byte[] dat)
    {
        // Empty arrays are dropped, so every queued chunk has at least one byte.
        if (dat.length > 0)
        {
            synchronized (LOCK)
            {
                InfiniteLoop il = new InfiniteLoop();
                // Waits only while other chunks are queued, so a chunk larger than max_buf is
                // still accepted once the queue empties. Example: with limit 400000, 300000 queued
                // and 50000 unread in dataBuf, adding 60000 gives 410000 and blocks.
                while ((dat.length + lengthBytes + (dataBuf.length - dataPtr)) > max_buf
                        && (lengthBytes > 0) && (this.max_buf >= 0))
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
                }
                byteArrays.addLast(dat);
                lengthBytes += dat.length;
                if (waitingForData)
                {
                    LOCK.notify();
                }
            }
        }
    }

    // EVENT DISPATCH STUFF
    boolean ignoreDispatchThread = false;

    Method isDispatchThread = null;
    Object[] dispatchArgs = null;
    EventThreadChecker check = new EventThreadChecker();


}

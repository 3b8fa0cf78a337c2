/*
 * Unbounded first-in first-out queue of objects that blocks readers. add appends under objs_LOCK
 * and wakes one reader through objs_Notifier. next waits on objs_Notifier until an object, or the
 * error from setClosed, is there. next holds objs_Notifier for its whole call, so readers take
 * objects one at a time.
 */
package com.syrorio.nodelink.utils;

import com.syrorio.nodelink.InfiniteLoop;

import java.io.IOException;
import java.util.LinkedList;

public class BlockingObjectInputStream
{
    LinkedList objBuf = new LinkedList();
    Object objs_LOCK = new Object();
    Object objs_Notifier = new Object();
    IOException fatalerror = null;

    /**
     * Called from next with objs_Notifier already held; the loop rechecks the condition after each
     * wake-up.
     */
    private void waitUntilData() throws InterruptedException
    {
        // one thread should be in this method at a time
        synchronized (objs_Notifier)
        {
            InfiniteLoop il = new InfiniteLoop();
            while (objBuf.size() == 0 && (fatalerror == null))
            {
                il.LOOP();
                objs_Notifier.wait();
            }
        }
    }

    public boolean contains(Object o)
    {
        synchronized (objs_LOCK)
        {
            for (int i = 0; i < objBuf.size(); i++)
            {
                // o must not be null, since equals is called on it.
                if (o.equals(objBuf.get(i)))
                {
                    return true;
                }
            }
        }
        return false;
    }

    public int size()
    {
        synchronized (objs_LOCK)
        {
            return objBuf.size();
        }
    }

    public void clear()
    {
        synchronized (objs_LOCK)
        {
            // Swapping in a new list leaves blocked readers waiting for the next add.
            objBuf = new LinkedList();
        }
    }

    public boolean hasNext()
    {
        if (objBuf.size() > 0)
        {
            return true;
        }
        return false;
    }

    public Object next()
            throws IOException, InterruptedException
    {
        // Readers take turns, so the object one of them waited for is still there when it takes it.
        synchronized (objs_Notifier)
        {
            waitUntilData();
            // The error is checked before the queue, so after setClosed queued objects are no
            // longer returned.
            if (fatalerror != null)
            {
                throw fatalerror;
            }
            synchronized (objs_LOCK)
            {
                return objBuf.remove(0);
            }
        }
    }

    public void add(Object o)
    {
        synchronized (objs_LOCK)
        {
            objBuf.add(o);
        }
        // Taken after objs_LOCK is let go, so add never holds both locks at once, unlike next,
        // which nests objs_LOCK inside objs_Notifier.
        synchronized (objs_Notifier)
        {
            objs_Notifier.notify();
        }
    }

    /**
     * Wakes every blocked reader so each sees the error and throws.
     */
    public void setClosed(IOException t)
    {
        fatalerror = t;
        synchronized (objs_Notifier)
        {
            objs_Notifier.notifyAll();
        }
    }
}

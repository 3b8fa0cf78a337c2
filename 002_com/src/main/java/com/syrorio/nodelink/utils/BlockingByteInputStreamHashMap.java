/*
 * Passes values between threads by string key. put hands a value to the longest-waiting get on
 * that key, or queues it when none waits. get takes the oldest queued value, or blocks until a put
 * delivers one or the timeout ends. A counting lock built on sem_LOCK and sem_val guards map,
 * whose per-key ObjLock holds queued messages and waiting recipients. Each waiter parks on its own
 * ObjRecipient monitor, and a key's entry is removed once both of its queues are empty.
 */
package com.syrorio.nodelink.utils;

import com.syrorio.nodelink.InfiniteLoop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public class BlockingByteInputStreamHashMap
{
    private Object sem_LOCK = new Object();
    /**
     * 1 means free, 0 means held, and a value below 0 counts the threads waiting in general_LOCK.
     */
    private int sem_val = 1;

    private void general_LOCK() throws InterruptedException
    {
        synchronized (sem_LOCK)
        {
            sem_val--;
            if (sem_val < 0)
            {
                try
                {
                    sem_LOCK.wait();
                }
                catch (InterruptedException e)
                {
                    // Undoes the decrement so an interrupted thread is no longer counted as
                    // holding or waiting for the lock.
                    sem_val++;
                    throw e;
                }
            }
        }
    }

    private void general_RELEASE()
    {
        synchronized (sem_LOCK)
        {
            sem_val++;
            // Capped at 1 so an extra release cannot let two threads in. Example: a holder plus
            // one waiter gives -1; the release makes it 0 and wakes that waiter.
            if (sem_val > 1) sem_val = 1;
            if (sem_val <= 0) sem_LOCK.notify();
        }
    }

    public HashMap map = new HashMap();

    /**
     * Collects the queued values of every key in HashMap iteration order rather than insertion
     * order; waiting recipients add nothing.
     */
    public ArrayList getDataAsList() throws Exception
    {
        general_LOCK();
        ArrayList stuff = new ArrayList();
        Iterator it = map.values().iterator();
        InfiniteLoop il = new InfiniteLoop();
        while (it.hasNext())
        {
            il.LOOP();
            ObjLock lock = (ObjLock) it.next();
            stuff.addAll(lock.messages);
        }
        general_RELEASE();
        return stuff;
    }

    private void deleteLock(Object key)
    {
        map.remove(key);
    }

    /**
     * Creates the entry on demand so callers never get null; callers hold the general lock.
     */
    private ObjLock fetchLockFor(Object key)
    {
        ObjLock notifier = (ObjLock) map.get(key);
        if (notifier == null)
        {
            notifier = new ObjLock();
            map.put(key, notifier);
        }
        return notifier;
    }

    private void deleteRecipient(ObjRecipient recipient)
    {
        Object key = recipient.key;
        ObjLock tmp = fetchLockFor(key);
        tmp.recipients.remove(recipient);
        if (tmp.isEmpty())
        {
            deleteLock(key);
        }
    }

    public void put(String key, Object value) throws InterruptedException
    {
        general_LOCK();
        ObjLock notifier = fetchLockFor(key);
        if (notifier.recipients.size() > 0)
        {
            ObjRecipient recipient = (ObjRecipient) notifier.recipients.getFirst();
            // put can enter this block only once the getter is inside recipient.wait, because get
            // keeps the recipient monitor from registration until it waits, so the notify cannot
            // be missed. The recipient is removed before the notify, so the getter's timeout check
            // finds a value.
            synchronized (recipient)
            {
                recipient.value = value;
                deleteRecipient(recipient);
                general_RELEASE();
                recipient.notify();
            }
        }
        else
        {
            notifier.messages.addLast(value);
            general_RELEASE();
        }
    }

    public Object get(String key)
            throws InterruptedException
    {
        // A timeout of 0 makes Object.wait block with no limit.
        return get(key, 0);
    }

    public Object get(String key, long timeout)
            throws InterruptedException
    {
        ObjRecipient recipient = new ObjRecipient();
        recipient.key = key;
        recipient.value = null;
        boolean timed_out = false;
        general_LOCK();
        ObjLock lock = fetchLockFor(key);
        if (lock.messages.size() > 0)
        {
            recipient.value = lock.messages.removeFirst();
            if (lock.isEmpty())
            {
                deleteLock(key);
            }
        }

        if (recipient.value == null)
        {
            try
            {
                synchronized (recipient)
                {
                    lock = fetchLockFor(key);
                    lock.recipients.add(recipient);
                    // Released while still holding the recipient monitor, so a put that picks this
                    // recipient must wait until this thread is actually waiting.
                    general_RELEASE();
                    recipient.wait(timeout);
                }
            }
            catch (InterruptedException e)
            {
                general_LOCK();
                synchronized (recipient)
                {
                    deleteRecipient(recipient); // prevent further garbage
                    general_RELEASE();
                    throw e;
                }
            }

            // WAITED UNTIL TIMEOUT?
            general_LOCK();
            // A null value after the wait means no put reached this recipient, so it is removed
            // and the call ends with an InterruptedException naming the timeout.
            synchronized (recipient)
            {
                if (recipient.value == null)
                {
                    timed_out = true;
                    deleteRecipient(recipient); // prevent further garbage
                }
            }
            general_RELEASE();
        }
        else // received quick value, so release the lock
        {
            general_RELEASE();
        }
        if (timed_out)
        {
            throw new InterruptedException("Timed out (" + timeout + "ms)");
        }
        return recipient.value;

    }

    /**
     * Per-key queues: messages holds values no get has taken yet, and recipients holds waiting get
     * calls in arrival order.
     */
    class ObjLock
    {
        LinkedList messages = new LinkedList();
        LinkedList recipients = new LinkedList();

        public boolean isEmpty()
        {
            if (messages.size() == 0 && recipients.size() == 0)
            {
                return true;
            }
            return false;
        }
    }

    ;

    /**
     * One per blocked get call; key lets deleteRecipient find its entry, and put fills value.
     */
    class ObjRecipient
    {
        Object key;
        Object value;
    }

    ;

}

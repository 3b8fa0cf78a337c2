package com.syrorio.utils;

import java.io.IOException;
import java.util.LinkedList;

/**
 * A class for safely communicating between threads. Allows multiple threads to
 * share data. Data can be retrieved (using <code>next()</code> or <code>next(long)</code>
 * only in the order that it is added. (with exceptions, by using <code>contains(Object)
 * </code> and <code>remove(Object)</code>.
 *
 */
public class ObjectBuffer extends Object {
	//this is the actual objects
	LinkedList buffer = new LinkedList();
	//this lock keeps threads from modifying the buffer at the same time
	Object lock = new Object();
	//this object is used to notify interested parties that data is available
	Object notifier = new Object();
	//the IOException that should be thrown when next() is called
	IOException ioexception = null;

	/**
	 * Waits until data is available to read, or an IOException error occurs
	 */
	private void waitForData(long ms) {
		// The loop exits once data or an error is present, or once a positive ms has passed.
		long start = System.currentTimeMillis();
		synchronized (notifier) {
			//NOTE: The thread might "randomly wake up," so we might need
			//to check the condition that we are waiting for, after the
			//wait completes. Fortunately, because of the way this is
			//implemented, it's ok if multiple threads wake up like this,
			//it all still works (Monitor prevents simultaneous object
			//access, one thread will run this code at a time).
			while (!(buffer.size() > 0 || ioexception != null)) {
				long left = ms - (System.currentTimeMillis() - start);
				if (ms > 0 && left <= 0)
					return;
				try {
					notifier.wait(ms > 0 ? left : 0);
				} catch (java.lang.InterruptedException e) {
					//Do Nothing
				}
			}
		}
	}

	/**
	 * Waits until data is available to read, or an IOException error occurs
	 */
	private void waitForData() {
		// Object.wait(0) waits with no timeout, until notified.
		waitForData(0L);
	}

	/**
	 * Checks to see if the given object is still in the buffer.
	 */
	public boolean contains(Object test) {
		synchronized (lock) {
			for (int i = 0; i < buffer.size(); i++) {
				// Calls equals on test, so test must not be null.
				if (test.equals(buffer.get(i))) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * removes this object from the buffer, so that even if <code>next()</code>
	 * is called, this object will be skipped. Note this will only work for
	 * the first matching object found (well, not exactly. See implementation
	 * of equals()).
	 */
	public void remove(Object test) {
		synchronized (lock) {
			// Removes only the first element equal to test.
			buffer.remove(test);
		}
	}

	/**
	 * Clears all the buffer.
	 */
	public void clear() {
		synchronized (lock) {
			buffer = new LinkedList();
		}
	}

	/**
	 * Checks to see if the buffer has more data in it.
	 */
	public boolean hasNext() {
		if (buffer.size() > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns the next packet of data in the buffer. If no data is available,
	 * this call will block until data becomes available, or an IOException
	 * is set.
	 */
	public Object next() throws IOException {
		// Waits again when another reader took the item between the wait and the lock.
		for (;;) {
			waitForData();
			// The error takes priority over buffered data. Once set it is never cleared, so every
			// later call throws even if items remain.
			if (ioexception != null) {
				throw ioexception;  //pass the IOException to the calling method
			}
			//clear out the monitor, so it can't be jammed
			synchronized (lock) {
				//return and remove the top of the buffer
				if (hasNext()) {
					return buffer.remove(0);
				}
			}
		}
	}

	/**
	 * Returns the next packet of data in the buffer. If no data is available,
	 * this call will block until data becomes available, or an IOException
	 * is set, or ms (if positive) milliseconds have passed, when it returns null.
	 */
	public Object next(long ms) throws IOException {
		waitForData(ms);
		if (ioexception != null) {
			throw ioexception;  //pass the IOException to the calling method
		}
		//clear out the monitor, so it can't be jammed
		synchronized (lock) {
			// Checked again under the lock because another reader may have taken the item after
			// the wait. In that case null is returned.
			if (hasNext()) {
				//return and remove the top of the buffer
				return buffer.remove(0);
			} else {
				return null;
			}
		}
	}

	/**
	 * Adds data to the buffer, and notifies the threads that are waiting on
	 * data in the buffer.
	 */
	public void add(Object item) {
		synchronized (lock) {
			//monitor this block so the buffer is not modified at same time
			buffer.add(item);
		}
		//tell any waiting threads to wake up and read the buffer
		synchronized (notifier) {
			// notify wakes a single waiter, one per added item.
			notifier.notify();
		}
	}

	/**
	 * Tells the buffer that an IOException has occured, and thus the buffer
	 * is incomplete and unsafe to use. If this method is called, the buffer
	 * will throw the given IOException the next time <code>next()</code> or
	 * <code>next(long)</code> is called.
	 */
	public void setError(IOException ex) {
		ioexception = ex;
		//kick the buffer in case there are threads waiting for data
		synchronized (notifier) {
			// Every waiting thread is woken, so each one sees the error.
			notifier.notifyAll();
		}
	}
}

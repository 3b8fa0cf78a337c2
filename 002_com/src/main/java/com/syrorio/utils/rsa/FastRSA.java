package com.syrorio.utils.rsa;

/**
 * Asynchronous key generator.  Generates keys at a fixed key length in a background thread.
 */
public class FastRSA
{
    static private Object LOCK = new Object();

    static private RSAKeyGen key;
    static private KeyGenThread thread;



    /**
     * Each run replaces the shared key with a new generator built with 1536-bit primes. Callers
     * read the key only after joining this thread, so they see a completed key.
     */
    static private class KeyGenThread extends Thread
    {
        @Override
        public void run()
        {
            key = new RSAKeyGen(1536);
        }
    }

    /**
     * Initialize the key generator and start generating keys.
     */
    static public void begin()
    {
        synchronized (LOCK)
        {
            if (thread == null)
            {
                thread = new KeyGenThread();
                thread.start();
            }
        }
    }

    /**
     * Get the next key, and continue generating more keys in background
     * @return The key
     */
    static public RSAKeyGen getAndContinue()
    {
        synchronized (LOCK)
        {
            // Re-entering LOCK inside begin() works because Java monitors are reentrant. It makes
            // sure there is a thread to join.
            begin();
            RSAKeyGen mykey;
            try
            {
                thread.join();
            }
            catch (Exception e)
            {}
            mykey = key;
            // Starts the next key straight away, so the next call usually finds it ready or nearly
            // ready.
            thread = new KeyGenThread();
            thread.start();
            return mykey;
        }
    }

    /**
     * Get the next key and stop generating keys in background
     * @return The key
     */
    static public RSAKeyGen get()
    {
        synchronized (LOCK)
        {
            begin();
            RSAKeyGen mykey;
            try
            {
                thread.join();
            }
            catch (Exception e)
            {}
            mykey = key;
            // Clearing the thread lets a later begin() start a fresh generation.
            thread = null;
            return mykey;
        }
    }
}

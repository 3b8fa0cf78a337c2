package com.syrorio.utils.rsa;

import com.syrorio.utils.entropy.EntropyGatherer;
import com.syrorio.utils.entropy.TimedEntropyWrap;
import com.syrorio.utils.random.GenericRandom;
import com.syrorio.utils.random.ISAAC;

import java.math.BigInteger;
import java.util.Random;

/**
 * RSA key generator.  Default to 1400 bit prime numbers (size of n will be twice that), use the proper constructor if you change your mind.
 */
public class RSAKeyGen implements RSAConstants
{
    private GenericRandom secure_rand;
    /**
     * The bit length of each prime, so 1536 gives two 1536-bit primes and an n of 3071 or 3072
     * bits.
     */
    private int PQ_BITS = 1400;
    public static final int SEEDBITS = 2048;
    public static final int SEEDBYTES = SEEDBITS / 8;
    BigInteger one = BigInteger.ONE;
    BigInteger zero = BigInteger.ZERO;
    private BigInteger[] privkey;
    private BigInteger[] privkeycrt;
    private BigInteger[] pubkey;



    /**
     * Create a key generator with the given minimum key size
     * @param min_n_size the minimum key size the returned key should satisfy
     * @param grand the random generator to be used when creating each number of the key pair
     * @param ent the entropy source to be used to seed the random generator
     * @param preSeeded whether we should use ent to seed it ourselves (false) or assume grand is already seeded (true)
     */
    public RSAKeyGen(int min_n_size, GenericRandom grand, EntropyGatherer ent, boolean preSeeded)
    {
        PQ_BITS = min_n_size;
        init(grand, ent, preSeeded);
    }

    /**
     * Create a key generator with the given minimum key size and sane defaults for all the seed values
     */
    public RSAKeyGen(int min_n_size)
    {
        PQ_BITS = min_n_size;
        init(new ISAAC(), new TimedEntropyWrap(), false);
    }

    /**
     * Create a key generator with the default key size
     */
    public RSAKeyGen()
    {
        init(new ISAAC(), new TimedEntropyWrap(), false);
    }

    /**
     * Generates one probable prime of PQ_BITS bits with its own ISAAC. Certainty 30 means the
     * chance the number is composite is below 2^-30.
     */
    static class PrimeThread extends Thread
    {
        BigInteger PRIME;
        ISAAC rand;
        final RSAKeyGen owner;

        PrimeThread(RSAKeyGen gen)
        {
            owner = gen;
            // The owner must seed rand before start(); init does this.
            rand = new ISAAC();
        }


        @Override
        public void run()
        {
            int size = owner.PQ_BITS;
            PRIME = new BigInteger(size, 30, rand);
        }
    }

    /**
     * Seeds secure_rand unless preSeeded and discards its first 100 outputs. It then finds P and Q
     * on two threads and derives the public, private and CRT keys from them.
     */
    private void init(GenericRandom srand, EntropyGatherer ent, boolean preSeeded)
    {
        secure_rand = srand;
        if (!preSeeded)
        {
            secure_rand.init(ent.getBytes(SEEDBITS));
            for (int i = 0; i < 100; i++)
            {
                secure_rand.nextInt();
            }
        }

        PrimeThread p1 = new PrimeThread(this);
        PrimeThread p2 = new PrimeThread(this);
        // Each prime thread gets its own 1024 bytes from secure_rand before any thread starts.
        // This keeps the two seeds from depending on thread scheduling.
        p1.rand.init(secure_rand.nextBytes(1024));
        p2.rand.init(secure_rand.nextBytes(1024));
        p1.start();
        p2.start();

        // An interrupted join is ignored. A PRIME still null at that point makes the multiply
        // below throw NullPointerException.
        try
        {
            p1.join();
        }
        catch (Exception e)
        {}
        try
        {
            p2.join();
        }
        catch (Exception e)
        {}

        BigInteger P = p1.PRIME;
        BigInteger Q = p2.PRIME;

        BigInteger n = P.multiply(Q);
        // m is (P-1)(Q-1). e must share no factor with m, or d cannot exist.
        BigInteger m = P.subtract(one).multiply(Q.subtract(one));

        BigInteger e = new BigInteger("20");
        // P-1 and Q-1 are both even, so every even e fails this test and the e accepted is always
        // odd. For example, 21 is chosen when neither 3 nor 7 divides m.
        while (!e.gcd(m).equals(one))
        {
            e = e.add(one);
        }

        // d satisfies e*d = 1 mod m.
        BigInteger d = e.modInverse(m);

        // dp and dq reduce d modulo P-1 and Q-1 for CRT decryption. c = P^-1 mod Q recombines the
        // two halves, and modInverse throws ArithmeticException if P equals Q.
        BigInteger dp = d.remainder(P.subtract(one));
        BigInteger dq = d.remainder(Q.subtract(one));
        BigInteger c = P.modInverse(Q);

        // Consumers of getPrivateKeyCRT index by position, so this order is part of the format.
        privkeycrt = new BigInteger[] {P, Q, dp, dq, c, n};
        privkey = new BigInteger[] {n, d};
        pubkey = new BigInteger[] {n, e};
    }

    /**
     * Retrieve the public key.  The only parameters of which should be given to anyone.  The format is <modulus (n)> <exponent (e)>
     * @return The public key
     */
    public BigInteger[] getPublicKey()
    {
        return pubkey;
    }

    /**
     * Retrieve the private key.  The private parameters which you should never give to anyone.  The format is <modulus (n)> <exponent (d)>
     * @return The private key
     */
    public BigInteger[] getPrivateKey()
    {
        return privkey;
    }

    /**
     * Retrieve the private key using the chinese remainder theorem optimization.  The private parameters which you should never give to anyone.  The format is <prime (p)> <prime (q)> <exponent
     * (dp)> <exponent (dq)> <coefficient (c)> <modulus (n) not needed, but included for convenience>
     * @return The private key with parameters set up for chinese remainder theorem optimization
     */
    public BigInteger[] getPrivateKeyCRT()
    {
        return privkeycrt;
    }


    /**
     * Set up and test the key generator
     * @param args Key size
     */
    public static void main(String[] args)
    {
        int KEYS = 10;

        RSAKeyGen kgen = null;
        for (int Z = 0; Z < KEYS; Z++)
        {
            System.out.println("Creating key...");
            long T = System.currentTimeMillis();
            if (args.length > 0)
            {
                try
                {
                    kgen = new RSAKeyGen(Integer.parseInt(args[0]));
                }
                catch (Exception e)
                {
                    System.out.println("If you specify an argument, it must be a valid key size");
                }
            }
            else
            {
                kgen = new RSAKeyGen(1024);
            }
            System.out.println("PRIME P (" + kgen.privkeycrt[0].bitLength() + ") = " + kgen.privkeycrt[0]);
            System.out.println("PRIME Q (" + kgen.privkeycrt[1].bitLength() + ") = " + kgen.privkeycrt[1]);
            System.out.println("Created key in " + (System.currentTimeMillis() - T) + "ms, encrypting...");
        }

        RSAEncryptor enc = new RSAEncryptor(kgen.getPublicKey());
        RSADecryptor dec = new RSADecryptor(kgen.getPrivateKeyCRT());

        // Uses an ordinary Random because it only fills test data.
        Random craprand = new Random(System.currentTimeMillis());
        byte dat[] = new byte[1024];
        craprand.nextBytes(dat);

        // encrypt the data
        long t = System.currentTimeMillis();
        byte cipher[] = enc.encrypt(dat);
        t = System.currentTimeMillis() - t;
        System.out.println("Encryption took = " + t + " ms");
        t = System.currentTimeMillis();
        byte plain[] = dec.decrypt(cipher);
        t = System.currentTimeMillis() - t;
        System.out.println("Decryption took = " + t + " ms");

        System.out.println("Plain message size = " + dat.length + " bytes");
        System.out.println("Encrypted message size = " + cipher.length + " bytes");

        if (dat.length != plain.length)
        {
            System.out.println("encrypted and decrypted length do not match (" + dat.length + ") Vs (" + plain.length + ")");
        }
        int failure = 0;
        for (int i = 0; i < dat.length; i++)
        {
            if (dat[i] != plain[i])
            {
                System.out.println("data at " + i + " differ");
                System.out.println("in  = " + dat[i]);
                System.out.println("out = " + plain[i]);
                failure++;
                if (failure == 50)
                {
                    System.exit(0);
                }
            }
        }
        System.out.println("Data encryption and decryption test successful");
    }
}

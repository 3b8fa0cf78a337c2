package com.syrorio.nodelink.utils;

public class ByteArrayUtils
{
    /**
     * Writes 8 bytes containing the given long value, in
     * big-endian format, starting at the specified offset.
     */
    public static void writeLong(byte[] dat, int offset, long n)
    {
        dat[offset] = (byte)(n >>> 56);
        dat[offset+1] = (byte)(n >>> 48);
        dat[offset+2] = (byte)(n >>> 40);
        dat[offset+3] = (byte)(n >>> 32);
        dat[offset+4] = (byte)(n >>> 24);
        dat[offset+5] = (byte)(n >>> 16);
        dat[offset+6] = (byte)(n >>> 8);
        dat[offset+7] = (byte)n;
    }

    /**
     * Returns the long value whose big-endian representation is
     * stored in the 8 bytes of the given array, starting at the
     * specified offset.
     */
    public static long readLong(byte[] dat, int offset)
    {
        long n = 0;
        for (int i = 0; i < 8; i++) {
            n <<= 8;
            // Masking stops sign extension. Without it, byte 0x80 would OR in 0xFFFFFFFFFFFFFF80
            // and wipe the higher bytes.
            n |= (dat[offset+i] & 0xFF);
        }
        return n;
    }

    /**
     * Writes 4 bytes containing the given int value, in
     * big-endian format, starting at the specified offset.
     */
    public static void writeInt(byte[] dat, int offset, int n)
    {
        dat[offset] = (byte)(n >>> 24);
        dat[offset+1] = (byte)(n >>> 16);
        dat[offset+2] = (byte)(n >>> 8);
        dat[offset+3] = (byte)n;
    }

    /**
     * Returns the int value whose big-endian representation is
     * stored in the 4 bytes of the given array, starting at the
     * specified offset.
     */
    public static int readInt(byte[] dat, int offset)
    {
        int n = 0;
        for (int i = 0; i < 4; i++) {
            n <<= 8;
            n |= (dat[offset+i] & 0xFF);
        }
        // The first byte lands in the sign bit, so bytes FF 00 00 00 read back as a negative int.
        return n;
    }

    // Test
    public static void main(String[] args)
            throws Exception
    {
        byte[] b = new byte[8];
        // A negative value checks that the sign bit survives the round trip.
        long l = -261456134204876L;
        writeLong(b, 0, l);
        if((l != readLong(b,0)))
        {
            System.out.println("FAILED");
        }
        else
        {
            System.out.println("SUCCEEDED!");
        }
    }
}

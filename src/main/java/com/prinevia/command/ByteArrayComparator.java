/*
 * Orders byte arrays for sorting the zmini hash list. Bytes are compared as unsigned values, and a
 * shorter array that is a prefix of a longer one sorts first.
 */
package com.prinevia.command;

import java.util.Comparator;

class ByteArrayComparator implements Comparator<byte[]>{
    final PhishingDbUpdateHandler handler;

    ByteArrayComparator(PhishingDbUpdateHandler handler){
        this.handler = handler;
    }

    public int compareBytes(final byte[] obj1, final byte[] obj2)
    {
        final int size1 = obj1.length;
        final int size2 = obj2.length;

        for (int index = 0; (index < size1) && (index < size2); index++)
        {
            // compare bytes as unsigned values
            int byte1 = obj1[index] & 0xFF;
            int byte2 = obj2[index] & 0xFF;

            if (byte1 != byte2)
            {
                // Example: 0x01 against 0xFF gives 1 - 255 = -254, so 0x01 sorts first; read as
                // signed bytes, 0xFF would be -1 and come first.
                return byte1 - byte2;
            }
        }

        return size1 - size2;
    }

    @Override
    public int compare(byte[] o1, byte[] o2) {
        return compareBytes(o1, o2);
    }
}

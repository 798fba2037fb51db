package com.prinevia.zips;

/**
 * Incremental CRC-16 (polynomial 0x1021, no reflection, no final xor; started from 0 it is the
 * XMODEM variant): feed buffers in order, passing each result as the next crcIn.
 */
public class zCRC16 {

    public static int crc16(byte[] buf, int len, int crcIn) {
        int crc = crcIn & 0xFFFF;
        for (int i = 0; i < len; i++) {
            crc ^= (buf[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
            }
        }
        return crc;
    }
}

package com.prinevia.zips;

/**
 * A file's size, SHA-256, MD5 and CRC-16, handed to the native side (which reads the fields by
 * name).
 */
public class ZIAPFileDigest {
    public int _size;
    public byte[] _digest;
    public byte[] _md5Digest;
    public int _crc16;

    public ZIAPFileDigest() {
    }
}

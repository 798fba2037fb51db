/*
 * Static helpers for symmetric encryption, Base64 and hashing. One path derives an AES-256 key and
 * IV from a password and salt by iterated SHA-1 hashing, then uses them for AES-CBC encryption and
 * decryption. decrypt_config handles Base64 input that carries a salt at bytes 8 to 15, using a
 * password-based key factory from the provider named BC. encrypt and decrypt use a key built from
 * the hex text of a SHA-256 hash and carry a random IV in front of the ciphertext, Base64-coded by
 * the hand-written codec here. The remaining methods hash buffers and files with SHA-256, MD5 and
 * CRC16, and most public methods log failures and return an empty or default result instead of
 * throwing.
 */
package com.prinevia.zips;

import android.util.Base64;

import com.prinevia.cloud.ZDetection2;
import com.prinevia.logging.Logger;
import com.prinevia.zdetection.api.v1.enums.ZLogLevel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class ZIAPAndroidInterface {
        public static final int ZSALT_LEN = 8; // salt length in bytes
        /**
         * 32 key bytes select AES-256, and 16 IV bytes equal the AES block size; these sizes are
         * both the derivation targets and the array sizes in aes_encrypt and aes_decrypt.
         */
        private static int EVP_KEY_LENGTH = 32;
        private static int EVP_IV_LENGTH = 16;
        /**
         * Maps each choice to the name passed to MessageDigest.getInstance, where the standard
         * name "SHA" resolves to SHA-1.
         */
        public enum DigestType {
                EVP_MD5 ("MD5"),
                EVP_SHA ("SHA");

                private final String algorithmName;

                DigestType(final String algorithmName) {
                        this.algorithmName = algorithmName;
                }

                String getAlgorithmName() {
                        return algorithmName;
                }
        }

        public static ZIAPAndroidInterface local = null;
        public static final String LOG_TAG = ZIAPAndroidInterface.class.getSimpleName();


        /**
         * Only used to size the first scratch buffer in EVP_BytesToKey; that buffer is replaced by
         * real digest output before any of its bytes are read.
         */
        private static final int CC_MD5_BLOCK_BYTES = 64;
        private static final int CC_SHA1_BLOCK_BYTES = 64;

        private static int getMDBlockSize(DigestType type) {
                int md_size;
                switch (type) {
                        case EVP_MD5:
                                md_size = CC_MD5_BLOCK_BYTES;
                                break;
                        case EVP_SHA:
                                md_size = CC_SHA1_BLOCK_BYTES;
                                break;
                        default:
                                Logger.logError(LOG_TAG, "Unknow type: " + type);
                                md_size = 0;
                                break;
                }

                return md_size;
        }

        /**
         * Fills key and iv from a chain of digests: round one hashes salt[0..salt_len) then pass,
         * each later round hashes the previous digest, salt and pass, and each round's result is
         * rehashed until it has been hashed iter times. Output bytes fill key first, then iv, and
         * extra bytes are dropped. Example with SHA-1 (20 bytes), key 32 and iv 16: round one
         * gives key[0..20), round two gives key[20..32) and iv[0..8), and round three gives
         * iv[8..16), then 12 bytes go unused. Returns keyLength.
         */
        public static int EVP_BytesToKey(final DigestType type, int keyLength, int ivLength, byte[] pass, byte[] salt, int salt_len, int iter, byte[] key, byte[] iv) throws NoSuchAlgorithmException {
                MessageDigest md = null;
                int d, addmd = 0, i, nkey, nkeyleft;
                byte[] mbuf = new byte[getMDBlockSize(type)];
                nkey = keyLength;
                int ckey=0, civ=0;
                // With an empty salt array nothing is derived and key and iv keep their incoming
                // contents, which are all zeros for the callers in this class.
                if (0 == salt.length)
                        return nkey;
                md = MessageDigest.getInstance(type.getAlgorithmName());
                d = 0;
                while(true) {
                        // addmd is zero only on the first pass, so the previous digest is chained
                        // in from round two onward.
                        addmd = d++;
                        if (addmd > 0)
                                md.update(mbuf, 0, md.getDigestLength());
                        md.update(salt, 0, salt_len);
                        // A null password is skipped, so the digest then covers only the salt and
                        // any chained digest.
                        if (pass != null)
                                md.update(pass, 0, pass.length);
                        // digest() also resets md, so the next round or rehash starts from an
                        // empty state.
                        mbuf = md.digest();
                        // iter of 1 or less leaves the single hash above unchanged.
                        for (i = 1; i < iter; i++) {
                                md.reset();
                                md.update(mbuf, 0, md.getDigestLength());
                                mbuf = md.digest();
                        }
                        nkeyleft = nkey;
                        if (nkeyleft > 0) {
                                i = 0;
                                // i stops either at the end of this digest or when the key is
                                // full; the IV fill below resumes from that same i.
                                while(i != mbuf.length && nkey != 0) {
                                        // A zero-length key array is never written, but nkey still
                                        // counts down, so the loop still ends.
                                        if (key.length > 0) {
                                                key[ckey++] = mbuf[i];
                                        }
                                        nkey--;
                                        i++;
                                }
                        } else {
                                // The key was already full before this round, so the IV takes
                                // bytes from the start of this digest.
                                i = 0;
                        }
                        if(ivLength > 0) {
                                if(i!= mbuf.length) {
                                        while(ivLength != 0 && i != mbuf.length) {
                                                if (iv.length > 0) {
                                                        iv[civ++] = mbuf[i];
                                                }
                                                ivLength--;
                                                i++;
                                        }
                                }
                        }
                        // Only exits once both counters reach zero; with both lengths zero the
                        // loop still runs one round before stopping.
                        if(nkey == 0 && ivLength == 0)
                                break;
                }
                return keyLength;
        }

        /**
         * Derives key and IV with SHA-1, five rounds and salt_off as the count of salt bytes
         * hashed, then runs AES-256-CBC with PKCS5 padding over the first encryptedBytesLength
         * bytes. Only the same salt, count and password used in aes_encrypt recover the plaintext.
         * Any failure, such as a padding error from a wrong password, gives an empty array.
         */
        public static byte[] aes_decrypt(byte[] saltArray, int salt_off, byte[] password, byte[] encryptedBytes, int encryptedBytesLength)
        {
                byte[] decryptedBytes = null;
                byte[] key =  new byte[EVP_KEY_LENGTH];
                byte[] iv =  new byte[EVP_IV_LENGTH];

                Logger.logDebug(LOG_TAG,"aes_decrypt=" + Arrays.toString(saltArray));

                try {
                        // Must equal the count in aes_encrypt, or the derived key and IV differ
                        // and decryption fails.
                        int nrounds = 5;

                        EVP_BytesToKey(DigestType.EVP_SHA, EVP_KEY_LENGTH, EVP_IV_LENGTH, password, saltArray, salt_off, nrounds, key, iv);

                        //
                        // decrypt using java on Android
                        //
                        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
                        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                        cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(iv));

                        decryptedBytes = cipher.doFinal(encryptedBytes, 0, encryptedBytesLength);
                }
                catch (Exception e) {
                        Logger.logErrorException(LOG_TAG+" aes_decrypt Exception occurred: ",e);
                        ZDetection2.logMessage(ZLogLevel.DEBUG, "aes_decrypt Error");
                }

                Logger.logDebug(LOG_TAG,"aes_decrypt: decryptedBytes=" + decryptedBytes + ", len=" + (decryptedBytes != null ? decryptedBytes.length : 0));

                // An empty result therefore means either failure or an empty plaintext.
                if(decryptedBytes == null)
                        decryptedBytes = new byte[0];

                return decryptedBytes;
        }

        /**
         * Mirror of aes_decrypt with the same derivation. PKCS5 padding always adds 1 to 16 bytes,
         * so 20 input bytes give 32 output bytes and 0 bytes give 16. Failure returns an empty
         * array.
         */
        public static byte[] aes_encrypt(byte[] saltArray, int salt_off, byte[] password, byte[] decryptedBytes, int decryptedBytesLength)
        {
                byte[] encryptedBytes = null;
                byte[] key =  new byte[EVP_KEY_LENGTH];
                byte[] iv =  new byte[EVP_IV_LENGTH];

                Logger.logDebug(LOG_TAG,"aes_encrypt=" + Arrays.toString(saltArray));

                try {
                        int nrounds = 5;

                        EVP_BytesToKey(DigestType.EVP_SHA, EVP_KEY_LENGTH, EVP_IV_LENGTH, password, saltArray, salt_off, nrounds, key, iv);
                        //
                        // encrypt using java on Android
                        //
                        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
                        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                        cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv));

                        encryptedBytes = cipher.doFinal(decryptedBytes, 0, decryptedBytesLength);
                }
                catch (Exception e) {
                        Logger.logErrorException(LOG_TAG+" aes_encrypt Exception occurred: ",e);
                        ZDetection2.logMessage(ZLogLevel.DEBUG, "aes_encrypt Error");
                }

                if(encryptedBytes == null)
                        encryptedBytes = new byte[0];

                Logger.logDebug(LOG_TAG,"aes_encrypt: encryptedBytes=" + encryptedBytes + ", len=" + (encryptedBytes != null ? encryptedBytes.length : 0));

                return encryptedBytes;
        }

        /**
         * The standard Base64 alphabet; a character's index here is its 6-bit value.
         */
        private static String base64_chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

        /**
         * The byte is widened to int, so only ASCII letters, ASCII digits, '+' and '/' pass; chars
         * cast from 128 to 255 become negative and fail.
         */
        static boolean is_base64(final byte c) {
                return (Character.isDigit(c) || Character.isLetter(c) || c == '+' || c == '/');
        }

        /**
         * Decodes until the end of the string, the first '=' or the first non-alphabet character,
         * silently ignoring anything after that point. Each full group of four characters gives
         * three bytes, and a trailing group of two or three characters gives one or two bytes.
         */
        static byte[] base64_decode(final String encoded_string) throws IOException {

                int in_len = encoded_string.length();
                int i = 0;
                int j = 0;
                int in_ = 0;
                byte[] char_array_4 = new byte[4], char_array_3 = new byte[3];
                final ByteArrayOutputStream os = new ByteArrayOutputStream();

                // in_len counts the characters left to read and in_ is the read position; both
                // move together.
                while (in_len != 0 && encoded_string.charAt(in_) != '=' && is_base64((byte)encoded_string.charAt(in_))) {
                        --in_len;
                        char_array_4[i++] = (byte)encoded_string.charAt(in_); in_++;
                        if (i ==4) {
                                for (i = 0; i <4; i++)
                                        char_array_4[i] = (byte)base64_chars.indexOf(char_array_4[i]);

                                // Repacks four 6-bit values into three bytes, as 6+2, 4+4 and 2+6
                                // bits.
                                char_array_3[0] = (byte)((char_array_4[0] << 2) + ((char_array_4[1] & 0x30) >> 4));
                                char_array_3[1] = (byte)(((char_array_4[1] & 0xf) << 4) + ((char_array_4[2] & 0x3c) >> 2));
                                char_array_3[2] = (byte)(((char_array_4[2] & 0x3) << 6) + char_array_4[3]);

                                for (i = 0; (i < 3); i++)
                                        os.write(char_array_3[i]);
                                i = 0;
                        }
                }

                if (i > 0) {
                        // The filler slots map to -1 through indexOf, but their bits only reach
                        // bytes that are not written below.
                        for (j = i; j <4; j++)
                                char_array_4[j] = 0;

                        for (j = 0; j <4; j++)
                                char_array_4[j] = (byte)base64_chars.indexOf(char_array_4[j]);

                        char_array_3[0] = (byte)((char_array_4[0] << 2) + ((char_array_4[1] & 0x30) >> 4));
                        char_array_3[1] = (byte)(((char_array_4[1] & 0xf) << 4) + ((char_array_4[2] & 0x3c) >> 2));
                        char_array_3[2] = (byte)(((char_array_4[2] & 0x3) << 6) + char_array_4[3]);

                        // i leftover characters give i-1 bytes. Example "TWE=": values 19, 22 and
                        // 4 give (19<<2)+1 = 77 and (6<<4)+1 = 97, the bytes of "Ma".
                        for (j = 0; (j < i - 1); j++) os.write(char_array_3[j]);
                }

                os.close();
                return os.toByteArray();
        }

        /**
         * Encodes the first len bytes of input, turning each three bytes into four alphabet
         * characters and padding the tail with '='. The output is always 4*ceil(len/3) characters
         * long.
         */
        public static String base64_encode(final byte[] input, int len) {
                final StringBuilder retByteArr = new StringBuilder();
                int i = 0;
                int j = 0;
                byte[] char_array_3 = new byte[3], char_array_4 = new byte[4];

                int inputPos = 0;
                while (len-- > 0) {
                        char_array_3[i++] = input[inputPos++];
                        if (i == 3) {
                                // The masks turn signed bytes into non-negative ints before
                                // shifting, which keeps every index in 0..63.
                                char_array_4[0] = (byte)((char_array_3[0] & 0xfc) >> 2);
                                char_array_4[1] = (byte)(((char_array_3[0] & 0x03) << 4) + ((char_array_3[1] & 0xf0) >> 4));
                                char_array_4[2] = (byte)(((char_array_3[1] & 0x0f) << 2) + ((char_array_3[2] & 0xc0) >> 6));
                                char_array_4[3] = (byte)(char_array_3[2] & 0x3f);

                                for(i = 0; (i <4) ; i++)
                                        retByteArr.append(base64_chars.charAt(char_array_4[i]));
                                i = 0;
                        }
                }

                if (i > 0) {
                        // Zero filler adds only zero bits to the characters that are emitted.
                        for(j = i; j < 3; j++)
                                char_array_3[j] = '\0';

                        char_array_4[0] = (byte)((char_array_3[0] & 0xfc) >> 2);
                        char_array_4[1] = (byte)(((char_array_3[0] & 0x03) << 4) + ((char_array_3[1] & 0xf0) >> 4));
                        char_array_4[2] = (byte)(((char_array_3[1] & 0x0f) << 2) + ((char_array_3[2] & 0xc0) >> 6));
                        char_array_4[3] = (byte)(char_array_3[2] & 0x3f);

                        // i leftover bytes need i+1 characters; example "Ma" gives "TWE".
                        for (j = 0; (j < i + 1); j++)
                                retByteArr.append(base64_chars.charAt(char_array_4[j]));

                        // Pads to four characters: one leftover byte gets "==", two get "=".
                        while((i++ < 3))
                                retByteArr.append('=');
                }

                return retByteArr.toString();
        }

        /**
         * Expects Base64 text whose decoded bytes hold a salt at offsets 8 to 15 and ciphertext
         * from offset 16. The key comes from the provider BC's MD5-based 256-bit AES PBE factory
         * with 100 iterations, and the cipher is initialised with that key alone. Decoded input
         * shorter than 16 bytes, a wrong key or a missing provider all give an empty array.
         */
        public static byte[] decrypt_config(byte[] data, String key)
        {
                // Concatenating an array logs its type and identity hash, not its contents.
                Logger.logDebug(LOG_TAG,"decrypt_config: data=" + data);

                byte[] decrypted = null;
                try {
                        byte[] bytesToDecrypt = Base64.decode(data, Base64.DEFAULT);
                        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", "BC");

                        byte salt[] = new byte[8];
                        System.arraycopy( bytesToDecrypt, 8, salt, 0, 8 );

                        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBEWITHMD5AND256BITAES-CBC-OPENSSL", "BC");
                        SecretKey decryptKey = factory.generateSecret(new PBEKeySpec(key.toCharArray(), salt, 100));

                        cipher.init(Cipher.DECRYPT_MODE, decryptKey );

                        decrypted = cipher.doFinal(bytesToDecrypt, 16, bytesToDecrypt.length - 16);

                } catch (Exception e) {
                        Logger.logErrorException(LOG_TAG+" decrypt_config Exception occurred: ",e);
                        ZDetection2.logMessage(ZLogLevel.DEBUG, "decrypt_config Error");
                }

                if(decrypted == null)
                        decrypted = new byte[0];

                return decrypted;
        }

        /**
         * Hashes the key string's default-charset bytes with SHA-256, writes the 32 bytes as 64
         * lowercase hex characters, and returns the ASCII bytes of the first 16 characters. The
         * result is a 16-byte AES-128 key made of hex text.
         */
        static private byte[] sha256(String key)
                        throws NoSuchAlgorithmException
                {
                        final MessageDigest md = MessageDigest.getInstance("SHA-256");
                        md.update(key.getBytes());
                        byte byteData[] = md.digest();

                        StringBuffer sb = new StringBuffer();
                        // SHA256_DIGEST_LENGTH and IV_LENGTH are declared lower down, but static
                        // fields are set before any method runs.
                        for (int i = 0; i < SHA256_DIGEST_LENGTH; i++) {
                                String hex = String.format("%02x", byteData[i]);
                                sb.append(hex);
                        }

                        byte[] k = sb.toString().getBytes();
                        return Arrays.copyOfRange(k, 0, IV_LENGTH);
                }

        /**
         * Builds the layout that decrypt expects: the first 16 bytes of iv followed by all of
         * encrypted.
         */
        static private byte[] getZBytes(byte[] iv, byte[] encrypted)
                {
                        ByteArrayOutputStream os = new ByteArrayOutputStream();
                        os.write(iv, 0, IV_LENGTH);
                        os.write(encrypted, 0, encrypted.length);

                        return os.toByteArray();
                }

        /**
         * The value serves as the IV prefix length, the AES block size and the length of the key
         * returned by sha256.
         */
        static private int IV_LENGTH = 16;
        static private int SHA256_DIGEST_LENGTH = 32;

        /**
         * Inverse of encrypt. It decodes credential with this class's Base64 decoder, reads the
         * first 16 bytes as the IV and treats the rest as ciphertext under the key from
         * sha256(description). Decoded input under 16 bytes, bad padding or a different
         * description give an empty array.
         */
        public static byte[] decrypt(byte[] credential,
                        String description)
                {
                        Logger.logDebug(LOG_TAG, "decrypt: data=" + credential);

                        byte[] decrypted = null;
                        try {
                        byte[] srcBuff  = base64_decode(new String(credential, 0, credential.length));
                        byte[] k = sha256(description);

                        final SecretKeySpec keySpec = new SecretKeySpec(k, "AES");
                        final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                        cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(srcBuff, 0, IV_LENGTH));
                        decrypted = cipher.doFinal(Arrays.copyOfRange(srcBuff, IV_LENGTH, srcBuff.length));
                        } catch (Exception e) {
                                Logger.logErrorException(LOG_TAG+" decrypt Exception occurred: ",e);
                                ZDetection2.logMessage(ZLogLevel.DEBUG, "decrypt Error");
                        }
                        if(decrypted == null)
                                decrypted = new byte[0];
                        return decrypted;
                }

        /**
         * Encrypts file with AES-CBC under the key from sha256(description) and a fresh random IV.
         * It returns Base64 of IV || ciphertext, so equal inputs give different outputs. A 10-byte
         * input gives 16 ciphertext bytes, 32 bytes with the IV, then 44 characters. Failure
         * returns an empty string.
         */
        public static String encrypt(byte[] file,
                        String description)
                {

                        Logger.logDebug(LOG_TAG, "crypt: encrypting data");
                        String encodedBytes = "";
                        try {
                                byte[] k = sha256(description);
                                final SecretKeySpec keySpec = new SecretKeySpec(k, "AES");
                                final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

                                // AES reports a 16-byte block, matching the IV_LENGTH that
                                // getZBytes and decrypt rely on.
                                byte[] iv = new byte[cipher.getBlockSize()];
                                final SecureRandom randomSecureRandom = new SecureRandom();
                                randomSecureRandom.nextBytes(iv);
                                final IvParameterSpec ivParams = new IvParameterSpec(iv);
                                cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivParams);
                                byte[] encrypted = cipher
                                                .doFinal(file);
                                byte[] x = getZBytes(ivParams.getIV(), encrypted);
                                Logger.logDebug(LOG_TAG, "crypt: got encrypted bytes");
                                encodedBytes = base64_encode(x, x.length);

                                Logger.logDebug(LOG_TAG, "crypt: got base64 bytes");
                        } catch (Exception e) {
                                Logger.logErrorException(LOG_TAG+" encrypt Exception occurred: ",e);
                                ZDetection2.logMessage(ZLogLevel.DEBUG, "encrypt Error");
                        }

                        return encodedBytes;
                }

        /**
         * Hashes data[0..datalen) and returns 64 lowercase hex characters, or an empty string if
         * anything throws.
         */
        public static String getSHA256Hash(byte[] data, int datalen)
                {
                        String hashString = "";
                        try {
                                Logger.logDebug(LOG_TAG, "getSHA256Hash="+datalen);
                                MessageDigest digest = MessageDigest.getInstance("SHA256");

                                digest.update(data, 0, datalen);
                                byte[] hash = digest.digest();


                                StringBuilder sb = new StringBuilder();
                                for (int i = 0; i < SHA256_DIGEST_LENGTH; i++) {
                                        sb.append(String.format("%02x", hash[i]));
                                }
                                hashString = sb.toString();
                        } catch (Exception e) {
                                Logger.logErrorException(LOG_TAG+" Exception occurred: ",e);
                                ZDetection2.logMessage(ZLogLevel.DEBUG, "getSHA256Hash Error");
                        }

                        return hashString;
                }

        /**
         * Same hash as getSHA256Hash, returned as the raw 32-byte digest; failure returns null
         * rather than an empty array.
         */
        public static byte[] getSHA256Chars(byte[] data, int datalen)
                {
                        byte[] hash = null;
                        try {
                                Logger.logDebug(LOG_TAG, "getSHA256Chars="+datalen);
                                MessageDigest digest = MessageDigest.getInstance("SHA256");

                                digest.update(data, 0, datalen);
                                hash = digest.digest();
                        } catch (Exception e) {
                                Logger.logErrorException(LOG_TAG+" getSHA256Chars Exception occurred: ",e);
                                ZDetection2.logMessage(ZLogLevel.DEBUG, "getSHA256Chars Error");
                        }

                        return hash;
                }

        /**
         * Chunk size for the streaming reads in getFileHashChars.
         */
        static final int bufLen = 8192;

        /**
         * Streams the file in 8192-byte chunks, feeding every chunk to SHA-256, MD5 and a running
         * CRC16 in one pass. The result fields are set only after the whole file is read, so a
         * missing file or an exception returns a default ZIAPFileDigest.
         */
        public static ZIAPFileDigest getFileHashChars(String fileName)
                {
                        ZIAPFileDigest ret = new ZIAPFileDigest();
                        try {
                                File file = new File(fileName);
                                if(file.exists()) {
                                        // The size is taken before reading and cast to int.
                                        int size = (int)file.length();
                                        FileInputStream fis = new FileInputStream(file);
                                        byte[] bytes = new byte[bufLen];
                                        MessageDigest digest = MessageDigest.getInstance("SHA256");
                                        MessageDigest md5Digest = MessageDigest.getInstance("MD5");
                                        int read = 0;
                                        int crc = 0;
                                        // read returns -1 at end of file, which ends the loop.
                                        while((read = fis.read(bytes, 0, bufLen)) > 0) {
                                                digest.update(bytes, 0, read);
                                                md5Digest.update(bytes, 0, read);
                                                // The running CRC starts at 0 and is passed back in
                                                // with each chunk.
                                                crc   = zCRC16.crc16(bytes, read, crc);
                                        }
                                        fis.close();

                                        byte[] shaHash = digest.digest();
                                        byte[] md5Hash = md5Digest.digest();

                                        ret._size = size;
                                        ret._digest = shaHash;
                                        ret._md5Digest = md5Hash;
                                        ret._crc16 = crc;
                                        Logger.logDebug(LOG_TAG, "getFileHashChars: fileName=" + fileName + ", crc=" + ret._crc16);

                                } else {
                                        Logger.logError(LOG_TAG, "getFileHashChars: file doex not exist." + fileName);
                                }
                        } catch (Exception e) {
                                Logger.logErrorException(LOG_TAG+" getFileHashChars Exception occurred: ",e);
                                ZDetection2.logMessage(ZLogLevel.DEBUG, "getFileHashChars Error");
                        }

                        return ret;
                }

        /**
         * Reads the file into a buffer of its length with one read call and returns the SHA-256 of
         * those bytes as 64 lowercase hex characters. A directory, a missing file or any exception
         * gives an empty string.
         */
        public static String getFileHash(String fileName)
                {
                        String ret = "";
                        try {
                                File file = new File(fileName);
                                if(file.exists() &&
                                                file.isDirectory() == false) {

                                        int size = (int)file.length();
                                        FileInputStream fis = new FileInputStream(file);
                                        byte[] bytes = new byte[size];
                                        fis.read(bytes, 0, size);
                                        fis.close();


                                        MessageDigest digest = MessageDigest.getInstance("SHA256");
                                        digest.update(bytes, 0, size);
                                        byte[] hash = digest.digest();

                                        StringBuilder sb = new StringBuilder();
                                        for (int i = 0; i < SHA256_DIGEST_LENGTH; i++) {
                                                sb.append(String.format("%02x", hash[i]));
                                        }
                                        ret = sb.toString();

                                } else {
                                        Logger.logError(LOG_TAG, "getFileHash: file does not exist." + fileName);
                                }
                        } catch (Exception e) {
                                Logger.logErrorException(LOG_TAG+" getFileHash Exception occurred: ",e);
                                ZDetection2.logMessage(ZLogLevel.DEBUG, "getFileHash Error " + fileName);
                        }

                        return ret;
                }
}

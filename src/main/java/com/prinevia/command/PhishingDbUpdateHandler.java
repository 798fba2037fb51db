/*
 * Turns downloaded phishing hash lists into the binary files the VPN service loads. handleEvent
 * picks the list kind from the suffix of the notified path, records the revision and download time
 * in stats, and starts a worker task on a new thread. The blacklist and whitelist tasks call
 * writeZMiniDb, and the safe-browsing task calls writeSafeBrowsingDb. Both writers read and check
 * the whole input first, sort it and pick evenly spaced slice entries. They then write a
 * native-order header, the slices and every entry, and report errors by logging instead of
 * throwing.
 */
package com.prinevia.command;

import android.content.Context;

import com.prinevia.ZipsEventHandler;
import com.prinevia.cloud.ZDetection2;
import com.prinevia.logging.Hashes;
import com.prinevia.logging.Logger;
import com.prinevia.logging.StatsStore;
import com.prinevia.zdetection.api.v1.enums.ZLogLevel;
import com.prinevia.zips.internal.ZipsInternal;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PhishingDbUpdateHandler implements ZipsEventHandler
{
    @Override
    public ZipsInternal.zips_event_names getEventName()
    {
        return ZipsInternal.zips_event_names.EVENT_NOTIFY_PHISHING_UPDATED;
    }

    /**
     * Example on a little-endian device: 2 goes in as bytes 00 00 00 02 and is read back as
     * 0x02000000. DataOutputStream then writes that value big-endian as 02 00 00 00, which is the
     * native layout of 2. On a big-endian device the value comes back unchanged.
     */
    private static int toNativeInt(int swap){
        ByteBuffer b = ByteBuffer.allocate(4);
        //java is big endian by default
        b.putInt(swap);
        //change order to native order
        b.order(ByteOrder.nativeOrder());
        return b.getInt(0);
    }

    /**
     * Does the same as toNativeInt for eight-byte values and is used for the header's long field.
     */
    private static long toNativeLong(long swap){
        ByteBuffer b = ByteBuffer.allocate(8);
        //java is big endian by default
        b.putLong(swap);
        //change order to native order
        b.order(ByteOrder.nativeOrder());
        return b.getLong(0);
    }

    private static void logDbUpdate(String message) {
        Logger.logInfo("NotifyPhishingDBUpdate: " + message);
    }

    @Override
    public void handleEvent(final Context ctx, ZipsInternal.zIPSEvent req, String eventTimeStamp)
    {
        logDbUpdate( "handle: ");

        ZipsInternal.zEventNotifyPhishingDBUpdate customBlacklistUpdate =
                req.getActionNotifyPhishingDBUpdate();

        // Without a path nothing happens; the revision defaults to 0 when absent and is used only
        // in the stats text.
        if (customBlacklistUpdate.hasDbPath()) {
            logDbUpdate( "path=" + customBlacklistUpdate.getDbPath());

            String filePath = customBlacklistUpdate.getDbPath();

            int revision = 0;
            if (customBlacklistUpdate.hasRevision()) {
                revision = customBlacklistUpdate.getRevision();
            }

            // Stats are written before the worker thread starts, so they show the new revision
            // even if the build later fails. Only the blacklist branch also records
            // STAT_PHISHING_DB_UPDATE, and a path with any other suffix is ignored.
            if (filePath.endsWith("sinsight.dat")) {
                StatsStore.setLongStat("STAT_PHISHING_DB_UPDATE", System.currentTimeMillis());
                StatsStore.setStringStat("STAT_PHISHING_BLACKLIST_INFO", ("Revision: " + revision + "\nDownloaded: " + StatsStore.formatDate(ctx, System.currentTimeMillis())));
                new Thread(new BlacklistUpdateTask(this, filePath ,ctx)).start();
            } else if(filePath.endsWith("sinsight2.dat")) {
                StatsStore.setStringStat("STAT_PHISHING_WHITELIST_INFO", ("Revision: " + revision + "\nDownloaded: " + StatsStore.formatDate(ctx, System.currentTimeMillis())));
                new Thread(new WhitelistUpdateTask(this, filePath, ctx)).start();
            }else if(filePath.endsWith("sinsight3.dat")){
                StatsStore.setStringStat("STAT_PHISHING_SAFEBROWSING_INFO", ("Revision: " + revision + "\nDownloaded: " + StatsStore.formatDate(ctx, System.currentTimeMillis())));
                new Thread(new SafeBrowsingUpdateTask(this, filePath, ctx)).start();
            }
        }
    }

    /**
     * Each pair of hex digits becomes one byte, high digit first; for example "0a1B" gives {0x0A,
     * 0x1B}. An odd length fails on the final charAt.
     */
    private static byte[] hexToBytes(String hexString)
    {
        int len = hexString.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
                                 + Character.digit(hexString.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * Output layout, with all integers in native byte order: int 2, long 1, int entry count, int
     * 256, then 256 four-byte slice hashes, then every hash in sorted order. So n entries give 20
     * + 1024 + 4n bytes.
     */
    public void writeSafeBrowsingDb(String inputFile, String outputFile)
    {
        List<String> lines = new ArrayList<>();
        try (BufferedReader input = new BufferedReader(new FileReader(inputFile))) {
            String next;
            while ((next = input.readLine()) != null) {
                // Each entry must be 8 hex characters, which is a 4-byte hash. This check runs
                // before the output file is opened, so a bad line leaves the output file untouched.
                if(next.length() != 8) {
                    Logger.logErrorException("Invalid line in safe browsing hash file - " + next,
                                             new Exception("Invalid line"));
                    return;
                }
                lines.add(next);
            }
        } catch (IOException e) {
            Logger.logErrorException("generateSafeBrowsingDB", e);
            ZDetection2.logMessage(ZLogLevel.DEBUG, "Error generating Safe Browsing DB");
            return;
        }
        if (lines.isEmpty()) {
            Logger.logErrorException("Empty safe browsing hash file", new Exception("Empty file"));
            return;
        }
        try (DataOutputStream output = new DataOutputStream(new FileOutputStream(outputFile))) {
            // Lines are sorted as strings, which matches numeric order for hex text written in a
            // single letter case.
            Collections.sort(lines);
            int listSize = lines.size();
            int numSlices = 256;
            String[] slices = new String[numSlices];
            // Slices sit every listSize / 257 entries, at indices sliceSep, 2*sliceSep, ... up to
            // 256*sliceSep, which stays below listSize. Example: 514 hashes give a sliceSep of 2
            // and indices 2 to 512. Fewer than 257 hashes give a sliceSep of 0, so every slice is
            // the first hash.
            int sliceSep = listSize / (numSlices + 1);
            int sliceCount = 0;
            for (int i = 0; i < numSlices; i++) {
                sliceCount += sliceSep;
                slices[i] = lines.get(sliceCount);
            }
            output.writeInt(toNativeInt(2));
            output.writeLong(toNativeLong(1));
            output.writeInt(toNativeInt(listSize)); //size
            output.writeInt(toNativeInt(numSlices));

            for(String slice : slices) {
                byte[] buffer = hexToBytes(slice);
                if (buffer.length != 4) {
                    Logger.logErrorException("Invalid slice in safe browsing hash file - " + slice,
                                             new Exception("Invalid slice"));
                    return;
                }
                output.write(buffer);
            }
            for (String line : lines) {
                byte[] buffer = hexToBytes(line);
                if (buffer.length != 4) {
                    Logger.logErrorException("Invalid hash in safe browsing hash file - " + line,
                                             new Exception("Invalid hash"));
                    return;
                }
                output.write(buffer);
            }
        } catch (IOException e) {
            Logger.logErrorException("generateSafeBrowsingDB", e);
            ZDetection2.logMessage(ZLogLevel.DEBUG, "Error generating Safe Browsing DB");
        }
    }
    /**
     * Uses the same layout as writeSafeBrowsingDb but with 32-byte entries and 32 slices, so n
     * entries give 20 + 1024 + 32n bytes.
     */
    public void writeZMiniDb(String inputFile, String outputFile)
    {
        List<byte[]> lines = new ArrayList<>();
        try (BufferedReader input = new BufferedReader(new FileReader(inputFile))) {
            String next;
            while ((next = input.readLine()) != null) {
                // Entries must be 32 bytes. This is checked before the output file is opened, so
                // a bad entry leaves the output file untouched.
                byte[] hash = Hashes.decode(next);
                if (hash.length != 32) {
                    throw new IllegalArgumentException("Invalid hash in zmini hash file");
                }
                lines.add(hash);
            }
        } catch (IOException | IllegalArgumentException e) {
            Logger.logErrorException("generateZMiniDB", e);
            ZDetection2.logMessage(ZLogLevel.DEBUG, "Error generating ZMini DB");
            return;
        }
        if (lines.isEmpty()) {
            Logger.logErrorException("Empty zmini hash file", new Exception("Empty file"));
            return;
        }
        try (DataOutputStream output = new DataOutputStream(new FileOutputStream(outputFile))) {
            // Sorting with unsigned byte comparison puts the entries in the order their raw bytes
            // rank.
            Collections.sort(lines, new ByteArrayComparator(this));
            int listSize = lines.size();
            int numSlices = 32;
            byte[][] slices = new byte[numSlices][];
            // Example: 66 entries give a sliceSep of 66 / 33 = 2 and slice indices 2 to 64. With
            // fewer than 33 entries, every slice is the first entry.
            int sliceSep = listSize / (numSlices + 1);
            int sliceCount = 0;
            for (int i = 0; i < numSlices; i++) {
                sliceCount += sliceSep;
                slices[i] = lines.get(sliceCount);
            }
            output.writeInt(toNativeInt(2));
            output.writeLong(toNativeLong(1));
            output.writeInt(toNativeInt(listSize)); //size
            output.writeInt(toNativeInt(numSlices));

            for(byte[] slice : slices) {
                output.write(slice);
            }
            for (byte[] line : lines) {
                output.write(line);
            }
        } catch (IOException e) {
            Logger.logErrorException("generateZMiniDB", e);
            ZDetection2.logMessage(ZLogLevel.DEBUG, "Error generating ZMini DB");
        }
    }
}

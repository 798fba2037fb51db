package com.prinevia.cloud;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.prinevia.logging.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Detects emulators from build values, known files, system properties
 * and installed packages. The result is cached.
 */
public class EmulatorDetector implements EmulatorChecker
{
    private Context context;
    private Boolean cachedResult;
    private List<String> packageNames;
    private boolean checkPackageNames = true;

    /**
     * Starts with an empty package list. Known packages are added only when a check reaches the
     * package stage.
     */
    EmulatorDetector(Context context)
    {
        packageNames = new ArrayList<>();
        this.context = context;
    }
    /**
     * Cheaper checks run first: build values, then files and properties, then installed packages.
     * Each later stage runs only if the earlier ones found nothing. The first result is cached for
     * the life of the instance, so later calls ignore their context.
     */
    @Override
    public synchronized boolean isEmulator(Context context) {
        if (cachedResult == null) {
            boolean result = checkBasic();
            logDebug("isEmulator(basic)="+result);
            if(!result)
            {
                // This context replaces the constructor's for the property and package lookups.
                this.context = context;
                logDebug("isEmulator: run comprehensive check.");
                result = checkAdvanced();
                logDebug("advanced check="+result);
            }
            if(!result){
                // Runs at most once, since the result is cached after this call.
                this.addKnownPackages();
                result = checkPackageNames();
                logDebug("Check Package Name "+result);
            }
            cachedResult = result;
        }
        return cachedResult;
    }


    /**
     * Returns true on the first path that exists. The type is used only in the log line.
     */
    private boolean detectFiles(String[] paths, String type) {
        for (String pipe : paths) {
            File qemu_socket = new File(pipe);
            if (qemu_socket.exists()) {
                logDebug("Check " + type + " is detected");
                return true;
            }
        }
        return false;
    }

    /**
     * Only the first 1024 bytes of each file are searched. If reading fails, the buffer stays
     * zero-filled and no driver name matches.
     */
    private boolean checkQemuDrivers()
    {
        for (File drivers_file : new File[] {new File("/proc/tty/drivers"), new File("/proc/cpuinfo")}) {
            if (drivers_file.exists() && drivers_file.canRead()) {
                byte[] data = new byte[1024];
                try {
                    FileInputStream is = new FileInputStream(drivers_file);
                    is.read(data);
                    is.close();
                } catch (Exception exception) {
                    Logger.logErrorException("checkQEmuDrivers", exception);
                }

                String driver_data = new String(data);
                for (String known_qemu_drivers : qemuDrivers) {
                    if (driver_data.contains(known_qemu_drivers)) {
                        logDebug("Check QEmuDrivers is detected");
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Each table entry counts at most once. An entry with a null value counts if the property is
     * non-null. Otherwise the property must contain the value. Five or more matches are needed,
     * for example ro.kernel.qemu containing 1 plus four of the entries with null values.
     */
    private boolean checkQemuProps() {
        int found_props = 0;

        for (KeyValue next_pipe : qemuProps)
        {
            String property = getSystemProperty(context, next_pipe.key);
            if (next_pipe.value == null && property != null) {
                found_props++;
            }
            if (next_pipe.value != null && property != null && property.contains(next_pipe.value)) {
                found_props++;
            }
        }
        if (found_props >= 5)
        {
            logDebug("Check QEmuProps is detected");
            return true;
        }
        return false;
    }

    /**
     * Stops at the first positive check. Property matches count only together with an x86 file.
     */
    private boolean checkAdvanced()
    {
        return (detectFiles(genyPaths, "Geny") ||
                detectFiles(andyPaths, "Andy") || detectFiles(noxPaths, "Nox") ||
                checkQemuDrivers() || detectFiles(pipePaths, "Pipes") ||
                (checkQemuProps() && detectFiles(x86Paths, "X86")));
    }

    private boolean checkPackageNames()
    {
        boolean result = false;

        // Returns false when package checks are off or no names have been added.
        if (checkPackageNames && !packageNames.isEmpty())
        {
            PackageManager pm = context.getPackageManager();
            for (String pkgName : packageNames)
            {
                logDebug("checkPackageName(): "+ pkgName);
                // getApplicationInfo throws for a package that is not installed, so the loop moves
                // on to the next name.
                try {
                    // the first package that can be looked up decides the result
                    ApplicationInfo appInfo = pm.getApplicationInfo(pkgName, 0);
                    result = appInfo != null;
                    break;
                }catch(Exception e)
                {
                    logDebug("\tException: "+e);
                }
            }
            return result;
        }
        return false;
    }
    private void addKnownPackages()
    {
        packageNames.add("com.google.android.launcher.layouts.genymotion");
        packageNames.add("com.bluestacks");
        packageNames.add("com.bignox.app");
        packageNames.add("com.nox.mopen.app");
    }
    private static void logDebug(String message)
    {
        final String tag = "EmulatorHelperImpl";
        Logger.logInfo(tag+": " + message);
    }

    /**
     * Compares Build strings against known emulator names. The Nox names are matched
     * case-insensitively.
     */
    private boolean checkBasic()
    {
        logDebug("checkBasic()");
        logDebug("\tMODEL: "+Build.MODEL);
        logDebug("\tMANUFACTURER: "+Build.MANUFACTURER);
        logDebug("\tBOARD: "+Build.BOARD);
        logDebug("\tSERIAL: "+Build.SERIAL);
        logDebug("\tPRODUCT: "+Build.PRODUCT);
        logDebug("\tHARDWARE: "+Build.HARDWARE);
        logDebug("\tBOOTLOADER: "+Build.BOOTLOADER);
        boolean result = Build.FINGERPRINT.startsWith("generic")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.toLowerCase().contains("droid4x")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || Build.HARDWARE.equals("goldfish")
                || Build.HARDWARE.equals("vbox86")
                || Build.PRODUCT.equals("sdk")
                || Build.PRODUCT.equals("google_sdk")
                || Build.PRODUCT.equals("sdk_x86")
                || Build.PRODUCT.equals("vbox86p")
                || Build.BOARD.toLowerCase().contains("nox")
                || Build.BOOTLOADER.toLowerCase().contains("nox")
                || Build.HARDWARE.toLowerCase().contains("nox")
                || Build.PRODUCT.toLowerCase().contains("nox")
                || Build.SERIAL.toLowerCase().contains("nox");

        if (result)
            return true;
        // Brand and device must both start with "generic".
        result |= (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"));
        if (result)
            return true;
        result |= "google_sdk".equals(Build.PRODUCT);
        return result;
    }

    /**
     * SystemProperties is not public API, so it is loaded by reflection. Any failure returns null,
     * which checkQemuProps treats as a missing property.
     */
    private String getSystemProperty(Context context, String name)
    {
        try
        {
            ClassLoader classLoader = context.getClassLoader();
            final String className = "android.os.SystemProperties";
            Class<?> SystemProperties = classLoader.loadClass (className);
            Method getMethod = SystemProperties.getMethod ("get", new Class[] { String.class });
            final Object[] parameters = new Object[] { new String (name) };
            // get is static, so the receiver argument is ignored.
            String value = (String)getMethod.invoke (SystemProperties, parameters);
            return value;
        } catch (Exception ex) {
            return null;
        }
    }
    private static final String[] genyPaths = new String[]
            {
                    "/dev/socket/genyd",
                    "/dev/socket/baseband_genyd"
            };

    private static final String[] qemuDrivers = new String[]
            {
                    "goldfish"
            };

    private static final String[] pipePaths = new String[]
            {
                    "/dev/socket/qemud",
                    "/dev/qemu_pipe"
            };

    private static final String[] x86Paths = new String[]
            {
                    "ueventd.android_x86.rc",
                    "x86.prop",
                    "ueventd.ttVM_x86.rc",
                    "init.ttVM_x86.rc",
                    "fstab.ttVM_x86",
                    "fstab.vbox86",
                    "init.vbox86.rc",
                    "ueventd.vbox86.rc"
            };

    private static final String[] andyPaths = new String[]
            {
                    "fstab.andy",
                    "ueventd.andy.rc"
            };

    private static final String[] noxPaths = new String[]
            {
                    "fstab.nox",
                    "init.nox.rc",
                    "ueventd.nox.rc"
            };

    /**
     * A null value means the property only has to be non-null to count.
     */
    private static final KeyValue[] qemuProps = new KeyValue[]
            {
                    new KeyValue("init.svc.qemud", null),
                    new KeyValue("init.svc.qemu-props", null),
                    new KeyValue("qemu.hw.mainkeys", null),
                    new KeyValue("qemu.sf.fake_camera", null),
                    new KeyValue("qemu.sf.lcd_density", null),
                    new KeyValue("ro.bootloader", "unknown"),
                    new KeyValue("ro.bootmode", "unknown"),
                    new KeyValue("ro.hardware", "goldfish"),
                    new KeyValue("ro.kernel.android.qemud", null),
                    new KeyValue("ro.kernel.qemu.gles", null),
                    new KeyValue("ro.kernel.qemu", "1"),
                    new KeyValue("ro.product.device", "generic"),
                    new KeyValue("ro.product.model", "sdk"),
                    new KeyValue("ro.product.name", "sdk"),
                    new KeyValue("ro.serialno", null)
            };


}

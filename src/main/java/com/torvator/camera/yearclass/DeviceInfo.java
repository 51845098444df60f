package com.torvator.camera.yearclass;

import android.content.Context;
import android.text.format.Formatter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;

import timber.log.Timber;

/**
 * The device's CPU and memory as the kernel reports them (sysfs and /proc). A figure that cannot
 * be read is -1.
 */
public class DeviceInfo {
    private static final String CPU_DIR = "/sys/devices/system/cpu";

    private DeviceInfo() {
    }

    /**
     * Counts the cpuN entries under sysfs, online or not; falls back to the processors the VM
     * sees.
     */
    public static int getNumberOfCPUCores() {
        File[] cpus = new File(CPU_DIR).listFiles((dir, name) -> name.matches("cpu[0-9]+"));
        if (cpus == null || cpus.length == 0) {
            return Runtime.getRuntime().availableProcessors();
        }
        return cpus.length;
    }

    /**
     * The highest maximum frequency of all cores, in kHz, or -1.
     */
    static int getCPUMaxFreqKHz() {
        int max = -1;
        for (int i = 0; i < getNumberOfCPUCores(); i++) {
            long freq = readLong(CPU_DIR + "/cpu" + i + "/cpufreq/cpuinfo_max_freq");
            if (freq > max) {
                max = (int) freq;
            }
        }
        return max;
    }

    /**
     * For example "2.40 GHz", or "unknown".
     */
    public static String getCPUMaxFreqGHzString() {
        int kHz = getCPUMaxFreqKHz();
        if (kHz <= 0) {
            return "unknown";
        }
        return String.format(Locale.ROOT, "%.2f GHz", kHz / 1000000.0);
    }

    /**
     * MemTotal of /proc/meminfo in bytes, or -1.
     */
    static long getTotalMemory() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("MemTotal:")) {
                    // "MemTotal:        3809036 kB"
                    return Long.parseLong(line.replaceAll("[^0-9]", "")) * 1024;
                }
            }
        } catch (IOException | NumberFormatException e) {
            Timber.w(e, "cannot read /proc/meminfo");
        }
        return -1;
    }

    public static String getTotalMemoryString(Context context) {
        long bytes = getTotalMemory();
        return bytes < 0 ? "unknown" : Formatter.formatFileSize(context, bytes);
    }

    private static long readLong(String path) {
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            return Long.parseLong(reader.readLine().trim());
        } catch (IOException | NumberFormatException | NullPointerException e) {
            return -1;
        }
    }
}

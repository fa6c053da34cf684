/*
 * Reads CPU load, the core count and per-core clock frequencies from kernel files under /proc/stat
 * and /sys/devices/system/cpu. Each method is a separate static read with no shared state. On
 * failure a method returns a marker value instead of throwing: 0 for load and -1 for frequencies.
 * Frequency failures are also logged through this package's Log.
 */
package com.cydalor.torrofen.android.utils;

import android.os.Build;
import android.util.Pair;

import java.io.RandomAccessFile;

public class CpuInfo
{
    /**
     * Base directory for per-core files; with index 2, for example, getCurrentFreq reads
     * /sys/devices/system/cpu/cpu2/cpufreq/scaling_cur_freq.
     */
    static String CPU_INFO_DIR = "/sys/devices/system/cpu/";

    /**
     * Samples the aggregate first line of /proc/stat twice, 360 ms apart, and returns the busy
     * share of the ticks between the two samples. For example, busy ticks going from 1000 to 1090
     * and idle ticks from 5000 to 5270 give 90 * 100 / 360 = 25.
     */
    public static int getUsageCPU()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            return 0; // /proc/stat is not read on Android 8.0 & above
        double percent = 0.0;
        try
        {
            RandomAccessFile reader = new RandomAccessFile("/proc/stat", "r");
            String[] toks = reader.readLine().split(" +");
            long idle1 = Long.parseLong(toks[4]) + Long.parseLong(toks[5]);
            // The busy sum adds user, nice and system (token indices 1 to 3) and irq, softirq and
            // steal (6 to 8). Idle (4) and iowait (5) are kept apart as idle, and token 0 is the
            // "cpu" label.
            long cpu1 = Long.parseLong(toks[1]) + Long.parseLong(toks[2]) + Long.parseLong(toks[3])
                    + Long.parseLong(toks[6]) + Long.parseLong(toks[7]) + Long.parseLong(toks[8]);

            try
            {
                // The pause lets the counters advance; an interrupted sleep is ignored, and the
                // second sample then covers a shorter span.
                Thread.sleep(360);
            }
            catch (Exception e)
            {
            }

            // Rewinding and reading again gives the current counters from the same open file.
            reader.seek(0);
            String load = reader.readLine();
            reader.close();

            toks = load.split(" +");

            long idle2 = Long.parseLong(toks[4]) + Long.parseLong(toks[5]);
            long cpu2 = Long.parseLong(toks[1]) + Long.parseLong(toks[2]) + Long.parseLong(toks[3])
                    + Long.parseLong(toks[6]) + Long.parseLong(toks[7]) + Long.parseLong(toks[8]);

            // If no ticks passed between the samples, 0/0 in float arithmetic yields NaN, which
            // the int cast below turns into 0.
            percent = (cpu2 - cpu1) * 100f / ((cpu2 + idle2) - (cpu1 + idle1));

        }
        catch (Exception e)
        {
        }
        // The cast truncates, so 25.9 percent becomes 25; any read or parse error leaves percent
        // at 0.
        return (int) percent;
    }

    public static int getNumberOfCores()
    {
        return Runtime.getRuntime().availableProcessors();
    }

    public static long getCurrentFreq(int cpuIndex)
    {
        String fileName = CPU_INFO_DIR + "cpu" + cpuIndex + "/cpufreq/scaling_cur_freq";
        try (RandomAccessFile reader = new RandomAccessFile(fileName, "r"))
        {
            return Long.parseLong(reader.readLine()) / 1000; // frequency is in kHz
        }
        catch (Exception e)
        {
            Log.e(Constants.DEFAULT_LOG_TAG, "CpuInfo getCurrentFreq():" + e.getMessage());
        }
        return -1;
    }

    public static Pair<Long, Long> getMinMaxFreq(int cpuIndex)
    {
        String fileNameMin = CPU_INFO_DIR + "cpu" + cpuIndex + "/cpufreq/cpuinfo_min_freq";
        String fileNameMax = CPU_INFO_DIR + "cpu" + cpuIndex + "/cpufreq/cpuinfo_max_freq";
        // Both files are opened in one try block, so if either is missing or unparsable the result
        // is (-1, -1) rather than a half-filled pair.
        try (RandomAccessFile minReader = new RandomAccessFile(fileNameMin, "r");
             RandomAccessFile maxReader = new RandomAccessFile(fileNameMax, "r"))
        {
            long min = Long.parseLong(minReader.readLine()) / 1000; // frequency is in kHz

            long max = Long.parseLong(maxReader.readLine()) / 1000; // frequency is in kHz
            return Pair.create(min, max);
        }
        catch (Exception e)
        {
            Log.e(Constants.DEFAULT_LOG_TAG, "CpuInfo getMinMaxFreq():" + e.getMessage());
        }
        return Pair.create(-1L, -1L);
    }
}

/*
 * Estimates this process's CPU usage as a percentage of total CPU capacity by reading its user and
 * kernel jiffies from /proc/<pid>/stat and comparing their growth with the wall-clock time elapsed
 * since the previous reading. Each instance keeps the last CPU time and last timestamp, and every
 * successful getCPUUsage call replaces both, so a result always covers the interval since the
 * previous call or since construction. getClkTck converts that elapsed time into jiffies by asking
 * the shell for CLK_TCK, falling back to 100.
 */
package com.galravex.lib.util.deviceutils;

import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

/**
 * CPU 工具类
 */
public class CPUUtil {

    /**
     * Sum of utime and stime, in jiffies, from the last successful reading; it stays 0 until the
     * constructor's first reading replaces it.
     */
    private long mLastUsedCPUTime = 0;
    /**
     * Uptime in milliseconds of the last successful reading; public, and overwritten by every
     * successful call.
     */
    public long mLastRecordCPUTime = 0;

    public CPUUtil() {
        mLastRecordCPUTime = SystemClock.uptimeMillis();
        // A first reading sets the CPU-time baseline too, so the first call measures from here.
        getCPUUsage();
    }

    /**
     * Returns usage averaged over all cores and rounded to two decimals, or 0 when anything
     * throws, e.g. an unreadable stat file. Example: 50 new jiffies over 1000 ms at CLK_TCK 100
     * gives an uptime of 100 jiffies, so 50 / 100 * 100 / 4 cores = 12.5.
     */
    public float getCPUUsage() {
        try {
            File file = new File("/proc/" + android.os.Process.myPid() + "/stat");
            FileInputStream fileInputStream = new FileInputStream(file);
            InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream);
            BufferedReader streamReader = new BufferedReader(inputStreamReader);

            //这一行即代表当前进程的信息。
            String line = streamReader.readLine();
            streamReader.close();
            // The line is split on single spaces, and fields 13 and 14 (counting from 0) are read
            // as utime and stime.
            String[] msgs = line.split(" ");
            //utime 和 stime 分别表示该进程在用户态和内核态的运行时间，它们的单位是jiffies(Linux中的一个时间单位)，在1s内，jiffies默认等于100Hz（即100），但也可能是其他的值。


            long utime = Long.parseLong(msgs[13]);
            long stime = Long.parseLong(msgs[14]);
            long cpuTime = utime + stime;
            //（1）获取两次cpu时间的间隔内cpu时间的运行时间，即为两次：进程在用户态和内核态的运行时间的差值
            long interval = cpuTime - mLastUsedCPUTime;
            long now = SystemClock.uptimeMillis();
            int clkTck = getClkTck();
            //两次记录之间经过的时间，换算成jiffies
            float uptime = (now - mLastRecordCPUTime) / 1000f * clkTck;
            // Baselines change only after both fields parsed, so a failed read leaves the previous
            // baseline for the next call.
            mLastUsedCPUTime = cpuTime;
            mLastRecordCPUTime = now;
            int cpuNum = Runtime.getRuntime().availableProcessors();
            // Locale.US keeps the decimal point a dot, so parseFloat can read back the formatted
            // two-decimal value on any device locale.
            return Float.parseFloat(String.format(Locale.US, "%.2f", (interval / uptime * 100f / cpuNum)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0f;
    }

    /**
     * Spawns a shell on every call; an IOException keeps the default 100, while a missing or
     * non-numeric line throws NumberFormatException, which is not caught here and makes
     * getCPUUsage return 0.
     */
    private int getClkTck() {
        int clkTck = 100;
        BufferedReader buf = null;
        Process process = null;
        try {
            String cmd[] = {"sh", "-c", "getconf CLK_TCK"};
            process = Runtime.getRuntime().exec(cmd);
            InputStream in = process.getInputStream();
            InputStreamReader inputStreamReader = new InputStreamReader(in);
            buf = new BufferedReader(inputStreamReader);

            clkTck = Integer.parseInt(buf.readLine());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Cleanup runs in finally, so the child process is destroyed and the reader closed on
            // success and on failure alike.
            if (process != null) {
                process.destroy();
            }
            if (buf != null) {
                try {
                    buf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return clkTck;
    }
}

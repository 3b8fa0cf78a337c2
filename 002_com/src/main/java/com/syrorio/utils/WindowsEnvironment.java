/*
 * Finds the Program Files folder by having cmd.exe echo the variable on a helper thread, then
 * caches the result with a trailing backslash. getVar waits at most five seconds and returns
 * whatever value the thread has set by then, which may be null.
 */
package com.syrorio.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class WindowsEnvironment {
    static Object LOCK = new Object();

    static String PROGRAMFILES = null;

    public static String getProgramFiles() {
        // The lock means only one caller fills the cache at a time.
        synchronized (LOCK) {
            if (PROGRAMFILES == null) {
                PROGRAMFILES = getVar("%PROGRAMFILES%");
                // No answer from the shell: nothing is kept, so a later call asks again.
                if (PROGRAMFILES == null) {
                    return null;
                }
                PROGRAMFILES = PROGRAMFILES.trim();
                // Example: "C:\Program Files" plus echo's line ending trims to "C:\Program Files",
                // which then gets "\" appended.
                if (!PROGRAMFILES.endsWith("\\")) {
                    PROGRAMFILES = new StringBuffer(PROGRAMFILES).append("\\").toString();
                }
            }
            return PROGRAMFILES;
        }
    }

    public static String getVar(String varName) {
        final EnvThread t = new EnvThread(varName);
        t.start();
        try {
            // The timeout only bounds the wait; a slow child thread keeps running, and value is
            // read as it is then.
            t.join(5000);
        } catch (Exception ex) {
        }
        return t.value;
    }

    static class EnvThread extends Thread {
        String key, value;

        public EnvThread(String key) {
            this.key = key;
        }

        @Override
        public void run() {
            try {
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                ByteArrayOutputStream berr = new ByteArrayOutputStream();
                Runtime rt = Runtime.getRuntime();

                // Let the shell expand the variable and capture its output
                Process proc = rt.exec("cmd.exe /c echo " + key, null, new File("."));
                proc.getOutputStream().close();
                new ProcessPrinter(proc, bout, berr).join();
                // Bytes are decoded with the platform default charset, and the text keeps echo's
                // line ending.
                value = new String(bout.toByteArray());
            } catch (Exception ex) {
                ex.printStackTrace();
            } // end catch
        } //end run
    }

    public static void main(String[] args) {

        System.out.println(WindowsEnvironment.getProgramFiles());

    }
}

/*
 * Builds a plain-text report of JVM, memory, OS, browser, user, environment and locale details,
 * one labelled line per item. Each label is padded by padString to a common width so the values
 * line up. Each get method reads system properties or Runtime and returns its own section;
 * getFullInfo joins them in a fixed order and main prints the result.
 */
package com.syrorio.utils.os;

import java.io.File;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Collects system information as formatted text.
 */
public class SystemInfo
{
    private static int DEFLEN = 18; // width labels are padded to

    /**
     * Appends spaces until the text is DEFLEN characters long; "OS: " (4 chars) gets 14 spaces,
     * and a label of 18 or more characters is returned unchanged.
     */
    private static String padString(String str)
    {
        StringBuffer sb = new StringBuffer();
        sb.append(str);
        while (sb.length() < DEFLEN)
        {
            // pad it with spaces
            sb.append(' ');
        }
        return sb.toString();
    }

    /**
     * Get JVM-related information.
     */
    public static String getJVMInfo()
    {
        StringBuffer buffer = new StringBuffer();

        // A property that is not set comes back as null and is printed as the text null rather
        // than failing.
        buffer.append(padString("Java Version: ") + System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + " - "
                + System.getProperty("java.runtime.version") + ")\n");
        buffer.append(padString("JavaVM: ") + System.getProperty("java.vm.name") + " " + System.getProperty("java.vm.version") + " ("
                + System.getProperty("java.vm.vendor") + ")\n");

        return buffer.toString();
    }

    /**
     * Get environment-related information, such as classpath.
     */
    public static String getEnvironmentInfo()
    {
        StringBuffer buffer = new StringBuffer();
        // new File(".") made absolute ends in the "." entry, so its parent is the working
        // directory itself.
        buffer.append(padString("Current Dir: ") + new File(".").getAbsoluteFile().getParentFile().getAbsolutePath() + "\n");
        buffer.append(padString("Classpath: ") + System.getProperty("java.class.path") + "\n");
        buffer.append(padString("Ext Dirs: ") + System.getProperty("java.ext.dirs") + "\n");
        buffer.append(padString("Temp Dir: ") + System.getProperty("java.io.tmpdir") + "\n");
        buffer.append(padString("Separators: ") + System.getProperty("file.separator") + " " + System.getProperty("path.separator") + "\n");
        buffer.append(padString("File Encoding: ") + System.getProperty("file.encoding") + "\n");
        try
        {
            // Only the first character is shown, as a number: 10 for "\n" and 13 for "\r\n". The
            // catch covers an unset property or an empty separator.
            buffer.append(padString("Line Separator: ") + (int) System.getProperty("line.separator").charAt(0) + " (ASCII value)\n");
        } catch (Exception ex)
        {
            buffer.append(padString("Line Separator: ") + "(error - " + ex + ")" + "\n");
        }
        return buffer.toString();
    }

    /**
     * Get operating-system-related information.
     */
    public static String getOSInfo()
    {
        final Runtime runtime = Runtime.getRuntime();
        StringBuffer buffer = new StringBuffer();
        // availableProcessors is queried on each call, so the count reflects the processors
        // available at that moment.
        buffer.append(padString("OS: ") + System.getProperty("os.name") + " " + System.getProperty("os.version") + " ("
                + System.getProperty("os.arch") + ") (" + runtime.availableProcessors() + " cores))\n");
        
        return buffer.toString();
    }

    public static String getUserInfo()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append(padString("User: ") + System.getProperty("user.name") + "\n");
        buffer.append(padString("User Home: ") + System.getProperty("user.home") + "\n");
        buffer.append(padString("User Dir: ") + System.getProperty("user.dir") + "\n");
        return buffer.toString();
    }

    /**
     * Get memory-related information.
     */
    public static String getMemoryInfo()
    {
        final Runtime runtime = Runtime.getRuntime();
        StringBuffer buffer = new StringBuffer();
        // Values are in bytes; maxMemory gives Long.MAX_VALUE when the JVM has no limit, and Free
        // counts only memory within the current Total.
        buffer.append(padString("Memory: ") + "Max=" + runtime.maxMemory() + ", Total=" + runtime.totalMemory() + ", Free=" + runtime.freeMemory()
                + "\n");
        return buffer.toString();
    }

    /**
     * Get locale-related information for the current locale.
     */
    public static String getLocaleInfo()
    {
        StringBuffer buffer = new StringBuffer();
        // Ends without a newline; as the last section of getFullInfo, the report's final line
        // break comes from main's println.
        buffer.append(padString("Language: ") + System.getProperty("user.country") + " (" + System.getProperty("user.language") + ", "
                + Locale.getDefault() + ", " + TimeZone.getDefault().getDisplayName() + ")");
        return buffer.toString();
    }

    /**
     * Get browser-related information.
     */
    public static String getBrowserInfo()
    {
        StringBuffer buffer = new StringBuffer();
        // These keys are not standard JVM properties, so outside an environment that sets them
        // each part prints null.
        buffer.append(padString("Browser: ") + System.getProperty("browser") + " " + System.getProperty("browser.version") + " ("
                + System.getProperty("browser.vendor") + ")\n");
        return buffer.toString();
    }

    /**
     * Get all information: JVM, OS, Memory, Environment, User, Locale, and Browser
     */
    public static String getFullInfo()
    {
        // The report runs JVM, memory, OS, browser, user, environment, locale; every section but
        // the last ends with a newline.
        StringBuffer buffer = new StringBuffer();
        buffer.append(getJVMInfo());
        buffer.append(getMemoryInfo());
        buffer.append(getOSInfo());
        buffer.append(getBrowserInfo());
        buffer.append(getUserInfo());
        buffer.append(getEnvironmentInfo());
        buffer.append(getLocaleInfo());
        return buffer.toString();
    }

    /**
     * main() method for command-line use.
     */
    public static void main(String args[])
    {
        // Prints the full report to standard output.
        System.out.println(getFullInfo());
    }
}

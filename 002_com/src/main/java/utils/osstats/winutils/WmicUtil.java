/*
 * Runs one wmic.exe process as a session: commands are written to its standard input, a background
 * thread copies all of its standard output into a byte buffer, and a second thread reads and
 * discards its error output. Results are read only once the session ends: getResults or
 * getResultsArray write quit, close the input and join the reader thread, which stops at end of
 * output. getResultsArray then cuts the captured transcript into one piece per sent command, in
 * send order. After that the input is closed, so a later command write fails inside its catch.
 */
package utils.osstats.winutils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class WmicUtil extends Thread 
{
    /**
     * Every command text as written, prefix included, in send order; getResultsArray searches the
     * transcript for these.
     */
    ArrayList commands = new ArrayList();
    InputStream in;
    OutputStream out;
    /**
     * Held by both result methods, so two callers read the buffer one after the other.
     */
    Object LOCK = new Object();
    
    public WmicUtil()
    {
        try
        {
            // A missing or blank temp directory leaves dir null, and exec then starts wmic in the
            // current working directory.
            String tempdir = System.getProperty("java.io.tmpdir");
            File dir =null;
            if (tempdir != null && tempdir.trim().length() > 0)
            {
                dir = new File(tempdir);
            }
            Process p = Runtime.getRuntime().exec("wmic.exe", null, dir);
            
            in = new BufferedInputStream(p.getInputStream());
            out = p.getOutputStream();
            
            // Error output has to be read or the process can stall once that pipe fills; the
            // Ignore thread reads it and throws it away.
            new Ignore(p.getErrorStream());
            
            //send an initial empty line
            out.write('\n');
            
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        
        // The reader thread starts even if the launch failed; in is then null and run ends at once
        // inside its catch.
        start();
    }
    
    //Strips characters that would end the quoted name or start a new command
    private static String sanitizeServiceName(String serviceName)
    {
        if (serviceName == null)
            return null;
        // For example My"Svc becomes MySvc.
        return serviceName.replace("\"", "").replace("\r", "").replace("\n", "");
    }
    
    public void startService(String serviceName)
    {
        // Each service call builds a where-clause command on the quoted, sanitized name, such as
        // Name="MySvc" call StartService, and sends it non-interactively; its reply is available
        // only after the session ends. A null name is appended as the text null.
        sendCommand(new StringBuffer().append("service where Name=\"").append(sanitizeServiceName(serviceName)).append("\" call StartService").toString(), false);
    }
    
    public void stopService(String serviceName)
    {
        sendCommand(new StringBuffer().append("service where Name=\"").append(sanitizeServiceName(serviceName)).append("\" call StopService").toString(), false);
    }
    
    public void setServiceStartModeDisabled(String serviceName)
    {
        sendCommand(new StringBuffer().append("service where Name=\"").append(sanitizeServiceName(serviceName)).append("\" call ChangeStartMode Disabled").toString(), false);
    }
    
    public void setServiceStartModeAutomatic(String serviceName)
    {
        sendCommand(new StringBuffer().append("service where Name=\"").append(sanitizeServiceName(serviceName)).append("\" call ChangeStartMode Automatic").toString(), false);
    }
    
    public void setServiceStartModeManual(String serviceName)
    {
        sendCommand(new StringBuffer().append("service where Name=\"").append(sanitizeServiceName(serviceName)).append("\" call ChangeStartMode Manual").toString(), false);
    }
    
    public void sendCommand(String command, boolean interactive)
    {
        try
        {
            // The prefixed text is what gets stored, so it is what the transcript search looks
            // for.
            if (!interactive) 
            {
                command = new StringBuffer()
                                    .append("/interactive:off ")
                                    .append(command)
                                    .toString(); 
            }
            // Recorded before writing, so a command stays in the list even if the write then
            // fails.
            commands.add(command);
            
            out.write(command.getBytes());
            out.write('\n');
        }
        catch (Exception e)
        {
            
        }
    }
    
    public void finish()
    {
        try
        {
            // quit ends the wmic session; closing the input after it lets the process exit so its
            // output reaches end of stream.
            out.write("quit".getBytes());
            out.write('\n');
            
            out.flush();
            out.close();
        }
        catch(Exception e)
        {
            
        }
    }
    
    
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    
    public String getResults()
    {
        // finish must come first: the join below waits for the reader thread, which stops only
        // when wmic's output ends.
        finish();
        
        synchronized (LOCK)
        {
            try
            {
                join();
            }
            catch (Exception e)
            {
                
            }
            // Decodes with the platform default charset.
            return new String(bout.toByteArray());
        }
    }
    
    public String[] getResultsArray()
    {
        finish();
        
        synchronized (LOCK)
        {
            int lastIndex = 0;
            
            try
            {
                join();
            }
            catch (Exception e)
            {
                
            }
            String output = new String(bout.toByteArray());
            // An empty transcript, for example when wmic never started, prints a message and
            // returns null instead of an array.
            if (output.length() == 0)
            {
                System.err.println("wmic fail...");
                return null;
            }
            String[] results = new String[commands.size()];
            
            for (int i = 0; i < results.length; i++)
            {
                // Each command is searched for as ">" followed by its stored text; its result runs
                // from there to where the next command is found, or to the end of the transcript
                // for the last one.
                String command = new StringBuffer().append(">").append((String)commands.get(i)).toString();
                String nextcommand = null;
                if (i < commands.size() - 1)
                {
                    nextcommand = new StringBuffer().append(">").append((String)commands.get(i+1)).toString();
                }
                
                
                // Searching from where the previous command was found keeps a repeated command
                // text matched to its own turn rather than to an earlier one.
                int begin = output.indexOf(command,lastIndex) + command.length();
                int end = output.length();
                if (nextcommand != null)
                    end = output.indexOf(nextcommand,begin);
                
                // Trimming drops the line breaks and padding around each result block.
                results[i] = output.substring(begin,end).trim(); 
                
                lastIndex = begin;
            }
            
            return results;
            
            
        }
    }
    
    /**
     * Copies standard output byte by byte until end of stream; a read error ends the copy silently
     * and keeps what was captured.
     */
    public void run()
    {
        try
        {
            int n = in.read();
            while (n != -1)
            {
                bout.write(n);
                n = in.read();
            }
        }
        catch (Exception e)
        {
            
        }
    }
    
    /**
     * Drains a stream on its own thread so the writing process is not held up by a full pipe; the
     * constructor starts it.
     */
    static class Ignore extends Thread
    {
        InputStream in;
        
        public Ignore(InputStream in)
        {
            this.in = in;
            start();
        }
        
        public void run()
        {
            try
            {
                int n = in.read();
                while (n != -1)
                {
                    n = in.read();
                }
            }
            catch (Exception e)
            {
                
            }
        }
    }
    
    /**
     * Demo: one service query, then prints the first result block as it is.
     */
    public static void main(String[] args)
    {
        WmicUtil util = new WmicUtil();
        util.sendCommand("service get Caption,Description,DisplayName,Name,PathName,ProcessId,Started,StartMode,StartName,State,Status", false);
        System.out.println(util.getResultsArray()[0]);
    }
}

/*
 * Samples Windows system and process statistics by piping WMI queries into separate wmic.exe
 * processes and parsing their text output with CharStack. update() runs a one-time total-memory
 * query, then the standard query batch, waits one second, and runs a second raw per-process CPU
 * sample so per-process CPU can be computed from two readings. WmicUtil sends every command of a
 * batch to one wmic process, closes its input, collects all stdout on a reader thread, and splits
 * that output back into one result per command. The parsed values are stored in instance fields
 * that the getters return until the next update().
 */
package utils.osstats;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import utils.string.CharStack;

/* This class requires a Windows/wmic.exe */

public class WindowsStats implements Stats {
    /**
     * Run only while once_rets is still null; TotalVisibleMemorySize is read as kilobytes and
     * converted in update().
     */
    static String[] once_commands = new String[] {
        "PATH Win32_OperatingSystem get TotalVisibleMemorySize"
    };
    /**
     * Result indexes matter: update() reads rets[0] to rets[6] in exactly this order, so adding,
     * removing or reordering a query shifts every later parse.
     */
    static String[] std_commands = new String[] {
    	 "PATH Win32_PerfFormattedData_PerfOS_Processor WHERE Name='_Total' get PercentProcessorTime",
    	 "PATH Win32_PerfFormattedData_PerfOS_Memory get AvailableBytes",
    	 "PATH Win32_PerfFormattedData_PerfDisk_PhysicalDisk get PercentDiskTime",
    	 "PATH Win32_PerfFormattedData_PerfDisk_LogicalDisk get Name,FreeMegabytes,PercentFreeSpace",
    	 "PATH Win32_PerfFormattedData_PerfProc_Process get IDProcess,Name,WorkingSet",
    	 "PATH Win32_PerfRawData_PerfProc_Process get IDProcess,PercentProcessorTime,Timestamp_Sys100NS",
    	 "PATH Win32_Process get CommandLine,ProcessId"
    };
    /**
     * Same raw query as std_commands[5]; taken one second later, so the differences between the
     * two samples give per-process CPU.
     */
    static String[] delayed_commands = new String[] {
	 "PATH Win32_PerfRawData_PerfProc_Process get IDProcess,PercentProcessorTime,Timestamp_Sys100NS"
    };
    static String[] once_rets = null;


    /**
     * Starts a wmic session, sends "cpu list" and closes its input; the output is never read.
     */
    public WindowsStats() {
        try {
            WmicUtil util = new WmicUtil();
            util.sendCommand("cpu list");
            util.finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each attempt starts a fresh wmic process for the whole batch; an empty output makes
     * getResultsArray return null, so the loop waits 200 ms and retries, returning null once all
     * attempts fail.
     */
    private String[] runCommands(String[] commands,int attempts) {
	for(int x=0;x<attempts;x++) {
	    WmicUtil util = new WmicUtil();
	    for(int i=0;i<commands.length;i++)
		util.sendCommand(commands[i]);
	    String[] results = util.getResultsArray();
	    if(results != null)
		return results;
	    try { Thread.sleep(200); } catch(Exception e) { }
	}
	return null;
    }

    public void update() {
	if(once_rets == null)
	    once_rets = runCommands(once_commands,50);
	String[] rets = runCommands(std_commands,10);
	// The one-second gap separates the two raw CPU samples; per-process CPU is the counter delta
	// over this interval.
	try { Thread.sleep(1000); } catch(Exception e) { }
	String[] dels = runCommands(delayed_commands,10);

	// only get total memory once
	if(phys_mem == -1) {
	    // Set to 0 before parsing, so a failed parse is not retried on later calls.
	    phys_mem = 0;
	    try { 
		CharStack cs = new CharStack(once_rets[0]);
		long total = 0;
		// Every number in the output is added up, skipping anything that fails to parse, until the
		// stack is empty.
		while(true) {
		    cs.popUntilNumber();
		    try {
			total += cs.popNumber(); 
		    } catch(Exception e) { }
		    if(cs.isEmpty())
			break;
		}
		// The total is in kilobytes: 8,388,608 KB gives 8,589,934,592 bytes and 8192 MB.
		phys_mem_b = 1024 * total;
		phys_mem = total / 1024.0;
		System.out.println("Total memory: "+phys_mem+" MB");
	    } catch(Exception e) { }
	}

	try {
	    CharStack cs = new CharStack(rets[0]);
	    cs.popUntilNumber();
	    cpu_usage = (int)cs.popNumber();
	} catch(Exception e) {
	    e.printStackTrace();
	}

	try {
	    CharStack cs = new CharStack(rets[1]);
	    cs.popUntilNumber();
	    double tmp = cs.popNumber();
	    // AvailableBytes is subtracted from total bytes, so getMemoryFree later returns this
	    // available value again.
	    used_mem_b = phys_mem_b - tmp;
	    // Bytes to MB, then the used rest as a percentage of phys_mem. Example: 2,147,483,648 bytes
	    // is 2048 MB free of 8192, so 75 is used.
	    tmp /= 1024.0; tmp /= 1024.0;
	    mem_usage = (int)(100.0 / phys_mem * (phys_mem - tmp));
	} catch(Exception e) {
	    e.printStackTrace();
	}

	try {
	    CharStack cs = new CharStack(rets[2]);
	    cs.popUntilNumber();
	    disk_usage = (int)cs.popNumber();
	} catch(Exception e) {
	    e.printStackTrace();
	}

	try {
	    ArrayList names = new ArrayList();
	    ArrayList spaces = new ArrayList();
	    ArrayList useds = new ArrayList();
	    // Each line holds FreeMegabytes, Name and PercentFreeSpace in that order, and a line is
	    // used only if it starts with a number.
	    String[] lines = rets[3].split("\n");
	    for(int i=0;i<lines.length;i++) {
		try {
		    CharStack cs = new CharStack(lines[i]);
		    cs.popWhitespace();
		    if(cs.isNextNumber()) {
			double freeBytes = cs.popNumber() * 1024 * 1024;
			cs.popWhitespace();
			String diskName = cs.popText(true);
			cs.popUntilNumber();
			if(cs.isNextNumber()) {
			    double spacepc = cs.popNumber();
			    double usedpc = 100 - spacepc;
			    // Used bytes are derived from free bytes and the free percentage: 10 GB free at
			    // 25% free gives 75/25 = 3, so 30 GB used.
			    double usedFactor = usedpc / spacepc;
			    // Drops the _Total aggregate row and any name without a drive colon.
			    if(diskName.toLowerCase().indexOf("_total") == -1 &&
			       diskName.indexOf(':') != -1) {
				names.add(diskName);
				spaces.add(new Double(freeBytes));
				useds.add(new Double(usedFactor*freeBytes));
			    }
			}
		    }
		} catch(Exception e) { }
	    }
	    diskStats = new DiskSpaceStatistic[names.size()];
	    for(int i=0;i<names.size();i++) {
		diskStats[i] = new DiskSpaceStatistic();
		diskStats[i].name = (String)names.get(i);
		diskStats[i].free = ((Double)spaces.get(i)).longValue();
		diskStats[i].used = ((Double)useds.get(i)).longValue();
	    }
	} catch(Exception e) {
	    e.printStackTrace();
	    diskStats = new DiskSpaceStatistic[0];
	}

	try {
	    HashMap procs = new HashMap();
	    // Each line is IDProcess, Name, WorkingSet; the process id string becomes the map key
	    // shared by the later passes.
	    String[] lines = rets[4].split("\n");
	    for(int i=0;i<lines.length;i++) {
		try {
		    CharStack cs = new CharStack(lines[i]);
		    cs.popWhitespace();
		    if(cs.isNextNumber()) {
			String ID = "" + (int)cs.popNumber();
			cs.popWhitespace();
			String name = cs.popText(true);
			// Instance names can carry a "#n" suffix, which is cut off so the name matches the
			// plain process name.
			int hash = name.indexOf("#");
			if(hash != -1)
			    name = name.substring(0,hash);
			
			cs.popWhitespace();
			double membytes = cs.popNumber();
			// WorkingSet bytes against total memory converted back to bytes: 512 MB used of 8192
			// MB gives 6.25.
			double mempc = 100 * (membytes / (phys_mem * 1024.0 * 1024.0));
			String lcname = name.toLowerCase().trim();
			// The _Total row and the Idle and System entries are left out of the process list.
			if(lcname.indexOf("_total") != -1 ||
			   lcname.equals("idle") ||
			   lcname.equals("system"))
			    continue;
			Proc p = new Proc();
			p.name = name;
			p.id = ID;
			p.mem_usage_pc = mempc;
			procs.put(ID,p);
		    }
		} catch(Exception e) { }
	    }

	    // Win32_Process lists CommandLine before ProcessId; because the command line may contain
	    // spaces and numbers, the line is walked to its end and read backwards to find the
	    // trailing process id, and the text from the mark is taken as the command line.
	    lines = rets[6].split("\n");
	    for(int i=0;i<lines.length;i++) {
		try { 
		    CharStack cs = new CharStack(lines[i]);
		    cs.mark();
		    while(cs.isEmpty() == false)
			cs.pop();
		    cs.switchDirection();
		    cs.popWhitespace();
		    if(cs.isNextNumber()) {
			cs.popNumber();
			cs.switchDirection();
			String cmdline = cs.getStringSinceMark();
			cmdline = cmdline.trim();
			String ID = "" + (int)cs.popNumber();
			Proc p = (Proc)procs.get(ID);
			// Only processes already found in the performance query are updated; an empty command
			// line falls back to the process name.
			if(p != null) {
			    if(cmdline.length() > 0) {
				p.cmdline = cmdline;
			    } else {
				p.cmdline = p.name;
			    }
			}
		    }
		} catch(Exception e) { }
	    }

	    // First raw sample: processor time and 100 ns timestamp per process are kept on the Proc
	    // for the delta below.
	    lines = rets[5].split("\n");
	    for(int i=0;i<lines.length;i++) {
		try {
		    CharStack cs = new CharStack(lines[i]);
		    cs.popWhitespace();
		    if(cs.isNextNumber()) {
			String ID = "" + (int)cs.popNumber();
			cs.popWhitespace();
			double proctime = cs.popNumber();
			cs.popWhitespace();
			double timestamp = cs.popNumber();
			Proc p = (Proc)procs.get(ID);
			if(p != null) {
			    p.tmp_proctime = proctime;
			    p.tmp_timestamp = timestamp;
			}
		    }
		} catch(Exception e) { }
	    }

	    // Second raw sample, one second later; processes without a first sample in the map are
	    // ignored.
	    lines = dels[0].split("\n");
	    for(int i=0;i<lines.length;i++) {
		try {
		    CharStack cs = new CharStack(lines[i]);
		    cs.popWhitespace();
		    if(cs.isNextNumber()) {
			String ID = "" + (int)cs.popNumber();
			cs.popWhitespace();
			double proctime = cs.popNumber();
			cs.popWhitespace();
			double timestamp = cs.popNumber();
			Proc p = (Proc)procs.get(ID);
			if(p != null) {
			    proctime -= p.tmp_proctime;
			    timestamp -= p.tmp_timestamp;
			    // Processor time gained over timestamp elapsed, as a percentage: 5,000,000 over
			    // 10,000,000 gives 50.
			    double cpu = proctime / timestamp;
			    cpu *= 100;
			    p.cpu_usage_pc = cpu;
			}
		    }
		} catch(Exception e) { }
	    }

            // Processes missing from a later pass keep the Proc defaults: null command line and 0
            // CPU.
            Object[] keys = procs.keySet().toArray();
            processStatistics = new ProcessStatistic[keys.length];
	    for(int i=0;i<keys.length;i++) {
		ProcessStatistic ps = new ProcessStatistic();
		ps.id = (String)keys[i];
		Proc proc = (Proc)procs.get(ps.id);
		ps.cmdLine = proc.cmdline;
                ps.name = proc.name;
                ps.cpuPercentage = (byte)proc.cpu_usage_pc;
                ps.memPercentage = (byte)proc.mem_usage_pc;
		ps.user = "-";
		processStatistics[i] = ps;
            }
        } catch (Exception e) {
            e.printStackTrace();
            processStatistics = new ProcessStatistic[0];
        }

    }

    /**
     * Holds one process while the passes over rets[4], rets[6], rets[5] and dels[0] fill it in;
     * the tmp_ fields carry the first CPU sample.
     */
    class Proc {
	String name;
	String id;
	String cmdline;
	double mem_usage_pc;
	double cpu_usage_pc;
	double tmp_proctime;
	double tmp_timestamp;
    }
    /**
     * -1 means total memory has not been read yet; update() checks it before parsing.
     */
    double phys_mem = -1;
    double phys_mem_b = -1;
    double used_mem_b = -1;
    double cpu_usage = 0;
    double disk_usage = 0;
    double mem_usage = 0;
    DiskSpaceStatistic[] diskStats = new DiskSpaceStatistic[0];
    ProcessStatistic[] processStatistics = new ProcessStatistic[0];

    public double getCpuUsagePercent() {
        return cpu_usage;
    }

    public double getDiskUsagePercent() {
        return disk_usage;
    }

    /**
     * One wmic.exe process per instance; commands are buffered into its stdin and the thread
     * itself copies stdout into bout until end of stream.
     */
    static class WmicUtil extends Thread {
        ArrayList commands = new ArrayList();
        InputStream in;
        OutputStream out;
	Object LOCK = new Object();
	ByteArrayOutputStream bout = new ByteArrayOutputStream();

        public WmicUtil() {
	    try {
		String tempdir = System.getProperty("java.io.tmpdir");
		File dir = null;
		if(tempdir != null && tempdir.trim().length() > 0) {
		    dir = new File(tempdir);
		}
		// Runs in the temporary directory when java.io.tmpdir is set, otherwise in the current
		// directory.
		Process p = Runtime.getRuntime().exec("wmic.exe",null,dir);
		this.in = new BufferedInputStream(p.getInputStream());
		this.out = p.getOutputStream();
		// Stderr is drained on its own thread so wmic does not block on a full error pipe.
		new Ignore(p.getErrorStream());
		out.write('\n');
	    } catch(Exception e) {
		e.printStackTrace();
	    }
	    start();
        }
      
        public void sendCommand(String s) {
	    try {
		// Each command is recorded as sent, so getResultsArray can find it echoed in the output.
		s = "/interactive:off "+s;
		commands.add(s);
		out.write(s.getBytes());
		out.write('\n');
            } catch(Exception e) { }
        }
      
        /**
         * Closing stdin is what lets wmic end, which in turn ends the reader thread that join()
         * waits on.
         */
        public void finish() {
	    try {
		out.flush();
		out.close();
	    } catch(Exception e) { }
        }
      
        /**
         * Waits for the reader thread to finish and returns the whole raw output.
         */
        public String getResults() {
	    finish();
	    synchronized(LOCK) {
		try { join(); } catch(Exception e) { }
		return new String(bout.toByteArray());
	    }
        }

        public String[] getResultsArray() {
	    finish();
	    synchronized(LOCK) {
		int lastIndex = 0;
		try { join(); } catch(Exception e) { }
		String output = new String(bout.toByteArray());
		if(output.length() == 0) {
		    System.err.println("wmic fail...");
		    return null;
		}
		// Result i is the text after ">" plus command i up to where ">" plus command i+1 appears,
		// or up to the end for the last command; searches start from the previous match so
		// repeated commands are found in order.
		String[] results = new String[commands.size()];
		for(int i=0;i<results.length;i++) {
		    String command = ">" + (String)commands.get(i);
		    String nextcommand = null;
		    if(i < commands.size()-1)
			nextcommand = ">" + (String)commands.get(i+1);
		    int begin = output.indexOf(command,lastIndex) + command.length();
		    int end = output.length();
		    if(nextcommand != null)
			end = output.indexOf(nextcommand,begin);
		    results[i] = output.substring(begin,end).trim();
		    lastIndex = begin;
		}
		return results;
	    }
        }

        public void run() {
	    try {
		int n = in.read();
		while(n != -1) {
		    bout.write(n);
		    n = in.read();
		}
		in.close();
	    } catch(Exception e) { }
        }
    }

    static class Ignore extends Thread {
        InputStream in;
      
        public Ignore(InputStream in) {
	    this.in = in;
	    start();
        }
      
        /**
         * Echoes each byte to System.err until the stream ends.
         */
        public void run() {
	    try {
		int n = in.read();
		while(n != -1) {
		    System.err.print((char)n);
		    n = in.read();
		}
		in.close();
	    } catch(Exception e) { }
        }
    }

    /**
     * Sends a single process query and prints the raw wmic output.
     */
    public static void main(String[] args) throws Exception {
        WmicUtil util = new WmicUtil();
        util.sendCommand("PATH Win32_PerfFormattedData_PerfProc_Process get IDProcess,Name,WorkingSet");
	Thread.sleep(500);
        System.out.println(util.getResults());
    }
  
    public DiskSpaceStatistic[] getDiskSpaceStatistic() {
        return diskStats;
    }

    public double getMemoryFree() {
	return phys_mem_b - used_mem_b;
    }

    public double getMemoryUsed() {
	return used_mem_b;
    }

    public ProcessStatistic[] getProcessStatistics() {
        return processStatistics;
    }

    /**
     * Returns null whether or not the terminate call succeeds.
     */
    public String killProcess(String pid) {
	// only numeric process ids may reach the wmic query
	if(pid == null || !pid.matches("\\d+"))
	    return null;
        try {
	    File dir=new File(System.getProperty("java.io.tmpdir"));
	    Process p = Runtime.getRuntime().exec("wmic.exe /interactive:off process where ProcessId=\""+
						  pid +"\" call terminate",null,dir);
	    OutputStream out = p.getOutputStream();
	    // Lines of "y" are written to the process input, and the output streams are closed without
	    // being read.
	    out.write("yyyyyyyy\r\nyyyyyy\r\n".getBytes());
	    out.flush();
	    p.getInputStream().close();
	    p.getErrorStream().close();
        } catch (Throwable t) {
	    t.printStackTrace();
        }
        return null;
    }
}

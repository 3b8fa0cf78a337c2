/*
 * Splits one block of wmic's fixed-width table output into column names and a grid of cell
 * strings. The first line is read as the header: each header word plus the padding after it fixes
 * a character range, and every later line is cut at those same ranges. Lines that cannot be cut
 * are dropped, and cells are trimmed when the static switch allows it.
 */
package utils.osstats.winutils;

import java.util.ArrayList;

import utils.string.CharStack;

public class WmicRows
{
    /**
     * Shared by every instance; when false, cells keep their padding, so each value has the exact
     * width of its column.
     */
    private static boolean VALUE_TRIMMING = true;
    
    String[] columns;
    public String[] getColumns()
    {
        return columns;
    }

    public String[][] getData()
    {
        return data;
    }

    String[][] data;
    
    /**
     * Takes a single section from <code>WmicUtil.getResultsArray()</code>,
     * for instance...<br>
     * <code>
     * WmicRows rows = new WmicRows(util.getResultsArray()[0]);
     * </code>
     * @param text
     */
    public WmicRows(String text)
    {
        String[] lines = text.split("\n");
        ArrayList cols = new ArrayList();
        // Only the header line defines column positions; every index read from the stack is an
        // offset into lines[0].
        CharStack cs = new CharStack(lines[0]);
        
        
        //Start parsing headers...
        cs.popWhitespace();
        
        
        while (!cs.isEmpty())
        {
            Column col = new Column();
            
            // startIndex is the offset before the header word is popped and endIndex the offset
            // after the whitespace that follows it, so a column's range covers its header and its
            // padding.
            col.startIndex = cs.getIndex();
            
            col.name = cs.popText(true);
            
            cs.popWhitespace();
            
            col.endIndex = cs.getIndex();
            
            cols.add(col);
        }
        
        columns = new String[cols.size()];
        for (int i = 0; i < cols.size(); i++)
        {
            columns[i] = ((Column)cols.get(i)).name;
        }
        
        //Parse rows
        ArrayList datas = new ArrayList();
        for (int i = 1; i < lines.length; i++)
        {
            try
            {
                // Replacing the carriage return with a space keeps the line length the same, so
                // the header offsets still line up.
                lines[i] = lines[i].replace('\r', ' ');
                lines[i] = lines[i].replace('\n', ' ');
                
                String[] linedat = new String[cols.size()];
                for (int k = 0; k < cols.size(); k++)
                {
                    Column col = (Column) cols.get(k);
                    
                    // A line shorter than a column's endIndex throws here, and the catch below
                    // drops the whole line, blank lines included.
                    linedat[k] = lines[i].substring(col.startIndex, col.endIndex);
                    if (VALUE_TRIMMING)
                        linedat[k] = linedat[k].trim();
                }
                datas.add(linedat);
            }
            catch (Exception e)
            {
            }
        }
        
        // Holds only the rows that parsed, in input order.
        data = new String[datas.size()][columns.length];
        for (int i = 0; i < data.length; i++)
        {
            data[i] =(String[]) datas.get(i);
        }
    }
    
    /**
     * One header's name and its character range in the header line; used only while the
     * constructor parses.
     */
    class Column
    {
        /**
         * Whole header.
         */
        String name;
        
        /**
         * index into string where column begins.
         */
        int startIndex;
        
        /**
         * index into string where column ends.
         */
        int endIndex;
    }
    
    
    /**
     * Demo that lists services through wmic and prints the header names, then each row as
     * untrimmed comma-separated cells.
     */
    public static void main(String[] args)
    {
        //Make sure no trimming!
        VALUE_TRIMMING = false;
        
        WmicUtil util = new WmicUtil();
        
        util.sendCommand("service get Caption,Description,DisplayName,Name,PathName,ProcessId,Started,StartMode,StartName,State,Status", false);
        
        WmicRows rows = new WmicRows(util.getResultsArray()[0]);
        
        String[] cols = rows.getColumns();
        for (int i = 0; i < cols.length; i++)
        {
            System.out.println(cols[i]);
        }
        
        String[][] datas = rows.getData();
        for (int i = 0; i < datas.length; i++)
        {
            for (int k = 0; k < datas[i].length; k++)
            {
                System.out.print(""+datas[i][k]+",");
            }
            System.out.println("");  
        }
    }
}

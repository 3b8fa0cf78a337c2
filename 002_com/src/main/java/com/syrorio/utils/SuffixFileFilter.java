/*
 * Filters a Swing file chooser's list by file name suffix, and records when it was last asked
 * about a file.
 */
package com.syrorio.utils;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class SuffixFileFilter extends FileFilter {
   /**
    * Milliseconds since the epoch of the latest accept call; stays 0 until the first call.
    */
   long lastAcceptRequest=0;
   public long getLastAcceptRequest() {
	return lastAcceptRequest;
}
public SuffixFileFilter(String desc, String[] suffixes) {
      super();
      this.suffixes = suffixes;
      this.desc = desc;
    }
    String[] suffixes;
    String desc;
    public boolean accept(File f) { 
    lastAcceptRequest=System.currentTimeMillis();
      // Folders are shown, so a file chooser can still open them.
      if (f.isDirectory()) {
        return true;
      }
      for (int i = 0; i < suffixes.length; i++) {
        // Only the name is lowercased, so suffixes must be lowercase: ".txt" matches "Notes.TXT",
        // but ".TXT" matches nothing.
        if (f.getName().toLowerCase().endsWith(suffixes[i])) {
          return true;
        }
      }
      return false;
    }
    public String getDescription() {
      return desc;
    }
  }

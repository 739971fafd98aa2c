/*
 * Command-line tool that either opens an existing records file to list, reorganize and print its
 * records, or creates a new records file filled with generated data. main parses the options into
 * local flags, registers the merger types with BG_TBGTypes, and then takes exactly one branch: an
 * input file wins if both -i and -o are given. Every usage error goes through PrintUsage, which
 * ends the process.
 */
package com.ralletor.bg.core.server.utl.dbase;

import com.ralletor.bg.core.server.bgtypes.BG_TBGTypes;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;

import java.io.PrintWriter;
import java.util.Enumeration;

public class RecordsFileTester {


	
	public static void main(String[] args) {
		String inputFileName=null;
		String outputFileName=null;
		String keyValue=null;
		boolean verbose=false;
		boolean bgVerbose=false;
		boolean reorganize=false;
		
		// process command line arguments
		for (int k=0; k<args.length; ) { 
			String arg = args[k++];
			// The -o, -i and -key options take the next argument as their value; if none is left,
			// PrintUsage ends the process before args[k++] can go out of range.
			if (arg.compareTo("-o")==0) {
				if (k>=args.length)
					PrintUsage();
				outputFileName = args[k++];
			} else if (arg.compareTo("-i")==0) {
				if (k>=args.length)
					PrintUsage();
				inputFileName = args[k++];
			} else if (arg.compareTo("-key")==0) {
				if (k>=args.length)
					PrintUsage();
				keyValue = args[k++];
			} else if (arg.compareTo("-r")==0) {
					reorganize=true;
			} else if (arg.compareTo("-v")==0) {
				verbose=true;
			} else if (arg.compareTo("-vbg")==0) {
				bgVerbose=true;			
			} else if (arg.compareTo("-help")==0) {
				PrintUsage();
			} else {
				PrintUsage();
			}
		}
		BG_THumanReadableOutputStream BGOut=null;
		
		// Registration must come before any GetObject call, so that stored data can be turned back
		// into objects.
		RegisterBGTypes();
		
		try {
			
			if (inputFileName!=null) {
				BG_THumanReadableOutputStream cons=null;
				// read records or lists of records and show them
				BGRecordsFile rF = new BGRecordsFile(inputFileName, "rw");
				rF.Dump(new PrintWriter(System.out));
				if (reorganize) {
					// The new index gets at least 20 spare slots past the current record count.
					// For example, 100 slots with 95 records become 115.
					int idxSize = rF.getNumIndexSlots();
					// make sure the new # of record slots is big enough
					if (idxSize < rF.getNumRecords()+20)
						idxSize = rF.getNumRecords()+20;
					System.out.println("Reorganizing ...");
					long beg = System.currentTimeMillis();
					// Reorganize returns a different file object, so the later dump, reads and
					// close all use the reorganized file.
					rF = (BGRecordsFile)rF.Reorganize(idxSize,true);
					long end = System.currentTimeMillis();
					System.out.println("Reorganizing done. (" + (end-beg) + " millisecs)");					
					rF.Dump(new PrintWriter(System.out));
				}
				Object bgObj;				
				if (verbose||bgVerbose) {
					System.out.println("=======================================");
					System.out.println("number of records:"+rF.getNumRecords());

					Enumeration en = rF.enumerateKeys();
					int ant=0;
					String key;
					Record rec = new Record();
					// The readable writer is built only for -vbg. The -key step below creates one
					// if it is still null.
					if (bgVerbose)
						cons = new BG_THumanReadableOutputStream(System.out);
					while (en.hasMoreElements()) {
						key = (String)en.nextElement();
						rec.setKey(key);
						if (verbose) {
							rF.readRecord(rec);
							System.out.println(ant + ":record:"+key+": length:"+rec.getDataLength());
						}
						if (bgVerbose) {
							// A record that cannot be expanded prints a stack trace and the loop
							// moves on to the next key.
							try {
								bgObj = rF.GetObject(key);
								System.out.println("record:"+key);
								cons.WriteObject(bgObj);						
								System.out.println("-----------");
							} catch (Exception e) {
								e.printStackTrace();
							}
						}					
						ant++;
					}
				}
				if (keyValue!=null) {
					bgObj = rF.GetObject(keyValue);
					if (cons==null) 
						cons = new BG_THumanReadableOutputStream(System.out);
					cons.WriteObject(bgObj);
				}
				if (rF!=null) {
					rF.close();
					rF=null;
				}
			} else if (outputFileName!=null) {
				// create records filled with dummy data, deleting some of them again
				BGRecordsFile rF = new BGRecordsFile(outputFileName, 10);
				Record rec = new Record();
				int l=0;			
				// Keys run from 50 down to 0, and record i holds i+1 bytes. Because l cycles
				// through 1,2,3,0, every fourth insert (i=47, 43, ..., 3) deletes the key two
				// above it (49, 45, ..., 5). That key has already been inserted.
				for (int i=50; i>=0; i--) {
	
					rec.setKey(String.valueOf(i));
					byte data[] = new byte[i+1];
					// fill data with some letters
					for (int j=0; j<data.length; j++){
						data[j]=(byte)('a'+i);
					}
					rec.setData(data);				
					rF.insertRecord(rec);				
					l++;
					l%=4;
					if (l==0) 
						rF.deleteRecord(String.valueOf(i+2));				
				};
				if (verbose)
					rF.Dump(new PrintWriter(System.out));
				rF.close();								
			} else {
				PrintUsage();	
			}
				
		} catch (Exception e) {
			// Any failure exits with status 1, so "finished" prints only after a full run.
			e.printStackTrace();
			System.exit(1);
		}
		System.out.println("finished");
	}

	/**
	 * The private constructor stops instances from being created, so only the static methods are
	 * used.
	 */
	private 	RecordsFileTester() {
		
	}
	static void RegisterBGTypes() {
		String packn = "com.ralletor.bg.core.server.merger.";
		BG_TBGTypes.RegisterBGType("MRG_TEntry", packn);
		BG_TBGTypes.RegisterBGType("MRG_TPool", packn);
		BG_TBGTypes.RegisterBGType("MRG_TDevice", packn);
		BG_TBGTypes.RegisterBGType("MRG_TTaskHkp", packn);		
		BG_TBGTypes.RegisterBGType("MRG_TTimeLimit", packn);										
		BG_TBGTypes.RegisterBGType("MRG_TDBEvent", packn);
		BG_TBGTypes.RegisterBGType("MRG_TMergerResult", packn);									
		BG_TBGTypes.RegisterBGType("MRG_TMergePosition", packn);														
	}
	
	/**
	 * The process exits with status 0 even when PrintUsage is reached through a bad or incomplete
	 * option.
	 */
	static void PrintUsage() {
	System.out.println("Usage: options ");
	System.out.println("options:        ");
	System.out.println("  -o outputfile  : creates and fills");
	System.out.println("  -i inputfile   : lists contents");	
	System.out.println("  -v             : dump recordsfile");	
	System.out.println("  -vbg           : dump recordsfile, expanding the data into BG_IPackable's");	
   	System.out.println("  -key value     : dumps record with specified key, expanding the data into a BG_IPackable (if possible)");   	
       	System.out.println("  -r             : reorganize inputfile");    
	System.out.println("  -help");	
	System.exit(0);
	} 
}

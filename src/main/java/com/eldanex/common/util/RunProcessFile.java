package com.eldanex.common.util;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * Class used to run a given file.
 */
public class RunProcessFile {

	public static int runFile(File script, File logFile) throws Exception{
		int exitValue=0;
		if (!script.exists() || !script.canRead() || !script.isFile()) { 
            throw new Exception("Invalid file");
        }
		if(!logFile.exists()){
			logFile.getParentFile().mkdirs();
		}
		// The file is run directly with no arguments, so the operating system must be able to
		// execute it.
		ProcessBuilder pb = new ProcessBuilder(script.getAbsolutePath());
		// Both streams go to the same file, which is truncated when the process starts.
		pb.redirectError(logFile);
		pb.redirectOutput(logFile);
		Process process = pb.start();
		// The return value of waitFor is ignored. If the script is still running after two
		// minutes, exitValue throws IllegalThreadStateException.
		process.waitFor(2,TimeUnit.MINUTES);
		exitValue = process.exitValue();
		return exitValue;
	}
	
	public static void main(String[] args) throws Exception {
		for(int i=1;i<4;i++){
			int exitValue = runFile(new File("C:\\Temp\\testScript"+i+".bat"),new File("C:\\Temp\\output"+i+".log"));
			System.out.println("ExitValue: "+exitValue);
		}
	}
}

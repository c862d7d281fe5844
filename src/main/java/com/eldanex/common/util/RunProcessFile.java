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
			logFile.getAbsoluteFile().getParentFile().mkdirs();
		}
		// The file is run directly with no arguments, so the operating system must be able to
		// execute it.
		ProcessBuilder pb = new ProcessBuilder(script.getAbsolutePath());
		// Both streams go to the same file, which is truncated when the process starts.
		pb.redirectErrorStream(true);
		pb.redirectOutput(logFile);
		Process process = pb.start();
		// If the script is still running after two minutes, it is destroyed and an
		// exception is thrown.
		if(!process.waitFor(2,TimeUnit.MINUTES)){
			process.destroyForcibly();
			throw new Exception("Script timed out");
		}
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

/*
 * Static helpers for reading, writing, copying, formatting and checksumming streams and files.
 * Each method passes its arguments straight to one FileTransferUtil method and returns that
 * method's result. The class keeps no state, so calls need no set order, and any exception comes
 * from the delegate.
 */
package com.eldanex.base.service;

import com.eldanex.base.file.FileTransferUtil;
import com.eldanex.base.util.Xfer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOService {
	
	/**
	 * Each method below is a one-line pass-through, so its behaviour on empty or null input is set
	 * by FileTransferUtil.
	 */
	public static String readFileIntoString(File file) throws Exception{
		return FileTransferUtil.readFileText(file);
	}

	public static String readStreamIntoString(InputStream inpStr) throws Exception{
		return FileTransferUtil.readString(inpStr);
	}

	public static byte[] readStreamIntoByteArray(InputStream inpStr) throws Exception {
		return FileTransferUtil.readBytes(inpStr);
	}

	/**
	 * bytesToBeRead is handed on as the limit to readBytesUpTo.
	 */
	public static byte[] readStreamIntoByteArray(InputStream inpStr, int bytesToBeRead) throws Exception{
		return FileTransferUtil.readBytesUpTo(inpStr, bytesToBeRead);
	}
	
	public static String bytesToFriendlyString(long length) {
		return FileTransferUtil.formatSize(length);
	}

	/**
	 * This overload calls formatSizeCompact, whereas the one-argument overload calls formatSize.
	 */
	public static String bytesToFriendlyString(long length, int decPlaces) {
		return FileTransferUtil.formatSizeCompact(length);
	}

	public static long MBtoBYTES(long kbs){
		return FileTransferUtil.megabytesToBytes(kbs);
	}
	
	/**
	 * Returns the long that copyStream gives back.
	 */
	public static long writeStreamToStream(InputStream inpStr, OutputStream outStr) throws Exception{
		return FileTransferUtil.copyStream(inpStr, outStr);
	}
	
	/**
	 * The Xfer, the buffer size and the number of buffers pass through unchanged, as they do in
	 * the next two methods.
	 */
	public static void writeStreamToStream(Xfer xfer, int buffer, int noOfBuffers, InputStream inpStr, OutputStream outStr) throws Exception {
		FileTransferUtil.copyBuffered(xfer, buffer, noOfBuffers, inpStr, outStr);
	}

	public static void writeStreamtoFile(Xfer xfer, int buffer, int noOfBuffers, InputStream inpStr) throws Exception {
		FileTransferUtil.receiveFile(xfer, buffer, noOfBuffers, inpStr);
	}
	
	public static void writeFileToStream(Xfer  xfer, int buffer, int noOfBuffers, OutputStream fos) throws Exception {
		FileTransferUtil.sendFile(xfer, buffer, noOfBuffers, fos);
	}

	public static byte[] readLine(InputStream inStr){
		return FileTransferUtil.readLineBytes(inStr);
	}
	
	public static void writeStringToFile(String strToWrite, File fileHandle) throws Exception{
		FileTransferUtil.writeFileText(strToWrite, fileHandle);
	}
	
	public static String getRandomString(int length) {
		return FileTransferUtil.randomString(length);
	}

	public static void copyFiles(File source, File target) throws IOException {
		FileTransferUtil.copyFile(source, target);
	}
	
	/**
	 * Takes any Object; FileTransferUtil.adler32Of decides which kinds of object it handles.
	 */
	public static long getChecksum(Object objectToBeChecksummed) {
		return FileTransferUtil.adler32Of(objectToBeChecksummed);
	}

	public static String getDigest(Object objectToBeDigested) {
		return FileTransferUtil.digestOf(objectToBeDigested);
	}
}

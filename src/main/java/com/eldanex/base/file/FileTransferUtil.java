/*
 * Moves file data between local files and streams or channels for a transfer record, resuming at
 * its offset, optionally deflating, inflating or AES-encrypting, and adding byte counts to the
 * record as it goes. It also holds small helpers for size text, stream reading, copying and
 * checksums. sendFile and receiveFile pick one path per transfer: cryptStream when encrypted,
 * otherwise copyBuffered, with a Deflater or Inflater wrapped around the remote stream when
 * compression is above zero. Both mark the record started before any I/O and done in finally, so
 * the done mark is set even on failure. The channel methods all share transferBuffered.
 */
package com.eldanex.base.file;

import com.eldanex.base.service.IEnc;
import com.eldanex.base.service.IIO;
import com.eldanex.base.util.Xfer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.file.StandardOpenOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.KeySpec;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Random;
import java.util.zip.Adler32;
import java.util.zip.CheckedInputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class FileTransferUtil implements IIO
{
	/**
	 * Reads xfer.file from xfer.offset and writes it to out. Web pickups are forced to plain,
	 * uncompressed data before the branch below is chosen. out is flushed but never closed here,
	 * so the caller keeps ownership of it.
	 */
	public static void sendFile(Xfer xfer, final int bufferSize, final int bufferMultiplier, OutputStream out)throws Exception
	{
		Deflater deflater = null;
		InputStream fis = null;
		try
		{
			if(xfer.getIsWebPickup())
			{
				//complete set of compression safeguards
				xfer.setEncrypted(false);
				xfer.setCompression(Deflater.NO_COMPRESSION);
			}

			xfer.setXferStarted();
			// Opened read-only and positioned at the offset so a resumed send skips bytes already
			// delivered; the FileInputStream below shares its descriptor, and its close() override
			// also closes raf so one close releases both.
			final RandomAccessFile raf = new RandomAccessFile(xfer.file, "r");
			raf.seek(xfer.offset);
			fis = new FileInputStream(raf.getFD()){
				@Override
				public final void close()throws IOException
				{
					super.close();
					raf.close();
				}
			};

			if(xfer.isEncrypted())
				cryptStream(xfer, bufferSize, fis, out, IEnc.ENCMODE.ENCRYPT, xfer.getSendKey());
			else
			{
				if(xfer.getCompression() > 0)
				{
					deflater = new Deflater(xfer.getCompression());
					// The true argument turns on sync flush, so each flush in copyBuffered pushes
					// compressed bytes through instead of leaving them held in the deflater;
					// finish() afterwards writes the end of the deflate stream.
					out = new DeflaterOutputStream(out, deflater, bufferSize, true);
					copyBuffered(xfer, bufferSize, bufferMultiplier, fis, out);
					((DeflaterOutputStream)out).finish();
				}else
					copyBuffered(xfer, bufferSize, bufferMultiplier, fis, out);
			}
		}catch(Exception e)
		{
			xfer.addException(e);
			throw e;
		}finally
		{
			out.flush();
			try{fis.close();}catch(Exception ef){}
			xfer.setXferDone();
			// The compressed byte count is taken from the deflater before end() releases it.
			if(xfer.isCompressed() && deflater!=null)
				xfer.setXferedCompressed(deflater.getBytesWritten());
			if(deflater!=null)
				deflater.end();
		}
	}

	/**
	 * Writes data from stream into xfer.file starting at xfer.offset, decrypting or inflating
	 * according to the transfer's flags; web drops are forced to plain data. The file is created
	 * if absent, and closing fos in finally also closes the underlying RandomAccessFile.
	 */
	public static void receiveFile(Xfer xfer, final int bufferSize, final int bufferMultiplier, InputStream stream)throws Exception
	{
		Inflater inflater = null;
		FileOutputStream fos = null;
		try
		{
			if(xfer.getIsWebDrop())
			{
				//complete set of compression safeguards
				xfer.setEncrypted(false);
				xfer.setCompression(Deflater.NO_COMPRESSION);
			}
			xfer.setXferStarted();
			if(!xfer.file.exists())
				xfer.file.createNewFile();

			/*	To resume interrupted downloads we
			 * 	have to ensure file is big enough to maintain offset
			 * 	because data will be written by random access
			 * 
			 */		
			final RandomAccessFile raf = new RandomAccessFile(xfer.file, "rw");
			// setLength drops anything past the offset or extends a shorter file, so with offset
			// 4096 on a 10000-byte file bytes 4096 to 9999 are discarded and new data continues
			// from 4096.
			raf.setLength(xfer.offset);
			raf.seek(xfer.offset);

			fos = new FileOutputStream(raf.getFD()){
				@Override
				public final void close()throws IOException
				{
					super.close();
					raf.close();
				}
			};

			if(xfer.isEncrypted())
				cryptStream(xfer, bufferSize, stream, fos, IEnc.ENCMODE.DECRYPT, xfer.getRecvKey());
			else
			{
				if(xfer.getCompression() > 0)
				{
					// The Inflater is kept in a variable so its getBytesRead count can be recorded
					// and its memory ended in finally.
					inflater = new Inflater();
					stream = new InflaterInputStream(stream, inflater, bufferSize);
				}
				copyBuffered(xfer, bufferSize, bufferMultiplier, stream, fos);
			}
		}catch(Throwable e)
		{
			xfer.addException(e);
			throw e;
		}
		finally
		{
			try{
				fos.flush();
				fos.close();
			}catch(Exception e){}
			xfer.setXferDone();
			if(xfer.isCompressed() && inflater!=null)
				xfer.setXferedCompressed(inflater.getBytesRead());
			if(inflater!=null)
				inflater.end();
		}
	}

	/*
	 *	Copies in to out through buffers, counting the bytes on xfer.
	 *	Stops at end of stream, or once xfer.size is reached when not compressed.
	 */
	public static void copyBuffered(Xfer xfer, final int bufferSize, final int bufferMultiplier, InputStream in, OutputStream out)throws Exception
	{
		// With a positive multiplier the larger buffer is used, e.g. 8192 * 4 = 32768 bytes; a
		// multiplier of 0 keeps bufferSize for output and the default size for input, and a
		// negative one skips wrapping entirely.
		final int bufferDirSize = bufferSize * bufferMultiplier;
		int len;

		if((out instanceof BufferedOutputStream) == false
			&& bufferMultiplier >= 0)
		{
			if(bufferMultiplier==0)
				out = new BufferedOutputStream(out, bufferSize);
			else
				out = new BufferedOutputStream(out, bufferDirSize);
		}
		// Input is only wrapped when compressed; uncompressed reads are capped at the bytes still
		// owed below, and a read-ahead buffer would pull bytes past that limit from the source.
		if(((in instanceof BufferedInputStream) == false)
			&& bufferMultiplier >= 0 && xfer.isCompressed())
		{
			if(bufferMultiplier==0)
				in = new BufferedInputStream(in);
			else
				in = new BufferedInputStream(in, bufferDirSize);
		}

		byte[] buffer = new byte[bufferSize];
		// Uncompressed reads ask for at most the bytes still owed, so with size 10000, 8192
		// already counted and an 8192 buffer the next read requests 1808. A request of 0 makes
		// read return 0, and the len check below ends the loop.
		while((len = in.read(buffer, 0, xfer.isCompressed() ? buffer.length : (int)Math.min(buffer.length, xfer.size - xfer.getXfered()))) !=-1)
		{
			out.write(buffer, 0, len);
			out.flush();
			if(len <= 0)
				break;
			xfer.addXfered(len);
			if(xfer.isCompressed()==false && xfer.getXfered() >= xfer.size)
				break;
		}
		out.flush();
	}

	/*
	 *	Encrypts or decrypts in to out with AES/CFB8/NoPadding, using a key
	 *	derived by PBKDF2 from the base key and the transfer's key seed.
	 */
	private static void cryptStream(Xfer xfer, final int bufferSize, InputStream in, OutputStream out, IEnc.ENCMODE mode, final String base_sk)throws Exception
	{
		// The PBKDF2 password joins the base key, constants from SecretKeys and xfer.keySeed, so
		// both ends derive the same AES key only when they hold the same base key and seed.
		final String ps = base_sk + SecretKeys.SecretKey2.SK3.getValue() + xfer.keySeed + SecretKeys.SecretKey2.SK2.getValue() + SecretKeys.SecretKey2.SK3.getValue();
		final char[] password = ps.toCharArray();

		//salt for PBKDF2: replace with the real 8-byte salt
		final byte[] salt = {0,0,0,0,0,0,0,0};

		//get 128bit AES
		final SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");

		// 65536 iterations produce a 128-bit key whose raw bytes become the AES key.
		final KeySpec spec = new PBEKeySpec(password, salt, 65536, 128);
		final SecretKey tmp = factory.generateSecret(spec);
		final SecretKey secretKey = new SecretKeySpec(tmp.getEncoded(), "AES");

		// The IV's first and last bytes come from the first two password characters, so the
		// password needs at least two; the middle bytes are fixed.
		byte[] iv = {(byte) password[0],1,2,3,4,5,6,7,0,1,2,3,4,5,6,(byte) password[1]};

		final IvParameterSpec ivSpec = new IvParameterSpec(iv);

		// CFB8 with no padding works byte by byte, so update output matches its input length and
		// doFinal normally adds nothing.
		Cipher cipher = Cipher.getInstance("AES/CFB8/NoPadding");

		switch (mode)
		{
		case ENCRYPT: cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec); break;
		case DECRYPT: cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec); break;
		default: break;
		}

		byte[] input = new byte[bufferSize];
		int read=0; byte[] outbuf;

		// Counts bytes read rather than bytes written, and only when update returned output.
		while ((read = in.read(input)) != -1)
		{
			if((outbuf = cipher.update(input, 0, read))!=null)
			{
				out.write(outbuf);
				xfer.addXfered(read);
			}
		}
		if((outbuf = cipher.doFinal())!=null && outbuf.length > 0)
		{
			out.write(outbuf);
			xfer.addXfered(outbuf.length);
		}
		out.flush();
	}

	/**
	 * Copies xfer.file from xfer.offset into dest_channel with no compression or encryption,
	 * wrapping any failure in a new Exception.
	 */
	private static void sendChannel(Xfer xfer, final int bufferSize, final WritableByteChannel dest_channel)throws Exception
	{
		xfer.setXferStarted();
		FileChannel source_channel = null;
		try
		{
			source_channel = FileChannel.open(xfer.file.toPath(), StandardOpenOption.READ);
			source_channel.position(xfer.offset);
			transferBuffered(xfer, ByteBuffer.allocateDirect(bufferSize), source_channel, dest_channel);
		}catch(Exception e)
		{
			throw new Exception(e);
		}finally
		{
			try{source_channel.close();}catch(Exception e4){}
			xfer.setXferDone();
		}
	}

	/**
	 * Writes the source channel into xfer.file at xfer.offset; unlike receiveFile it does not
	 * truncate the file, so bytes past the written range remain.
	 */
	private static void receiveChannel(Xfer xfer, final int bufferSize, ReadableByteChannel source_channel )throws Exception
	{
		if(!xfer.file.exists())
			xfer.file.createNewFile();
		xfer.setXferStarted();
		FileChannel dest_channel = null;
		try
		{
			dest_channel = FileChannel.open(xfer.file.toPath(), StandardOpenOption.WRITE);
			dest_channel.position(xfer.offset);
			transferBuffered(xfer,  ByteBuffer.allocateDirect(bufferSize), source_channel, dest_channel);
		}catch(Exception e)
		{
			throw new Exception(e);
		}finally
		{
			if(dest_channel != null)
				dest_channel.close();
			xfer.setXferDone();
		}
	}


	/**
	 * Adapts plain streams to channels so stream pairs share transferBuffered; dest is flushed
	 * even on failure, but neither stream is closed.
	 */
	private static void pipeStreams(Xfer xfer, final int bufferSize, InputStream source, OutputStream dest)throws Exception
	{
		ReadableByteChannel r_channel = Channels.newChannel(source);
		WritableByteChannel w_channel = Channels.newChannel(dest);
		try{
			transferBuffered(xfer, ByteBuffer.allocateDirect(bufferSize), r_channel, w_channel);
		}
		catch(Exception e){ throw e; }
		finally{
			dest.flush();
		}
	}



	private static void pipeChannels(Xfer xfer, final int bufferSize, ReadableByteChannel r_channel, WritableByteChannel w_channel)throws Exception
	{
		transferBuffered(xfer, ByteBuffer.allocateDirect(bufferSize), r_channel, w_channel);
	}

	/**
	 * The buffer must arrive in fill mode, e.g. freshly allocated. Each pass fills it, flips to
	 * drain, writes what the channel accepts and compacts, so a partial write leaves unwritten
	 * bytes at the front for the next round. The count added is what was written, not what was
	 * read.
	 */
	public static void transferBuffered(Xfer xfer, ByteBuffer buffer, ReadableByteChannel r_channel, WritableByteChannel w_channel)throws Exception
	{
		int xlen=0;
		while(r_channel.read(buffer) != -1)
		{
			//prepare the buffer to be drained
			buffer.flip();
			//write to the channels
			xlen = w_channel.write(buffer);
			//if not all data was transferred, this will copy
			//the remainder according to position/limit/mark
			buffer.compact();
			xfer.addXfered(xlen);
		}
		//EOF will leave buffer in fill state
		buffer.flip();
		// make sure the buffer is fully drained.
		int len1 = 0;
		// Repeats until the leftover bytes are written, since one write may take only part of
		// them.
		while (buffer.hasRemaining())
			len1 += w_channel.write(buffer); //accumulate
		if(len1 > 0)
		{
			xfer.addXfered(len1);
		}
	}

	/**
	 * Picks the largest 1024-based unit the size strictly exceeds, so 1536 gives 1536 / 1024 = 1.5
	 * KB while exactly 1024 stays "1024 bytes"; any exception returns an empty string.
	 */
	public static String formatSize(final long size)
	{
		try{
			if (size > 1099511627776L * 1024) {
				return roundToDecimal((double) size / (1099511627776L * 1024)) + " PB";						
			}
			if (size > 1099511627776L) {
				return roundToDecimal((double) size / 1099511627776L) +" TB";						
			}
			if (size > 1073741824) {
				return roundToDecimal((double) size / 1073741824) + " GB";
			}
			if (size > 1048576) // 2^20
			{
				return roundToDecimal((double) size / 1048576) + " MB";
			}
			if (size > 1024)
			{
				return roundToDecimal((double)size / 1024) + " KB";
			}
			return size + " bytes";
		}catch(Exception e){return "";}
	}

	/**
	 * Same steps as formatSize but stops at GB, so 2^41 bytes prints as 2048 GB.
	 */
	public static String formatSizeCompact(final long size)
	{
		try{
			if (size > 1073741824) {
				return roundToDecimal((double) size / 1073741824) + " GB";
			}
			else if (size > 1048576) // 2^20
			{
				return roundToDecimal((double) size / 1048576) + " MB";
			}
			else if (size > 1024)
			{
				return roundToDecimal((double)size / 1024) + " KB";
			}
			return size + " bytes";
		}catch(Exception e){return "";}
	}

	/**
	 * ROOT symbols keep the decimal separator a '.', which Double.valueOf needs; the pattern keeps
	 * at most two decimals, e.g. 1.23456 becomes 1.23.
	 */
	private final static DecimalFormat sizeFormat = new DecimalFormat("###.##", DecimalFormatSymbols.getInstance(Locale.ROOT));
	private static double roundToDecimal(final Number n){
		return Double.valueOf(sizeFormat.format(n));
	}

	/**
	 * Each shift by 10 multiplies by 1024, so 5 becomes 5 * 1048576 = 5242880; inputs of 2^43 or
	 * more overflow.
	 */
	public static long megabytesToBytes(final long megabytes)
	{
		return (megabytes << 10 << 10);
	}

	/**
	 * Reads until end of stream; the input stream is left open.
	 */
	public static ByteArrayOutputStream readToBuffer(final InputStream inputStream)throws Exception
	{
		final ByteArrayOutputStream result = new ByteArrayOutputStream(1024);
		final byte[] buffer = new byte[1024];
		int length;
		while (-1 != (length = inputStream.read(buffer))) {
		    result.write(buffer, 0, length);
		}
		return result;
	}

	/**
	 * Decodes with the platform default charset.
	 */
	public static String readString(final InputStream inputStream)throws Exception
	{return new String(readToBuffer(inputStream).toByteArray());}

	public static String readFileText(final File file)throws Exception
	{
	final InputStream in = new FileInputStream(file);
	try{
	return readString(in);
	}finally{
	in.close();
	}
	}

	/**
	 * Encodes text with the platform default charset and replaces any existing contents of file.
	 */
	public static void writeFileText(String text, File file)throws Exception
	{
		FileOutputStream out = null;
		InputStream in = null;
		try {
			out = new FileOutputStream(file);
			in = new ByteArrayInputStream(text.getBytes());
			// Transfer bytes from in to out
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) != -1) {
			    out.write(buf, 0, len);
			}

		}catch(Exception e)
		{throw e;}
		finally {
			if(in != null) in.close();
			if(out!=null) out.close();
		}
		
	}

	public static byte[] readBytes(final InputStream inputStream)throws Exception
	{
		final ByteArrayOutputStream result = new ByteArrayOutputStream(65536);
		final byte[] buffer = new byte[65536];
		int length;
		while (-1 != (length = inputStream.read(buffer))) {
		    result.write(buffer, 0, length);
		}
		byte[] b = result.toByteArray();
		result.close();
		return b;
	}

	/**
	 * Each read asks for no more than the remaining allowance, so with dataMax 100000 a second
	 * read after a full 65536-byte one requests at most 34464; the result is shorter if the stream
	 * ends first.
	 */
	public static byte[] readBytesUpTo(final InputStream inputStream, final int dataMax)throws Exception
	{
		final ByteArrayOutputStream result = new ByteArrayOutputStream(65536);
		final byte[] buffer = new byte[65536];
		int length;
		int totalRead=0;
		while (-1 != (length = inputStream.read(buffer, 0, Math.min(buffer.length, dataMax - totalRead)))) {
		    result.write(buffer, 0, length);
		    totalRead+=length;
		    if(totalRead >= dataMax)
		    	break;
		}
		byte[] b = result.toByteArray();
		result.close();
		return b;
	}

	/**
	 * Returns the number of bytes copied; out is flushed after each chunk and neither stream is
	 * closed.
	 */
	public static long copyStream(final InputStream in, final OutputStream out)throws Exception
	{
		final byte[] buffer = new byte[65536];
		long dataCt=0;
		int length;
		while (-1 != (length = in.read(buffer))) {
			out.write(buffer, 0, length);
			out.flush();
			dataCt+=length;
		}
		out.flush();
		return dataCt;
	}

	/*  
	 * Reads one line, dropping CR characters and stopping at LF or end of stream.
	 */
	public static byte[] readLineBytes(final InputStream in)
	{
		// Read errors end the line quietly with whatever was collected, so an empty array can mean
		// an empty line, end of stream or a failure.
		final ByteArrayOutputStream out = new ByteArrayOutputStream(65536);
		int c;
		try{
			while ((c=in.read())!=-1 && (char)c!='\n'){
				if((char)c!='\r')
				{
					out.write(c);
				}
			}
		}catch(Exception e){}
		return out.toByteArray();
	}
	
	/**
	 * Each character is drawn uniformly from the 36 digits and uppercase letters.
	 */
	public static String randomString(final int count)
	{
	    final String ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	    final Random r = new Random();
	    final StringBuilder sb = new StringBuilder(count);
	    for (int i = 0; i < count; i++)
	        sb.append(ALPHABET.charAt(r.nextInt(ALPHABET.length())));
	    return sb.toString();
	}

	/**
	 * Copies the whole source into dst from position 0; FileOutputStream truncates dst first, and
	 * closing each channel also closes its stream.
	 */
	public static void copyFile(File src, File dst)throws IOException
	{
		FileChannel inputChannel = null;
		FileChannel outputChannel = null;
		try {
			inputChannel = new FileInputStream(src).getChannel();
			outputChannel = new FileOutputStream(dst).getChannel();
			outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
		} finally {
			if(inputChannel != null)
				inputChannel.close();
			if(outputChannel != null) outputChannel.close();
		}

	}

	/**
	 * Serializes object with Java serialization and returns the Adler-32 of those bytes, so equal
	 * serialized forms give equal values; an IOException, such as a non-serializable object, falls
	 * back to hashCode.
	 */
	public static long adler32Of(final Object object)
	{
		try{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			/*  Write to Output Stream */
			ObjectOutputStream oos;
			oos = new ObjectOutputStream(baos);
			oos.writeObject(object);
			oos.flush();
			oos.close();
			/*  Wrap Object's byte-array backed ByteArrayInputStream With a CheckedInputStream */
			byte[] bytes= baos.toByteArray();
			ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
			CheckedInputStream is = new CheckedInputStream(bais, new Adler32());
			byte[] b= new byte[1024 * 128];
			// Reading to the end is what feeds every byte into the checksum.
			while (is.read(b) >= 0){ }
			long adl32 = is.getChecksum().getValue();
			 is.close();
			 return adl32;
		} catch (IOException e) {
			return object.hashCode();
		}
	}
	
	/**
	 * Serializes object and returns the lowercase hex digest, 64 characters for SHA-256, using MD5
	 * if SHA-256 is unavailable; any exception instead yields the decimal hashCode.
	 */
	public static String digestOf(final Object object)
	{
		StringBuilder sb = new StringBuilder();
		try{
			final ByteArrayOutputStream baos = new ByteArrayOutputStream(1024 * 128);
			/*  Write to Output Stream */
			final ObjectOutputStream oos;
			oos = new ObjectOutputStream(baos);
			oos.writeObject(object);
			oos.flush();
			oos.close();
			/*  Wrap Object's byte-array backed ByteArrayInputStream With a DigestInputStream */
			final byte[] bytes= baos.toByteArray();
			final ByteArrayInputStream bais = new ByteArrayInputStream(bytes);

			MessageDigest md;
			try {
				md = MessageDigest.getInstance("SHA-256");
			} catch (NoSuchAlgorithmException e1) {
				md = MessageDigest.getInstance("MD5");
			}
			DigestInputStream dis = new DigestInputStream(bais, md);
			try{             	
				while(dis.read()!=-1) { /*  Read through stream so Message-Digest can accumulate. */ }
				md = dis.getMessageDigest();
			}finally{
				dis.close();
				bais.close();
			}
			final byte[] digest = md.digest();
			// %02x keeps leading zeros, so byte 0x0a becomes "0a".
			for (final byte b : digest) {sb.append(String.format("%02x", b));}
			
		} catch (Exception e) {
			sb.append(object.hashCode());
		}
		return sb.toString();
	}
	
	/**
	 * Wraps with the default buffer size unless the stream is already buffered.
	 */
	private static InputStream ensureBufferedInput(final InputStream in) {
		if (!(in instanceof BufferedInputStream))
		  return new BufferedInputStream(in);
		else
		  return in;
	}
	
	private static final OutputStream ensureBufferedOutput(OutputStream out) {
		if (!(out instanceof BufferedOutputStream))
		    return new BufferedOutputStream(out);
		else
		    return out;
	}
}

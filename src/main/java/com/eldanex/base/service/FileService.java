/*
 * Gives callers one static class for listing, describing, walking, copying, zipping, deleting and
 * time-stamping files, with most of the work done in FileUtils. FileService has no fields, so its
 * methods share no state and can be called in any order. deleteFile reports failure through its
 * return value and the log instead of throwing an Exception. getFileAsBase64String reads the whole
 * file into a byte array before encoding it, and isPatternAllowed tests a string against the
 * ignore pattern kept in IFile.
 */
package com.eldanex.base.service;

import com.eldanex.base.file.FileUtils;
import com.eldanex.base.util.Base64;
import com.eldanex.base.util.FileNotReadableException;
import com.eldanex.base.util.FolderInfo;

import java.io.File;
import java.io.FileInputStream;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * Static entry point for file work. Apart from deleteFile, getFileAsBase64String and
 * isPatternAllowed, each method only forwards to FileUtils.
 */
public class FileService
{

	public static Map<String, File> getFiles( Collection<File> droppedFiles )
	{
		return FileUtils.indexFiles( droppedFiles );
	}

	public static List<Map<String, String>> getFilesInfo( String owner, Collection<File> droppedFiles )
	{
		return FileUtils.describeFiles( owner, droppedFiles );
	}

	public static Map<String, String> getFileInfo( String owner, File f ) throws FileNotReadableException
	{
		// Passes an empty string where getFileInfoDigest passes the caller's p, and declares only
		// FileNotReadableException instead of Exception.
		return FileUtils.describeFileNoPath( owner, "", f );
	}

	public static String getFILEID( File f, String relPath )
	{
		return FileUtils.computeFileId( f, relPath );
	}

	public static void walkFolderTree( File folder, ICallback<File, FolderInfo> callback, Comparator comparator )
	{
		FileUtils.walkFolders( folder, callback, comparator );
	}

	public static void walkFileTree( String parent, File file, boolean ignoreHidden,
			ICallback<String, File> callback, Comparator comparator )
	{
		FileUtils.walkFiltered( parent, file, ignoreHidden, callback, comparator );
	}

	public static void walkFileTree( File folder, ICallback<String, File> callback ) throws Exception
	{
		FileUtils.walkTree( folder, callback );
	}

	public static String relativePath( File base, File file )
	{
		return FileUtils.relativePath( base, file );
	}

	public static long calculateTotalFileSize( List<Map<String, String>> files )
	{
		return FileUtils.totalSize( files );
	}

	public static void getRelativeFilePathsRecursive( String parent, File f, Map<String, File> files )
	{
		FileUtils.collectMatching( parent, f, files );
	}

	public static void deleteRecursive( String path )
	{
		FileUtils.deleteDirectory( path );
	}

	public static Comparator<File> getComparatorFilesThenFolderNameAsc()
	{
		return FileUtils.fileOrder;
	}

	public static Map<String, String> getFileInfoDigest( String owner, String p, File f )
			throws Exception
	{
		return FileUtils.describeFile( owner, p, f );
	}

	public static boolean deleteFile( File file )
	{
		// Stays false for a null or missing file, so a false result means either that nothing was
		// there or that the delete failed.
		boolean deleted = false;
		try
		{
			if ( file != null && file.exists() == true )
			{
				try
				{
					deleted = file.delete();
					if ( deleted == false )
					{
						// When the delete is refused, the file is queued for removal at JVM exit,
						// and its size, modified time and permissions are logged to help explain
						// the refusal.
						file.deleteOnExit();
						LogService.log( "failed to delete file:" + file.getAbsolutePath() + ", length:" + file.length() + ", modified:"
								+ new Date( file.lastModified() ) + ", readable?:" + file.canRead() + ", writable?:" + file.canWrite(),
								Level.SEVERE );
					}
				}
				catch ( Exception t )
				{
					if ( file != null )
						file.deleteOnExit();
					// An exception from delete, such as a SecurityException, gets the same
					// exit-time fallback, and deleted stays false.
					LogService.log( ">> failed to delete file:" + file + ", err:" + t.getMessage(), Level.SEVERE );
				}
			}
		}
		catch ( Exception t )
		{
			// Catches exceptions raised outside the delete call, such as from exists(), so the
			// method returns false instead of throwing.
			LogService.log( "expn2.failed to delete file:" + file + ", err:" + t.getMessage(), Level.SEVERE );
		}
		return deleted;
	}

	public static String getFileAsBase64String( File f ) throws Exception
	{
		Base64 b64 = new Base64();
		// Opened before the try, so a missing file throws here with no stream to close, and the
		// exception reaches the caller.
		FileInputStream fis = new FileInputStream( f );
		byte[] content;
		try
		{
			content = IOService.readStreamIntoByteArray( fis );
		}
		finally
		{
			// Runs even when reading fails, so the file handle is released before the exception
			// propagates.
			fis.close();
		}
		// The encoded bytes become a String using the platform default charset.
		return new String( b64.encode( content ) );
	}

	public static void copyFile( File in, File out ) throws Exception
	{
		FileUtils.copyFile( in, out );
	}

	public static void copyFiles( File sourceDir, File targetDir )
	{
		FileUtils.copyRecursive( sourceDir, targetDir );
	}

	public static void joinFile( File in, File out ) throws Exception
	{
		FileUtils.appendFile( in, out );
	}

	public static void copyFilesAsZip( List<Map<String, String>> files, File zipfile, int compression ) throws Exception
	{
		FileUtils.createZip( files, zipfile );
	}

	public static String readLastNLines( File file, int lines )
	{
		return FileUtils.readLastLines( file, lines );
	}

	public static long getFileCreationTime( File file )
	{
		return FileUtils.getCreationTime( file );
	}

	public static void setFileLastModified( File file, long lastModified )
	{
		FileUtils.setModifiedTime( file, lastModified );
	}

	public static void setFileCreationTime( File file, long creationTime )
	{
		FileUtils.setCreationTime( file, creationTime );
	}

	public static String getChecksum( File f ) throws Exception
	{
		return FileUtils.computeChecksum( f );

	}

	public static boolean isPatternAllowed( String pattern )
	{
		boolean bIsValidName = true;
		try
		{
			// find() matches anywhere in the string, so the string is refused if any part of it
			// matches the ignore pattern.
			bIsValidName &= IFile.fileIgnorePattern.matcher( pattern ).find() == false;
		}
		catch ( Exception ex )
		{
		}
		// An exception during matching, such as one from a null argument, is swallowed and leaves
		// the result true.
		return bIsValidName;
	}

	public static String readLastNLines( String textMatch, File file, int lines )
	{
		return FileUtils.tailMatching( textMatch, file, lines );
	}

}

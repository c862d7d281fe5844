/*
 * Finds which installed files differ from a remote digest, then downloads, swaps in and
 * relaunches. The constructor locates the install directory from the code source and fills
 * filesToUpdate by comparing local and remote digest.txt entries. hasPendingUpdates gates on that
 * set and the auto update preference. applyUpdates downloads each file to a ".update" copy and
 * checks its length. It then logs out, moves the copies over the originals, deletes getdown.txt,
 * starts a new process and exits. A static flag shared by every instance lets only one
 * applyUpdates call run at a time.
 */
package com.eldanex.apps;

import com.eldanex.base.service.EldanexProperties;
import com.eldanex.base.service.EventService;
import com.eldanex.base.service.IEvent;
import com.eldanex.base.service.IOService;
import com.eldanex.base.service.IPreferences;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.LogService;
import com.eldanex.base.service.NetworkService;
import com.eldanex.base.service.PreferencesService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

/**
 * Compares the local digest.txt with the remote one, downloads the changed files,
 * replaces them in the install directory and relaunches the app.
 */
public class AppUpdater
{
	/**
	 * Left false when the constructor returns early because an update is already running; its
	 * value is stored as the AUTOLOGIN property before logout.
	 */
	private boolean loggedIn = false;
	/**
	 * Static, so it is shared by every instance; applyUpdates claims it with compareAndSet and
	 * resets it at its end unless the process has already exited.
	 */
	private static final AtomicBoolean updating = new AtomicBoolean(false);
	/**
	 * Checks whether there are files to update and auto update is enabled.
	 * @return	true if updates are available and may be applied
	 */
	public final boolean hasPendingUpdates()
	{
		// The preference defaults to true when unset.
		boolean autoUpdate = DesktopApp.getService().getPreferencesService().getBooleanPref( IPreferences.DO_AUTO_UPDATES,
		            true );
		// An empty set yields false even when auto update is enabled.
		if( !filesToUpdate.isEmpty() && autoUpdate)
		{
			return true;
		}
		return false;
	}

	/**
	 * Downloads and installs the pending updates, then restarts the app.
	 * @param force	true to update even when auto update is disabled in the preferences
	 */
	public final void applyUpdates(boolean force)
	{
		// The atomic false-to-true swap lets exactly one concurrent caller continue; the get()
		// checks elsewhere only skip work early.
		if( !updating.compareAndSet( false, true ) ) {    // already updating
			return;
		}

		boolean autoUpdate = DesktopApp.getService().getPreferencesService().getBooleanPref(IPreferences.DO_AUTO_UPDATES, true);
		// force overrides a disabled preference.
		if( autoUpdate || force)
		{
			try
			{
				// Becomes true after the first download, so an empty filesToUpdate skips logout,
				// replacement and restart.
				boolean loadapp = false;
				for( String file: filesToUpdate ) {
					// Downloads go next to the target, e.g. "lib/a.jar" becomes "lib/a.jar.update"
					// under installDir.
					File download = new File( installDir, file + ".update" );

					if( download.exists() ) {
						download.delete();
					}
					FileOutputStream out = null;
					out = new FileOutputStream( download );
					HttpURLConnection conn = null;
					long size = 0;
					try {
						// The URL is the UPDATEURL property (or its default) plus
						// "/downloads/5.0/" plus the digest key, sent with no extra headers.
						conn = NetworkService.createHttpConnection( EldanexProperties.getProperty( "UPDATEURL", "https://www.filecast.example" ) + "/downloads/5.0/" + file, "GET", new HashMap<>() );
						try {
							// A missing header makes parseLong fail, so size becomes 0 and the
							// length check below is skipped.
							size = Long.parseLong(conn.getHeaderField( "Content-Length" ));
						} catch (Exception e) {
							size = 0;
						}
						try( InputStream in = conn.getInputStream() ) {
							IOService.writeStreamToStream( in, out );
						}
						out.flush();
					} finally {
						// Closed in finally so the handle is released even when reading fails,
						// before the file is measured, renamed or deleted.
						out.close();
						if( conn != null ) {
							conn.disconnect(); conn = null;
						}
					}
					loadapp = true;
					// For example, a Content-Length of 1048576 with 1000000 bytes written deletes
					// the copy and aborts the whole loop into the outer catch.
					if(size > 0 && download.length() != size)
					{
						download.delete();
						throw new Exception("Autoupdate failed. Try again!");
					}
				}
				if(loadapp == true) // files were downloaded
				{
					// log out user
					try {
						EldanexProperties.setProperty( IPreferences.AUTOLOGIN, Boolean.toString( loggedIn ) );
						// Failures here are swallowed so the file replacement still runs.
						DesktopApp.prepareForRestart();
						DesktopApp.getService().logout();
					} catch( Throwable t2 )
					{
					}

					// replace the installed files
					boolean replace = false;
					for ( String file: filesToUpdate ) {
						File target = new File( installDir, file );
						// The old file is removed first because File.renameTo is
						// platform-dependent and can fail when the destination exists.
						if ( target.exists() ) {
							target.delete();
						}
						File download = new File( installDir, file + ".update" );
						// try to swap the old file, copy it when the rename fails
						if ( !download.renameTo( target ) ) {
							// When the rename fails, the bytes are copied and the ".update" copy
							// is deleted afterwards.
							try( FileInputStream in = new FileInputStream( download );
							     FileOutputStream out = new FileOutputStream( target ) ) {
								IOService.writeStreamToStream( in, out );
							}
							replace = true;
							download.delete();
							continue;
						}
						replace = true;
					}
					// Set after any file is handled, so restart happens only when at least one
					// file was replaced.
					if ( replace == true ) {
						// delete getdown.txt
						try {
							new File( installDir, "getdown.txt" ).delete();
						} catch( Exception e )
						{
						}

						// relaunch the app
						try {

							Runtime runtime = Runtime.getRuntime();
							// An argument array keeps each element as one argument.
							runtime.exec( getLaunchCommand() );

						} catch( Throwable t2 )
						{
							DesktopApp.showError( "Filecast was updated. Please restart it." );
							EventService.publish( IEvent.EVENT.FORCELOGOUT, "Filecast was updated. Please restart it." );
						} finally
						{
							// Runs whether or not exec succeeded, so the old process always ends
							// here.
							System.exit( 0 );
						}
					}
				}
			} catch( Throwable t )
			{
				// Any failure, including a length mismatch, ends here; the flag is then reset at
				// the end of the method.
				LogService.log( "Autoupdate failed: " + t, Level.WARNING );
				DesktopApp.showError( "Autoupdate failed. Try again!" );
			}
		} else {
			// With auto update off and no force, users get a NOTIFY event with a subject and an
			// HTML description instead.
			Map<String, String> notice = new HashMap<String, String>();
			notice.put(ISpace.SUBJECT, "A new version is available");
			notice.put(ISpace.DESCRIPTION, "<html>A new version is available.<br/>However, your settings do not allow auto update. Please update manually from <b>Manage>Profile</b></html>");
			EventService.publish(IEvent.EVENT.NOTIFY, notice);
			LogService.log( "not downloading updates because. prefs: " +
			                PreferencesService.getBooleanPref( IPreferences.DO_AUTO_UPDATES, true ) +
			                ", force:" +
			                force, Level.WARNING );
		}
		// Reached after a failure, a skipped update, or when nothing was replaced.
		updating.set( false );
	}

	/**
	 * Stays null when the code source lookup fails.
	 */
	private File installDir;
	private Collection<String> filesToUpdate = new TreeSet<String>();

	/**
	 * While another update runs, this returns early, leaving the set empty and loggedIn false.
	 */
	public AppUpdater( boolean onInit )
	{
		if( updating.get() ) {    // already updating
			return;
		}
		loggedIn = true;

		try
		{
			URL location = AppUpdater.class.getProtectionDomain().getCodeSource().getLocation();
			// The decode turns escapes such as %20 into spaces; the parent of the code location,
			// e.g. ".../lib/core.jar" to ".../lib", becomes installDir.
			installDir = new File( URLDecoder.decode( location.getFile(), "UTF-8" ) ).getParentFile();
		} catch( Exception e )
		{
		}

		filesToUpdate = getFilesToUpdate();
		// getdown.txt is never downloaded; applyUpdates deletes it instead.
		filesToUpdate.remove( "getdown.txt" );
	}

	/**
	 * Runs applyUpdates on a minimum-priority thread; the check here only skips starting it.
	 */
	private void updateInBackground( boolean doUpdate )
	{
		if( updating.get() ) {    // already updating
			return;
		}
		Thread t = new Thread() {
			public void run()
			{
				applyUpdates( doUpdate );
			}
		};
		t.setPriority( Thread.MIN_PRIORITY );
		t.start();

	}

	/**
	 * A missing local digest gives an empty map, so every remote entry counts as changed; a failed
	 * remote fetch gives an empty map, so nothing is updated.
	 */
	private Set<String> getFilesToUpdate()
	{
		Map<String, String> logacl = null;
		Map<String, String> localacl = null;
		try
		{
			FileInputStream logv = new FileInputStream( new File( installDir, "digest.txt" ) );
			localacl = parseDigest( logv );
			logv.close();
		} catch( Exception ex )
		{
			localacl = new HashMap<String, String>();
		}
		try
		{
			URL gt = new URL( EldanexProperties.getProperty( "UPDATEURL", "https://www.filecast.example" ) + "/downloads/5.0/digest.txt" );
			InputStream is = gt.openStream();
			logacl = parseDigest( is );
			is.close();
		} catch( Exception ex )
		{
			logacl = new HashMap<String, String>();
		}
		Set<String> files = new TreeSet<String>();
		for ( String key: logacl.keySet() ) {
			// Skips keys that resolve outside installDir or to it, such as "../x" or ".".
			if ( !isInsideInstallDir( key ) ) {
				continue;
			}
			// Digest values match case-insensitively, so "AB12" equals "ab12".
			if ( !localacl.containsKey( key ) || !localacl.get( key ).equalsIgnoreCase( logacl.get( key ) ) ) {
				files.add( key );
			}
		}

		return files;
	}

	private boolean isInsideInstallDir( String name )
	{
		try {
			// Falls back to the current directory when installDir is null, matching how new
			// File(null, name) resolves.
			File base = ( installDir != null ? installDir : new File( "" ) ).getCanonicalFile();
			File target = new File( installDir, name ).getCanonicalFile();
			// Path.startsWith compares whole name elements, so "/app-old/x" is not inside "/app".
			return !target.equals( base ) && target.toPath().startsWith( base.toPath() );
		} catch( IOException e ) {
			return false;
		}
	}

	/**
	 * Reads lines until IOService.readLine yields an empty array, strips all spaces, splits on
	 * "=". "a.jar = 3f" maps a.jar to 3f. Lines without "=" are skipped by the inner catch, and a
	 * repeated key keeps its last value.
	 */
	private static Map<String, String> parseDigest( InputStream gt )
	{
		Map<String, String> vals = new HashMap<String, String>();
		try {
			byte[] line;
			while ((line = IOService.readLine(gt)).length > 0) {
				try {
					String[] nv = (new String(line)).replace( " ", "" ).split( "=" );
					vals.put( nv[0], nv[1] );
				} catch( Exception ex )
				{

				}
			}
		} catch( Exception ex )
		{

		}
		return vals;
	}

	private String[] getLaunchCommand()
	{
		String os = System.getProperty( "os.name" );
		// Lowercased so the contains checks match any capitalization.
		os = os.toLowerCase();
		// one argument each, so a path with spaces stays whole
		if ( os.contains( "linux" ) ) {
			return new String[] { installDir.getParentFile().getAbsolutePath() + "/Filecast" };
		} else if ( os.contains( "mac" ) || os.contains( "osx" ) ) {
			return new String[] { installDir.getParentFile().getAbsolutePath() + "/MacOS/Filecast" };
		} else {
			// With cmd start, the first quoted argument is the window title, so the empty title
			// keeps the path from being taken as the title.
			return new String[] { "cmd", "/c", "start", "\"\"", installDir.getAbsolutePath() + "\\Filecast" };
		}
	}

	/**
	 * Same relaunch as in applyUpdates: exec, report on failure, then always exit.
	 */
	private void restartApp()
	{
		try {
			Runtime runtime = Runtime.getRuntime();
			runtime.exec( getLaunchCommand() );

		} catch( Throwable t2 )
		{
			DesktopApp.showError( "Filecast was updated. Please restart it." );
			EventService.publish( IEvent.EVENT.FORCELOGOUT, "Filecast was updated. Please restart it." );
		} finally
		{
			System.exit( 0 );
		}
	}
}

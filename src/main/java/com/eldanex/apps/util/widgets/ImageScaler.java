package com.eldanex.apps.util.widgets;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/**
 * Scales pictures to fit a box, keeping their aspect ratio.
 */
public final class ImageScaler
{
	private ImageScaler()
	{
	}

	/**
	 * Writes original, scaled to fit width x height, to target in the given format. A file that
	 * is not a readable image throws.
	 */
	public static void scale( File original, File target, int width, int height, ImageFormats.ImageFormat format ) throws IOException
	{
		BufferedImage source = ImageIO.read( original );
		if ( source == null )
		{
			throw new IOException( "not an image: " + original );
		}
		write( source, target, width, height, format );
	}

	/**
	 * Makes the picture smaller where it is larger than width x height and returns the file to
	 * use. A null target leaves the user's file alone: the scaled copy goes to a temporary folder
	 * under the same name. Files that are not images and pictures that already fit come back as
	 * they are.
	 */
	public static File scaleImage( File original, File target, int width, int height, ImageFormats.ImageFormat format ) throws IOException
	{
		BufferedImage source = ImageIO.read( original );
		if ( source == null )
		{
			return original;
		}
		if ( target == null )
		{
			if ( source.getWidth() <= width && source.getHeight() <= height )
			{
				return original;
			}
			target = Files.createTempDirectory( "scaled" ).resolve( original.getName() ).toFile();
		}
		write( source, target, width, height, format );
		return target;
	}

	private static void write( BufferedImage source, File target, int width, int height, ImageFormats.ImageFormat format ) throws IOException
	{
		double ratio = Math.min( 1.0, Math.min( (double) width / source.getWidth(), (double) height / source.getHeight() ) );
		int w = Math.max( 1, (int) Math.round( source.getWidth() * ratio ) );
		int h = Math.max( 1, (int) Math.round( source.getHeight() * ratio ) );

		// JPEG holds no alpha, so the picture is drawn onto an RGB canvas.
		BufferedImage scaled = new BufferedImage( w, h, BufferedImage.TYPE_INT_RGB );
		Graphics2D g = scaled.createGraphics();
		g.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR );
		g.drawImage( source, 0, 0, w, h, null );
		g.dispose();

		File parent = target.getAbsoluteFile().getParentFile();
		if ( parent != null )
		{
			parent.mkdirs();
		}
		if ( !ImageIO.write( scaled, format.fileFormat, target ) )
		{
			throw new IOException( "no writer for " + format );
		}
	}
}

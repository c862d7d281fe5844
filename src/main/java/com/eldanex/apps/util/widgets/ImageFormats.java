package com.eldanex.apps.util.widgets;

/**
 * Image file formats that the scaler writes.
 */
public interface ImageFormats
{
	public enum ImageFormat
	{
		JPG( "jpg" );

		public final String fileFormat;

		ImageFormat( String fileFormat )
		{
			this.fileFormat = fileFormat;
		}
	}
}

package com.eldanex.apps.util.widgets;

import com.eldanex.base.service.DownloadService;

import java.io.File;

import javafx.scene.image.Image;

/**
 * The icons of the space types and of message delivery, and the users' profile pictures.
 */
public final class AvatarLoader
{
	public static final Image sentIcon = icon( "sent.png" );
	public static final Image sentEmptyIcon = icon( "sentempty.png" );
	public static final Image receivedIcon = icon( "received.png" );
	public static final Image fileUploadIcon = icon( "fileupload.png" );
	public static final Image conversationIcon = icon( "conversation.png" );
	public static final Image syncIcon = icon( "sync.png" );
	public static final Image shareIcon = icon( "share.png" );

	// the short names of the same icons
	public static final Image a = sentIcon;
	public static final Image b = sentEmptyIcon;
	public static final Image c = receivedIcon;
	public static final Image d = fileUploadIcon;
	public static final Image e = conversationIcon;
	public static final Image f = syncIcon;
	public static final Image g = shareIcon;

	public static final Image DELIVERED_ICON = icon( "delivered.png" );
	public static final Image NOT_DELIVERED_ICON = icon( "notdelivered.png" );

	private static final Image DEFAULT_AVATAR = icon( "avatar.png" );
	private static final Image FILE_ICON = icon( "file.png" );

	private AvatarLoader()
	{
	}

	private static Image icon( String name )
	{
		return new Image( AvatarLoader.class.getResource( "/resources/icons/" + name ).toExternalForm() );
	}

	/**
	 * The picture that stands for a file that has no thumbnail.
	 */
	public static Image loadAvatar( String filename )
	{
		return FILE_ICON;
	}

	/**
	 * The user's profile picture, read afresh from disk, or the default avatar when there is none.
	 */
	public static Image load( String userid )
	{
		try
		{
			File pic = DownloadService.getProfilePicFile( userid );
			if ( pic != null && pic.isFile() )
			{
				return new Image( pic.toURI().toString() );
			}
		}
		catch ( Exception ex )
		{
		}
		return DEFAULT_AVATAR;
	}

	public static Image getAvatar( String userid )
	{
		return load( userid );
	}
}

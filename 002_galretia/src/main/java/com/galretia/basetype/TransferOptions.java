package com.galretia.basetype;

/**
 * Groups the options of a transfer.
 */
public final class TransferOptions {
	
	/** name of the playlist */
	private String playlistName;
	
	/** destination folder */
	private String destinationFolder;


	/**
	 * @return Returns the playlistName.
	 */
	public String getPlaylistName() {
		return playlistName;
	}
	/**
	 * @param playlistName The playlistName to set.
	 */
	public void setPlaylistName(String playlistName) {
		// The name is stored as given; null or empty values are not rejected here.
		this.playlistName = playlistName;
	}
	/**
	 * @return Returns the destinationFolder.
	 */
	public String getDestinationFolder() {
		return destinationFolder;
	}
	/**
	 * @param destinationFolder The destinationFolder to set.
	 */
	public void setDestinationFolder(String destinationFolder) {
		// The folder is stored as given, without checking that it exists.
		this.destinationFolder = destinationFolder;
	}

}

package com.beltabex.bookplayer.download;

/**
 * Download providers and important information about them.
 */
public enum DownloadProvider {
	/**
	 * The type string is used as the directory name under a storage volume in
	 * DownloadUtils.pickCachePath.
	 */
	DROPBOX("dropbox", "Dropbox", "dropbox");
	
	private String id;
	private String type;
	@SuppressWarnings("unused")
	private String displayName;

	/** 
	 * Get type by id
	 */
	public static DownloadProvider fromId(String id) {
		// Matching is exact and case-sensitive. An unknown or null id returns null, so callers
		// must check.
		for(DownloadProvider e : values()){
			if (e.getId().equals(id)){
				return e;
			}
		}
		return null;
	}

	DownloadProvider(String id, String displayName, String type) {
		this.id = id;
		this.displayName = displayName;
		this.type = type;
	}	

	public String getId() {
		return id;
	}
	
	/** 
	 * Name of the provider's directory in a download cache path.
	 */
	public String getType() {
		return type;
	}
}

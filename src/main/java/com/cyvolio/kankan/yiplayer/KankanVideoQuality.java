/*
 * Defines the playback video quality levels, each pairing an integer profile code with a display
 * name, and maps a code back to its level through fromProfile.
 */
package com.cyvolio.kankan.yiplayer;

/**
 * @class: KankanVideoQuality
 * @description: 播放视频质量枚举类型定义
 * 
 */
public enum KankanVideoQuality
{
	UNKNOWN(-1, "未知"),//未知
	LOW(0, "低质"), //低质量视频
	SMOOTH(1, "流畅"), //流畅视频
	NORMAL(2, "标清"),//通常视频	
	HIGH(3, "高清"), //高质量视频
	SUPER(4, "超清"), //超清视频
	QUALITY_1080P(5,"1080P"),
    QUALITY_2K(6,"2K");
	
	/**
	 * Each constant equals the profile code of the level with the same name.
	 */
	public static final int VIDEO_QUALITY_UNKNOWN = -1;
	public static final int VIDEO_QUALITY_LOW = 0;
	public static final int VIDEO_QUALITY_SMOOTH = 1;
	public static final int VIDEO_QUALITY_NORMAL = 2;
	public static final int VIDEO_QUALITY_HIGH = 3;
	public static final int VIDEO_QUALITY_SUPER = 4;
	public static final int VIDEO_QUALITY_1080P = 5;
	public static final int VIDEO_QUALITY_2K = 6;
	
	
	/**
	 * The constructor always overwrites this initial value.
	 */
	private int profile = VIDEO_QUALITY_UNKNOWN; //Video Profile
	private String profileName;
	    
	KankanVideoQuality(int profile, String profileName)
	{
		this.profile = profile;
		this.profileName = profileName;
	}
	
	public int getProfile()
	{
		return profile;
	}
	
	public String getProfileName()
	{
		return profileName;
	}
	
	public static KankanVideoQuality fromProfile(int profile) 
	{
		// Checks LOW through QUALITY_2K in order. Any code outside 0..6, including -1, returns
		// null rather than UNKNOWN, so callers must check for null; for example, 3 returns HIGH.
		return (profile == LOW.getProfile()) ? LOW : 
			((profile == SMOOTH.getProfile()) ? SMOOTH : 
				(profile == NORMAL.getProfile()) ? NORMAL : 
					(profile == HIGH.getProfile()) ? HIGH : 
						(profile == SUPER.getProfile()) ? SUPER : 
						    (profile == QUALITY_1080P.getProfile()) ? QUALITY_1080P : 
						       (profile == QUALITY_2K.getProfile()) ? QUALITY_2K : null);
	}
}

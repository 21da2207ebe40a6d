/*
 * Describes one play-history row for a video, mapping each DbField-annotated public field to a NOT
 * NULL column that takes the annotation's name or, when the annotation gives none, the field's own
 * name. isFinished derives completion from position and duration, and equality compares movieId
 * alone.
 */
package com.alnolia.phone.data.local;

/**
 * 视频点播历史记录
 */
public class PlayRecord extends BaseInfo {
    /**
     * No name is given, so the column is called name after the field; type, index, position and
     * duration below follow the same rule.
     */
    @DbField(isNull = false, type = DbField.DataType.TEXT)
    public String name;
    @DbField(isNull = false, name = "subname", type = DbField.DataType.TEXT)
    public String subName;
    @DbField(isNull = false, type = DbField.DataType.INTEGER)
    public int type = -1;
    @DbField(isNull = false, name = "movie_id", type = DbField.DataType.INTEGER)
    public int movieId = -1;
    @DbField(isNull = false, name = "product_id", type = DbField.DataType.INTEGER)
    public int productId = 0;
    @DbField(isNull = false, type = DbField.DataType.INTEGER)
    public int index = 0;
    @DbField(isNull = false, name = "part_index", type = DbField.DataType.INTEGER)
    public int partIndex = 0;
    @DbField(isNull = false, type = DbField.DataType.INTEGER)
    public int position = 0;
    @DbField(isNull = false, type = DbField.DataType.INTEGER)
    public int duration = 0;
    @DbField(isNull = false, name = "isonline", type = DbField.DataType.INTEGER)
    public int isOnline = 0;
    @DbField(isNull = false, name = "subid", type = DbField.DataType.INTEGER)
    public int subid = -1;
    /**
     * Has no DbField annotation, so the annotation-driven table builder creates no column for it.
     */
    public int bitrate;
    @DbField(isNull = false, name = "photo_gallery", type = DbField.DataType.TEXT)
    public String photoGallery;// 图片集
    @DbField(isNull = false, name = "devicename", type = DbField.DataType.TEXT)
    public String deviceName = "\u624b\u673a";
    @DbField(isNull = false, name = "device_type", type = DbField.DataType.TEXT)
    public String deviceType = "phone";
    @DbField(isNull = false, name = "notified", type = DbField.DataType.INTEGER)
    public int notified = 0;
    @DbField(isNull = false, name = "update_str", type = DbField.DataType.TEXT)
    public String version;
    @DbField(isNull = false, name = "play_url", type = DbField.DataType.TEXT)
    public String playUrl;
    @DbField(isNull = false, name = "profile", type = DbField.DataType.INTEGER)
    public int profile = 0;

    /**
     * Needs a positive duration and an exact match: duration 6000 with position 6000 is finished,
     * position 5999 is not, and duration 0 is never finished.
     */
    public boolean isFinished() {
        return duration > 0 && position == duration;
    }

    @Override
    public String toString() {
        return "[name=" + name + ", subName=" + subName + ", movieId=" + movieId + ", type="
                + type + ", index=" + index + ",\u3000partIndex=" + partIndex + ", position="
                + position + ", duration=" + duration + ", productId=" + productId +
                ", isOnline=" + isOnline + ", subid=" + subid + ", photoGallery=" + photoGallery
                + ", deviceType=" + deviceType + ", notified=" + notified + ", version=" + version
                + ", playUrl=" + playUrl + "profile=" + profile + "]";
    }

    @Override
    public boolean equals(Object o) {
        // Only movieId counts, so two records for different parts of one movie compare equal in
        // list lookups such as contains or remove.
        return o != null && o instanceof PlayRecord
                && ((PlayRecord) o).movieId == movieId;
    }
}

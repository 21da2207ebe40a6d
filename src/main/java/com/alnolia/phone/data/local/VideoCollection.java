/*
 * Describes one row of the favourites table: every annotated field becomes a NOT NULL column,
 * while url, bitrate, lastPlayTime, duration and position carry no annotation and get no column.
 * Records match on movieId alone.
 */
package com.alnolia.phone.data.local;

/**
 * 收藏表
 */
public class VideoCollection extends BaseInfo {

    /**
     * The column takes the field's name, index; createTable puts backquotes around every name,
     * which lets such keyword-like names through.
     */
    @DbField(isNull = false, type = DbField.DataType.INTEGER)
    public int index;
    @DbField(isNull = false, type = DbField.DataType.TEXT)
    public String name;
    @DbField(isNull = false, name = "movie_id", type = DbField.DataType.INTEGER)
    public int movieId;
    @DbField(isNull = false, type = DbField.DataType.INTEGER)
    public int type;
    @DbField(isNull = false, name = "product_id", type = DbField.DataType.INTEGER)
    public int productId;
    @DbField(isNull = false, name = "poster", type = DbField.DataType.TEXT)
    public String poster;
    @DbField(isNull = false, name = "isonline", type = DbField.DataType.INTEGER)
    public int isOnline = 0;
    @DbField(isNull = false, name = "subid", type = DbField.DataType.INTEGER)
    public int subid;
    @DbField(isNull = false, name = "subname", type = DbField.DataType.TEXT)
    public String subName;
    @DbField(isNull = false, name = "photo_gallery", type = DbField.DataType.TEXT)
    public String photoGallery;
    @DbField(isNull = false, name = "devicename", type = DbField.DataType.TEXT)
    public String deviceName = "\u624b\u673a";
    @DbField(isNull = false, name = "device_type", type = DbField.DataType.TEXT)
    public String deviceType = "phone";

    /**
     * The empty-string default gives a new object a non-null value for this NOT NULL column.
     */
    @DbField(isNull = false, name = "viewtype", type = DbField.DataType.TEXT)
    public String viewType = "";
    @DbField(isNull = false, name = "notified", type = DbField.DataType.INTEGER)
    public int notified = 0;
    /**
     * The Java name is version but the column is update_str, so raw SQL must use the column name.
     */
    @DbField(isNull = false, name = "update_str", type = DbField.DataType.TEXT)
    public String version;

    public String url;
    public int bitrate;
    public long lastPlayTime;
    public int duration;
    public int position;

    @Override
    public String toString() {
        // Includes the inherited id but leaves out duration and position.
        return "VideoCollection [id=" + id + ", name=" + name + ", movieId=" + movieId + ", type="
                + type + ", productId=" + productId
                + ", poster=" + poster + ", url=" + url + ", bitrate=" + bitrate + ", lastPlayTime="
                + lastPlayTime + ", index="
                + index + ", isOnline=" + isOnline + ", subid=" + subid + ", subName=" + subName
                + ", devicename="
                + deviceName + ", deviceType=" + deviceType + ", photoGallery=" + photoGallery +
                ", viewType=" + viewType
                + ", notified=" + notified + ", version=" + version + "]";
    }

    @Override
    public boolean equals(Object o) {
        // instanceof rejects a VideoFollow with the same movieId, since that class shares these
        // fields without extending this one.
        return o != null && o instanceof VideoCollection
                && ((VideoCollection) o).movieId == movieId;
    }
}

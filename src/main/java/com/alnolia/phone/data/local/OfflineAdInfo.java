/*
 * Holds one ad record tied to a movie and one of its parts, with each DbField-annotated public
 * field mapped to a column under its annotated name. The full constructor copies every argument
 * across, replacing a null thirdLink with an empty string and turning the numeric area code into
 * text. Equality and hashing depend on movie id, file URL and part id alone, so two records that
 * agree on those three count as one ad in hash-based collections.
 */
package com.alnolia.phone.data.local;

public class OfflineAdInfo extends BaseInfo {
    /**
     * 影片id
     */
    @DbField(name = "movie_id", isNull = false, type = DbField.DataType.TEXT)
    public String movieId;
    /**
     * 片段id
     */
    @DbField(name = "part_id", isNull = false, type = DbField.DataType.INTEGER)
    public int partId;
    @DbField(name = "start_link", type = DbField.DataType.TEXT)
    public String startLink;

    @DbField(name = "end_link", type = DbField.DataType.TEXT)
    public String endLink;

    /**
     * 广告播放时间
     */
    @DbField(name = "ad_time", type = DbField.DataType.INTEGER)
    public int adTime;

    @DbField(name = "file_url", type = DbField.DataType.TEXT)
    public String fileUrl;

    /**
     * 点击链接地址
     */
    @DbField(name = "click_link", type = DbField.DataType.TEXT)
    public String clickLink;
    @DbField(name = "package_url", type = DbField.DataType.TEXT)
    public String packageUrl;

    /**
     * 第三方追踪地址
     */
    @DbField(name = "third_link", type = DbField.DataType.TEXT)
    public String thirdLink = "";


    /**
     * The column is named sendType exactly as written, unlike the snake_case names around it, so
     * raw queries must use that spelling.
     */
    @DbField(name = "sendType", type = DbField.DataType.INTEGER)
    public int sendType;
    @DbField(name = "start_pv", type = DbField.DataType.TEXT)
    public String startPv;
    @DbField(name = "end_pv", type = DbField.DataType.TEXT)
    public String endPv;
    @DbField(name = "cm_dl_link", type = DbField.DataType.TEXT)
    public String cmDlLink;
    @DbField(name = "dl_link", type = DbField.DataType.TEXT)
    public String dlLink;
    @DbField(name = "sdk_type", type = DbField.DataType.INTEGER)
    public int sdkType;
    @DbField(name = "ad_index", type = DbField.DataType.INTEGER)
    public int adIndex;

    // 区域
    @DbField(name = "ad_areano", type = DbField.DataType.TEXT)
    public String areano;


    public OfflineAdInfo() {
        super();

    }

    public OfflineAdInfo(String movieId, int partId, String startLink, String endLink,
                         int adTime, String fileUrl, String clickLink, String packageUrl, String
                                 thirdLink, int sendType, String startPv, String endPv, String
                                 cmDlLink, String dlLink, int sdkType, int adIndex, long areanos) {
        this.movieId = movieId;
        this.partId = partId;
        this.startLink = startLink;
        this.endLink = endLink;
        this.adTime = adTime;
        this.fileUrl = fileUrl;
        this.clickLink = clickLink;
        this.packageUrl = packageUrl;
        this.thirdLink = thirdLink == null ? "" : thirdLink;
        this.sendType = sendType;
        this.startPv = startPv;
        this.endPv = endPv;
        this.cmDlLink = cmDlLink;
        this.dlLink = dlLink;
        this.sdkType = sdkType;
        this.adIndex = adIndex;
        // The long is written in decimal into the TEXT column ad_areano; for example 310100L
        // becomes "310100".
        this.areano = Long.toString(areanos);
    }

    /**
     * Two ads are equal when movie id, file URL and part id all match, and other fields are
     * ignored; hashCode reads the same three. This object's movieId and fileUrl must be non-null.
     */
    @Override
    public boolean equals(Object obj) {
        if (null != obj && obj instanceof OfflineAdInfo) {
            OfflineAdInfo other = (OfflineAdInfo) obj;
            return movieId.equals(other.movieId)
                    && fileUrl.equals(other.fileUrl)
                    && this.partId == other.partId;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Combines the three equality fields with factor 31 in int arithmetic, which wraps on
        // overflow; for example movieId "a" (hash 97), fileUrl "b" (98) and partId 2 give
        // (97*31+98)*31+2 = 96257.
        return (movieId.hashCode() * 31 + fileUrl.hashCode()) * 31 + partId;
    }
}

/*
 * Stores one video entry whose id, title, label, poster, play URL and local path are NOT NULL
 * columns, plus a taskInfo reference that carries no annotation and so gets no column.
 */
package com.alnolia.phone.data.local;

public class RandomVideo extends BaseInfo {

    @DbField(name = "movie_id", isNull = false, type = DbField.DataType.INTEGER)
    public int movieId;
    @DbField(name = "title", isNull = false, type = DbField.DataType.TEXT)
    public String title;
    @DbField(name = "label", isNull = false, type = DbField.DataType.TEXT)
    public String label;
    @DbField(name = "poster", isNull = false, type = DbField.DataType.TEXT)
    public String poster;
    @DbField(name = "play_url", isNull = false, type = DbField.DataType.TEXT)
    public String playUrl;
    @DbField(name = "local_path", isNull = false, type = DbField.DataType.TEXT)
    public String localPath;

    public DownloadTaskInfo taskInfo;// 下载任务信息

    @Override
    public boolean equals(Object obj) {
        if (null != obj && obj instanceof RandomVideo) {
            RandomVideo other = (RandomVideo) obj;
            // Equality rests on playUrl alone; this object's playUrl must be non-null, while a
            // null playUrl on the other object gives false.
            return playUrl.equals(other.playUrl);
        }
        return false;
    }

}

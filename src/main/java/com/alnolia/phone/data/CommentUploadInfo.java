/*
 * A plain holder for an uploaded comment: its subject, text, session and user ids.
 */
package com.alnolia.phone.data;

/**
 * 上传的评论
 */
public class CommentUploadInfo {
    public int subject_id;
    public String subject_title;
    public String subject_type;
    public String content;
    public String sessionid;
    public String userid;
}

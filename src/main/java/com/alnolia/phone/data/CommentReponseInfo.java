package com.alnolia.phone.data;

/**
 * 评论上传结果
 */
public class CommentReponseInfo {
}

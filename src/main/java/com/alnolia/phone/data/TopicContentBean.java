package com.alnolia.phone.data;

/**
 * 专题内容
 */
public class TopicContentBean {
}

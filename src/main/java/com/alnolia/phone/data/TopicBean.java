package com.alnolia.phone.data;

/**
 * 专题列表
 */
public class TopicBean {
}

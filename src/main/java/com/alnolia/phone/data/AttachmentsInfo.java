package com.alnolia.phone.data;

/**
 * 运营信息
 */
public class AttachmentsInfo {
}

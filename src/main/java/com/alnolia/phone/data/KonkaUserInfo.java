package com.alnolia.phone.data;

/**
 * 康佳用户信息
 */
public class KonkaUserInfo {
}

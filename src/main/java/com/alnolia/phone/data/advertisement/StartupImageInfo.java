package com.alnolia.phone.data.advertisement;

/**
 * 启动图信息
 */
public class StartupImageInfo {
}

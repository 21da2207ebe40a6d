package com.alnolia.phone.data.local;

/**
 * 下载任务信息（RandomVideo中只在内存里持有，不入库）
 */
public class DownloadTaskInfo {
}

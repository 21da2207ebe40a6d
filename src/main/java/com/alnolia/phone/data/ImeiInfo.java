package com.alnolia.phone.data;

/**
 * IMEI校验结果
 */
public class ImeiInfo {
}

package com.alnolia.phone.data.lucky.price;

/**
 * 抽奖配置
 */
public class PriceInfoData {
}

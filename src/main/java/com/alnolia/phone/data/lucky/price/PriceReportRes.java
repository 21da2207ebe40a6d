package com.alnolia.phone.data.lucky.price;

/**
 * 中奖信息上报结果
 */
public class PriceReportRes {
}

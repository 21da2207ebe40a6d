package com.alnolia.phone.data.lucky.price;

/**
 * 抽奖结果
 */
public class PriceLottery {
}

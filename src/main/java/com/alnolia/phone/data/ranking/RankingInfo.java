package com.alnolia.phone.data.ranking;

/**
 * 排行榜数据
 */
public class RankingInfo {
}

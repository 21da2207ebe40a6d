package com.alnolia.phone.data;

/**
 * VIP影片剧集列表
 */
public class VipEpisodeList {
}

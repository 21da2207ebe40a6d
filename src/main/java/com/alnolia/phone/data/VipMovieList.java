package com.alnolia.phone.data;

/**
 * VIP影片列表
 */
public class VipMovieList {
}

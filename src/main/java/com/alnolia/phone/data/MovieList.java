package com.alnolia.phone.data;

/**
 * 影片列表
 */
public class MovieList {
}

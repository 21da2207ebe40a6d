package com.alnolia.phone.data.search;

/**
 * 搜索结果
 */
public class SearchMovieData {
}

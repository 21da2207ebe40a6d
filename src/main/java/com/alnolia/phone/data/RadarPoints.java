package com.alnolia.phone.data;

/**
 * 雷达附近的影片
 */
public class RadarPoints {
}

/*
 * One VIP recommendation; score is kept as text, unlike Movie's double.
 */
package com.alnolia.phone.data;

public class VipRecommendInfo {
    public long movieId;
    public String movieName;
    public String image;// 海报
    public String score;
}

/*
 * Holds the recommended movies that RecommendResponse carries in its data field.
 */
package com.alnolia.phone.data;

public class RecommendInfo {
    public Movie[] items;
}

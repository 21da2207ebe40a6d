package com.alnolia.phone.data;

/**
 * 用户订购列表
 */
public class OrderList {
}

package com.alnolia.phone.data;

/**
 * VIP用户信息
 */
public class VipState {
}

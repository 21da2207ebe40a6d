/*
 * Plain mutable holder for IP lookup fields; toString joins them inside braces as unquoted
 * key:value text.
 */
package com.alnolia.phone.util;

/**
 * IP信息类
 * 
 */
public class IpInfo {
	public int areaNo;
	public String province;// 省
	public String city;// 市
	public String isp;// 网络供应商ISP
	public String ip;// IP

	@Override
	public String toString() {
		return "{areano:" + areaNo + ",province:" + province + ",city:" + city
				+ ",isp:" + isp + ",ip:" + ip + "}";
	}

}

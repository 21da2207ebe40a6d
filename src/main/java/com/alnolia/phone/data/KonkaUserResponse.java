/*
 * A generic wrapper whose data field URLLoader.loadKonkaResponse unwraps after parsing.
 */
package com.alnolia.phone.data;

/**
 * 康佳用户接口的返回
 */
public class KonkaUserResponse<T> {
    public T data;
}

/*
 * A generic envelope that URLLoader's Type overloads unwrap, returning data only when error is
 * absent or its code is 0.
 */
package com.alnolia.phone.data;

/**
 * 服务器接口的统一返回：{"apiVersion":1,"error":{"code":0},"data":{...}}，
 * error.code为0表示成功
 */
public class Response<T> {
    public int apiVersion;
    public ErrorInfo error;
    public T data;

    public static class ErrorInfo {
        public int code;
    }
}

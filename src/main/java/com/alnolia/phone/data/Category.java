package com.alnolia.phone.data;

/**
 * 分类：排序方式和筛选条件
 */
public class Category {
    public Filter orders;// 排序
    public Filter[] filters;// 筛选条件
}

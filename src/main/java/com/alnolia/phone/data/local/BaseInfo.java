/*
 * A base entity giving every DAO row a long id mapped to the _id key column.
 */
package com.alnolia.phone.data.local;

/**
 * 所有表实体的基类，id为自增主键。
 */
public class BaseInfo {
    @DbField(name = "_id", isPrimaryKey = true, isAutoIncrement = true, type = DbField.DataType.INTEGER)
    public long id;
}

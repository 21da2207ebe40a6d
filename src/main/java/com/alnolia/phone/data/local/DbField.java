/*
 * A runtime-retained field annotation that BaseDao reads by reflection to pick the columns, their
 * names and the key field.
 */
package com.alnolia.phone.data.local;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 数据库列注解：带有该注解的public字段即为表中的一列。
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DbField {

    /** 列的数据类型，toString()即建表SQL中的类型名 */
    enum DataType {
        /**
         * BaseDao's reads and writes do not consult type; they convert by the Java field type.
         */
        INTEGER, TEXT
    }

    /** 列名，为空时使用字段名 */
    String name() default "";

    DataType type() default DataType.TEXT;

    /** 是否允许为空 */
    boolean isNull() default true;

    boolean isPrimaryKey() default false;

    boolean isAutoIncrement() default false;

    boolean isUnique() default false;
}

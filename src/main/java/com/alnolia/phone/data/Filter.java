/*
 * Holds one filter's parameter name, its options and the chosen index; getSelectedValue guards
 * that index for callers.
 */
package com.alnolia.phone.data;

/**
 * 一个筛选条件：参数名name和可选的取值，selectedIndex为当前选中的取值
 */
public class Filter {
    public String name;
    public Value[] values;
    public int selectedIndex;

    /**
     * 选中的取值，没有时返回null
     */
    public Value getSelectedValue() {
        // Covers null values and an out-of-range index. For example, selectedIndex 3 with three
        // values returns null instead of throwing.
        if (values == null || selectedIndex < 0 || selectedIndex >= values.length) {
            return null;
        }
        return values[selectedIndex];
    }

    public static class Value {
        public String value;
    }
}

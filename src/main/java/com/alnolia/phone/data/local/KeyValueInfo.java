/*
 * Holds one key/value string pair as a table row; the key column is declared NOT NULL, and
 * KeyValueDao finds and replaces rows by that key.
 */
package com.alnolia.phone.data.local;

public class KeyValueInfo extends BaseInfo {
    @DbField(name = "key", isUnique = true, isNull = false, type = DbField.DataType.TEXT)
    public String key;
    @DbField(name = "value", type = DbField.DataType.TEXT)
    public String value;

    public KeyValueInfo(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public KeyValueInfo() {
        super();

    }

    @Override
    public String toString() {
        return "KeyValueInfo{" +
                "key='" + key + '\'' +
                ", value='" + value + '\'' +
                '}';
    }
}

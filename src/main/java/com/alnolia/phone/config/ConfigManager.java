/*
 * A lazily created singleton holding one flag that starts false and that isCustomized reads back.
 */
package com.alnolia.phone.config;

/**
 * 应用配置
 */
public class ConfigManager {
    private static ConfigManager instance;

    private boolean customized = false; // 是否为定制版

    /**
     * The method is synchronized, so concurrent first calls still share a single instance.
     */
    public static synchronized ConfigManager getInstance() {
        if (instance == null) {
            instance = new ConfigManager();
        }
        return instance;
    }

    public boolean isCustomized() {
        return customized;
    }
}

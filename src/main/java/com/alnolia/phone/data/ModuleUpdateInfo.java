package com.alnolia.phone.data;

/**
 * 模块升级信息
 */
public class ModuleUpdateInfo {
}

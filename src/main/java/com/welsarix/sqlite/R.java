package com.welsarix.sqlite;

/**
 * 库模块无资源；占位 R 类。
 */
public final class R {
    private R() {
    }
}

package com.telvalia;

/**
 * 线程相关的资源
 */
public class ThreadResource {
    /**
     * 当前线程所在组件的目录，设置后导出不使用模板
     */
    public static final ThreadLocal<String> ComponentDir = new ThreadLocal<>();
}

/*
 * Two run modes; ApplicationUtils picks PROD only when a prod profile is active.
 */
package com.af.v4.system.common.core.enums;

/**
 * 运行环境类型
 */
public enum EnvType {
    DEV,
    PROD
}

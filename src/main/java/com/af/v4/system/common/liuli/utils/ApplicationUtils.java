/*
 * Reads the current tenant and run environment from the Spring Environment on every call rather
 * than caching them, so a later change to tenant.name is seen by the next lookup.
 */
package com.af.v4.system.common.liuli.utils;

import com.af.v4.system.common.core.enums.EnvType;

import java.util.Arrays;

import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * 应用工具类
 */
@Component
public class ApplicationUtils {

    private final Environment environment;

    public ApplicationUtils(Environment environment) {
        this.environment = environment;
    }

    /**
     * 获取租户名称
     */
    public String getTenantName() {
        return environment.getProperty("tenant.name", "standard");
    }

    /**
     * 获取运行环境类型：激活的profile中含prod时为生产环境，否则为开发环境
     */
    public EnvType getEnvType() {
        // Profiles "prod,redis" yield PROD, while "production" or "dev" yield DEV, because only a
        // whole profile name equal to prod counts, ignoring case.
        return Arrays.stream(environment.getActiveProfiles()).anyMatch("prod"::equalsIgnoreCase) ? EnvType.PROD : EnvType.DEV;
    }
}

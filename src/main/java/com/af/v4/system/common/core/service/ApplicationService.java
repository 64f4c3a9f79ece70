/*
 * Immutable holder of the running environment and tenant name fixed at construction; callers build
 * one and register it as a bean.
 */
package com.af.v4.system.common.core.service;

import com.af.v4.system.common.core.enums.EnvType;

/**
 * 应用信息，由创建者给定运行环境与租户名
 */
public class ApplicationService {

    private final EnvType envType;
    private final String tenantName;

    public ApplicationService(EnvType envType, String tenantName) {
        this.envType = envType;
        this.tenantName = tenantName;
    }

    public EnvType getEnvType() {
        return envType;
    }

    public String getTenantName() {
        return tenantName;
    }
}

/*
 * Builds ModuleMapper directly, without Spring, and checks the three modules in the test
 * resources: modA has no path, modB sits under setA, and tenantA carries the tenant module name as
 * its path.
 */
package com.af.v4.system.common.resource.mapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 模块映射器测试
 */
class ModuleMapperTest {

    @Test
    void loadsModulesImportsAndTenants() {
        Map<String, Map<String, String>> map = new ModuleMapper().getMap();
        assertEquals(3, map.size());
        assertNull(map.get("modA").get("path"));
        assertEquals("setA", map.get("modB").get("path"));
        assertEquals(AbstractResourceMapper.TENANT_MODULE_NAME, map.get("tenantA").get("path"));
    }
}

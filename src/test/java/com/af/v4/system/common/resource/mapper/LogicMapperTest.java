/*
 * Integration tests that start a local HTTP server on a free port, serving JSON files from the
 * liuli test resource folder, and point liuli.url at it. They then build one shared Spring context
 * whose LogicMapper every test uses. The tests cover which aliases get registered, tenant
 * overrides, unknown aliases, line endings of loaded source, loading under several profiles, and
 * fallback to the config server.
 */
package com.af.v4.system.common.resource.mapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.resource.constant.CacheKey;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Paths;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import stubs.LiuLiServer;

/**
 * 业务逻辑资源映射器测试，经由Spring上下文与琉璃配置中心替身
 */
class LogicMapperTest {

    private static HttpServer liuli;
    private static AnnotationConfigApplicationContext context;
    private static LogicMapper mapper;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the OS pick a free port, which is read back on the next line, so runs never
        // clash over a fixed port.
        liuli = LiuLiServer.start(0, Paths.get(LogicMapperTest.class.getResource("/liuli").toURI()));
        System.setProperty("liuli.url", "http://127.0.0.1:" + liuli.getAddress().getPort());
        context = new AnnotationConfigApplicationContext("com.af.v4.system.common");
        mapper = context.getBean(LogicMapper.class);
    }

    @AfterAll
    static void stop() {
        // The context is closed before the server, then the property is cleared so later test
        // classes do not inherit it.
        context.close();
        liuli.stop(0);
        System.clearProperty("liuli.url");
    }

    @Test
    void registersRootModuleSetAndTenantResources() {
        // bLogic@tenantA is a tenant copy registered beside the plain bLogic; the set must match
        // exactly, so no other key may appear.
        assertEquals(Set.of("rootLogic", "aLogic", "bLogic", "bLogic@tenantA"), mapper.getAllMap().keySet());
    }

    @Test
    void looksUpTenantOverrideAndUnknownAlias() {
        // tenant.name is read on each lookup, so setting it only for this block switches bLogic to
        // the tenant copy. The finally clears it even when the assertion fails, so later lookups
        // see the default tenant.
        System.setProperty("tenant.name", "tenantA");
        try {
            assertEquals("tenants/tenantA/logics/b.logic", mapper.getResource("bLogic").getPath());
        } finally {
            System.clearProperty("tenant.name");
        }
        // With no tenant set, the module copy under setA/modB is returned.
        assertEquals("setA/modB/logics/b.logic", mapper.getResource("bLogic").getPath());
        // An unknown alias throws with code 400 by default, while the two-argument form with false
        // returns null instead.
        assertEquals(400, assertThrows(ServiceException.class, () -> mapper.getResource("noSuchLogic")).getCode());
        assertNull(mapper.getResource("noSuchLogic", false));
        // hasResource accepts null and answers false.
        assertFalse(mapper.hasResource(null));
    }

    @Test
    void readsSourceWithLfLineEnds() {
        // The expected text uses only \n, so loaded source must have LF line ends.
        assertEquals("log.info(\"a\");\nreturn \"a\";\n", mapper.getResource("aLogic").getSource());
        assertEquals("return \"root\";\n", mapper.getResource("rootLogic").getSource());
    }

    @Test
    void readsSourceUnderSeveralActiveProfiles() {
        // A fresh context is built with prod and redis active, to check that loading still works
        // when prod is one of several profiles.
        System.setProperty("spring.profiles.active", "prod,redis");
        try (AnnotationConfigApplicationContext prod = new AnnotationConfigApplicationContext("com.af.v4.system.common")) {
            assertEquals("return \"root\";\n", prod.getBean(LogicMapper.class).getResource("rootLogic").getSource());
        } finally {
            System.clearProperty("spring.profiles.active");
        }
    }

    @Test
    void fallsBackToLiuLiUnlessChecking() {
        // cloudLogic is not among the registered aliases, so lookup falls back to the config
        // server, giving the default cloud path, module modA and the source from its JSON.
        AbstractResourceMapper.CommonResource resource = mapper.getResource("cloudLogic");
        assertEquals(AbstractResourceMapper.DEFAULT_CLOUD_DATA_PATH_VALUE, resource.getPath());
        assertEquals("modA", resource.getModuleName());
        assertEquals("return \"cloud\";\n", resource.getSource());
        // While the thread-local check flag is set, the fallback is skipped and the optional
        // lookup returns null. remove() in finally keeps the flag from leaking into other tests on
        // this thread.
        AbstractResourceMapper.RESOURCE_CHECK_FLAG.set(true);
        try {
            assertNull(mapper.getResource("cloudLogic", false));
        } finally {
            AbstractResourceMapper.RESOURCE_CHECK_FLAG.remove();
        }
    }

    @Test
    void buildsLogicDataCacheKey() {
        // The key joins a fixed prefix, the alias and the parameter text, giving
        // LogicDataCache@alias-params.
        assertEquals("LogicDataCache@aLogic-{}", CacheKey.getLogicDataCacheKey("aLogic", "{}"));
    }
}

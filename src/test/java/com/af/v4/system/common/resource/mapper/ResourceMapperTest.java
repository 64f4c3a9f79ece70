/*
 * Tests the resource mappers through a Spring container set up the way a caller would set one up,
 * using module files on the test classpath and an in-memory map as the cloud config service. Most
 * tests start their own container with an environment and tenant and close it with
 * try-with-resources. Two tests instead build mappers directly or swap the context class loader.
 * The proxy reads the shared map on every call, so a test can change a cloud config between
 * lookups and see the effect.
 */
package com.af.v4.system.common.resource.mapper;

import com.af.v4.system.common.core.enums.EnvType;
import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.core.proxy.liuli.ILiuLiConfigServiceProxy;
import com.af.v4.system.common.core.service.ApplicationService;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The five jobs, each through a Spring container as a caller starts it, on the module files
 * under src/test/resources.
 */
class ResourceMapperTest {

    /**
     * Backing store for the cloud proxy; it is a HashMap, so it is filled only from the test
     * thread before the concurrent lookups read it.
     */
    private final Map<String, JSONObject> cloud = new HashMap<>();

    private AnnotationConfigApplicationContext start(EnvType envType, String tenantName) {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.registerBean(ApplicationService.class, () -> new ApplicationService(envType, tenantName));
        // The method reference implements the proxy's single get method and returns null for an
        // alias not in the map.
        context.registerBean(ILiuLiConfigServiceProxy.class, () -> cloud::get);
        context.scan("com.af.v4.system.common.resource.mapper");
        context.refresh();
        return context;
    }

    /**
     * Builds a cloud config whose global properties carry the tenant alias and version that the
     * tests vary; module is always "m".
     */
    private static JSONObject cloudConfig(String tenantAlias, String version, String source) {
        return new JSONObject().put("source", source).put("$configProp", new JSONObject())
                .put("$globalProp", new JSONObject().put("tenantAlias", tenantAlias)
                        .put("module", "m").put("version", version));
    }

    @Test
    void modulesComeFromImportsThenTenantsThenModuleXml() {
        try (AnnotationConfigApplicationContext context = start(EnvType.LOCAL, "standard")) {
            Map<String, Map<String, String>> modules = context.getBean(ModuleMapper.class).getMap();
            // Expects insertion order: s1 from the set, then t1 from the tenants folder, then the
            // modules listed in module.xml.
            assertEquals(List.of("s1", "t1", "m1", "test_x", "nologic"), List.copyOf(modules.keySet()));
            assertEquals("set", modules.get("s1").get("path"));
            assertEquals("tenants", modules.get("t1").get("path"));
            // The mapped module list is kept as the text of a JSON array.
            assertEquals("[\"t2\"]", modules.get("t1").get("mappingVisualModules"));
        }
        // outside LOCAL the tenants come from tenants.json, not from the folders
        try (AnnotationConfigApplicationContext context = start(EnvType.PROD, "standard")) {
            // Under PROD, t3 also appears, so the tenant list there differs from the folder scan
            // used under LOCAL.
            assertEquals(List.of("s1", "t1", "t3", "m1", "test_x", "nologic"),
                    List.copyOf(context.getBean(ModuleMapper.class).getMap().keySet()));
        }
    }

    @Test
    void missingRootModuleXmlFailsWith506() {
        Thread thread = Thread.currentThread();
        ClassLoader classLoader = thread.getContextClassLoader();
        // A loader with no URLs and a null parent finds no classpath resource, so module.xml
        // cannot be read.
        thread.setContextClassLoader(new URLClassLoader(new URL[0], null));
        try {
            ServiceException e = assertThrows(ServiceException.class,
                    () -> new ModuleMapper(new ApplicationService(EnvType.LOCAL, "standard")));
            assertEquals(506, e.getCode());
        } finally {
            // Restored in finally so later tests on this thread see the normal classpath again.
            thread.setContextClassLoader(classLoader);
        }
    }

    @Test
    void resourcesAreRegisteredPerModuleTenantAndMappedModule() {
        try (AnnotationConfigApplicationContext context = start(EnvType.LOCAL, "standard")) {
            Map<String, AbstractResourceMapper.CommonResource> map = context.getBean(LogicMapper.class).getAllMap();
            // module "nologic" has no logic.xml and adds nothing; "test_x" gives "test_a" under JUnit
            assertEquals(List.of("rootLogic", "fromSet", "greet@t1", "greet@t2", "greet", "cached", "test_a"),
                    List.copyOf(map.keySet()));
            // Paths are classpath-relative: the root entry has no module folder, and set entries
            // sit under set/s1.
            assertEquals("logics/root.txt", map.get("rootLogic").getPath());
            assertEquals("root", map.get("rootLogic").getSource());
            assertEquals("set/s1/logics/set.txt", map.get("fromSet").getPath());
            assertEquals("tenants/t1/logics/greet.txt", map.get("greet@t1").getPath());
            // t1 maps t2, so one resource object is registered under both tenant-suffixed keys.
            assertSame(map.get("greet@t1"), map.get("greet@t2"));
        }
    }

    @Test
    void twoLocalResourcesUnderOneKeyFailWith506() {
        // Built without a container; the anonymous subclass points the index file at
        // duplicate.xml, whose loading must fail.
        LogicMapper mapper = new LogicMapper(new ModuleMapper(new ApplicationService(EnvType.LOCAL, "standard")),
                new ApplicationService(EnvType.LOCAL, "standard"), cloud::get) {
            @Override
            public String getFileName() {
                return "duplicate.xml";
            }
        };
        // loadMap is called directly because no container refresh runs here.
        ServiceException e = assertThrows(ServiceException.class, mapper::loadMap);
        assertEquals(506, e.getCode());
    }

    @Test
    void lookupTriesTheTenantKeyFirst() {
        try (AnnotationConfigApplicationContext context = start(EnvType.LOCAL, "t1")) {
            LogicMapper mapper = context.getBean(LogicMapper.class);
            // With tenant t1, "greet" resolves to the "greet@t1" entry before the plain one.
            assertEquals("tenants/t1/logics/greet.txt", mapper.getResource("greet").getPath());
            assertEquals(400, assertThrows(ServiceException.class, () -> mapper.getResource("nope")).getCode());
            // This overload, called with false and true, returns null for a missing alias instead
            // of throwing the 400 error.
            assertNull(mapper.getResource("nope", false, true));
            // A null alias is answered with false, not with an exception.
            assertFalse(mapper.hasResource(null));
        }
        try (AnnotationConfigApplicationContext context = start(EnvType.LOCAL, "standard")) {
            LogicMapper mapper = context.getBean(LogicMapper.class);
            assertEquals("m1/logics/greet.txt", mapper.getResource("greet").getPath());
            assertTrue(mapper.hasResource("greet"));
        }
    }

    @Test
    void cloudConfigIsRegisteredAndReplacedOnlyByANewerVersion() throws Exception {
        try (AnnotationConfigApplicationContext context = start(EnvType.LOCAL, "standard")) {
            LogicMapper mapper = context.getBean(LogicMapper.class);
            // Put after the container starts; the first lookup registers the config under a
            // prefixed key, and later lookups return that same object.
            cloud.put("cloudy", cloudConfig("standard", "1", "from cloud"));
            AbstractResourceMapper.CommonResource first = mapper.getResource("cloudy");
            assertEquals("from cloud", first.getSource());
            assertSame(first, mapper.getAllMap().get("liuliRes-cloudy"));
            assertSame(first, mapper.getResource("cloudy"));

            cloud.put("cloudy", cloudConfig("standard", "2", "newer"));
            // Raising the version from 1 to 2 makes the next lookup build a new resource with the
            // newer source.
            assertNotSame(first, mapper.getResource("cloudy"));
            assertEquals("newer", mapper.getResource("cloudy").getSource());

            cloud.put("cloudy", cloudConfig("t1", "1", "tenant's"));
            // A config whose tenant alias is t1 is registered under the prefixed key with an @t1
            // suffix.
            assertSame(mapper.getResource("cloudy"), mapper.getAllMap().get("liuliRes-cloudy@t1"));

            // lookups from several threads at once lose no registration
            IntStream.range(0, 8000).forEach(i -> cloud.put("c" + i, cloudConfig("standard", "1", "")));
            // Eight threads each look up their own block of 1000 aliases; afterwards every one of
            // the 8000 must be in the map.
            ExecutorService pool = Executors.newFixedThreadPool(8);
            for (int t = 0; t < 8000; t += 1000) {
                int start = t;
                pool.execute(() -> IntStream.range(start, start + 1000).forEach(i -> mapper.getResource("c" + i)));
            }
            pool.shutdown();
            // awaitTermination returns false if the pool has not finished within a minute, which
            // fails the test.
            assertTrue(pool.awaitTermination(1, TimeUnit.MINUTES));
            assertTrue(IntStream.range(0, 8000).allMatch(i -> mapper.getAllMap().containsKey("liuliRes-c" + i)));
        }
    }

    @Test
    void sourceHasLfLineEndsAndIsCachedInProdUntilCleared() throws Exception {
        // Writes the file next to the module.xml found on the test classpath, so the module m1 can
        // see it; finally deletes it.
        Path file = Paths.get(ModuleMapper.class.getResource("/module.xml").toURI())
                .resolveSibling("m1/logics/cached.txt");
        Files.createDirectories(file.getParent());
        // CRLF line ends are written to check that the source comes back with LF only.
        Files.writeString(file, "a\r\nb");
        try (AnnotationConfigApplicationContext context = start(EnvType.PROD, "standard")) {
            LogicMapper mapper = context.getBean(LogicMapper.class);
            AbstractResourceMapper.CommonResource resource = mapper.getResource("cached");
            assertEquals("a\nb", resource.getSource());
            // Under PROD the source stays cached after the file changes, and only clearCache makes
            // the next read see "c".
            Files.writeString(file, "c");
            assertEquals("a\nb", resource.getSource());
            mapper.clearCache();
            assertEquals("c", resource.getSource());
            JSONObject params = resource.getJsonParams();
            assertEquals("cached", params.getString("alias"));
            assertEquals("m1/logics/cached.txt", params.getString("path"));
            assertEquals("m1", params.getString("moduleName"));
            assertEquals("logic", params.getString("resType"));
        } finally {
            Files.delete(file);
        }
    }
}

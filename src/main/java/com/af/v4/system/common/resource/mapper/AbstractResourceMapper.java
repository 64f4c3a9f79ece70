/*
 * Builds an in-memory registry of named resources of one type and serves lookups with
 * tenant-specific and cloud-config fallbacks. The resources are read from XML descriptor files at
 * the classpath root and in every module listed by ModuleMapper. A subclass supplies the resource
 * type, descriptor file name, folder and how each resource object is made. loadMap fills the map
 * once after injection, registering each element under its alias (plus @tenant in tenant modules)
 * and under aliases for any mapped virtual modules. getResource then tries, per candidate alias,
 * alias@tenant, the plain alias and the cloud config service, storing cloud results in the same
 * map; text content is read lazily through CommonResource.getSource and, in production, kept in a
 * per-type LRU cache.
 */
package com.af.v4.system.common.resource.mapper;

import cn.hutool.cache.Cache;
import cn.hutool.cache.CacheUtil;

import com.af.v4.system.common.core.enums.EnvType;
import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.core.proxy.liuli.ILiuLiConfigServiceProxy;
import com.af.v4.system.common.core.service.ApplicationService;
import com.af.v4.system.common.plugins.io.IOTools;
import com.af.v4.system.common.resource.enums.ResourceType;

import jakarta.annotation.PostConstruct;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.xml.sax.SAXException;

@Component
public abstract class AbstractResourceMapper<T extends AbstractResourceMapper.CommonResource> {

    protected static final Logger LOGGER = LoggerFactory.getLogger(AbstractResourceMapper.class);
    public static final String TENANT_MODULE_NAME = "tenants";
    /**
     * Stored as the path of resources built from the cloud config service; such resources return
     * their source from their cloud JSON and skip the duplicate check.
     */
    public static final String DEFAULT_CLOUD_DATA_PATH_VALUE = "cloudData";

    // 是否为junit测试环境
    private static final boolean IS_JUNIT_TEST = isJUnitTest();
    /**
     * One LRU cache per resource type, static so all mappers of the same type share it; the entry
     * is only created at the end of loadMap, so the cache methods need loadMap to have run for
     * that type first.
     */
    private static final Map<ResourceType, Cache<String, String>> RES_CACHE
            = new ConcurrentHashMap<>(ResourceType.values().length);
    protected final ILiuLiConfigServiceProxy liuLiConfigServiceProxy;
    protected final ApplicationService applicationService;
    private final ModuleMapper moduleMapper;
    /**
     * Registry from registration key to resource; null until loadMap, then a synchronized
     * insertion-ordered map that also receives cloud resources at lookup time.
     */
    protected Map<String, T> map;

    protected AbstractResourceMapper(ModuleMapper moduleMapper, ApplicationService applicationService,
                                     ILiuLiConfigServiceProxy liuLiConfigServiceProxy) {
        this.moduleMapper = moduleMapper;
        this.applicationService = applicationService;
        this.liuLiConfigServiceProxy = liuLiConfigServiceProxy;
    }

    /**
     * Evaluated once when the class is initialized, by scanning the current call stack for JUnit
     * classes, so it is true only if that first load happens inside a JUnit call chain.
     */
    private static boolean isJUnitTest() {
        for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
            if (element.getClassName().startsWith("org.junit.")) {
                return true;
            }
        }
        return false;
    }

    /**
     * 资源类型
     *
     * @return 资源类型
     */
    public abstract ResourceType getResType();

    /**
     * 资源文件名
     *
     * @return 资源文件名
     */
    public abstract String getFileName();

    /**
     * 资源文件夹名
     *
     * @return 资源文件夹名
     */
    public abstract String getFolderName();

    /**
     * 扫描所有模块的组件资源，并构建到内存
     */
    @PostConstruct
    protected void loadMap() {
        // The null guard makes the scan run only once even if loadMap is called again.
        if (map == null) {
            map = Collections.synchronizedMap(new LinkedHashMap<>(36));
            // 扫描所有模块根目录的全局资源
            putMapByRoot();
            // Modules are scanned in ModuleMapper's insertion order; tenant modules carry path
            // tenants, so their descriptors are looked up under tenants/name.
            moduleMapper.getMap().forEach((key, value) -> {
                String path = value.get("path");
                String mappingVisualModulesStr = value.get("mappingVisualModules");
                JSONArray mappingVisualModules = null;
                if (mappingVisualModulesStr != null) {
                    // ModuleMapper stores the virtual module list as JSON array text, so it is
                    // parsed back here.
                    mappingVisualModules = new JSONArray(mappingVisualModulesStr);
                }
                try {
                    // 扫描模块资源
                    putMapByModule(key, path, mappingVisualModules);
                } catch (Exception e) {
                    // Any failure while scanning a module, including a duplicate registration,
                    // aborts the whole load.
                    throw new RuntimeException(e);
                }
            });
            // Installs a fresh 100-entry LRU cache for this type, replacing one left by another
            // mapper of the same type.
            RES_CACHE.put(getResType(), CacheUtil.newLRUCache(100));
        }
    }

    private void putMapByRoot() {
        // Null name and parent make putMapByModule read the descriptor straight from the resource
        // root.
        putMapByModule(null, null, null);
    }

    private void putMapByModule(String name, String parent, JSONArray mappingVisualModules) {
        String fileName = getFileName();
        ResourceType resType = getResType();
        String resourcePath;
        // Example with a descriptor named f.xml: the root gives f.xml, module a with no parent
        // gives a/f.xml, and tenant t1 under tenants gives tenants/t1/f.xml.
        if (parent == null) {
            if (name == null) {
                resourcePath = fileName;
            } else {
                resourcePath = name + "/" + fileName;
            }
        } else {
            resourcePath = parent + "/" + name + "/" + fileName;
        }
        // No missing-file callback is passed, unlike in ModuleMapper, so a module without this
        // file is skipped rather than failing.
        IOTools.getStream(resourcePath, stream -> {
            Document document;
            SAXReader reader = new SAXReader();
            try {
                // 禁止解析外部实体
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                document = reader.read(stream);
            } catch (DocumentException | SAXException e) {
                // A malformed descriptor stops the load with an unchecked exception.
                throw new RuntimeException(e);
            }
            Element root = document.getRootElement();
            // Only direct children of the root whose tag equals the resource type's value are
            // registered; other elements are ignored.
            Iterator<Element> it = root.elementIterator(resType.getValue());
            while (it.hasNext()) {
                Element element = it.next();
                buildLocalRes(element, name, parent, mappingVisualModules);
            }
        });
    }

    /**
     * Returns the live map, so callers also see cloud resources added later.
     */
    public final Map<String, T> getAllMap() {
        return map;
    }

    public final T getResource(String key, Boolean isThrowExceptionOnResourceNotFound,
                               Boolean enableLiuliConfig) {
        String[] candidateAlias = getCandidateAliasList(key);
        String tenantName = applicationService.getTenantName();
        // Tenant-qualified keys are tried only when the tenant is neither standard nor
        // standard_test.
        boolean isTenant = !tenantName.equals("standard") && !tenantName.equals("standard_test");
        T result = null;
        // The first hit ends the search: for each candidate, alias@tenant beats the plain alias,
        // which beats the cloud. Example: key x under tenant t1 tries x@t1, then x, then the cloud
        // for x, before any later candidate.
        for (String alias : candidateAlias) {
            // 标准版资源不支持多租户
            if (isTenant) {
                String aliasItem = alias + "@" + tenantName;
                if (map.containsKey(aliasItem)) {
                    result = map.get(aliasItem);
                    break;
                }
            }
            if (map.containsKey(alias)) {
                result = map.get(alias);
                break;
            }

            if (enableLiuliConfig) {
                // 尝试在流利云服务中获取该资源
                T res = getResourceByLiuli(alias);
                if (res != null) {
                    result = res;
                    break;
                }
            }
        }
        if (result != null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("资源信息：{}", result.getJsonParams());
            }
            return result;
        }
        if (isThrowExceptionOnResourceNotFound) {
            // A miss with the flag set raises code 400; otherwise the caller gets null.
            throw new ServiceException(getResType() + "资源[" + key + "]未找到", 400);
        } else {
            return null;
        }
    }

    private T getResourceByLiuli(String alias) {
        // A null reply from the config service means the alias is not in the cloud.
        JSONObject liuliContent = liuLiConfigServiceProxy.get(alias);
        if (liuliContent == null) {
            return null;
        }
        // 为了与本地资源配置向上兼容，本地名称格式为name@tenant，云配置注册的名称格式为liuliRes-alias
        String liuLiResKey = "liuliRes-" + alias;
        // The cloud JSON must hold $globalProp with tenantAlias. Example: alias x with tenant t1
        // gives key liuliRes-x@t1, and with tenant standard gives liuliRes-x.
        String resTenantName = liuliContent.getJSONObject("$globalProp").getString("tenantAlias");
        if (!resTenantName.equals("standard")) {
            liuLiResKey = liuLiResKey + "@" + resTenantName;
        }
        // An earlier cloud object under this key is kept unless the new payload's version is
        // higher.
        T resource = reuseResourceObject(map.get(liuLiResKey), liuliContent, alias);
        // 添加到map即用于下次直接获取，也保证后续配置发生变更时可及时复用对象
        addResMapping(liuLiResKey, resource);
        return resource;
    }

    public final T getResource(String key) {
        // Defaults: throw when missing and consult the cloud.
        return getResource(key, true, true);
    }

    public final boolean hasResource(String key) {
        if (key == null) {
            LOGGER.error("资源名不能为null");
            return false;
        }
        // Uses the non-throwing lookup, which may still call the cloud service and add its result
        // to the map.
        return Optional.ofNullable(
                getResource(key, false, true)
        ).isPresent();
    }

    /**
     * 获取指定key的候选别名列表
     *
     * @param key -- 资源Alias
     * @return 候选别名列表
     */
    protected String[] getCandidateAliasList(String key) {
        // Subclasses may override this to return several aliases tried in order; the base only
        // tries the key itself.
        return new String[]{key};
    }

    /**
     * 获取资源的key值
     *
     * @param element            -- Element
     * @param moduleName         -- 模块名
     * @param parentModuleName   -- 父模块名（模块集）
     * @return resKey（用于注册进资源池Map）
     */
    private String getResRealKey(Element element, String moduleName, String parentModuleName) {
        // A null module name comes from the root descriptor; treating it as empty means the test_
        // prefix never applies there.
        if (moduleName == null) {
            moduleName = "";
        }
        // 资源名
        String key = element.attribute("alias").getValue();
        // Under JUnit, aliases from modules whose names start with test_ get the same prefix, e.g.
        // alias q in module test_a becomes test_q.
        if (IS_JUNIT_TEST && moduleName.startsWith("test_")) {
            key = "test_" + key;
        }

        // 租户模块中的非二进制资源追加租户名
        if (!isBinaryResource() && Objects.equals(parentModuleName, TENANT_MODULE_NAME)) {
            // Example: alias q in tenant module t1 becomes q@t1, while a binary resource keeps q.
            key += "@" + moduleName;
        }
        return key;
    }

    private void buildLocalRes(Element element, String moduleName, String parentModuleName,
                               JSONArray mappingVisualModules) {
        String key = getResRealKey(element, moduleName, parentModuleName);
        String resPath = getResPath(element, moduleName, parentModuleName);
        // The base getResPath never returns null, so this check only matters for an override that
        // skips an element by returning null.
        if (resPath != null) {
            // 查询组件额外属性
            Map<String, Object> attrMap = element.attributes().stream()
                    .collect(Collectors.toMap(Node::getName, Attribute::getValue));
            // 创建资源并注册
            T res = buildResource(moduleName, key, resPath, null, attrMap);
            addResMapping(key, res);
            // 封装虚拟映射模块资源key，如为其他租户项目提供业务逻辑资源
            if (mappingVisualModules != null) {
                for (Object mappingVisualModule : mappingVisualModules) {
                    // Uses the virtual module name in place of the real one, e.g. alias q mapped
                    // to module v under tenants gives q@v; these keys point at the same object and
                    // bypass the duplicate check.
                    String mappingKey = getResRealKey(element, mappingVisualModule.toString(), parentModuleName);
                    addResMapping(mappingKey, res);
                }
            }
        }
    }

    private void addResMapping(String key, T resource) {
        // Overwrites silently; duplicate checking happens only in buildResource.
        map.put(key, resource);
    }

    private String getValueByResource(CommonResource resource) {
        if (isBinaryResource()) {
            throw new ServiceException("二进制资源类型[" + getResType() + "]不支持获取资源内容");
        }
        String source = null;
        String filePath = resource.getPath();
        // Cloud resources read source straight from their stored JSON and never use the cache.
        if (filePath.equals(DEFAULT_CLOUD_DATA_PATH_VALUE)) {
            return resource.getLiuLiValue().getString("source");
        } else {
            // Only production reads and fills the cache, so in other environments each getSource
            // reads the file again.
            boolean isProd = applicationService.getEnvType() == EnvType.PROD;
            if (isProd) {
                source = getCache(resource);
            }
            if (source == null) {
                // 读取资源
                source = IOTools.readText(filePath);
                // 统一换行符
                source = source.replace("\r\n", "\n");
                source = rewriteSource(source);
                if (isProd) {
                    // The cached text is the rewritten one, so later hits skip rewriteSource.
                    putCache(resource, source);
                }
            }
        }
        return source;
    }

    protected String getResPath(Element element, String moduleName, String parentModuleName) {
        String path = element.attribute("path").getValue();
        String folderName = getFolderName();
        // Example with folder f and path attribute p.txt: the root gives f/p.txt, module a gives
        // a/f/p.txt, and tenant t1 gives tenants/t1/f/p.txt.
        String targetPath =
                parentModuleName == null
                        ? (moduleName == null ? "" : moduleName + "/") + folderName + "/"
                        : parentModuleName + "/" + moduleName + "/" + folderName + "/";
        return targetPath + path;
    }

    private T buildResource(String moduleName, String key, String path, JSONObject liuliValue,
                            Map<String, Object> attrMap) {
        T resource = buildResourceImpl(moduleName, key, path, liuliValue, attrMap);
        // Cloud-built resources skip this check, which lets reuseResourceObject replace an older
        // cloud version under the same key.
        if (!path.equals(DEFAULT_CLOUD_DATA_PATH_VALUE) && map.containsKey(key)) {
            T existing = map.get(key);
            // A binary resource registered twice at the same path is accepted; any other clash
            // fails with code 506, naming both modules and paths.
            if (isBinaryResource() && existing.getPath().equals(resource.getPath())) {
                // 路径相同的二进制资源允许重复注册
                return resource;
            } else {
                throw new ServiceException(getResType() + "资源[" + key
                        + "]重复注册：已存在资源：模块[" + existing.getModuleName()
                        + "],路径[" + existing.getPath()
                        + "];待注册资源：模块[" + resource.getModuleName()
                        + "],路径[" + resource.getPath()
                        + "];", 506);
            }
        } else {
            return resource;
        }
    }

    protected abstract T buildResourceImpl(String moduleName, String key, String path,
                                           JSONObject liuliValue, Map<String, Object> attrMap);

    /**
     * Hook applied after line-ending normalization and before caching; the base returns the text
     * unchanged and refuses binary types.
     */
    protected String rewriteSource(String source) {
        if (isBinaryResource()) {
            throw new ServiceException("二进制资源类型[" + getResType() + "]不支持重写源");
        }
        return source;
    }

    public void clearCache() {
        if (isBinaryResource()) {
            throw new ServiceException("二进制资源类型[" + getResType() + "]不支持清空缓存");
        }
        // Needs loadMap to have created this type's cache first.
        RES_CACHE.get(getResType()).clear();
    }

    private void putCache(CommonResource resource, String source) {
        if (isBinaryResource()) {
            throw new ServiceException("二进制资源类型[" + getResType() + "]不支持更新缓存");
        }
        // Keyed by the alias the resource was registered under (alias@tenant in a tenant module),
        // so tenant variants of one alias are cached apart.
        RES_CACHE.get(getResType()).put(resource.getAlias(), source);
    }

    private String getCache(CommonResource resource) {
        if (isBinaryResource()) {
            throw new ServiceException("二进制资源类型[" + getResType() + "]不支持获取缓存");
        }
        return RES_CACHE.get(getResType()).get(resource.getAlias());
    }

    /**
     * 是否为二进制资源
     *
     * @return 是否为二进制资源
     */
    protected boolean isBinaryResource() {
        // Binary subclasses return true: they keep bare aliases in tenant modules, allow same-path
        // duplicates and refuse all source and cache operations.
        return false;
    }

    /**
     * 是否支持静态编译
     *
     * @return true,false
     */
    public boolean isSupportCompile() {
        return true;
    }

    public interface MobileResourceSupport {
        boolean isMobile();
    }

    public interface DataSourceResourceSupport {
        String getDataSource();
    }

    /**
     * Base of every resource: records where it came from and hands content loading back to the
     * mapper that built it, so caching and rewriting follow that mapper's type.
     */
    public static class CommonResource {

        private final AbstractResourceMapper<?> mapper;
        private final String moduleName;
        private final String alias;
        private final String path;
        /**
         * Cloud JSON for cloud-built resources; buildLocalRes passes null for locally scanned
         * ones.
         */
        private final JSONObject liuLiValue;

        CommonResource(AbstractResourceMapper<? extends CommonResource> mapper,
                       String moduleName, String alias, String path, JSONObject liuLiValue) {
            this.mapper = mapper;
            this.moduleName = moduleName;
            this.alias = alias;
            this.path = path;
            this.liuLiValue = liuLiValue;
        }

        public String getAlias() {
            return alias;
        }

        public String getPath() {
            return path;
        }

        public String getModuleName() {
            return moduleName;
        }

        public JSONObject getLiuLiValue() {
            return liuLiValue;
        }

        /**
         * Built fresh on each call; getResource logs it at debug level.
         */
        public JSONObject getJsonParams() {
            return new JSONObject().put("alias", getAlias())
                    .put("path", getPath())
                    .put("moduleName", getModuleName())
                    .put("resType", mapper.getResType().getValue())
                    .put("liuliValue", liuLiValue);
        }

        /**
         * The resource object holds no text itself; each call goes through the mapper's cache or
         * file read.
         */
        public String getSource() {
            return mapper.getValueByResource(this);
        }
    }

    private T reuseResourceObject(T resource, JSONObject liuliContent,
                                  String alias) {
        JSONObject globalProp = liuliContent.getJSONObject("$globalProp");
        // Built only when needed: the module comes from $globalProp.module (null if absent) and
        // the attributes from $configProp, which must be present.
        Supplier<T> func = () -> buildResource(
                globalProp.optString("module", null),
                alias,
                DEFAULT_CLOUD_DATA_PATH_VALUE,
                liuliContent,
                liuliContent.getJSONObject("$configProp").toMap()
        );
        // 本地无，云有
        if (resource == null) {
            return func.get();
        }

        // 云有，本地有，对比版本
        int existingVersion = Integer.parseInt(resource.getLiuLiValue().getJSONObject("$globalProp").optString("version", "0"));
        int newVersion = Integer.parseInt(globalProp.optString("version", "1"));
        return newVersion > existingVersion
                ? func.get()
                : resource;
    }
}

/*
 * Reads module.xml from the classpath root into a static, insertion-ordered map from module name
 * to its properties, which AbstractResourceMapper walks to find each module's resource files. For
 * the root file, imports load first, each reading its own module.xml recursively, then tenant
 * modules, then the root's own module entries. A later entry with the same name replaces an
 * earlier one's properties but keeps its original position. Loading happens in the constructor,
 * and a missing module.xml, root or imported, fails it with code 506.
 */
package com.af.v4.system.common.resource.mapper;

import com.af.v4.system.common.core.enums.EnvType;
import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.core.service.ApplicationService;
import com.af.v4.system.common.plugins.io.IOTools;
import com.af.v4.system.common.plugins.json.JsonTools;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.xml.sax.SAXException;

/**
 * 模块工具类
 */
@Component
public class ModuleMapper {

    private static final Logger LOGGER = LoggerFactory.getLogger(ModuleMapper.class);
    private static final String MODULE_FILE_NAME = "module.xml";
    private static final String EXTRA_RESOURCE_FILE_NAME = "/resource.json";
    private static final String MODULE_NAME = "module";
    private static final String IMPORT_NAME = "import";
    private static final String BASE_TENANT_PATH = "/tenants/";
    private static final String BASE_TENANT_CONFIG_PATH = "/tenants.json";
    /**
     * Static, so every instance shares it, and each constructor call resets it before loading.
     */
    private static Map<String, Map<String, String>> map;
    private final ApplicationService applicationService;

    public ModuleMapper(ApplicationService applicationService) {
        this.applicationService = applicationService;
        // The map must exist before loadModuleBootstrap starts filling it.
        map = new LinkedHashMap<>(8);
        loadModuleBootstrap(MODULE_FILE_NAME, true);
    }

    public Map<String, Map<String, String>> getMap() {
        return map;
    }

    private void parseTenantModule() {
        // 非本地环境，从文件中读取
        if (applicationService.getEnvType() != EnvType.LOCAL) {
            try {
                JSONArray moduleArr = JsonTools.readJsonArrayFile(BASE_TENANT_CONFIG_PATH);
                moduleArr.forEach(moduleObj -> addTenantModule(moduleObj.toString()));
            } catch (Exception e) {
                LOGGER.error("通过读取JSON配置加载租户模块失败", e);
            }
            // 本地环境，从 /tenants 目录中读取
        } else {
            try {
                // A directory listing only works when resources are on the file system; inside a
                // jar, Paths.get on the URI throws, and no tenant folder is loaded.
                URL url = ModuleMapper.class.getResource(BASE_TENANT_PATH);
                if (url != null) {
                    Path dir = Paths.get(url.toURI());
                    try (Stream<Path> stream = Files.list(dir)) {
                        // Each subdirectory name under /tenants becomes a tenant module; plain
                        // files are ignored.
                        stream.filter(Files::isDirectory)
                                .map(Path::getFileName)
                                .map(Path::toString)
                                .forEach(this::addTenantModule);
                    }
                }
            } catch (IOException | FileSystemNotFoundException e) {
                LOGGER.error("通过读取目录加载租户模块失败", e);
            } catch (URISyntaxException e) {
                LOGGER.error("URI语法错误", e);
            }
        }
    }

    private void addTenantModule(String moduleName) {
        // 租户资源统一在tenants子目录
        Map<String, String> module = new HashMap<>(3);
        // The path tenants makes AbstractResourceMapper look for files under tenants/name and
        // suffix aliases with @name.
        module.put("path", AbstractResourceMapper.TENANT_MODULE_NAME);
        // 读取租户配置，用于虚拟模块资源映射
        try {
            JSONObject resourceJson = JsonTools.readJsonFile(BASE_TENANT_PATH + moduleName + EXTRA_RESOURCE_FILE_NAME);
            JSONArray mappingVisualModules = resourceJson.optJSONArray("mappingVisualModules");
            if (mappingVisualModules != null) {
                String mappingVisualModulesStr = mappingVisualModules.toString();
                module.put("mappingVisualModules", mappingVisualModulesStr);
                LOGGER.info(">>> 模块：[{}]加载虚拟映射模块{}", moduleName, mappingVisualModulesStr);
            }
        } catch (RuntimeException ignored) {
        }
        map.put(moduleName, module);
        LOGGER.info(">>> 模块：[{}]加载完成", moduleName);
    }

    private void parseImportModule(Element root) {
        List<Element> imports = root.elements(IMPORT_NAME);
        if (!imports.isEmpty()) {
            for (Element elm : imports) {
                // Each import names a module set folder whose module.xml is loaded as non-root, so
                // tenants are not added again.
                String name = elm.attribute("name").getValue();
                LOGGER.info("====从模块集[{}]导入模块====", name);
                // 递归解析，注意不做循环引用判断
                loadModuleBootstrap(name + "/" + MODULE_FILE_NAME, false);
            }
        }
    }

    private void parseProjectModule(Element root) {
        Iterator<Element> it = root.elementIterator(MODULE_NAME);
        while (it.hasNext()) {
            Element elm = it.next();
            String name = elm.attribute("name").getValue();
            // upload and path may be absent and are stored as null; a null path makes
            // AbstractResourceMapper look for the descriptor under name/ directly.
            String upload = elm.attributeValue("upload");
            String path = elm.attributeValue("path");
            // 模块信息
            Map<String, String> module = new HashMap<>(3);
            module.put("upload", upload);
            module.put("path", path);
            map.put(name, module);
            LOGGER.info(">>> 模块：[{}]加载完成", name);
        }
    }

    /**
     * 加载指定模块定义文件
     */
    private void loadModuleBootstrap(String path, boolean isRoot) {
        IOTools.getStream(path, stream -> {
            Document document;
            try {
                SAXReader reader = new SAXReader();
                // 禁止解析外部实体
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                document = reader.read(stream);
                Element root = document.getRootElement();
                // Imports are registered before tenants and local modules, which fixes the order
                // resources are scanned in later.
                parseImportModule(root);
                if (isRoot) {
                    LOGGER.info("====从租户目录导入模块====");
                    parseTenantModule();
                    LOGGER.info("====从本地目录导入模块====");
                }
                parseProjectModule(root);
            } catch (DocumentException | SAXException e) {
                throw new RuntimeException(e);
            }
        }, errorPath -> {
            // Also fires for an imported module set that lacks module.xml.
            throw new ServiceException("模块定义文件[module.xml]未找到，相关路径：" + errorPath, 506);
        });
    }
}

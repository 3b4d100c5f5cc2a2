/*
 * Builds a static module table when constructed, from module.xml. Imported module files are read
 * first, recursively, then tenant modules (root file only), then the file's own module elements.
 * Tenant modules come from the JSON list at /tenants.json, or from the subdirectories of /tenants
 * on the classpath when the IntelliJ launcher class is present; each tenant entry gets the path
 * "tenants". AbstractResourceMapper.loadMap iterates this table in insertion order, so that order
 * decides resource loading order.
 */
package com.af.v4.system.common.resource.mapper;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.plugins.io.IOTools;
import com.af.v4.system.common.plugins.json.JsonTools;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.xml.sax.SAXException;

/**
 * 模块映射器
 */
@Component
public class ModuleMapper {
    private static final Logger LOGGER = LoggerFactory.getLogger(ModuleMapper.class);

    /**
     * 模块文件的名称
     */
    private static final String MODULE_FILE_NAME = "module.xml";

    /**
     * 模块标签名称
     */
    private static final String MODULE_NAME = "module";

    /**
     * 导入模块标签名称
     */
    private static final String IMPORT_NAME = "import";

    /**
     * 租户模块基础路径
     */
    private static final String BASE_TENANT_PATH = "/tenants/";

    /**
     * 租户配置基础路径
     */
    private static final String BASE_TENANT_CONFIG_PATH = "/tenants.json";

    /**
     * 模块映射表
     * 键为模块名称，值为模块的upload、path等属性
     */
    private static Map<String, Map<String, String>> map;

    /**
     * 构造函数，初始化模块映射表并加载根模块
     */
    public ModuleMapper() {
        // The map is static and reset on each construction, so a second instance discards the
        // entries loaded by the first.
        map = new LinkedHashMap<>(8);
        // Only the root load passes true, so tenant modules are added once.
        loadModuleBootstrap(MODULE_FILE_NAME, true);
    }

    /**
     * 判断是否在IDE中运行
     */
    private static boolean isRunningInIDEA() {
        try {
            // The presence of the IntelliJ launcher class is taken to mean the app runs in the
            // IDE.
            Class.forName("com.intellij.rt.execution.application.AppMainV2");
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }

    /**
     * 获取模块映射表
     */
    public Map<String, Map<String, String>> getMap() {
        return map;
    }

    /**
     * 解析租户模块
     * 非IDEA环境：从JSON中读取模块清单
     * IDEA中直接读取资源路径
     */
    private void parseTenantModule() {
        if (!isRunningInIDEA()) {
            // 通过JSON配置读取
            try {
                // Each array element's string form is a module name; a failure is only logged, so
                // startup continues with whichever tenants were added before it.
                JsonTools.readJsonArrayFile(BASE_TENANT_CONFIG_PATH).forEach(moduleObj -> addTenantModule(moduleObj.toString()));
            } catch (Exception e) {
                LOGGER.error("通过读取JSON配置加载租户模块失败", e);
            }
        } else {
            // 通过读取目录
            try {
                // 获取文件夹路径
                URL url = ModuleMapper.class.getResource(BASE_TENANT_PATH);
                if (url != null) {
                    // Only subdirectories become tenant modules, each named after its folder.
                    Path dir = Paths.get(url.toURI());
                    try (Stream<Path> stream = Files.list(dir)) {
                        stream.filter(candidate -> Files.isDirectory(candidate))
                                .map(Path::getFileName)
                                .map(Path::toString)
                                .forEach(this::addTenantModule);
                    }
                }
            } catch (IOException e) {
                LOGGER.error("通过读取目录加载租户模块失败", e);
            } catch (URISyntaxException e) {
                LOGGER.error("URI语法错误", e);
            }
        }
    }

    /**
     * A tenant entry has only a path, "tenants", and replaces any earlier module of the same name.
     */
    private void addTenantModule(String moduleName) {
        Map<String, String> module = new HashMap<>(3);
        module.put("path", AbstractResourceMapper.TENANT_MODULE_NAME);
        map.put(moduleName, module);
        LOGGER.info(">>> 模块：[{}]加载完成", moduleName);
    }

    /**
     * 解析导入模块
     */
     private void parseImportModule(Element root) {
        // Imports are read before this file's own modules; e.g. an import named "lib" loads
        // "lib/module.xml" as a non-root file, which may import further.
        List<Element> imports = root.elements(IMPORT_NAME);
        if (!imports.isEmpty()) {
            for (Element elm : imports) {
                String name = elm.attribute("name").getValue();
                LOGGER.info("====从模块集[{}]导入模块====", name);
                loadModuleBootstrap(name + "/" + MODULE_FILE_NAME, false);
            }
        }
    }

    /**
     * 解析工程模块
     */
    private void parseProjectModule(Element root) {
        Iterator<Element> it = root.elementIterator(MODULE_NAME);
        while (it.hasNext()) {
            Element elm = it.next();
            String name = elm.attribute("name").getValue();
            // Both attributes are optional; when one is absent, null is stored.
            String upload = elm.attributeValue("upload");
            String path = elm.attributeValue("path");
            Map<String, String> module = new HashMap<>(3);
            module.put("upload", upload);
            module.put("path", path);

            // Re-putting an existing name overwrites its attributes but keeps the original
            // position in the LinkedHashMap.
            map.put(name, module);

            LOGGER.info(">>> 模块：[{}]加载完成", name);
        }
    }

    /**
     * 加载module.xml
     *
     * @param isRoot 是否为根模块
     */
    private void loadModuleBootstrap(String path, boolean isRoot) {
        // Call order is imports, then tenants (root only), then own modules, so a file's own
        // module definitions override imported ones with the same name.
        IOTools.getStream(path, stream -> {
            // 读取模块定义信息
            try {
                // 设定读取节点
                SAXReader reader = new SAXReader();
                // 禁止解析外部实体
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                // 将数据读入Document文档
                Document document = reader.read(stream);
                // 获得根节点
                Element root = document.getRootElement();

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
        }, notFindPath -> {
            // A missing file fails with code 506 and the path that was looked up, for imported
            // files as well as the root.
            throw new ServiceException("模块定义文件[" + MODULE_FILE_NAME + "]未找到，相关路径：" + notFindPath, 506);
        });
    }


}

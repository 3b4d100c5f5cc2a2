/*
 * Each concrete mapper fills `map` once after construction: first from its descriptor XML in the
 * root, then from the same file in every module that ModuleMapper lists, in that order. Entries
 * are keyed by their alias attribute, and modules under the tenants folder add an "@tenant" suffix
 * to the key. `getResource` tries each candidate alias in turn: first with the current tenant
 * suffix, then plain, then through liuLiConfigService, which builds an unstored resource whose
 * path is cloudData. Content is read lazily through CommonResource.getSource, which reads the
 * file, normalises line endings and lets subclasses rewrite the text. In PROD that text is kept in
 * a 100-entry LRU cache that is shared per resource type. Binary subclasses turn off content,
 * rewrite and cache operations, and they accept a duplicate registration when it points to the
 * same path.
 */
package com.af.v4.system.common.resource.mapper;

import cn.hutool.cache.Cache;
import cn.hutool.cache.CacheUtil;

import com.af.v4.system.common.core.enums.EnvType;
import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.liuli.config.service.LiuLiConfigService;
import com.af.v4.system.common.liuli.utils.ApplicationUtils;
import com.af.v4.system.common.plugins.io.IOTools;
import com.af.v4.system.common.resource.enums.ResourceType;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.xml.sax.SAXException;

/**
 * 资源映射器抽象类
 */
@Component
public abstract class AbstractResourceMapper<T extends AbstractResourceMapper.CommonResource> {
    /**
     * 租户模块名称
     */
    public static final String TENANT_MODULE_NAME = "tenants";

    /**
     * 云数据路径常量
     */
    public static final String DEFAULT_CLOUD_DATA_PATH_VALUE = "cloudData";

    /**
     * 资源校验标记
     */
    public static final ThreadLocal<Boolean> RESOURCE_CHECK_FLAG = new ThreadLocal<>();

    /**
     * 日志记录器
     */
    protected static final Logger LOGGER = LoggerFactory.getLogger(AbstractResourceMapper.class);

    /**
     * 判断是否为JUnit测试环境
     */
    private static final boolean IS_JUNIT_TEST = isJUnitTest();

    /**
     * 资源缓存
     */
    private static final Map<ResourceType, Cache<String, String>> RES_CACHE = new HashMap<>();

    /**
     * 琉璃配置服务
     */
    protected final LiuLiConfigService liuLiConfigService;

    /**
     * 应用工具类
     */
    protected final ApplicationUtils applicationUtils;

    /**
     * 模块映射器
     */
    private final ModuleMapper moduleMapper;

    /**
     * 资源映射表
     */
    protected Map<String, T> map;

    /**
     * 构造函数
     */
    protected AbstractResourceMapper(ModuleMapper moduleMapper,
                                     ApplicationUtils applicationUtils,
                                     LiuLiConfigService liuLiConfigService) {
        // Only stores collaborators; `map` stays null until loadMap runs, so loadMap must complete
        // before any lookup.
        this.moduleMapper = moduleMapper;
        this.applicationUtils = applicationUtils;
        this.liuLiConfigService = liuLiConfigService;
    }

    /**
     * 判断是否为JUnit测试环境
     */
    private static boolean isJUnitTest() {
        // Runs once, at class initialisation, so the result reflects only the stack of the thread
        // that first loaded this class; true if any frame belongs to a class under org.junit.
        for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
            if (element.getClassName().startsWith("org.junit.")) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取资源类型
     */
    public abstract ResourceType getResType();

    /**
     * 获取文件名
     */
    public abstract String getFileName();

    /**
     * 获取文件夹名称
     */
    public abstract String getFolderName();

    /**
     * 加载资源映射
     */
    @PostConstruct
    protected void loadMap() {
        // The null check makes a second call a no-op: existing entries are kept and the cache is
        // not replaced.
        if (map == null) {
            map = new LinkedHashMap<>(36);
            // The root descriptor is read before modules, and modules in ModuleMapper's insertion
            // order; with duplicate keys the later registration is the one rejected.
            putMapByRoot();
            moduleMapper.getMap().forEach((key, value) -> {
                // The module's path attribute acts as its parent folder: tenant modules carry
                // "tenants", and modules without the attribute give null, so their file is looked
                // up at "name/fileName".
                String path = value.get("path");
                try {
                    putMapByModule(key, path);
                } catch (Exception e) {
                    // Any exception from one module is rethrown unchecked, which stops loading the
                    // remaining modules and fails initialisation.
                    throw new RuntimeException(e);
                }
            });
            // The cache is registered in a static map keyed by resource type, so two mappers
            // reporting the same type share a slot and the later one replaces the earlier cache.
            RES_CACHE.put(getResType(), CacheUtil.newLRUCache(100));
        }
    }

    /**
     * 根模块映射加载
     */
    private void putMapByRoot() {
        putMapByModule(null, null);
    }

    /**
     * 模块映射加载
     */
    private void putMapByModule(String name, String parent) {
        String fileName = getFileName();
        ResourceType resType = getResType();
        String resourcePath;
        // Examples for fileName "x.xml": root gives "x.xml", module "m" with no parent gives
        // "m/x.xml", tenant "t1" gives "tenants/t1/x.xml".
        if (parent == null) {
            if (name == null) {
                resourcePath = fileName;
            } else {
                resourcePath = name + "/" + fileName;
            }
        } else {
            resourcePath = parent + "/" + name + "/" + fileName;
        }
        IOTools.getStream(resourcePath, stream -> {
            SAXReader reader = new SAXReader();
            Document document;
            try {
                // 禁止解析外部实体
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                document = reader.read(stream);
            } catch (DocumentException | SAXException e) {
                // Parse failures become unchecked and propagate out of loadMap.
                throw new RuntimeException(e);
            }
            Element root = document.getRootElement();
            // Only direct children whose tag equals the resource type's value are registered;
            // other elements are ignored.
            Iterator<Element> item = root.elementIterator(resType.getValue());
            while (item.hasNext()) {
                Element element = item.next();
                addRes(element, name, parent);
            }
        });
    }

    /**
     * 获取所有资源映射
     */
    public final Map<String, T> getAllMap() {
        return map;
    }

    /**
     * 获取资源
     */
    public final T getResource(String key, Boolean isThrowExceptionOnResourceNotFound) {
        // Example: key "x", tenant "t1", candidates ["x"] tries "x@t1", then "x", then the config
        // service for "x"; a candidate is fully tried before the next one.
        String[] candidateAlias = getCandidateAliasList(key);
        String tenantName = applicationUtils.getTenantName();
        // The two standard tenant names mean no tenant-specific override is looked up.
        boolean isTenant = !tenantName.equals("standard") && !tenantName.equals("standard_test");
        for (String alias : candidateAlias) {
            if (isTenant) {
                String aliasItem = alias + "@" + tenantName;
                if (map.containsKey(aliasItem)) {
                    return map.get(aliasItem);
                }
            }
            if (map.containsKey(alias)) {
                return map.get(alias);
            }
            // A resource built from the config service is returned without being stored in `map`,
            // so every later lookup queries the service again.
            T res = buildResourceByLiuli(alias);
            if (res != null) {
                return res;
            }
        }
        // Reached only when every candidate failed all three lookups.
        if (isThrowExceptionOnResourceNotFound) {
            throw new ServiceException(getResType() + "资源[" + key + "]未找到", 400);
        } else {
            return null;
        }
    }

    private T buildResourceByLiuli(String alias) {
        // Any value set on this thread disables the config-service fallback, so only locally
        // registered resources are found.
        if (RESOURCE_CHECK_FLAG.get() != null) {
            return null;
        }
        // The content must hold "$globalProp" and "$configProp" objects; module comes from
        // $globalProp.module or is null, and the fixed cloudData path makes buildResource skip the
        // duplicate check.
        JSONObject liuliContent = liuLiConfigService.get(alias);
        if (liuliContent != null) {
            JSONObject globalProp = liuliContent.getJSONObject("$globalProp");
            return buildResource(
                    globalProp.optString("module", null),
                    alias,
                    DEFAULT_CLOUD_DATA_PATH_VALUE,
                    liuliContent,
                    liuliContent.getJSONObject("$configProp").toMap());
        }
        return null;
    }

    /**
     * 获取资源
     */
    public final T getResource(String key) {
        // Throws ServiceException with code 400 when no candidate resolves.
        return getResource(key, true);
    }

    /**
     * 判断资源是否存在
     */
    public final boolean hasResource(String key) {
        // A null key is logged and answered false instead of being passed to the lookup.
        if (key == null) {
            LOGGER.error("资源名不能为null");
            return false;
        }
        // Uses the non-throwing lookup, so tenant keys and the config-service fallback also count
        // as present.
        return Optional.ofNullable(getResource(key, false)).isPresent();
    }

    /**
     * 给子类拓展用的，检查一个命名是不是还有其他的候选命名
     */
    protected String[] getCandidateAliasList(String name) {
        // Default single candidate; overrides may return several names, which getResource tries in
        // array order.
        return new String[]{name};
    }

    /**
     * 获取资源真实键
     */
    private String getResRealKey(Element element, String moduleName, String parentModuleName) {
        // A null module (root) is treated as empty so the prefix checks below do not fail.
        if (moduleName == null) {
            moduleName = "";
        }
        // Every registered element must carry an alias attribute.
        String key = element.attribute("alias").getValue();
        // Under JUnit, resources from modules named test_* are prefixed, e.g. alias "a" in module
        // "test_m" becomes "test_a".
        if (IS_JUNIT_TEST && moduleName.startsWith("test_")) {
            key = "test_" + key;
        }
        // Non-binary resources in tenant modules become e.g. "a@t1" for tenant "t1", matching the
        // tenant lookup in getResource; binary ones keep the plain alias.
        if (!isBinaryResource() && Objects.equals(parentModuleName, TENANT_MODULE_NAME)) {
            key = key + "@" + moduleName;
        }
        return key;
    }

    /**
     * 添加资源
     */
    private void addRes(Element element, String moduleName, String parentModuleName) {
        String key = getResRealKey(element, moduleName, parentModuleName);
        String resPath = getResPath(element, moduleName, parentModuleName);
        // The default getResPath never yields null, but an override can return null to skip an
        // element.
        if (resPath != null) {
            // All attributes of the element are passed on so subclasses can read their own
            // settings.
            Map<String, Object> attrMap = element.attributes().stream().collect(Collectors.toMap(Node::getName, Attribute::getValue));
            // buildResource checks `map` for the key before this put; a tolerated binary duplicate
            // replaces the earlier entry here.
            map.put(key, buildResource(moduleName, key, resPath, null, attrMap));
        }
    }

    /**
     * 获取资源值
     */
    private String getValueByResource(CommonResource resource) {
        if (isBinaryResource()) {
            throw new ServiceException("二进制资源类型[" + getResType() +"]不支持获取资源内容");
        }
        String source = null;
        String filePath = resource.getPath();
        // Cloud-data resources are served from the JSON "source" field and are never rewritten or
        // cached.
        if (filePath.equals(DEFAULT_CLOUD_DATA_PATH_VALUE)) {
            return resource.getLiuLiValue().getString("source");
        }
        EnvType envType = applicationUtils.getEnvType();
        boolean isProd = envType == EnvType.PROD;
        // Only PROD reads and fills the cache; other environments re-read the file on every call,
        // so edits show without a restart.
        if (isProd) {
            source = getCache(resource);
        }
        if (source == null) {
            source = IOTools.readText(filePath);
            // CRLF is normalised before rewriteSource, so subclasses and the cache only ever see
            // "\n" line endings.
            source = source.replace("\r\n", "\n");
            source = rewriteSource(source);
            if (isProd) {
                // The cache key is the alias, not the path; tenant aliases carry "@tenant", so
                // they get separate entries.
                putCache(resource, source);
            }
        }
        return source;
    }

    /**
     * 获取资源路径
     */
    protected String getResPath(Element element, String moduleName, String parentModuleName) {
        // Every element must carry a path attribute.
        Attribute pathAttribute = element.attribute("path");
        String path = pathAttribute.getValue();
        String folderName = getFolderName();
        // Examples for folder "f" and path "p": root gives "f/p", module "m" gives "m/f/p", tenant
        // "t1" gives "tenants/t1/f/p".
        return parentModuleName == null
                ? (moduleName == null ? "" : moduleName + "/") + folderName + "/" + path
                : parentModuleName + "/" + moduleName + "/" + folderName + "/" + path;
    }

    /**
     * 构建资源
     */
    private T buildResource(String moduleName, String key, String path, JSONObject liuliValue, Map<String, Object> attrMap) {
        // The subclass builds the object first; the duplicate check below works on the built
        // resource's path and module.
        T resource = buildResourceImpl(moduleName, key, path, liuliValue, attrMap);
        // Cloud-data resources are never stored in `map`, so they skip the duplicate check.
        if (!path.equals(DEFAULT_CLOUD_DATA_PATH_VALUE)) {
            if (map.containsKey(key)) {
                T existingResource = map.get(key);
                // A binary resource registered again with the same path is accepted; any other key
                // collision fails with code 506, naming both modules and paths.
                if (isBinaryResource() && existingResource.getPath().equals(resource.getPath())) {
                    return resource;
                }
                throw new ServiceException(
                        getResType() + "资源[" + key + "]重复注册：已存在资源：模块["
                                + existingResource.getModuleName() + "],路径[" + existingResource.getPath()
                                + "];待注册资源：模块["
                                + resource.getModuleName() + "],路径["
                                + resource.getPath() + "];", 506);
            }
        }
        return resource;
    }

    /**
     * 构建资源实现
     */
    protected abstract T buildResourceImpl(String moduleName, String key, String path, JSONObject liuliValue, Map<String, Object> attrMap);

    /**
     * 重写源
     */
    protected String rewriteSource(String source) {
        // The default returns the text unchanged; overrides receive "\n"-only text and their
        // result is what gets cached.
        if (isBinaryResource()) {
            throw new ServiceException("二进制资源类型[" + getResType() +"]不支持重写源");
        }
        return source;
    }

    /**
     * 清空缓存
     */
    public void clearCache() {
        // Clears the shared cache for this resource type, so it affects every mapper of the same
        // type.
        if (isBinaryResource()) {
            throw new ServiceException("二进制资源类型[" + getResType() +"]不支持清空缓存");
        }
        RES_CACHE.get(getResType()).clear();
    }

    /**
     * 放入缓存
     */
    private void putCache(CommonResource resource, String source) {
        if (isBinaryResource()) {
            throw new ServiceException("二进制资源类型[" + getResType() +"]不支持更新缓存");
        }
        // Keyed by alias, as in getCache.
        RES_CACHE.get(getResType()).put(resource.getAlias(), source);
    }

    /**
     * 获取缓存
     */
    private String getCache(CommonResource resource) {
        if (isBinaryResource()) {
            throw new ServiceException("二进制资源类型[" + getResType() +"]不支持获取缓存");
        }
        return RES_CACHE.get(getResType()).get(resource.getAlias());
    }

    /**
     * 判断是否为二进制资源
     */
    protected boolean isBinaryResource() {
        // Overriding to true disables content access and caching, keeps tenant keys unsuffixed and
        // tolerates same-path duplicates.
        return false;
    }

    /**
     * 是否支持编译
     */
    public boolean isSupportCompile() {
        // Defaults to true; subclasses may override.
        return true;
    }

    /**
     * 数据源的支持类
     */
    public interface DataSourceResourceSupport {

        /**
         * 获取数据源
         */
        String getDataSource();
    }

    /**
     * 移动端支持
     */
    public interface MobileResourceSupport {
        boolean isMobile();
    }

    /**
     * 资源类
     */
    public static class CommonResource {

        /**
         * Back-reference so getSource and getJsonParams delegate to the owning mapper.
         */
        private final AbstractResourceMapper<?> mapper;
        private final String moduleName;
        private final String alias;
        private final String path;
        private final JSONObject liuLiValue;

        /**
         * Package-private, so only code in this package can create instances.
         */
        CommonResource(AbstractResourceMapper<? extends CommonResource> mapper,
                       String moduleName,
                       String alias,
                       String path,
                       JSONObject liuLiValue) {
            this.mapper = mapper;
            this.moduleName = moduleName;
            this.alias = alias;
            this.path = path;
            this.liuLiValue = liuLiValue;
        }

        /**
         * 获取别名
         */
        public String getAlias() {
            return alias;
        }

        /**
         * 获取路径
         */
        public String getPath() {
            return path;
        }

        /**
         * 获取模块名称
         */
        public String getModuleName() {
            return moduleName;
        }

        /**
         * 获取LiuLi值
         */
        public JSONObject getLiuLiValue() {
            return liuLiValue;
        }

        /**
         * 获取JSON参数
         */
        public JSONObject getJsonParams() {
            // Holds identity fields plus the type's value string; the config-service content is
            // not included.
            return new JSONObject()
                    .put("alias", this.getAlias())
                    .put("path", this.getPath())
                    .put("moduleName", this.getModuleName())
                    .put("resType", this.mapper.getResType().getValue());
        }

        /**
         * 获取源
         */
        public String getSource() {
            // Delegates each call, so outside PROD every call re-reads the file.
            return mapper.getValueByResource(this);
        }
    }

}

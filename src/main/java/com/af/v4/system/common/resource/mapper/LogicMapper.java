/*
 * Spring component that fills in AbstractResourceMapper for logic resources. It supplies the
 * resource type, the file name logic.xml, the folder name logics and a factory for plain
 * CommonResource entries. It passes the module mapper, application utilities and config service on
 * to the base constructor.
 */
package com.af.v4.system.common.resource.mapper;

import com.af.v4.system.common.liuli.config.service.LiuLiConfigService;
import com.af.v4.system.common.liuli.utils.ApplicationUtils;
import com.af.v4.system.common.resource.enums.ResourceType;

import java.util.Map;

import org.json.JSONObject;
import org.springframework.stereotype.Component;

/**
 * 业务逻辑资源映射器
 */
@Component
public class LogicMapper extends AbstractResourceMapper<AbstractResourceMapper.CommonResource> {

    public LogicMapper(ModuleMapper moduleMapper, ApplicationUtils applicationUtils, LiuLiConfigService liuLiConfigService) {
        super(moduleMapper, applicationUtils, liuLiConfigService);
    }

    @Override
    public ResourceType getResType() {
        return ResourceType.LOGIC;
    }

    @Override
    public String getFileName() {
        return "logic.xml";
    }

    @Override
    public String getFolderName() {
        return "logics";
    }

    @Override
    protected CommonResource buildResourceImpl(String moduleName, String key, String path, JSONObject liuliValue, Map<String, Object> attrMap) {
        // attrMap is not used, so each entry becomes a CommonResource built only from module, key,
        // path and config value.
        return new CommonResource(this, moduleName, key, path, liuliValue);
    }
}

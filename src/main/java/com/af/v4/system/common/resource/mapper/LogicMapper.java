/*
 * Spring component that sets up the shared resource mapper for logic resources. It names the index
 * file logic.xml, the folder logics and the type LOGIC, and builds each entry as a plain
 * CommonResource. The module map, application info and cloud config proxy are passed unchanged to
 * the base class constructor.
 */
package com.af.v4.system.common.resource.mapper;

import com.af.v4.system.common.core.proxy.liuli.ILiuLiConfigServiceProxy;
import com.af.v4.system.common.core.service.ApplicationService;
import com.af.v4.system.common.resource.enums.ResourceType;

import java.util.Map;

import org.json.JSONObject;
import org.springframework.stereotype.Component;

/**
 * 业务逻辑资源映射：各模块logic.xml中登记的logics目录下的资源
 */
@Component
public class LogicMapper extends AbstractResourceMapper<AbstractResourceMapper.CommonResource> {

    public LogicMapper(ModuleMapper moduleMapper, ApplicationService applicationService,
                       ILiuLiConfigServiceProxy liuLiConfigServiceProxy) {
        super(moduleMapper, applicationService, liuLiConfigServiceProxy);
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

    /**
     * The extra attributes in attrMap are not used for logic resources.
     */
    @Override
    protected CommonResource buildResourceImpl(String moduleName, String key, String path,
                                               JSONObject liuliValue, Map<String, Object> attrMap) {
        return new CommonResource(this, moduleName, key, path, liuliValue);
    }
}

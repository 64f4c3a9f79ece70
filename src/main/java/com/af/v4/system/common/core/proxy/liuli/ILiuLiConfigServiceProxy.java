package com.af.v4.system.common.core.proxy.liuli;

import org.json.JSONObject;

/**
 * 流利云配置服务，由调用方提供实现
 */
public interface ILiuLiConfigServiceProxy {

    /**
     * 获取云配置
     *
     * @param alias 资源Alias
     * @return 配置内容，云中无此资源时为null
     */
    JSONObject get(String alias);
}

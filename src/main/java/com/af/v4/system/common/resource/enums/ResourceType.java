/*
 * Only LOGIC exists; its value "logic" also appears as resType in a resource's JSON parameters.
 */
package com.af.v4.system.common.resource.enums;

/**
 * 资源类型
 */
public enum ResourceType {
    LOGIC("logic");

    /**
     * 资源在XML索引中的元素名
     */
    private final String value;

    ResourceType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

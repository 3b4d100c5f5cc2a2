/*
 * Kinds of resource, each paired with its node name in resource files; LOGIC, named "logic", is
 * the only kind.
 */
package com.af.v4.system.common.resource.enums;

/**
 * 资源类型
 */
public enum ResourceType {
    LOGIC("logic");

    /**
     * 资源文件中的节点名称
     */
    private final String value;

    ResourceType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

/*
 * Builds logic-data cache keys from a fixed prefix, the logic name, a hyphen and the parameter
 * string.
 */
package com.af.v4.system.common.resource.constant;

public class CacheKey {
    public static String getLogicDataCacheKey(String logicName, String paramsStr) {
        return "LogicDataCache@" + logicName + "-" + paramsStr;
    }
}

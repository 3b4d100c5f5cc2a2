/*
 * Parses a text resource as a JSON array; a missing file throws ServiceException, and non-array
 * content throws org.json's JSONException.
 */
package com.af.v4.system.common.plugins.json;

import com.af.v4.system.common.plugins.io.IOTools;

import org.json.JSONArray;

/**
 * JSON工具
 */
public class JsonTools {

    private JsonTools() {
    }

    /**
     * 读取类路径下的JSON数组文件
     */
    public static JSONArray readJsonArrayFile(String path) {
        return new JSONArray(IOTools.readText(path));
    }
}

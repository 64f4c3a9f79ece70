package com.af.v4.system.common.plugins.json;

import com.af.v4.system.common.plugins.io.IOTools;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSON文件读取工具类
 */
public final class JsonTools {

    private JsonTools() {
    }

    /**
     * 读取类路径中的JSON对象文件，文件不存在时抛出ServiceException
     *
     * @param path 资源路径
     * @return JSON对象
     */
    public static JSONObject readJsonFile(String path) {
        // A missing file throws ServiceException, and text that is not a JSON object makes the
        // org.json constructor throw.
        return new JSONObject(IOTools.readText(path));
    }

    /**
     * 读取类路径中的JSON数组文件，文件不存在时抛出ServiceException
     *
     * @param path 资源路径
     * @return JSON数组
     */
    public static JSONArray readJsonArrayFile(String path) {
        return new JSONArray(IOTools.readText(path));
    }
}

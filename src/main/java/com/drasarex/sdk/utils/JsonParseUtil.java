package com.drasarex.sdk.utils;

import com.alibaba.fastjson.JSON;
import com.drasarex.sdk.data.Instance;

import java.io.File;

/**
 * Reads recognition records: from a JSON string, or from the record stored for a model id.
 */
public class JsonParseUtil {

    public static Instance parseInstance(String json) {
        return JSON.parseObject(json, Instance.class);
    }

    /**
     * The record saved as &lt;id&gt;.json in the json folder, or null when there is none.
     */
    public static Instance getInstanceById(String modelId) {
        String path = FilePath.Instance().getJsonPath() + modelId + ".json";
        if (!new File(path).exists()) return null;
        String json = FileUtil.readFile(path);
        return json == null ? null : parseInstance(json);
    }
}

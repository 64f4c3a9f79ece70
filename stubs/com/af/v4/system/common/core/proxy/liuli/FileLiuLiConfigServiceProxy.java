package com.af.v4.system.common.core.proxy.liuli;

import com.af.v4.system.common.plugins.io.IOTools;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the LiuLi cloud config service, which can't be had here; not part of the library's
 * jar. Serves the configs published as files in a classpath folder, one "&lt;alias&gt;.json" each.
 */
public class FileLiuLiConfigServiceProxy implements ILiuLiConfigServiceProxy {

    private static final Logger LOGGER = LoggerFactory.getLogger(FileLiuLiConfigServiceProxy.class);
    private final String folder;

    /**
     * @param folder 配置文件所在的类路径目录
     */
    public FileLiuLiConfigServiceProxy(String folder) {
        this.folder = folder;
    }

    @Override
    public JSONObject get(String alias) {
        JSONObject[] config = new JSONObject[1];
        String path = folder + "/" + alias + ".json";
        IOTools.getStream(path, stream -> {
            config[0] = new JSONObject(new JSONTokener(stream));
            LOGGER.info("云配置[{}]取自[{}]", alias, path);
        });
        return config[0];
    }
}

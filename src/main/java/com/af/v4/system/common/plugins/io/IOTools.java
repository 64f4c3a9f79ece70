/*
 * Reads classpath resources through the current thread's context class loader, so swapping that
 * loader changes what is found. The three-argument getStream passes a found stream to the consumer
 * and closes it afterwards, or gives the original path to the error handler when nothing is found.
 * The two-argument form only logs a miss at debug level, while readText turns a miss into a
 * ServiceException and collects the whole resource as UTF-8 text.
 */
package com.af.v4.system.common.plugins.io;

import com.af.v4.system.common.core.exception.ServiceException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 类路径资源读取工具类，经当前线程的上下文类加载器读取
 */
public final class IOTools {

    private static final Logger LOGGER = LoggerFactory.getLogger(IOTools.class);

    private IOTools() {
    }

    /**
     * 读取类路径资源流，文件不存在时跳过
     *
     * @param path     资源路径，可带或不带前导"/"
     * @param consumer 资源流处理
     */
    public static void getStream(String path, Consumer<InputStream> consumer) {
        getStream(path, consumer, errorPath -> LOGGER.debug("资源[{}]不存在，已跳过", errorPath));
    }

    /**
     * 读取类路径资源流，使用后关闭
     *
     * @param path         资源路径，可带或不带前导"/"
     * @param consumer     资源流处理
     * @param errorHandler 文件不存在时的处理，参数为资源路径
     */
    public static void getStream(String path, Consumer<InputStream> consumer, Consumer<String> errorHandler) {
        // Only one leading slash is removed, so "/a/b" and "a/b" read the same resource, but "//x"
        // becomes "/x".
        String resourcePath = path.startsWith("/") ? path.substring(1) : path;
        InputStream stream = Thread.currentThread().getContextClassLoader().getResourceAsStream(resourcePath);
        if (stream == null) {
            errorHandler.accept(path);
            return;
        }
        // Any IOException here comes from closing the stream, because the consumer cannot throw
        // checked exceptions; it is rethrown unchecked.
        try (stream) {
            consumer.accept(stream);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * 读取类路径资源的UTF-8文本
     *
     * @param path 资源路径
     * @return 文本内容
     */
    public static String readText(String path) {
        StringBuilder text = new StringBuilder();
        getStream(path, stream -> {
            try {
                text.append(new String(stream.readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }, errorPath -> {
            throw new ServiceException("文件[" + errorPath + "]未找到");
        });
        return text.toString();
    }
}

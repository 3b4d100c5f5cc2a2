/*
 * Opens resources through this class's class loader, with the leading slash optional. It either
 * hands the stream to a callback or reads it fully as UTF-8 text. Streams are closed once the
 * callback or the read returns, so a consumer must not keep them, and I/O errors become
 * ServiceException.
 */
package com.af.v4.system.common.plugins.io;

import com.af.v4.system.common.core.exception.ServiceException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

/**
 * 类路径资源读取工具
 */
public class IOTools {

    private IOTools() {
    }

    /**
     * 打开类路径资源，资源不存在时跳过
     */
    public static void getStream(String path, Consumer<InputStream> consumer) {
        // The default not-found handler does nothing, so a missing resource is silently skipped.
        getStream(path, consumer, notFindPath -> {
        });
    }

    /**
     * 打开类路径资源，资源不存在时回调notFound
     */
    public static void getStream(String path, Consumer<InputStream> consumer, Consumer<String> notFound) {
        // try-with-resources tolerates a null resource, which lets the null check sit inside it.
        try (InputStream stream = open(path)) {
            if (stream == null) {
                notFound.accept(path);
            } else {
                consumer.accept(stream);
            }
        } catch (IOException e) {
            throw new ServiceException("资源[" + path + "]读取失败：" + e.getMessage());
        }
    }

    /**
     * 以UTF-8读取类路径资源的全部文本
     */
    public static String readText(String path) {
        try (InputStream stream = open(path)) {
            if (stream == null) {
                // Unlike getStream, a missing resource is an error here, not a callback.
                throw new ServiceException("资源[" + path + "]未找到");
            }
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new ServiceException("资源[" + path + "]读取失败：" + e.getMessage());
        }
    }

    private static InputStream open(String path) {
        // Class-loader names have no leading slash, so "/a/b.json" becomes "a/b.json"; only the
        // first slash is removed.
        return IOTools.class.getClassLoader().getResourceAsStream(path.startsWith("/") ? path.substring(1) : path);
    }
}

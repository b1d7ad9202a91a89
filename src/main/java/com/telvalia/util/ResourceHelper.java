/*
 * Reads a classpath resource as UTF-8 text, for module.xml and the query files.
 */
package com.telvalia.util;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

/**
 * classpath资源读取
 */
public class ResourceHelper {

    /**
     * 以UTF-8读取classpath下资源的文本
     *
     * @param path 资源路径
     * @return 资源的文本
     * @throws IOException 资源不存在或读取失败
     */
    public static String getString(String path) throws IOException {
        InputStream in = ResourceHelper.class.getClassLoader().getResourceAsStream(path);
        // SqlServer catches this exception type to try the next module, so a missing resource has
        // to be reported as FileNotFoundException and not as another IOException.
        if (in == null) {
            throw new FileNotFoundException("资源未找到：" + path);
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            // lines() splits on \n, \r and \r\n, so line endings become \n and a trailing newline
            // is dropped.
            return reader.lines().collect(Collectors.joining("\n"));
        }
    }
}

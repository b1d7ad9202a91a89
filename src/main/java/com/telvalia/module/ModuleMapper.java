/*
 * Reads module.xml from the classpath on every call and maps each module element's name attribute
 * to all of that element's attributes, in document order. SqlServer follows this order when it
 * searches for a query.
 */
package com.telvalia.module;

import com.telvalia.util.ResourceHelper;

import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * 应用的模块，按classpath下module.xml中的顺序
 */
public class ModuleMapper {

    /**
     * 获取模块名到其属性的对应关系
     *
     * @return 按module.xml顺序的模块
     */
    public static Map<String, Map<String, String>> getMap() {
        // A LinkedHashMap keeps the module.xml order, which decides which module SqlServer
        // searches first.
        Map<String, Map<String, String>> modules = new LinkedHashMap<>();
        try {
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(ResourceHelper.getString("module.xml"))))
                    .getElementsByTagName("module");
            for (int i = 0; i < nodes.getLength(); i++) {
                NamedNodeMap attributes = nodes.item(i).getAttributes();
                Map<String, String> module = new LinkedHashMap<>();
                for (int j = 0; j < attributes.getLength(); j++) {
                    module.put(attributes.item(j).getNodeName(), attributes.item(j).getNodeValue());
                }
                // A repeated name replaces the earlier attributes but keeps the earlier position.
                // A module without a name is stored under the null key.
                modules.put(module.get("name"), module);
            }
        } catch (Exception e) {
            // Parse errors and a missing module.xml both come out as this unchecked exception.
            throw new RuntimeException("读取module.xml出错：" + e.getMessage(), e);
        }
        return modules;
    }
}

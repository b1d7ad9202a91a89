/*
 * Finds the named query file in the first module, in module.xml order, that has one, and fills its
 * {key} placeholders from data.
 */
package com.telvalia.sql;

import com.telvalia.module.ModuleMapper;
import com.telvalia.util.ResourceHelper;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONObject;

/**
 * 命名的SQL查询，存放在各模块的sql目录下
 */
public class SqlServer {

    /**
     * 取得命名的查询，并将其中的{key}替换为data中该key的值
     *
     * @param name 查询名，对应 模块/sql/查询名.sql
     * @param data 替换用的值，值本身就是SQL文本
     * @return 替换后的SQL
     * @throws IOException 读取查询出错
     */
    public String call(String name, JSONObject data) throws IOException {
        // A name present in several modules resolves to the earliest one. The module list is
        // re-read on every call.
        for (String module : ModuleMapper.getMap().keySet()) {
            String sql;
            try {
                sql = ResourceHelper.getString(module + "/sql/" + name + ".sql");
            } catch (FileNotFoundException e) {
                // 当前模块下没有该查询，继续查找下一个模块
                continue;
            }
            for (String key : data.keySet()) {
                // Every occurrence is replaced by the value's text, e.g. {"condition": "1=1"}
                // turns "where {condition}" into "where 1=1". Placeholders with no key in data
                // stay as written.
                sql = sql.replace("{" + key + "}", String.valueOf(data.get(key)));
            }
            return sql;
        }
        throw new RuntimeException("查询语句未找到！" + name);
    }
}

package com.telvalia.plugins.impexp.exportfile;

import org.hibernate.Session;
import org.json.JSONArray;

/**
 * 导出excel
 */
public interface IExportFile {

    /**
     * 导出excel
     *
     * @param condition  json形式的导出条件
     * @param configName 导出配置名，为空时不用模板
     * @return 导出的文件名
     * @throws Exception
     */
    JSONArray export(String condition, String configName) throws Exception;

    /**
     * 在调用者的Hibernate会话中查询并导出excel
     *
     * @param condition  json形式的导出条件
     * @param configName 导出配置名，为空时不用模板
     * @param session    Hibernate会话
     * @return 导出的文件名
     * @throws Exception
     */
    JSONArray export(String condition, String configName, Session session) throws Exception;

    /**
     * 获取导出速度
     *
     * @return
     */
    double getExportspeed();
}

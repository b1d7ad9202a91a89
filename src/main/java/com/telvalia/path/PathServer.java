/*
 * Loads a named query through SqlServer and fills it from the data object of the JSON params. It
 * then runs the query on a connection from the injected DataSource and returns rows whose dotted
 * column labels become nested objects.
 */
package com.telvalia.path;

import com.telvalia.sql.SqlServer;
import com.telvalia.util.SqlHelper;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 路径查询：列名中的点表示嵌套的字段路径
 */
@Component
public class PathServer {
    @Autowired
    private DataSource dataSource;

    /**
     * 执行命名的路径查询
     *
     * @param name   查询名
     * @param params json形式的参数，其中data用于替换查询中的{key}
     * @return 按列名路径嵌套的查询结果
     * @throws IOException
     * @throws SQLException
     */
    public JSONArray query(String name, String params) throws IOException, SQLException {
        // getJSONObject throws if params has no data object, before any connection is taken.
        String sql = new SqlServer().call(name, new JSONObject(params).getJSONObject("data"));
        try (Connection connection = dataSource.getConnection()) {
            // true asks SqlHelper to nest along dotted labels. Try-with-resources closes the
            // connection once the rows are built.
            return SqlHelper.query(connection, sql, true);
        }
    }
}

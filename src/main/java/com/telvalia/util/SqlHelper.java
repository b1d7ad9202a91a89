/*
 * Runs a query on a JDBC connection, given directly or lent by a Hibernate session, and builds one
 * JSONObject per row keyed by column label. When asked, it nests objects along the dots in the
 * labels.
 */
package com.telvalia.util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import org.hibernate.Session;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 执行SQL并把结果转为JSON
 */
public class SqlHelper {

    /**
     * 在Hibernate会话的连接上执行SQL
     *
     * @param session Hibernate会话
     * @param sql     查询语句
     * @return 每行一个以列名为key的JSONObject
     */
    public static JSONArray query(Session session, String sql) {
        // doReturningWork runs on the session's own connection, which stays with the session.
        // Labels are kept flat here.
        return session.doReturningWork(connection -> query(connection, sql, false));
    }

    /**
     * 执行SQL，每行转为一个JSONObject，SQL NULL 存为 JSONObject.NULL
     *
     * @param connection 数据库连接
     * @param sql        查询语句
     * @param nest       为true时列名中的点表示嵌套，如 curTask.id 得到 {"curTask": {"id": …}}
     * @return 查询结果
     * @throws SQLException
     */
    public static JSONArray query(Connection connection, String sql, boolean nest) throws SQLException {
        JSONArray rows = new JSONArray();
        try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(sql)) {
            ResultSetMetaData meta = rs.getMetaData();
            while (rs.next()) {
                JSONObject row = new JSONObject();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    String label = meta.getColumnLabel(i);
                    // Without nesting, a dotted label is one key, dots included.
                    String[] keys = nest ? label.split("\\.") : new String[]{label};
                    JSONObject target = row;
                    // Every key but the last names an object, created on first use, e.g.
                    // customer.name and customer.id fill one shared customer object.
                    for (int k = 0; k < keys.length - 1; k++) {
                        if (!target.has(keys[k])) {
                            target.put(keys[k], new JSONObject());
                        }
                        target = target.getJSONObject(keys[k]);
                    }
                    Object value = rs.getObject(i);
                    // put with null would drop the key, so SQL NULL is stored as JSONObject.NULL
                    // and the column stays present.
                    target.put(keys[keys.length - 1], value == null ? JSONObject.NULL : value);
                }
                rows.put(row);
            }
        }
        return rows;
    }
}

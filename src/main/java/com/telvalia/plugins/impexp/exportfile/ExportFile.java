/*
 * Writes query results to .xlsx files under the web application's excel directory and reports
 * progress through the HTTP session. export looks for a JSON export config across modules. Without
 * one, the request's JSON condition names either a SQL statement or a path query, and a single
 * file named after its templateName is written, with column titles taken from its field list. The
 * SQL runs over JDBC, or through a Hibernate session when one is passed. With a config, each key
 * names a template file and its value a SQL name. Rows are buffered in lists and flushed to a new
 * sheet every 50000 rows, with footer rows, extra header rows or a column-sum row depending on the
 * writer. The session attributes percent, fileName and error are cleared when a templateless
 * export starts, updated by the JDBC header writer and read back by getExportProgress.
 */
package com.telvalia.plugins.impexp.exportfile;

import com.telvalia.ThreadResource;
import com.telvalia.module.ModuleMapper;
import com.telvalia.path.PathServer;
import com.telvalia.sql.SqlServer;
import com.telvalia.util.ExcelUtil;
import com.telvalia.util.ResourceHelper;
import com.telvalia.util.SqlHelper;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.sql.DataSource;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.reloading.FileChangedReloadingStrategy;
import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.hibernate.Session;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Registered as a Spring bean so dataSource and pathServer are injected; the static progress
 * methods need no instance.
 */
@Component
@SuppressWarnings("unchecked")
public class ExportFile implements IExportFile {
    /**
     * 每个sheet最大行数50000, 多一行放表头
     */
    private static final int MAX_ROWS_PER_SHEET = 50001;
    /**
     * json格式
     */
    private static final String defaultCondition = "{orderitem: 'id',condition: '1=1'}";

    static Logger log = Logger.getLogger(ExportFile.class);
    /**
     * Supplies the JDBC connections for SQL exports; each export opens and closes its own
     * connection.
     */
    @Autowired
    private DataSource dataSource;
    /**
     * Runs the named path queries for exportpath and returns the rows as a JSONArray.
     */
    @Autowired
    private PathServer pathServer;

    /**
     * Loaded from the classpath in the static block below and read by exportWithHeader for
     * cacheInt and CompressTempFiles. If loading fails, the field stays null.
     */
    public static PropertiesConfiguration exportFileConfig;

    static {
        try {
            exportFileConfig = new PropertiesConfiguration("ExportFileConfig.properties");
            // FileChangedReloadingStrategy re-reads the properties when the file changes, so later
            // reads see edits to it.
            exportFileConfig.setReloadingStrategy(new FileChangedReloadingStrategy());
        } catch (ConfigurationException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取请求
     *
     * @return
     */
    public static HttpServletRequest getRequest() {
        // Spring binds the request to the current thread; outside such a thread
        // getRequestAttributes returns null and this throws NullPointerException, so the
        // session-touching methods below must run on a request thread.
        return ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getRequest();
    }

    /**
     * 获取导出excel的进度
     *
     * @return
     */
    public static JSONObject getExportProgress() {
        // Any failure, such as no bound request, is logged at debug level and yields an empty
        // object. org.json's put drops a key whose value is null, so attributes not yet set are
        // absent; mid-export the result may hold only percent, e.g. {"percent": 42}.
        JSONObject jsonObject = new JSONObject();
        try {
            HttpSession session = getRequest().getSession();
            jsonObject.put("percent", session.getAttribute("percent"));
            jsonObject.put("fileName", session.getAttribute("fileName"));
            jsonObject.put("error", session.getAttribute("error"));
        } catch (Exception e) {
            log.debug("获取导出进度异常", e);
        }
        return jsonObject;
    }

    /**
     * This clears the export's percent, fileName and error from the session, and no other attribute.
     */
    public void removeSessionAttributr() {
        HttpSession session = getRequest().getSession();
        for (String sessionName : Arrays.asList("percent", "fileName", "error")) {
            session.removeAttribute(sessionName);
            log.debug("删除session: " + sessionName);
        }

    }

    @Override
    public JSONArray export(String condition, String configName) throws Exception {
        // A null config (empty configName, or a component directory bound to the thread) selects
        // the templateless export; otherwise each key of the config becomes one output file.
        JSONObject map = getConfig(configName);
        if (map == null) {
            return noTemplate(condition);  //没有模板的导出
        }
        Set<String> templateNames = map.keySet();  //sheet名称集合
        // A config that parsed but has no keys is treated as a setup error rather than falling
        // back to the templateless export.
        if (templateNames.size() == 0) {
            throw new Exception("此导出需要模板，请检查impexp/exp/路径下的相关配置！！");
        }
        return hasTemplate(map, templateNames, condition);  //有模板的导出
    }

    @Override
    public JSONArray export(String condition, String configName, Session session) throws Exception {
        // Same flow as the overload above, except that the Hibernate session is handed to the
        // templateless export, which runs the SQL through it instead of a pooled JDBC connection;
        // the template export ignores it.
        JSONObject map = getConfig(configName);
        if (map == null) {
            return noTemplate(condition, session);  //没有模板的导出
        }
        Set<String> templateNames = map.keySet();  //sheet名称集合
        if (templateNames.size() == 0) {
            throw new Exception("此导出需要模板，请检查impexp/exp/路径下的相关配置！！");
        }
        return hasTemplate(map, templateNames, condition);  //有模板的导出
    }

    @Override
    public double getExportspeed() {
        return 0;
    }


    /**
     * 获取配置文件
     *
     * @param configName
     * @return
     */
    private JSONObject getConfig(String configName) {
        // Null or empty names mean no template. When ThreadResource.ComponentDir holds a value,
        // the lookup is skipped and null is returned, so that thread always takes the templateless
        // path.
        if (configName != null && !"".equals(configName)) {
            String dir = ThreadResource.ComponentDir.get();
            if (dir != null) {
                return null;
            } else {
                // Each module key from ModuleMapper is tried in iteration order as a resource
                // prefix, e.g. key sys and configName orders give sys/impexp/exp/orders; the first
                // resource that loads and parses as a JSON object is returned.
                Map<String, Map<String, String>> map = ModuleMapper.getMap();
                Iterator<String> keyIterator = map.keySet().iterator();
                while (keyIterator.hasNext()) {
                    String key = keyIterator.next();
                    try {
                        // A missing resource and malformed JSON both land in the empty catch, so a
                        // broken config in one module is skipped and the search moves on.
                        String configStr = ResourceHelper.getString(key + "/impexp/exp/" + configName);
                        return new JSONObject(configStr);
                    } catch (Exception e) {
                        // 当前模块下没有该配置，继续查找下一个模块
                    }
                }
                // Reached only when no module yields a parsable config, so a non-empty name never
                // falls back to the templateless export.
                throw new RuntimeException("导出的配置文件未找到！" + configName);
            }
        } else {
            return null;
        }
    }

    /**
     * 导出没有指定模板的excel
     *
     * @param condition
     * @return
     * @throws Exception
     */
    private JSONArray noTemplate(String condition) throws Exception {
        // Clears what an earlier export left in this session, so getExportProgress does not report
        // a stale percent, fileName or error.
        removeSessionAttributr();
        JSONArray result = new JSONArray();
        JSONObject json = new JSONObject();
        long tick = System.currentTimeMillis();
        //获取excel路径
        String filepath = getFilePath(new JSONObject(condition).getString("templateName") + ".xlsx");
        json.put("filename", filepath);

        result.put(json);
        // sqlName is used when both keys are present; with neither, no file is written but the
        // path is still returned and published.
        if (new JSONObject(condition).has("sqlName")) {
            export(new JSONObject(condition).getString("sqlName"), condition, null, filepath);
        } else if (new JSONObject(condition).has("pathName")) {
            exportpath(new JSONObject(condition).getString("pathName"), condition, null, filepath);
        }
        tick = System.currentTimeMillis() - tick;
        // fileName appears in the session only after the writer returns. exportWithHeader records
        // failures in the error attribute instead of throwing, so fileName is set after a failed
        // export too and pollers must check error as well.
        getRequest().getSession().setAttribute("fileName", result);
        System.out.println("进行Excel导出耗时：" + ((double) tick / 1000) + "秒");
        System.out.println("文件名：" + result);
        return result;
    }

    /**
     * 导出没有指定模板的excel
     *
     * @param condition
     * @return
     * @throws Exception
     */
    private JSONArray noTemplate(String condition, Session session) throws Exception {
        // Unlike the single-argument version, this one never touches the HTTP session: no progress
        // is cleared, tracked or published.
        JSONArray result = new JSONArray();
        JSONObject json = new JSONObject();
        long tick = System.currentTimeMillis();
        //获取excel路径
        String filepath = getFilePath(new JSONObject(condition).getString("templateName") + ".xlsx");
        json.put("filename", filepath);

        result.put(json);
        if (new JSONObject(condition).has("sqlName")) {
            export(new JSONObject(condition).getString("sqlName"), condition, null, filepath, session);
        } else if (new JSONObject(condition).has("pathName")) {
            exportpath(new JSONObject(condition).getString("pathName"), condition, null, filepath);
        }
        tick = System.currentTimeMillis() - tick;
        System.out.println("进行Excel导出耗时：" + ((double) tick / 1000) + "秒");
        System.out.println("文件名：" + result);
        return result;
    }


    /**
     * 有模板的导出，或多个sheet
     *
     * @param map           导出配置
     * @param templateNames
     * @return
     * @throws Exception
     */
    private JSONArray hasTemplate(JSONObject map, Set<String> templateNames, String condition) throws Exception {
        // One file per config key; each entry of the returned array holds one file's path, in the
        // key order of the config object.
        JSONArray result = new JSONArray();
        int i = 0;
        for (String template : templateNames) {
            // The value under each key is the SQL name for that file; the key itself becomes the
            // file name unchanged, with no .xlsx appended.
            String sqlName = map.getString(template);
            //获取以模板名命名的excel文件
            String filepath = getFilePath(template);
            //返回前台文件名
            JSONObject json = new JSONObject();
            json.put("filename", filepath);
            result.put(json);
            //获取路径,导出文件
            template = "excel/" + template;
            long tick = System.currentTimeMillis();//加个计时，记录导出所用时间
            if (i == 0) {
                export(sqlName, condition, template, filepath);//第一个sheet需要传进条件
            } else {
                export(sqlName, defaultCondition, template, filepath);
            }
            tick = System.currentTimeMillis() - tick;
            System.out.println("进行Excel导出耗时：" + ((double) tick / 1000) + "秒");
            System.out.println("文件名：" + result);
        }
        return result;
    }

    /**
     * 获取excel文件路径，未指定名称时用uuid命名
     *
     * @return
     */
    private String getFilePath(String name) {
        // Only a null name gets a random UUID file name; both callers here pass a non-null name.
        String excelFileName = name == null ? UUID.randomUUID() + ".xlsx" : name;
        // The web root is taken from where config.json sits on the classpath: everything before
        // the first WEB-INF in its path, e.g. /srv/app/WEB-INF/classes/config.json gives
        // /srv/app/.
        String path = ExcelUtil.class.getClassLoader().getResource("config.json").getPath();
        //截取项目路径
        String rootPath = path.split("WEB-INF")[0];
        String filePath = rootPath + "excel/" + excelFileName;//文件地址
        try {
            // Both paths are made canonical, so .. segments are resolved before comparing; a name
            // like ../x.xlsx resolves outside excel/ and is rejected. The trailing separator keeps
            // a sibling directory such as excel2/ from matching the prefix.
            String basePath = new File(rootPath + "excel/").getCanonicalPath() + File.separator;
            if (!new File(filePath).getCanonicalPath().startsWith(basePath)) {
                throw new IllegalArgumentException("文件名不合法：" + excelFileName);
            }
        } catch (IOException e) {
            // An IOException while resolving is reported the same way as a rejected name.
            throw new IllegalArgumentException("文件名不合法：" + excelFileName, e);
        }
        return filePath;
    }

    /**
     * 导出excel
     *
     * @param name         查询路径名
     * @param body         json形式查询条件
     * @param templateName excel模板名
     * @param filePath     excel文件地址
     * @throws Exception
     */
    private void exportpath(String name, String body, String templateName, String filePath) throws Exception {
        // Rows come from PathServer using the full request parameters. Failures while writing the
        // file are logged and passed on to the caller.
        JSONObject joParam = new JSONObject(body);
        String[][] footer = null;
        // total is an array of objects keyed by column-number strings; getFooter turns it into
        // footer rows.
        if (joParam.has("total")) {
            JSONArray totals = joParam.getJSONArray("total");
            footer = getFooter(totals);
        }
        JSONObject joVariable = joParam.getJSONObject("data");
        // The whole parsed condition, not only its data object, is sent to PathServer as a JSON
        // string.
        JSONArray result = pathServer.query(name, joParam.toString());
        try {
            exportWithHeaderPath(filePath, joParam, result, footer);//存excel文件地址
        } catch (Exception e) {
            // Rethrown, so in noTemplate the timing output and the fileName attribute are skipped
            // on failure.
            log.error("导出文件: " + name + "出错，原因 ：" + e.getMessage());
            throw e;
        }
    }

    /**
     * 导出excel
     *
     * @param name         数据库查询语句名
     * @param body         json形式查询条件
     * @param templateName excel模板名
     * @param filePath     excel文件地址
     * @throws Exception
     */
    private void export(String name, String body, String templateName, String filePath) throws Exception {
        JSONObject joParam = new JSONObject(body);
        String[][] footer = null;
        if (joParam.has("total")) {
            JSONArray totals = joParam.getJSONArray("total");
            footer = getFooter(totals);
        }
        JSONObject joVariable = joParam.getJSONObject("data");
        // SqlServer builds the final SQL text from the named statement and the condition's data
        // object; it is prepared with no parameters bound.
        String sql = new SqlServer().call(name, joVariable);
        Connection connection = null;
        PreparedStatement preparedStatement = null;
        ResultSet rs = null;
        try {
            // The result set is opened scroll-insensitive because exportWithHeader calls rs.last()
            // and rs.beforeFirst() to count rows before writing. A forward-only result set would
            // reject those calls. The fetch size is set to the same value as the sheet size.
            connection = dataSource.getConnection();
            //TYPE_SCROLL_INSENSITIVE 游标可前后移动，记录集对jdbc所做的修改是不可见的 不设置的话默认不可移动
            //CONCUR_READ_ONLY  不能用结果集更新数据库中的表
            preparedStatement = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);
            //数据库中以行为单位写数据到jdbc中
            rs = preparedStatement.executeQuery();
            //就是重新要从数据库拿数据时每次的行数
            rs.setFetchSize(MAX_ROWS_PER_SHEET);

            // A null templateName means column titles come from the condition's field list;
            // otherwise the template supplies the layout and columns are written in SELECT order.
            // exportWithHeader catches its own failures, so only the template branch throws from
            // here.
            if (templateName == null) {
                //调用sql返回列名
                exportWithHeader(filePath, joParam, sql, rs, footer);//存excel文件地址
            } else {
                exportWithTemplate(templateName, filePath, rs, footer);
            }
        } finally {
            // Closed in reverse order of opening inside finally, so the connection is returned
            // even when writing fails.
            if (rs != null) {
                rs.close();
            }
            if (preparedStatement != null) {
                preparedStatement.close();
            }
            if (connection != null) {
                connection.close();
            }
        }
    }

    /**
     * 导出excel
     *
     * @param name         数据库查询语句名
     * @param body         json形式查询条件
     * @param templateName excel模板名
     * @param filePath     excel文件地址
     * @throws Exception
     */
    private void export(String name, String body, String templateName, String filePath, Session session) throws Exception {
        JSONObject joParam = new JSONObject(body);
        String[][] footer = null;
        if (joParam.has("total")) {
            JSONArray totals = joParam.getJSONArray("total");
            footer = getFooter(totals);
        }
        JSONObject joVariable = joParam.getJSONObject("data");
        String sql = new SqlServer().call(name, joVariable);
        // The SQL runs through the caller's Hibernate session and comes back as a JSONArray of row
        // objects, so no scrolling or fetch size applies.
        JSONArray array = SqlHelper.query(session,sql);
        // Only the header form is written; its one caller passes a null templateName.
        if (templateName == null) {
            //调用sql返回列名
            exportWithHeader(filePath, joParam, sql, array, footer);//存excel文件地址
        }
    }

    /**
     * 将jsonarray格式的footer转换成二维数组
     *
     * @param totals
     * @return
     */
    private String[][] getFooter(JSONArray totals) {
        // Each element of totals is a JSON object whose keys are column numbers as strings. Keys
        // are sorted numerically and their values fill the row in that order, so
        // {"2":"x","0":"Total","1":null} gives ["Total", null, "x"]. Positions come from sort
        // order, not key values: {"0":"a","5":"b"} gives the two-cell row ["a","b"].
        int n = totals.length();
        String[][] footer = new String[n][];
        //将添加好数据的数组赋值给footer
        for (int i = 0; i < n; i++) {
            JSONObject jo = totals.getJSONObject(i);

            String[] names = JSONObject.getNames(jo);
            Arrays.sort(names, new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    // Numeric rather than string order, so 10 sorts after 9; a non-integer key
                    // throws NumberFormatException.
                    return Integer.parseInt(o1) - Integer.parseInt(o2);
                }
            });

            footer[i] = new String[names.length];
            //将每行数据一行一行加入footer二维数组中
            for (int j = 0; j < names.length; j++) {
                //如果存放列标题名的names数组对应下标没有值，则赋null
                if (jo.isNull(names[j])) {
                    // JSON null stays a Java null rather than becoming the text null.
                    footer[i][j] = null;
                } else {
                    //将jo.get的值赋值给footer[i][j]
                    footer[i][j] = jo.get(names[j]) + "";
                }
            }
        }
        return footer;
    }

    /**
     * 带模板的导出
     *
     * @param templateName 模板名
     * @param filePath     导出excel文件地址
     * @param rs           resultset
     * @throws Exception
     */
    private void exportWithTemplate(String templateName, String filePath, ResultSet rs, String[][] footer) throws Exception {
        // Columns are read by position from the ResultSet and written with no header row, since
        // the template workbook supplies the layout.
        ExcelUtil eu = new ExcelUtil();
        //按模板创建新工作簿
        eu.createBook(templateName, filePath);
        // 获取列数
        int nCol = rs.getMetaData().getColumnCount();

        //每行的各列值放入一个list，各行的list放入rows
        int n = 1;
        List<List<Object>> rows = new ArrayList<>();
        while (rs.next()) {
            // n counts buffered rows plus one. After 50000 rows n is 50001, so the next row first
            // flushes those 50000 into a fresh sheet and resets n to 1; no sheet gets more than
            // 50000 data rows.
            if (n % MAX_ROWS_PER_SHEET == 0) {
                eu.createSheet();
                //每50000行数据占用一个sheet
                n = 1;
                eu.writeToSheet(rows, null, footer);
                rows = new ArrayList<>();
            }
            List<Object> fieldList = new ArrayList<>();
            //根据列数遍历赋值给每列
            for (int i = 1; i <= nCol; i++) {
                Object object = rs.getObject(i);
                fieldList.add(object);
            }
            //添加到每行集合中
            rows.add(fieldList);
            n++;
        }

        //写入剩余的行
        if (n > 1) {
            // Reached only when rows are still buffered; with an empty result set no sheet is
            // created here.
            eu.createSheet();
            eu.writeToSheet(rows, null, footer);
        }
        eu.saveBook();
    }

    /**
     * 导出带列标题的excel
     *
     * @param filePath
     * @param joParam
     * @param jsonArray 查询结果
     * @throws Exception
     * @throws SQLException
     */
    private void exportWithHeaderPath(String filePath, JSONObject joParam, JSONArray jsonArray, String[][] footer) throws Exception, SQLException {
        // field is an array of col:Title strings; col may be a dotted path with array indexes,
        // resolved by getSObject against each row object.
        JSONArray joField = joParam.getJSONArray("field");
        // 列头与字段对应关系（map），形如id:编号
        Map<String, String> colsMap = new LinkedHashMap<String, String>();
        findOutHeaders(joField, colsMap);
        String[] header = colsMap.values().toArray(new String[colsMap.size()]);
        String[] cols = colsMap.keySet().toArray(new String[colsMap.size()]);

        ExcelUtil eu = new ExcelUtil();
        eu.createBook(null, filePath);
        log.error("数据长度是: " + jsonArray.length());
        int n = 1;
        List<List<Object>> rows = new ArrayList<>();
        // n advances in the loop header together with j, so it equals the buffered row count plus
        // one when the flush test runs, as in exportWithTemplate.
        for (int j = 0; j < jsonArray.length(); j++, n++) {
            if (n % MAX_ROWS_PER_SHEET == 0) {
                eu.createSheet();
                //每50000行数据占用一个sheet
                n = 1;
                eu.writeToSheet(rows, header, footer);
                rows = new ArrayList<>();
            }
            List<Object> fieldList = new ArrayList<>();
            for (int i = 0; i < colsMap.size(); i++) {
                // A path missing from a row yields null through getSValue rather than stopping the
                // export.
                Object object = getSObject(jsonArray.getJSONObject(j), cols[i]);
                fieldList.add(object);
            }
            //添加到每行集合中
            rows.add(fieldList);
        }

        //写入剩余的行
        if (n > 1) {
            eu.createSheet();
            eu.writeToSheet(rows, header, footer);
        }
        eu.saveBook();
    }

    /**
     * 通过字符串在拆解在JSONObject中逐层竖着的JSONObject值(可能是对象)，进而得到想要的结果
     * 该方法针对于简单情况
     *
     * @param obj     要获取值的 JSONObject对象
     * @param fieldPath 获取值所要取得的路径,如 curTask.id
     * @return 不是JSONObject的值，是JSONObject时返回空串（若路径里没有这个值，返回null）
     */
    private Object getSObject(JSONObject obj, String fieldPath) {
        // Walks the path one segment at a time: curTask.id on {curTask:{id:7}} gives 7, and
        // items[1].name reads element 1 of items, then its name. A missing segment anywhere gives
        // null, since later steps receive null and return null. A path ending on an object, such
        // as curTask alone, gives an empty string.
        Object result = null;
        try {
            String[] strArray = fieldPath.split("\\.");
            result = obj;
            for (int i = 0; i < strArray.length; i++) {
                result = getSValue((JSONObject) result, strArray[i]);
            }
        } catch (Exception e) {
            log.error("解析对象出错: " + obj.toString() + "出错，" + fieldPath + "原因 ：" + e.getMessage());
        }
        if (result instanceof JSONObject) {
            result = "";
        }
        return result;
    }

    /**
     * 通过字符串拆解JSONObject中单层横着的值，进而取得想要的结果。
     *
     * @param obj 要获取值的 JSONObject对象
     * @param res 获取值所要取得的路径,如 curTask或则id
     * @return 不是JSONObject的值，或者局部的obj（若res路径里没有这个值，则返回的result就是null）
     */
    private Object getSValue(JSONObject obj, String res) {
        // A bracketed segment reads an array element: items[2] gives element 2 of items, an absent
        // items gives null, and items[] gives null. An out-of-range or non-numeric index throws,
        // is logged and gives null. Without brackets org.json's get is used, which throws for a
        // missing key; that is also logged and null returned.
        Object result = null;
        try {
            if (obj != null) {
                if ((res.indexOf("[") > -1) && (res.indexOf("]") > -1)) {
                    String index = res.substring(res.indexOf("[") + 1, res.lastIndexOf("]"));
                    if (index.length() > 0) {
                        String prop = res.substring(0, res.indexOf("["));
                        if (obj.has(prop)) {
                            result = obj.getJSONArray(prop).get(Integer.parseInt(index));
                        } else {
                            result = null;
                        }
                    }
                } else {
                    result = obj.get(res);
                }
            }
        } catch (Exception e) {
            log.error("解析对象出错: " + obj.toString() + "出错，" + res + "原因 ：" + e.getMessage());
        }
        return result;
    }

    /**
     * 导出带列标题的excel
     *
     * @param filePath 文件路径
     * @param rs       查询结果集
     */
    private void exportWithHeader(String filePath, JSONObject joParam, String sql, ResultSet rs, String[][] footer) {
        // Declared outside the try so the finally block can dispose the streaming workbook's
        // temporary files even after a failure.
        ExcelUtil eu = null;
        // Fetched up front because progress and errors are written to it throughout, which is why
        // this writer needs a request-bound thread.
        HttpSession session = getRequest().getSession();
        log.debug("获取到session: " + session);
        try {
            //判断field中是否有id
            boolean fromHbm = false;
            //列头数据
            String[][] newHeader = null;
            //是否需要sum()
            boolean isSum = false;
            // header is an optional array of string arrays giving extra header rows, converted
            // cell by cell with jsonToTwoArr.
            if (joParam.has("header")) {
                JSONArray headerArray = joParam.getJSONArray("header");
                //取得第一维数组长度
                int n = headerArray.length();
                //用一维二维长度初始化二维数组
                newHeader = new String[n][];
                jsonToTwoArr(newHeader, headerArray, n);
            }

            //判断是否存在定义过的footer
            if (joParam.has("footer")) {
                // An explicit footer array replaces any footer the caller built from total.
                JSONArray footerArray = joParam.getJSONArray("footer");
                int n = footerArray.length();
                String[][] footerth = new String[n][];
                jsonToTwoArr(footerth, footerArray, n);
                footer = footerth;
            }

            JSONArray joField = joParam.getJSONArray("field");

            // Sums are kept only when sumName is a JSON array of column keys; any other value,
            // such as a single string, turns summing off.
            if (joParam.has("sumName")) {
                Object object = joParam.get("sumName");
                if (object instanceof JSONArray) {
                    isSum = true;
                }
            }
            List<Object> sumNames = null;
            Object[] sum = null;
            if (isSum) {
                JSONArray sumName = joParam.getJSONArray("sumName");
                sumNames = sumName.toList();
            }
            // 列头与字段对应关系（map），形如id:编号
            Map<String, String> colsMap = new LinkedHashMap<String, String>();
            findOutHeaders(joField, colsMap);
            // header holds the display titles and cols the field keys, both in field order; cols
            // must match the SQL column labels, since values are read by label.
            String[] header = colsMap.values().toArray(new String[colsMap.size()]);
            String[] cols = colsMap.keySet().toArray(new String[colsMap.size()]);

            eu = new ExcelUtil();
            // Passed to createBigBook with CompressTempFiles; the defaults 1000 and false apply
            // when the properties lack these keys.
            int cacheInt = exportFileConfig.getInt("cacheInt", 1000);
            boolean compressTempFiles = exportFileConfig.getBoolean("CompressTempFiles", false);
            log.debug("SXSSFWorkbook导出配置: " + cacheInt + ", " + compressTempFiles);
            eu.createBigBook(filePath, cacheInt, compressTempFiles);
            //每行的各列值放入一个list，各行的list放入rows
            int n = 1;
            List<List<Object>> rows = new ArrayList<>();
            //sum取值的数组
            if (isSum) {
                // BigDecimal keeps sums exact for decimal columns: 0.1 and 0.2 add to 0.3, where
                // double arithmetic would not.
                sum = new BigDecimal[colsMap.size()];
            }
            // Moving to the last row and reading its number gives the total for the percentage; an
            // empty result leaves getRow at 0, and the loop below then never runs.
            rs.last();
            int curcount = 1, totalCount = 0;
            //获取总行数
            totalCount = rs.getRow();
            log.debug("导出总行数: " + totalCount);
            //返回记录指针的开头
            rs.beforeFirst();
            while (rs.next()) {
                // Same 50000-row flush as exportWithTemplate, here also passing the extra header
                // rows to every sheet.
                if (n % MAX_ROWS_PER_SHEET == 0) {
                    eu.createSheet();
                    //每50000行数据占用一个sheet
                    n = 1;
                    eu.writeToSheet(rows, header, footer, newHeader);
                    rows = new ArrayList<>();
                }
                List<Object> fieldList = new ArrayList<>();
                if (fromHbm) {
                    fieldList.add(rs.getObject("id"));
                }
                //根据列数遍历赋值给每列
                for (int i = fromHbm ? 1 : 0; i < colsMap.size(); i++) {
                    // Read by column label, so a field key not among the SELECT columns throws
                    // SQLException, which ends the export and is recorded in the error attribute.
                    Object object = rs.getObject(cols[i]);
                    if (sumNames != null && sum != null) {
                        if (sumNames.contains(cols[i])) {
                            if (JSONObject.NULL.equals(object)) {
                                // SQL NULL is passed over, as SQL's SUM does: the cell stays
                                // empty and the sum holds the other values.
                            } else if (sum[i] == null) {
                                // Values reach BigDecimal through their string form, so a
                                // non-numeric value in a summed column throws
                                // NumberFormatException and ends the export as an error. E.g. 1.5
                                // then 2 sum to 3.5.
                                sum[i] = new BigDecimal(String.valueOf(object));
                            } else {
                                BigDecimal num1 = new BigDecimal(String.valueOf(sum[i]));
                                BigDecimal num2 = new BigDecimal(String.valueOf(object));
                                sum[i] = num1.add(num2);
                            }
                        } else {
                            // Columns that are not summed stay null, so the sum row has cells only
                            // under summed columns.
                            sum[i] = null;
                        }
                    }
                    fieldList.add(object);
                }
                //添加到每行集合中
                rows.add(fieldList);
                //查询结果在session中更新
                //计算百分比
                double dPercent = (double) curcount / totalCount;
                //乘100取整数值
                int percent = (int) (dPercent * 100);
                // percent is the share of rows buffered so far, truncated: row 3 of 7 gives 42,
                // and the last row gives 100. It reaches 100 before the final sheet and saveBook
                // are written.
                session.setAttribute("percent", percent);

                n++;
                curcount++;
            }

            // The sum row is appended after the last data row, to the final sheet's buffer.
            if (sum != null) {
                List<Object> sums = Arrays.asList(sum);
                rows.add(sums);
            }

            //写入剩余的行
            if (n > 1) {
                eu.createSheet();
                eu.writeToSheet(rows, header, footer, newHeader);
            }
            eu.saveBook();
        } catch (Exception e) {
            // Failures are kept in the session instead of thrown, so callers see a normal return
            // and learn of the error only through getExportProgress.
            session.setAttribute("error", e.getMessage());
            log.debug("导出excel异常: ", e);
        } finally {
            if (eu != null) {
                Workbook theBook = eu.getTheBook();
                // dispose removes the temporary files the streaming workbook keeps rows in; it
                // runs after success and failure alike.
                if (theBook instanceof SXSSFWorkbook) {
                    log.debug("删除临时文件");
                    ((SXSSFWorkbook) theBook).dispose();
                }
            }
        }
    }


    /**
     * json类型的数组转二维数组
     *
     * @param newHeader   目标二维数组
     * @param headerArray json数组
     * @param n           第一维度长度
     */
    private void jsonToTwoArr(String[][] newHeader, JSONArray headerArray, int n) {
        // Each element must itself be an array, and rows may differ in length. Every cell goes
        // through String.valueOf, so numbers become text and JSON null becomes the text null, e.g.
        // [["A",1]] gives {"A","1"}.
        for (int i = 0; i < n; i++) {
            JSONArray array = headerArray.getJSONArray(i);
            int p = array.length();
            newHeader[i] = new String[p];
            //双层遍历，取 headerArray中具体值
            for (int j = 0; j < p; j++) {
                newHeader[i][j] = String.valueOf(array.get(j));
            }
        }
    }

    /**
     * 导出带列标题的excel
     *
     * @param filePath 文件路径
     * @param array    查询结果
     * @throws Exception
     * @throws SQLException
     */
    private void exportWithHeader(String filePath, JSONObject joParam, String sql, JSONArray array, String[][] footer) throws Exception, SQLException {
        //判断field中是否有id
        boolean fromHbm = false;
        //是否需要sum()
        boolean isSum = false;
        // Same field, sumName and sum rules as the ResultSet version, but over an in-memory
        // JSONArray with an ordinary workbook, and with no extra header rows, no progress and no
        // session error handling: failures propagate to the caller.
        JSONArray joField = joParam.getJSONArray("field");

        if (joParam.has("sumName")) {
            Object object = joParam.get("sumName");
            if (object instanceof JSONArray) {
                isSum = true;
            }
        }
        List<Object> sumNames = null;
        Object[] sum = null;
        if (isSum) {
            JSONArray sumName = joParam.getJSONArray("sumName");
            sumNames = sumName.toList();
        }

        // 列头与字段对应关系（map），形如id:编号
        Map<String, String> colsMap = new LinkedHashMap<String, String>();
        findOutHeaders(joField, colsMap);
        String[] header = colsMap.values().toArray(new String[colsMap.size()]);
        String[] cols = colsMap.keySet().toArray(new String[colsMap.size()]);

        ExcelUtil eu = new ExcelUtil();
        eu.createBook(null, filePath);

        //每行的各列值放入一个list，各行的list放入rows
        int n = 1;
        List<List<Object>> rows = new ArrayList<>();
        //sum取值的数组
        if (isSum) {
            sum = new BigDecimal[colsMap.size()];
        }
        for (Object item : array) {
            // Each row element is cast to JSONObject, so a non-object element throws
            // ClassCastException.
            JSONObject objectItem = (JSONObject) item;
            if (n % MAX_ROWS_PER_SHEET == 0) {
                eu.createSheet();
                //每50000行数据占用一个sheet
                n = 1;
                eu.writeToSheet(rows, header, footer);
                rows = new ArrayList<>();
            }
            List<Object> fieldList = new ArrayList<>();
            if (fromHbm) {
                fieldList.add(objectItem.get("id"));
            }
            //根据列数遍历赋值给每列
            for (int i = fromHbm ? 1 : 0; i < colsMap.size(); i++) {
                // org.json's get throws JSONException for a key absent from the row, which ends
                // the export; a JSON null comes back as JSONObject.NULL.
                Object object = objectItem.get(cols[i]);
                if (sumNames != null && sum != null) {
                    if (sumNames.contains(cols[i])) {
                        if (JSONObject.NULL.equals(object)) {
                            // JSONObject.NULL is passed over, as SQL's SUM does.
                        } else if (sum[i] == null) {
                            sum[i] = new BigDecimal(String.valueOf(object));
                        } else {
                            BigDecimal num1 = new BigDecimal(String.valueOf(sum[i]));
                            BigDecimal num2 = new BigDecimal(String.valueOf(object));
                            sum[i] = num1.add(num2);
                        }
                    } else {
                        sum[i] = null;
                    }
                }
                fieldList.add(object);
            }
            //添加到每行集合中
            rows.add(fieldList);
            n++;
        }

        // As in the ResultSet version, the sum row joins the last sheet's buffer.
        if (sum != null) {
            List<Object> sums = Arrays.asList(sum);
            rows.add(sums);
        }

        //写入剩余的行
        if (n > 1) {
            eu.createSheet();
            eu.writeToSheet(rows, header, footer);
        }
        eu.saveBook();
    }

    /**
     * 获取列头与字段对应关系列表
     *
     * @param joField 包含需要添加到模板中的列的json数组
     * @param headers 字段名到列头的对应关系
     */
    private void findOutHeaders(JSONArray joField, Map<String, String> headers) {
        // Each entry is split at colons: the first piece is the field key and the second the
        // column title, so id:编号 maps id to 编号, and any text after a second colon is dropped. An
        // entry without a colon throws ArrayIndexOutOfBoundsException. A repeated key keeps its
        // first position but takes the later title, since LinkedHashMap keeps insertion order when
        // a key is put again.
        for (Object temp : joField) {
            String col = ((String) temp).split(":")[0];
            headers.put(col, ((String) temp).split(":")[1]);
        }
    }
}

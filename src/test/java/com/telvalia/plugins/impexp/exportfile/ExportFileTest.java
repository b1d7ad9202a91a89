/*
 * Integration tests that recreate an orders table, call the export endpoints through MockMvc or
 * the IExportFile bean, and reopen the written xlsx file to check the cell layout. They cover SQL
 * and path queries, splitting into sheets, templates, a caller's Hibernate session, progress
 * reporting and refused requests. The export helper posts a condition and returns the filename
 * from the response. assertRefused expects a failure with a given cause message.
 */
package com.telvalia.plugins.impexp.exportfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;

import javax.sql.DataSource;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.cfg.AvailableSettings;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration
@ContextConfiguration("classpath:applicationContext.xml")
public class ExportFileTest {
    /**
     * Shared condition: output name orders, SQL query orders, and data for the query's
     * placeholders. It also sets three column:title fields, a sum over amount, two header rows and
     * a footer row with cells for columns 0 and 1.
     */
    private static final String ORDERS = "{\"templateName\": \"orders\", \"sqlName\": \"orders\","
            + " \"data\": {\"condition\": \"1=1\", \"orderitem\": \"id\"},"
            + " \"field\": [\"id:编号\", \"customer:客户\", \"amount:金额\"], \"sumName\": [\"amount\"],"
            + " \"header\": [[\"订单列表\"], [\"编号\", \"客户\", \"金额\"]], \"total\": [{\"0\": \"制表人\", \"1\": \"张三\"}]}";

    @Autowired
    private WebApplicationContext context;
    @Autowired
    private DataSource dataSource;
    @Autowired
    private IExportFile exportFile;
    private MockMvc mvc;
    /**
     * One mock session is sent with every request in a test, so the export and progress calls
     * share it.
     */
    private final MockHttpSession session = new MockHttpSession();

    @Before
    public void setUp() throws Exception {
        mvc = MockMvcBuilders.webAppContextSetup(context).build();
        try (Connection connection = dataSource.getConnection()) {
            connection.createStatement().execute("drop table if exists orders");
            connection.createStatement().execute(
                    "create table orders(id int primary key, customer varchar(20), amount decimal(10, 2))");
            PreparedStatement insert = connection.prepareStatement("insert into orders values (?, ?, ?)");
            // Order 2 has a NULL amount, so the amounts sum to 10.50 + 2.25 = 12.75.
            Object[][] rows = {{1, "甲", new BigDecimal("10.50")}, {2, "乙", null}, {3, "丙", new BigDecimal("2.25")}};
            for (Object[] row : rows) {
                for (int i = 0; i < row.length; i++) {
                    insert.setObject(i + 1, row[i]);
                }
                insert.executeUpdate();
            }
        }
    }

    @Test
    public void sqlExportWritesTitlesRowsSumAndFooter() throws Exception {
        // Expected layout: header rows 0 and 1, orders on rows 2 to 4, the sum on row 5 and the
        // footer on row 6.
        Sheet sheet = book(export(ORDERS, null)).getSheetAt(0);
        assertEquals("订单列表", sheet.getRow(0).getCell(0).getStringCellValue());
        assertEquals("金额", sheet.getRow(1).getCell(2).getStringCellValue());
        assertEquals("甲", sheet.getRow(2).getCell(1).getStringCellValue());
        // The NULL amount leaves no cell rather than an empty one.
        assertNull(sheet.getRow(3).getCell(2));
        assertEquals(12.75, sheet.getRow(5).getCell(2).getNumericCellValue(), 0);
        assertEquals("张三", sheet.getRow(6).getCell(1).getStringCellValue());
    }

    @Test
    public void pathExportReadsNestedFields() throws Exception {
        // Swaps the SQL query for the path query orderpath and reads the customer name through the
        // nested field customer.name.
        String condition = ORDERS.replace("\"sqlName\": \"orders\"", "\"pathName\": \"orderpath\"")
                .replace("customer:客户", "customer.name:客户");
        Sheet sheet = book(export(condition, null)).getSheetAt(0);
        assertEquals("客户", sheet.getRow(0).getCell(1).getStringCellValue());
        // These asserts expect a single title row, so the third order lands on row 3.
        assertEquals("丙", sheet.getRow(3).getCell(1).getStringCellValue());
        // Renaming field to fields must fail, with org.json's missing-key message as the cause.
        assertRefused("JSONObject[\"field\"] not found.", condition.replace("\"field\"", "\"fields\""), null);
    }

    @Test
    public void pathExportOfMoreThanOneSheetWritesEachRowOnce() throws Exception {
        // Asks the range path query for 50001 rows, one more than a sheet is expected to hold.
        String condition = "{\"templateName\": \"range\", \"pathName\": \"range\", \"data\": {\"count\": 50001},"
                + " \"field\": [\"row.id:编号\"]}";
        XSSFWorkbook book = book(export(condition, null));
        // Sheet 0 ends at row 50000, a title row plus 50000 rows. Sheet 1 holds a title row and
        // only row 50001, so the split neither repeats nor drops a row.
        assertEquals(50000, book.getSheetAt(0).getLastRowNum());
        assertEquals(1, book.getSheetAt(1).getLastRowNum());
        assertEquals(50001, book.getSheetAt(1).getRow(1).getCell(0).getNumericCellValue(), 0);
    }

    @Test
    public void templateExportFillsTheTemplate() throws Exception {
        // Naming the config orders.json selects the template export, whose file ends with
        // excel/orders.xlsx.
        String file = export(ORDERS, "orders.json");
        assertTrue(file.endsWith("excel/orders.xlsx"));
        XSSFWorkbook book = book(file);
        assertEquals(1, book.getNumberOfSheets());
        Sheet sheet = book.getSheetAt(0);
        assertEquals("编号", sheet.getRow(0).getCell(0).getStringCellValue());
        assertEquals("丙", sheet.getRow(3).getCell(1).getStringCellValue());
        // The footer sits on row 4, right after the third order, so no sum row is expected here.
        assertEquals("制表人", sheet.getRow(4).getCell(0).getStringCellValue());
    }

    @Test
    public void sessionExportReadsThroughTheCallersSession() throws Exception {
        // A session factory with no mapped entities over the same DataSource, used only to lend
        // its connection.
        SessionFactory factory = new MetadataSources(new StandardServiceRegistryBuilder()
                .applySetting(AvailableSettings.DATASOURCE, dataSource).build()).buildMetadata().buildSessionFactory();
        String file;
        try (Session hibernate = factory.openSession()) {
            file = exportFile.export(ORDERS, null, hibernate).getJSONObject(0).getString("filename");
        } finally {
            factory.close();
        }
        Sheet sheet = book(file).getSheetAt(0);
        // Through a session, the sheet starts with the field titles on row 0 instead of the two
        // header rows, and the sum follows the orders on row 4.
        assertEquals("编号", sheet.getRow(0).getCell(0).getStringCellValue());
        assertEquals("甲", sheet.getRow(1).getCell(1).getStringCellValue());
        assertEquals(12.75, sheet.getRow(4).getCell(2).getNumericCellValue(), 0);
    }

    @Test
    public void progressTellsPercentFileNameAndError() throws Exception {
        session.setAttribute("user", "张三");
        String file = export(ORDERS, null);
        // Exporting must leave an existing session attribute in place.
        assertEquals("张三", session.getAttribute("user"));
        JSONObject progress = progress();
        assertEquals(100, progress.getInt("percent"));
        assertEquals(file, progress.getJSONArray("fileName").getJSONObject(0).getString("filename"));
        // An unknown column still gets a 200 answer with a filename, as the helper demands. The
        // error naming the column is read from progress.
        export(ORDERS.replace("customer:客户", "nosuch:客户"), null);
        assertTrue(progress().getString("error").contains("nosuch"));
    }

    @Test
    public void refusesUnknownConfigAndFileOutsideExcel() throws Exception {
        assertRefused("导出的配置文件未找到！nosuch.json", ORDERS, "nosuch.json");
        // A template name of ../x must be refused as the file name ../x.xlsx.
        assertRefused("文件名不合法：../x.xlsx", ORDERS.replace("\"orders\", \"sqlName\"", "\"../x\", \"sqlName\""), null);
    }

    private void assertRefused(String message, String condition, String configName) {
        // fail throws an AssertionError, which catch (Exception) does not catch, so a successful
        // export fails the test. MockMvc wraps the handler's exception, hence the check on
        // getCause.
        try {
            export(condition, configName);
            fail("导出未被拒绝");
        } catch (Exception e) {
            assertEquals(message, e.getCause().getMessage());
        }
    }

    /**
     * Adds configName only when given, requires status 200 and reads filename from the first
     * element of the returned array.
     */
    private String export(String condition, String configName) throws Exception {
        MockHttpServletRequestBuilder request = post("/exportfile/export").session(session).param("condition", condition);
        if (configName != null) {
            request.param("configName", configName);
        }
        String body = mvc.perform(request).andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        return new JSONArray(body).getJSONObject(0).getString("filename");
    }

    private JSONObject progress() throws Exception {
        return new JSONObject(mvc.perform(get("/exportfile/progress").session(session))
                .andReturn().getResponse().getContentAsString());
    }

    private XSSFWorkbook book(String file) throws Exception {
        try (InputStream in = new FileInputStream(file)) {
            return new XSSFWorkbook(in);
        }
    }
}

/*
 * Writes an xlsx file from a blank workbook, a classpath template or a streaming workbook. Calls
 * go in this order: createBook or createBigBook, then createSheet before each batch of
 * writeToSheet calls, then saveBook. The fields carry the workbook, current sheet, target path and
 * template flag between these steps. Template books are written into clones of the template's
 * first sheet, and the original sheet is dropped on saving.
 */
package com.telvalia.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONObject;

/**
 * 写excel文件：新建工作簿，或按模板写入
 */
public class ExcelUtil {
    private Workbook theBook;
    private Sheet sheet;
    private String filePath;
    /**
     * Set only by createBook. It decides whether createSheet clones and whether saveBook drops
     * sheet 0.
     */
    private boolean fromTemplate;

    /**
     * 创建工作簿，给定模板名时读取classpath下的模板
     *
     * @param templateName 模板名，如 excel/orders.xlsx，为null时新建
     * @param filePath     excel文件地址
     * @throws IOException 模板不存在或读取失败
     */
    public void createBook(String templateName, String filePath) throws IOException {
        this.filePath = filePath;
        fromTemplate = templateName != null;
        if (!fromTemplate) {
            theBook = new XSSFWorkbook();
            return;
        }
        InputStream in = ExcelUtil.class.getClassLoader().getResourceAsStream(templateName);
        // getResourceAsStream gives null for a missing template, so it is turned into a checked
        // FileNotFoundException.
        if (in == null) {
            throw new FileNotFoundException("模板未找到：" + templateName);
        }
        try (InputStream template = in) {
            theBook = new XSSFWorkbook(template);
        }
    }

    /**
     * 创建大数据量用的工作簿，内存中只保留cacheInt行
     *
     * @param filePath          excel文件地址
     * @param cacheInt          内存中保留的行数
     * @param compressTempFiles 是否压缩临时文件
     */
    public void createBigBook(String filePath, int cacheInt, boolean compressTempFiles) {
        this.filePath = filePath;
        // With a null base workbook the book starts empty. SXSSF keeps only the last cacheInt rows
        // in memory and flushes older ones to temporary files, so those rows cannot be read back.
        theBook = new SXSSFWorkbook(null, cacheInt, compressTempFiles);
    }

    /**
     * 创建下一个写入的sheet，有模板时复制模板的第一个sheet
     */
    public void createSheet() {
        // cloneSheet appends a copy of sheet 0, so each data sheet starts with the template's
        // rows.
        sheet = fromTemplate ? theBook.cloneSheet(0) : theBook.createSheet();
    }

    /**
     * 在sheet末尾写入列头、数据行和表尾
     *
     * @param rows   数据行
     * @param header 列头，可为null
     * @param footer 表尾，可为null
     */
    public void writeToSheet(List<List<Object>> rows, String[] header, String[][] footer) {
        writeToSheet(rows, header, footer, null);
    }

    /**
     * 在sheet末尾写入列头、数据行和表尾，有多行列头newHeader时用它代替header
     *
     * @param rows      数据行
     * @param header    列头，可为null
     * @param footer    表尾，可为null
     * @param newHeader 多行列头，可为null
     */
    public void writeToSheet(List<List<Object>> rows, String[] header, String[][] footer, String[][] newHeader) {
        // Writes continue after any existing rows, e.g. a cloned template sheet with rows 0 to 2
        // gets its first new row at 3. An empty sheet starts at 0.
        int r = sheet.getPhysicalNumberOfRows() == 0 ? 0 : sheet.getLastRowNum() + 1;
        // newHeader replaces header rather than adding to it.
        if (newHeader != null) {
            for (String[] titles : newHeader) {
                writeRow(r++, Arrays.asList(titles));
            }
        } else if (header != null) {
            writeRow(r++, Arrays.asList(header));
        }
        for (List<Object> row : rows) {
            writeRow(r++, row);
        }
        if (footer != null) {
            for (String[] cells : footer) {
                writeRow(r++, Arrays.asList(cells));
            }
        }
    }

    /**
     * 写一行：数字为数值单元格，空值为空单元格，其余为文本
     */
    private void writeRow(int index, List<?> values) {
        Row row = sheet.createRow(index);
        for (int i = 0; i < values.size(); i++) {
            Object value = values.get(i);
            // Numbers go through double, so BigDecimal 10.50 is stored as 10.5. JSONObject.NULL,
            // and plain null, which it equals, get no cell at all.
            if (value instanceof Number) {
                row.createCell(i).setCellValue(((Number) value).doubleValue());
            } else if (!JSONObject.NULL.equals(value)) {
                row.createCell(i).setCellValue(String.valueOf(value));
            }
        }
    }

    /**
     * 保存工作簿到filePath，有数据sheet时去掉未写入的模板sheet
     *
     * @throws IOException
     */
    public void saveBook() throws IOException {
        // Only createSheet sets sheet, so a template book that never got a data sheet keeps its
        // template sheet.
        if (fromTemplate && sheet != null) {
            theBook.removeSheetAt(0);
        }
        File file = new File(filePath);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            theBook.write(out);
        }
    }

    public Workbook getTheBook() {
        return theBook;
    }
}

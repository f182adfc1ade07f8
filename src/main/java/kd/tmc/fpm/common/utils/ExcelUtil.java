/*
 * Builds an xlsx export with streaming POI. createExcelFile adds a sheet with a header row and one
 * row per map. getTempFilename1 makes a timestamped file name. writeFile saves the workbook under
 * the JVM temp directory and returns the absolute path. writeFile disposes the workbook, so it
 * should be the last call made on that workbook.
 */
package kd.tmc.fpm.common.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

/**
 * 导出 Excel：表头一行，之后每条数据一行
 */
public class ExcelUtil {

    /**
     * 在工作簿中建一张表：第一行为非空的表头，其后每个 Map 的值按顺序占一行
     */
    public static void createExcelFile(SXSSFWorkbook wb, String sheetName, String[] headTitles, List<Map<String, Object>> rows) {
        Sheet sheet = wb.createSheet(sheetName);
        Row head = sheet.createRow(0);
        int col = 0;
        // A null title takes no cell, and the next non-null title fills the same column.
        for (String title : headTitles) {
            if (title != null) {
                head.createCell(col++).setCellValue(title);
            }
        }
        int rowIndex = 1;
        for (Map<String, Object> data : rows) {
            Row row = sheet.createRow(rowIndex++);
            col = 0;
            // Cells follow the map's own iteration order, so callers pass ordered maps such as
            // LinkedHashMap to keep the values in header order.
            for (Object value : data.values()) {
                row.createCell(col++).setCellValue(text(value));
            }
        }
    }

    /**
     * 临时文件名：名称_时间戳.xlsx
     */
    public static String getTempFilename1(String name) {
        // Example: the name report gives "report_" followed by 17 timestamp digits and ".xlsx".
        // Two calls with the same name in the same millisecond produce the same file name.
        return name + "_" + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + ".xlsx";
    }

    /**
     * 将工作簿写入临时目录，返回文件地址
     */
    public static String writeFile(SXSSFWorkbook wb, String fileName) throws IOException {
        File file = new File(System.getProperty("java.io.tmpdir"), fileName);
        try (OutputStream out = new FileOutputStream(file)) {
            wb.write(out);
        } finally {
            // dispose runs in finally, so the streaming workbook's temporary files are released
            // even when the write fails.
            wb.dispose();
        }
        return file.getAbsolutePath();
    }

    private static String text(Object value) {
        if (value == null) {
            return "";
        }
        // Base-data objects are shown by their name field and LocaleString values by their
        // current-locale text. Any other value uses toString, and null becomes an empty cell.
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getString("name");
        }
        if (value instanceof LocaleString) {
            return ((LocaleString) value).getLocaleValue();
        }
        return value.toString();
    }
}

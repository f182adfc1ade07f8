package kd.tmc.fpm.business.spread.export.excel.impl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 报表引出为 Excel：子类填工作簿，本类写成文件并给出下载地址；失败时给出原因
 */
public abstract class AbsReportFormsExportExcel {
    private static final Log logger = LogFactory.getLog(AbsReportFormsExportExcel.class);

    /** Fills the workbook; the text is an error when the data cannot be exported, else null. */
    protected abstract String fillWorkbook(Workbook workbook);

    /** The name of the file, without its extension. */
    protected abstract String getFileName();

    /** (true, download url) when the file was written, (false, the reason) when not. */
    public Tuple<Boolean, String> export() {
        // The workbook is closed on every return, including when fillWorkbook reports an error and
        // no file is written.
        try (Workbook workbook = new XSSFWorkbook()) {
            String error = fillWorkbook(workbook);
            if (error != null) {
                return Tuple.create(false, error);
            }
            // createTempFile adds a unique part to the name, so parallel exports with the same
            // file name never overwrite each other.
            File file = File.createTempFile(getFileName() + "-", ".xlsx");
            try (OutputStream out = new FileOutputStream(file)) {
                workbook.write(out);
            }
            // The second element is the absolute path of the temporary file.
            return Tuple.create(true, file.getAbsolutePath());
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            // Only IOException becomes a (false, message) result; runtime exceptions from
            // fillWorkbook reach the caller.
            return Tuple.create(false, String.format(ResManager.loadKDString("引出失败：%s", "AbsReportFormsExportExcel_0", "tmc-fpm-business"), e.getMessage()));
        }
    }
}

package kd.tmc.fpm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Host;

/** The analyses' jobs, driven as a person drives them through the host's runner. */
class AnalysisJobsTest {
    private Host host;

    @BeforeEach
    void start() {
        try (java.util.Scanner in = new java.util.Scanner(getClass().getResourceAsStream("/analysis.json"), "UTF-8")) {
            host = Host.start(in.useDelimiter("\\A").next());
        }
    }

    private String shown() {
        return String.join("\n", host.drain());
    }

    private void act(String... actions) {
        for (String action : actions) {
            host.act(action);
        }
    }

    @Test
    void biasListShowsTheAuthorisedSystemAndExportsPlanAgainstExecution() throws Exception {
        host.openList("fpm_execbiasanalys");
        String list = shown();
        assertTrue(list.contains("filter bodysys.id = 100  offers [100=体系一]"), list);
        assertTrue(list.contains("list rows: 2"), list);
        assertFalse(list.contains("EB-003"), list);
        act("select:9801,9802", "item:toolbarap.exportexcel");
        Matcher download = Pattern.compile("download: (\\S+)").matcher(shown());
        assertTrue(download.find());
        try (Workbook book = WorkbookFactory.create(new File(download.group(1)))) {
            Sheet report = book.getSheet("EB-001");
            Row sales = report.getRow(1);
            assertEquals("销售回款", sales.getCell(0).getStringCellValue());
            assertEquals(500d, sales.getCell(2).getNumericCellValue());
            assertEquals(300d, sales.getCell(3).getNumericCellValue());
            assertEquals(200d, sales.getCell(5).getNumericCellValue());
            assertEquals(-100d, report.getRow(2).getCell(5).getNumericCellValue());
            // the summary plan's bias sums its original reports
            assertEquals(700d, book.getSheet("EB-002").getRow(1).getCell(2).getNumericCellValue());
        }
    }

    @Test
    void biasListRefusesADeclareRangeOverAYear() {
        host.openList("fpm_execbiasanalys");
        shown();
        act("filter:declarestartdate=2027-01-01..2028-03-01");
        String refused = shown();
        assertTrue(refused.contains("申报开始日期自定义时间不能超过365天"), refused);
        assertTrue(refused.contains("list rows: 0"), refused);
        act("filter:declarestartdate=2027-02-01..2027-02-28");
        String narrowed = shown();
        assertTrue(narrowed.contains("list rows: 1") && narrowed.contains("EB-001"), narrowed);
    }
}

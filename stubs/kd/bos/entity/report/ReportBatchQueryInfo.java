// Stand-in for the host platform: a report query cut into batches of grouping rows; the host sets
// the batch it is querying now.
package kd.bos.entity.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Row;

public class ReportBatchQueryInfo implements IReportBatchQueryInfo, Serializable {
    private int countPerBatch;
    private boolean largeData;
    private List<Row> currentBatchRows = new ArrayList<>();

    @Override
    public void setCountPerBatch(int countPerBatch) {
        this.countPerBatch = countPerBatch;
    }

    public int getCountPerBatch() {
        return countPerBatch;
    }

    public boolean isLargeData() {
        return largeData;
    }

    public List<Row> getCurrentBatchRows() {
        return currentBatchRows;
    }

    /** The host's part: the batch that is queried now. */
    public void setCurrentBatch(List<Row> rows, boolean largeData) {
        this.currentBatchRows = rows;
        this.largeData = largeData;
    }
}

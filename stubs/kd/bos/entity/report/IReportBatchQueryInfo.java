// Stand-in for the host platform: the batch settings of a report query.
package kd.bos.entity.report;

public interface IReportBatchQueryInfo {
    void setCountPerBatch(int countPerBatch);
}

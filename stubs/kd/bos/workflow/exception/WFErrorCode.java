// Stand-in for the host platform: the workflow engine's error codes.
package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;

public class WFErrorCode {
    public static ErrorCode workflowEngineNotConfiguration() {
        return new ErrorCode("workflowEngineNotConfiguration", "The workflow engine is not configured.");
    }
}

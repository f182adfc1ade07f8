// Stand-in for the host platform: the validation part of an operation's result.
package kd.bos.entity.validate;

import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidateResultCollection {
    private final List<OperateErrorInfo> errors;

    public ValidateResultCollection(List<OperateErrorInfo> errors) {
        this.errors = errors;
    }

    /** The refusals, as one result of the validation. */
    public List<ValidateResult> getValidateErrors() {
        return errors.isEmpty() ? java.util.Collections.emptyList() : java.util.Collections.singletonList(new ValidateResult(errors));
    }

    /** No validator and no required field refused the operation. */
    public boolean isSuccess() {
        return errors.isEmpty();
    }
}

// Stand-in for the host platform: the outcome of a service call, with the data it gives back.
package kd.bos.entity.api;

public class ApiResult {
    private boolean success;
    private Object data;

    public static ApiResult success(Object data) {
        ApiResult result = new ApiResult();
        result.success = true;
        result.data = data;
        return result;
    }

    public boolean getSuccess() {
        return success;
    }

    public Object getData() {
        return data;
    }
}

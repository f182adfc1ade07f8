/*
 * Carries the outcome of an operation: a success flag, the data and a message list. Instances come
 * only from the two factories: success() wraps the data with an empty message list, and error()
 * gives null data with the given messages.
 */
package kd.tmc.fpm.business.domain.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 领域操作的结果：成功时带数据，失败时带消息
 */
public class FpmOperateResult<T> {
    private final boolean success;
    private final T data;
    private final List<String> messageList;

    private FpmOperateResult(boolean success, T data, List<String> messageList) {
        this.success = success;
        this.data = data;
        this.messageList = messageList;
    }

    public static <T> FpmOperateResult<T> success(T data) {
        return new FpmOperateResult<>(true, data, new ArrayList<>());
    }

    public static <T> FpmOperateResult<T> error(String... messages) {
        // The messages are copied into an ArrayList, so the returned list can grow; calling
        // error() with no arguments gives a failed result with no messages.
        return new FpmOperateResult<>(false, null, new ArrayList<>(Arrays.asList(messages)));
    }

    public boolean isSuccess() {
        return success;
    }

    public T getData() {
        return data;
    }

    public List<String> getMessageList() {
        return messageList;
    }
}

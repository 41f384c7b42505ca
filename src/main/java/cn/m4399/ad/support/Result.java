/*
 * An immutable outcome passed through ResultCallback. The constructors fix the code, the success
 * flag and either a resource id or literal text, and ErrorMessages resolves the resource only when
 * getMessage is read.
 */
package cn.m4399.ad.support;

/**
 * The outcome of a step: a code, success, a message (text, or a string resource resolved when read)
 * and the data.
 */
public class Result<T> {
    public static final Result<Void> OK = new Result<>(0, true, "");

    private final int code;
    private final boolean success;
    /**
     * Zero means no resource, and message holds the text instead.
     */
    private final int messageId;
    private final String message;
    private final T data;

    private Result(int code, boolean success, int messageId, String message, T data) {
        this.code = code;
        this.success = success;
        this.messageId = messageId;
        this.message = message;
        this.data = data;
    }

    public Result(int code, boolean success, int messageId) {
        this(code, success, messageId, null, null);
    }

    public Result(int code, boolean success, String message) {
        this(code, success, 0, message, null);
    }

    public Result(int code, boolean success, int messageId, T data) {
        this(code, success, messageId, null, data);
    }

    public Result(int code, boolean success, String message, T data) {
        this(code, success, 0, message, data);
    }

    /**
     * Keeps another result's status but drops its data, e.g. to pass a failure on as a result of
     * another type.
     */
    public Result(Result<?> other) {
        this(other, null);
    }

    /**
     * The status of another result with new data.
     */
    public Result(Result<?> status, T data) {
        this(status.code, status.success, status.messageId, status.message, data);
    }

    public boolean isSuccess() {
        return success;
    }

    public T getData() {
        return data;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        // A non-zero messageId wins over message, and the text is resolved against the resources
        // at the moment of reading.
        return messageId != 0 ? ErrorMessages.format(messageId) : message;
    }
}

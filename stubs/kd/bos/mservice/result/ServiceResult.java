/*
 * success(data) marks success; error() leaves success false and data null.
 */
package kd.bos.mservice.result;

/**
 * Platform stand-in: the outcome of a service call.
 */
public class ServiceResult<T> {
    private boolean success;
    private T data;
    private String message;

    public static <T> ServiceResult<T> success(T data) {
        ServiceResult<T> result = new ServiceResult<>();
        result.success = true;
        result.data = data;
        return result;
    }

    public static <T> ServiceResult<T> error() {
        return new ServiceResult<>();
    }

    public boolean isSuccess() {
        return success;
    }

    public T getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}

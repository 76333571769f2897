package kd.bos.exception;

/**
 * Platform stand-in: the code and message of an error.
 */
public class ErrorCode {
    private final String code;
    private final String message;

    public ErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }
}

/*
 * Unchecked exception carrying a message or a cause.
 */
package kd.bos.exception;

/**
 * Platform stand-in: the platform's unchecked exception.
 */
public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KDException(String message) {
        super(message);
    }

    public KDException(Throwable cause, ErrorCode errorCode) {
        super(cause);
    }
}

package kd.bos.exception;

/**
 * Platform stand-in: an exception of business rules.
 */
public class KDBizException extends KDException {
    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }
}

// Stand-in for the host platform: the base of the platform's errors.
package kd.bos.exception;

public class KDException extends RuntimeException {
    public KDException(String message) {
        super(message);
    }

    public KDException(Throwable cause, ErrorCode code, Object... args) {
        super(code == null ? String.valueOf(cause) : String.format(code.getMessage(), args), cause);
    }

    public KDException(ErrorCode code, Object... args) {
        super(code == null ? "" : String.format(code.getMessage(), args));
    }
}

/*
 * Unchecked exception holding only a message, thrown without requiring callers to declare it.
 */
package wiki.depasquale.datahunter.exception;

public class UnimplementedException extends RuntimeException {
    public UnimplementedException(String message) {
        super(message);
    }
}

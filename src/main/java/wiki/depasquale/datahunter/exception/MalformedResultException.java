/*
 * Unchecked exception that carries only a message, so no throws clause is needed.
 */
package wiki.depasquale.datahunter.exception;

public class MalformedResultException extends RuntimeException {
    public MalformedResultException(String message) {
        super(message);
    }
}

package dna.play.util.exceptions;

/**
 * Unchecked, so entity methods can throw it without a throws clause. The message names the
 * account it was thrown for.
 */
public class ServiceException extends RuntimeException {

    public ServiceException(String message, String accountId) {
        super(message + " (account " + accountId + ")");
    }

}

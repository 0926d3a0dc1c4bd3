package dna.play.util.exceptions;

/**
 * A network is already registered on a DNA account under another level-2 account.
 */
public class NetworkRegisterException extends ServiceException {

    public NetworkRegisterException(String message, String accountId) {
        super(message, accountId);
    }

}

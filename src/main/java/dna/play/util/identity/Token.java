package dna.play.util.identity;

/**
 * The caller's identity, handed to every fetch and store. accountId is the id of the caller's
 * base (level-1) account.
 */
public class Token {

    private final String accountId;

    public Token(String accountId) {
        this.accountId = accountId;
    }

    public String getAccountId() {
        return accountId;
    }

}

package entities.interfaces;

import dna.play.util.identity.Token;

import scala.concurrent.Future;

/**
 * One social network login of a person. getClazz names the entity class it is stored as.
 */
public interface Level2Account {

    String getLevel2AcountId();

    String getUserStateId();

    String getLevel3DNAAccountId();

    String getSocialNetworkName();

    String getAccessToken();

    long getTimeWhenTokenWillBeExpiredMillis();

    String getSocialNetworkUserId();

    Class getClazz();

    boolean deepEquals(Object o);

    Future<Void> attachLevel3DNAAccount(String level3DNAAccountId, Token token);

    Future<Void> detachFromLevel3DNAAccount(Token token);

}

/*
 * Stores an account in Riak keyed by level1AccountId, with an optional link to a level-3 account
 * id. Instances never change after construction. attachLevel3DNAAccount and
 * detachFromLevel3DNAAccount build a copy with the new link and store it, leaving the current
 * object as it was. create takes its key from the token's account id, stores the new entity, and
 * then yields it.
 */
package entities.common;

import akka.dispatch.Futures;
import akka.dispatch.Mapper;

import com.basho.riak.client.convert.RiakKey;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import dna.play.util.identity.Token;

import riak.Riak;
import riak.RiakCommon;
import riak.RiakEntity;

import scala.concurrent.Future;

@RiakEntity(bucketName = "level1.account", lastWriteWins = true)
public class Level1AccountEntity {

    public static final String ACCOUNT_PREFIX = "BA";

    @JsonProperty
    @RiakKey
    private final String level1AccountId;

    @JsonProperty
    private final String level3DNAAccountId;

    /**
     * This Jackson creator takes only the id and always sets the level-3 link to null.
     */
    @Deprecated
    @JsonCreator
    public Level1AccountEntity(@JsonProperty("level1AccountId") String level1AccountId) {
        this.level1AccountId = level1AccountId;
        this.level3DNAAccountId = null;
    }

    /**
     * Copies the id from an existing account and replaces only the level-3 link; the link may be
     * null.
     */
    @Deprecated
    public Level1AccountEntity(Level1AccountEntity baseAccount, String level3DNAAccountId) {
        this.level1AccountId = baseAccount.getLevel1AccountId();
        this.level3DNAAccountId = level3DNAAccountId;
    }

    public String getLevel1AccountId() {
        return level1AccountId;
    }

    public String getLevel3DNAAccountId() {
        return level3DNAAccountId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Level1AccountEntity that = (Level1AccountEntity) o;

        // Identity is the id alone, so two objects with different links are equal here and hash
        // the same.
        if (!level1AccountId.equals(that.level1AccountId)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return level1AccountId.hashCode();
    }

    public boolean deepEquals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Level1AccountEntity that = (Level1AccountEntity) o;

        if (!level1AccountId.equals(that.level1AccountId)) return false;
        // Compares the links in a null-aware way: two null links match, but a null and a non-null
        // link do not.
        if (level3DNAAccountId != null ? !level3DNAAccountId.equals(that.level3DNAAccountId) : that.level3DNAAccountId != null)
            return false;

        return true;
    }

    /**
     * Completes when the copy is stored. This instance still reports its old link, so callers
     * wanting the new state must use the copy or fetch again.
     */
    public Future<Void> attachLevel3DNAAccount(String level3DNAAccountId, Token token) {
        Level1AccountEntity newLevel1Account = new Level1AccountEntity(this, level3DNAAccountId);
        return RiakCommon.storeEntity(newLevel1Account, token);
    }

    public Future<Void> detachFromLevel3DNAAccount(Token token) {
        // Stores a copy with a null link under the same id, replacing the stored record.
        Level1AccountEntity newLevel1Account = new Level1AccountEntity(this, null);
        return RiakCommon.storeEntity(newLevel1Account, token);
    }

    public static Future<Level1AccountEntity> fetch(String level1AccountId, Token token) {
        return RiakCommon.fetchEntityById(level1AccountId, Level1AccountEntity.class, token);
    }

    public static Level1AccountEntity fetchSync(String level1AccountId, Token token) {
        return RiakCommon.fetchEntityByIdSync(level1AccountId, Level1AccountEntity.class, token);
    }

    /**
     * The token's account id becomes the Riak key. flatMap swaps the store's Void result for the
     * entity once the write succeeds; if the store fails, the returned Future fails too.
     */
    public static Future<Level1AccountEntity> create(final Token token) {
        final Level1AccountEntity level1AccountEntity = new Level1AccountEntity(token.getAccountId());
        return RiakCommon.storeEntity(level1AccountEntity, token)
                .flatMap(new Mapper<Void, Future<Level1AccountEntity>>() {
                    @Override
                    public Future<Level1AccountEntity> apply(Void parameter) {
                        return Futures.successful(level1AccountEntity);
                    }
                }, Riak.getExecutionContext());
    }

}

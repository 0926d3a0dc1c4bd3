/*
 * Stores an account tied to a social-network user in Riak. It keeps the user id, a user-state id,
 * the network name, an access token with its expiry, and an optional level-3 account link.
 * Instances never change after construction. create builds the key through AccountIdGenerator from
 * the social user id and network, stores the entity, and returns it as a Level2Account. The attach
 * and detach methods store a copy with only the link replaced. fetch and fetchSync read by key and
 * return the same record typed as the Level2Account interface.
 */
package entities.common;

import akka.dispatch.Futures;
import akka.dispatch.Mapper;

import com.basho.riak.client.convert.RiakKey;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import constants.SocialNetworks;

import dna.play.util.identity.Token;

import entities.interfaces.Level2Account;

import riak.Riak;
import riak.RiakCommon;
import riak.RiakEntity;

import scala.concurrent.Future;

import util.AccountIdGenerator;

@RiakEntity(bucketName = "level2.account", lastWriteWins = true)
public class Level2AccountEntity implements Level2Account {

    /**
     * This field is the Riak key. Its JSON name, spelled as it stands, must match the creator
     * parameter name for records to load.
     */
    @JsonProperty
    @RiakKey
    private final String level2AcountId;

    @JsonProperty
    private final String socialNetworkUserId;

    @JsonProperty
    private final String userStateId;

    @JsonProperty
    private final String level3DNAAccountId;

    @JsonProperty
    private final String socialNetworkName;

    @JsonProperty
    private final String accessToken;

    /**
     * An absolute time in milliseconds, copied as given. Nothing in this class compares it with
     * the clock.
     */
    @JsonProperty
    private final long timeWhenTokenWillBeExpiredMillis;

    /**
     * The Jackson creator sets the level-3 link to null, whatever the other arguments are.
     */
    @Deprecated
    @JsonCreator
    public Level2AccountEntity(@JsonProperty("level2AcountId") String level2AcountId,
                               @JsonProperty("socialNetworkUserId") String socialNetworkUserId,
                               @JsonProperty("userStateId") String userStateId,
                               @JsonProperty("socialNetworkName") String socialNetworkName,
                               @JsonProperty("accessToken") String accessToken,
                               @JsonProperty("timeWhenTokenWillBeExpiredMillis") long timeWhenTokenWillBeExpiredMillis) {

        this.level2AcountId = level2AcountId;
        this.socialNetworkUserId = socialNetworkUserId;
        this.userStateId = userStateId;
        this.level3DNAAccountId = null;
        this.socialNetworkName = socialNetworkName;
        this.accessToken = accessToken;
        this.timeWhenTokenWillBeExpiredMillis = timeWhenTokenWillBeExpiredMillis;
    }

    /**
     * Copies every field from any Level2Account except the link, which takes the given value and
     * may be null.
     */
    public Level2AccountEntity(Level2Account baseAccount, String level3DNAAccountId) {
        this.level2AcountId = baseAccount.getLevel2AcountId();
        this.socialNetworkUserId = baseAccount.getSocialNetworkUserId();
        this.userStateId = baseAccount.getUserStateId();
        this.level3DNAAccountId = level3DNAAccountId;
        this.socialNetworkName = baseAccount.getSocialNetworkName();
        this.accessToken = baseAccount.getAccessToken();
        this.timeWhenTokenWillBeExpiredMillis = baseAccount.getTimeWhenTokenWillBeExpiredMillis();
    }

    @Override
    public String getLevel2AcountId() {
        return level2AcountId;
    }

    @Override
    public String getUserStateId() {
        return userStateId;
    }

    @Override
    public String getLevel3DNAAccountId() {
        return level3DNAAccountId;
    }

    @Override
    public String getSocialNetworkName() {
        return socialNetworkName;
    }

    @Override
    public String getAccessToken() {
        return accessToken;
    }

    @Override
    public long getTimeWhenTokenWillBeExpiredMillis() {
        return timeWhenTokenWillBeExpiredMillis;
    }

    @Override
    public String getSocialNetworkUserId() {
        return socialNetworkUserId;
    }

    @Override
    @JsonIgnore
    public Class getClazz() {
        return Level2AccountEntity.class;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Level2AccountEntity that = (Level2AccountEntity) o;

        // Equality and hashCode use only the key, so copies that differ in token or link are
        // equal.
        if (!level2AcountId.equals(that.level2AcountId)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return level2AcountId.hashCode();
    }

    @Override
    public boolean deepEquals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Level2AccountEntity that = (Level2AccountEntity) o;

        // Only the level-3 link is checked in a null-aware way. The other string fields must be
        // non-null in this object, or this method throws NullPointerException.
        if (timeWhenTokenWillBeExpiredMillis != that.timeWhenTokenWillBeExpiredMillis) return false;
        if (!accessToken.equals(that.accessToken)) return false;
        if (!level2AcountId.equals(that.level2AcountId)) return false;
        if (level3DNAAccountId != null ? !level3DNAAccountId.equals(that.level3DNAAccountId) : that.level3DNAAccountId != null)
            return false;
        if (!socialNetworkName.equals(that.socialNetworkName)) return false;
        if (!socialNetworkUserId.equals(that.socialNetworkUserId)) return false;
        if (!userStateId.equals(that.userStateId)) return false;

        return true;
    }

    public Future<Void> attachLevel3DNAAccount(String level3DNAAccountId, Token token) {
        // Stores a copy with the new link under the same key, overwriting the record. This
        // instance keeps its old link.
        Level2Account newLevel2Account = new Level2AccountEntity(this, level3DNAAccountId);
        return RiakCommon.storeEntity(newLevel2Account, token);
    }

    public Future<Void> detachFromLevel3DNAAccount(Token token) {
        Level2Account newLevel2Account = new Level2AccountEntity(this, null);
        return RiakCommon.storeEntity(newLevel2Account, token);
    }

    /**
     * Does the same as detachFromLevel3DNAAccount, but returns only after the blocking store call
     * returns.
     */
    public void detachFromLevel3DNAAccountSync(Token token) {
        Level2Account newLevel2Account = new Level2AccountEntity(this, null);
        RiakCommon.storeEntitySync(newLevel2Account, token);
    }

    public static Future<Level2Account> create(String socialNetworkUserId,
                                               String userStateId,
                                               SocialNetworks socialNetwork,
                                               String accessToken,
                                               long timeWhenTokenWillBeExpiredMillis,
                                               Token token) {
        // The key depends only on the social user id and the network. Creating twice for the same
        // pair yields the same key, so the second store overwrites the first.
        final String level2AcountId = AccountIdGenerator.createIdBasedOnSocialNetwork(socialNetworkUserId, socialNetwork);
        // socialNetwork.name() stores the enum constant's name as a string, and the new account
        // starts with no level-3 link.
        final Level2AccountEntity level2Account = new Level2AccountEntity(
                level2AcountId,
                socialNetworkUserId,
                userStateId,
                socialNetwork.name(),
                accessToken,
                timeWhenTokenWillBeExpiredMillis);
        // Once the write succeeds, flatMap replaces the Void result with the in-memory entity; a
        // failed write fails the returned Future.
        return RiakCommon.storeEntity(level2Account, token)
                .flatMap(new Mapper<Void, Future<Level2Account>>() {
                    @Override
                    public Future<Level2Account> apply(Void parameter) {
                        return Futures.successful(level2Account);
                    }
                }, Riak.getExecutionContext());
    }

    /**
     * The flatMap only changes the Future's type from Level2AccountEntity to Level2Account,
     * because Java generics do not allow Future<Level2AccountEntity> where Future<Level2Account>
     * is expected.
     */
    public static Future<Level2Account> fetch(String level2AccountId, Token token) {
        return RiakCommon.fetchEntityById(level2AccountId, Level2AccountEntity.class, token)
                .flatMap(new Mapper<Level2AccountEntity, Future<Level2Account>>() {
                    @Override
                    public Future<Level2Account> apply(Level2AccountEntity fetchedLevel2AccountEntity) {
                        return Futures.successful(fetchedLevel2AccountEntity);
                    }
                }, Riak.getExecutionContext());
    }

    /**
     * The direct result of the read is widened to the interface by plain assignment, with no
     * mapping step.
     */
    public static Level2Account fetchSync(String level2AccountId, Token token) {
        return RiakCommon.fetchEntityByIdSync(level2AccountId, Level2AccountEntity.class, token);
    }

}

/*
 * Holds six mean and standard-deviation pairs as a single Riak record that always lives under one
 * fixed key. The static fetch and store methods hand the object to RiakCommon, in asynchronous
 * (Future) or direct-result form. Every write goes to the same key, so the last stored instance
 * replaces the earlier one. defaultValue builds an instance from built-in numbers without storing
 * it.
 */
package entities.common;

import com.basho.riak.client.convert.RiakKey;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import dna.play.util.identity.Token;

import riak.RiakCommon;
import riak.RiakEntity;

import scala.concurrent.Future;

@RiakEntity(bucketName = "dna.formula.arguments", lastWriteWins = true)
public class FormulaArgumentsEntity {

    /**
     * Both fetch methods read only this key, and every instance's id starts as this key, so there
     * is never more than one record of this type.
     */
    public static final String KEY = "dna.formula.arguments.unique.key";

    /**
     * The constructor never sets id, so it keeps KEY for every instance, including ones built by
     * Jackson.
     */
    @RiakKey
    private String id = KEY;

    /**
     * The twelve fields pair up as a mean and a deviation for each of six counts, in the same
     * order as the constructor parameters.
     */
    @JsonProperty
    private double friendsMean;
    @JsonProperty
    private double friendsStandartDeviation;
    @JsonProperty
    private double subscribersMean;
    @JsonProperty
    private double subscribersStandartDeviation;
    @JsonProperty
    private double postsMean;
    @JsonProperty
    private double postsStandartDeviation;
    @JsonProperty
    private double otherCommentsOnUserPostMean;
    @JsonProperty
    private double otherCommentsOnUserPostStandartDeviation;
    @JsonProperty
    private double otherLikesOnUserPostMean;
    @JsonProperty
    private double otherLikesOnUserPostStandartDeviation;
    @JsonProperty
    private double otherLikesOnUserCommentsMean;
    @JsonProperty
    private double otherLikesOnUserCommentsStandartDeviation;


    /**
     * The parameters are positional, and defaultValue depends on their order. Swapping two
     * parameters of the same type would compile but silently assign values to the wrong fields.
     */
    @Deprecated
    @JsonCreator
    public FormulaArgumentsEntity(@JsonProperty("friendsMean") double friendsMean,
                                  @JsonProperty("friendsStandartDeviation") double friendsStandartDeviation,
                                  @JsonProperty("subscribersMean") double subscribersMean,
                                  @JsonProperty("subscribersStandartDeviation") double subscribersStandartDeviation,
                                  @JsonProperty("postsMean") double postsMean,
                                  @JsonProperty("postsStandartDeviation") double postsStandartDeviation,
                                  @JsonProperty("otherCommentsOnUserPostMean") double otherCommentsOnUserPostMean,
                                  @JsonProperty("otherCommentsOnUserPostStandartDeviation") double otherCommentsOnUserPostStandartDeviation,
                                  @JsonProperty("otherLikesOnUserPostMean") double otherLikesOnUserPostMean,
                                  @JsonProperty("otherLikesOnUserPostStandartDeviation") double otherLikesOnUserPostStandartDeviation,
                                  @JsonProperty("otherLikesOnUserCommentsMean") double otherLikesOnUserCommentsMean,
                                  @JsonProperty("otherLikesOnUserCommentsStandartDeviation") double otherLikesOnUserCommentsStandartDeviation) {
        this.friendsMean = friendsMean;
        this.friendsStandartDeviation = friendsStandartDeviation;
        this.subscribersMean = subscribersMean;
        this.subscribersStandartDeviation = subscribersStandartDeviation;
        this.postsMean = postsMean;
        this.postsStandartDeviation = postsStandartDeviation;
        this.otherCommentsOnUserPostMean = otherCommentsOnUserPostMean;
        this.otherCommentsOnUserPostStandartDeviation = otherCommentsOnUserPostStandartDeviation;
        this.otherLikesOnUserPostMean = otherLikesOnUserPostMean;
        this.otherLikesOnUserPostStandartDeviation = otherLikesOnUserPostStandartDeviation;
        this.otherLikesOnUserCommentsMean = otherLikesOnUserCommentsMean;
        this.otherLikesOnUserCommentsStandartDeviation = otherLikesOnUserCommentsStandartDeviation;
    }

    public double getFriendsMean() {
        return friendsMean;
    }

    public double getFriendsStandartDeviation() {
        return friendsStandartDeviation;
    }

    public double getSubscribersMean() {
        return subscribersMean;
    }

    public double getSubscribersStandartDeviation() {
        return subscribersStandartDeviation;
    }

    public double getPostsMean() {
        return postsMean;
    }

    public double getPostsStandartDeviation() {
        return postsStandartDeviation;
    }

    public double getOtherCommentsOnUserPostMean() {
        return otherCommentsOnUserPostMean;
    }

    public double getOtherCommentsOnUserPostStandartDeviation() {
        return otherCommentsOnUserPostStandartDeviation;
    }

    public double getOtherLikesOnUserPostMean() {
        return otherLikesOnUserPostMean;
    }

    public double getOtherLikesOnUserPostStandartDeviation() {
        return otherLikesOnUserPostStandartDeviation;
    }

    public double getOtherLikesOnUserCommentsMean() {
        return otherLikesOnUserCommentsMean;
    }

    public double getOtherLikesOnUserCommentsStandartDeviation() {
        return otherLikesOnUserCommentsStandartDeviation;
    }

    /**
     * Returns a Future for the record at KEY. The token is passed through to RiakCommon unchanged.
     */
    public static Future<FormulaArgumentsEntity> fetch(Token token) {
        return RiakCommon.fetchEntityById(KEY, FormulaArgumentsEntity.class, token);
    }

    /**
     * Returns the record itself instead of a Future, so the caller waits until the read finishes.
     */
    public static FormulaArgumentsEntity fetchSync(Token token) {
        return RiakCommon.fetchEntityByIdSync(KEY, FormulaArgumentsEntity.class, token);
    }

    /**
     * Stores under the instance's id, which is always KEY, overwriting whatever was there.
     */
    public static Future<Void> store(FormulaArgumentsEntity formulaArgumentsEntity, Token token) {
        return RiakCommon.storeEntity(formulaArgumentsEntity, token);
    }

    public static void storeSync(FormulaArgumentsEntity formulaArgumentsEntity, Token token) {
        RiakCommon.storeEntitySync(formulaArgumentsEntity, token);
    }

    /**
     * The values map to parameters by position. For example, friendsMean is 194.93 and
     * friendsStandartDeviation is 215.36, and the last pair is 1.22 and 3.34. The result is only
     * in memory until passed to store or storeSync.
     */
    public static FormulaArgumentsEntity defaultValue() {
        return new FormulaArgumentsEntity(
                194.9268292682927,
                215.35978933973314,
                1.5365853658536586,
                5.123543668215579,
                33.27642276422764,
                61.06490779611212,
                14.682926829268293,
                28.714912180387902,
                70.5691056910569,
                240.80766018059458,
                1.2195121951219512,
                3.3401103971297106);
    }

    @Override
    public String toString() {
        // Prints the fixed id first, then all twelve fields in declaration order.
        return "FormulaArgumentsEntity{" +
                "id='" + id + '\'' +
                ", friendsMean=" + friendsMean +
                ", friendsStandartDeviation=" + friendsStandartDeviation +
                ", subscribersMean=" + subscribersMean +
                ", subscribersStandartDeviation=" + subscribersStandartDeviation +
                ", postsMean=" + postsMean +
                ", postsStandartDeviation=" + postsStandartDeviation +
                ", otherCommentsOnUserPostMean=" + otherCommentsOnUserPostMean +
                ", otherCommentsOnUserPostStandartDeviation=" + otherCommentsOnUserPostStandartDeviation +
                ", otherLikesOnUserPostMean=" + otherLikesOnUserPostMean +
                ", otherLikesOnUserPostStandartDeviation=" + otherLikesOnUserPostStandartDeviation +
                ", otherLikesOnUserCommentsMean=" + otherLikesOnUserCommentsMean +
                ", otherLikesOnUserCommentsStandartDeviation=" + otherLikesOnUserCommentsStandartDeviation +
                '}';
    }
}

/*
 * Asynchronously splits a user's friends into those without a linked DNA account and those with
 * one. divideFriends resolves each friend to a level 2 account and keeps only accounts that point
 * to a level 3 DNA account. futureMap then fetches those level 3 accounts and packs them, with the
 * remaining plain friends, into a map keyed by FRIENDS and DNA_FRIENDS. A last stage reads that
 * map back and builds the FriendBundle. Each stage is chained with flatMap on the Riak execution
 * context, so the result is one future that fails if any fetch fails.
 */
package util;

import akka.dispatch.Futures;
import akka.dispatch.Mapper;

import constants.SocialNetworks;

import dna.play.util.identity.Token;

import entities.common.Level2AccountEntity;
import entities.common.Level3DNAAccountEntity;
import entities.common.Level3DNAAccountEntity.FriendBundle;
import entities.common.Level3DNAAccountEntity.SocialDnaProfile;
import entities.common.UserProfileVO;
import entities.interfaces.Level2Account;
import entities.interfaces.UserProfile;
import entities.interfaces.UserState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import riak.Riak;

import scala.concurrent.Future;

public class FriendsHelper {

    /**
     * Key under which futureMap stores the friends with no linked DNA account; the final stage of
     * divideFriends reads it back with the same key.
     */
    private static final String FRIENDS = "friends";
    /**
     * Key for the set of fetched level 3 accounts, passed from futureMap to the final stage of
     * divideFriends.
     */
    private static final String DNA_FRIENDS = "dna-friends";

    /**
     * Example: friends A and B, where A's level 2 account names level 3 account x and B has none.
     * The kept list is [A's account], filterById leaves {B}, futureMap fetches x, and the bundle
     * holds the source id, {B} and a profile built from x. The token is passed to every fetch.
     */
    public static Future<FriendBundle> divideFriends(final String sourceLevel2AccountId, UserState userState, final Token token){

        final Set<?extends UserProfile> friends = userState.getFriends();
        List<Future<Level2Account>> futureList = new ArrayList<>();
        for(UserProfile eachUserProfile : friends ) {

            // SocialNetworks.valueOf throws IllegalArgumentException for an unknown network name,
            // and that exception escapes before any future is returned.
            String userLevel2Id = AccountIdGenerator.createIdBasedOnSocialNetwork(eachUserProfile.getId(), SocialNetworks.valueOf(eachUserProfile.getSocialNetworkName()));
            futureList.add(Level2AccountEntity.fetch(userLevel2Id, token));
        }


        // Combines the per-friend fetches into one future holding all results in order; one failed
        // fetch fails the whole sequence.
        Future<Iterable<Level2Account>> sequence = Futures.sequence(futureList, Riak.getExecutionContext());

        Future<List<Level2Account>> level2accountListMapedToLevel3Future = sequence.flatMap(new Mapper<Iterable<Level2Account>, Future<List<Level2Account>>>() {
            @Override
            public Future<List<Level2Account>> apply(final Iterable<Level2Account> level2AccountIterable) {
                return Futures.future(new Callable<List<Level2Account>>() {
                    @Override
                    public List<Level2Account> call() throws Exception {
                        List<Level2Account> resultList = new ArrayList<Level2Account>();
                        if(level2AccountIterable != null){
                            for(Level2Account eachLevel2AccountFromIterable : level2AccountIterable){
                                // A friend with no level 2 record, or with no level 3 link, is
                                // dropped here, so it later lands in the plain social friends set.
                                if(eachLevel2AccountFromIterable != null && eachLevel2AccountFromIterable.getLevel3DNAAccountId() != null ){
                                    resultList.add(eachLevel2AccountFromIterable);
                                }
                            }
                        }
                        return  resultList;
                    }
                }, Riak.getExecutionContext());
            }
        }, Riak.getExecutionContext());

        Future<Map<String, Object>> twoSetsFuture = level2accountListMapedToLevel3Future.flatMap(new Mapper<List<Level2Account>, Future<Map<String, Object>>>() {
            @Override
            public Future<Map<String, Object>> apply(final List<Level2Account> level2AccountList) {
                // filterById and futureMap read the same filtered list, so each friend either
                // stays in the plain set or contributes a level 3 fetch.
                Set<UserProfile> socialFriends = filterById(friends, level2AccountList);
                return futureMap(socialFriends, level2AccountList, token);
            }
        }, Riak.getExecutionContext());

        return twoSetsFuture.flatMap(new Mapper<Map<String, Object>, Future<FriendBundle>>() {
            @Override
            public Future<FriendBundle> apply(final Map<String, Object> map) {

                return Futures.future(new Callable<FriendBundle>() {
                    @Override
                    public FriendBundle call() throws Exception {
                        // The map values are typed Object, so both sets are cast back using the
                        // keys that futureMap wrote.
                        Set<UserProfileVO> socialFriends = (Set<UserProfileVO>)map.get(FRIENDS);
                        Set<Level3DNAAccountEntity> level3Hash = (Set<Level3DNAAccountEntity>)map.get(DNA_FRIENDS);
                        Set<SocialDnaProfile> socialDnaSet = new HashSet<>();
                        for (Level3DNAAccountEntity eachL3 : level3Hash) {
                            // Copies the level 3 account fields, including its per-network context
                            // map, into the profile carried by the bundle.
                            SocialDnaProfile socialDnaProfile = new SocialDnaProfile(eachL3.getLevel3DNAAccountId(),eachL3.getName(),eachL3.getGender(),eachL3.getLocale(),eachL3.getEmail(),eachL3.getPictureUrl(),eachL3.getContextBundleForEachNetworkMap());
                            socialDnaSet.add(socialDnaProfile);
                        }
                        return new FriendBundle(sourceLevel2AccountId, socialFriends, socialDnaSet);
                    }
                }, Riak.getExecutionContext());
            }
        }, Riak.getExecutionContext());

    }

    /**
     * Fetches the level 3 account of each given level 2 account. The list must hold only accounts
     * with non-null level 3 ids, which divideFriends ensures before calling.
     */
    private static Future<Map<String, Object>> futureMap(final Set<UserProfile> socialFriends,List<Level2Account> level2AccountList, final Token token){
        List<Future<Level3DNAAccountEntity>> dnaAccountEntityListFuture = new ArrayList<>();
        for(Level2Account eachLevel2 : level2AccountList){
            dnaAccountEntityListFuture.add(Level3DNAAccountEntity.fetch(eachLevel2.getLevel3DNAAccountId(), token));
        }
        Future<Iterable<Level3DNAAccountEntity>> sequenceList = Futures.sequence(dnaAccountEntityListFuture, Riak.getExecutionContext());

        return sequenceList.flatMap(new Mapper<Iterable<Level3DNAAccountEntity>, Future<Map<String, Object>>>() {
            @Override
            public Future<Map<String, Object>> apply(final Iterable<Level3DNAAccountEntity> level3DNAAccountEntityIterable) {
                return Futures.future(new Callable<Map<String, Object>>() {
                    @Override
                    public Map<String, Object> call() throws Exception {
                        Map<String, Object> result = new HashMap<String, Object>();
                        // Entities that are equal under their own equals and hashCode collapse
                        // here, so the set can be smaller than the list of fetches.
                        Set<Level3DNAAccountEntity> level3Hash = new HashSet<>();
                        if(level3DNAAccountEntityIterable != null) {
                            for(Level3DNAAccountEntity each : level3DNAAccountEntityIterable){
                                level3Hash.add(each);
                            }
                        }
                        result.put(FRIENDS, socialFriends);
                        result.put(DNA_FRIENDS, level3Hash);
                        return result;
                    }
                }, Riak.getExecutionContext());
            }
        }, Riak.getExecutionContext());
    }

    // Keeps only the friends whose social network id has no matching level 2 account.
    private static Set<UserProfile> filterById(Set<?extends UserProfile> friends, List<Level2Account> level2AccountList){
        Set<UserProfile> socialFriends = new HashSet<>();
        for(UserProfile eachUserProfile : friends){
            if(!existIntoList(level2AccountList, eachUserProfile.getId())){
                socialFriends.add(eachUserProfile);
            }
        }
        return socialFriends;
    }

    private static boolean existIntoList(List<Level2Account> level2AccountList, String socialNetworkUserId){
        for(Level2Account eachLevel2Account: level2AccountList){
            // Matches on the social network user id alone, without the network name, so an equal
            // id from another network also counts as linked.
            if(eachLevel2Account.getSocialNetworkUserId().equals(socialNetworkUserId)){
                return true;
            }
        }
        return false;
    }

}

/*
 * Holds a user's cross-network account record, stored in Riak, together with the asynchronous
 * operations that change it. No mutation method edits this object. Each one takes copies of the
 * maps and links, builds a new entity, stores it with RiakCommon.storeEntity, and returns the
 * stored version through a Future. Where a linked level-1 or level-2 account must also change,
 * that call is made only after the store succeeds. Per-network state lives in three maps keyed by
 * network name: an ordered transaction log, the current context bundle and the friend bundle.
 * Tagged Riak links point to the lower-level accounts. create builds the first version from a
 * UserState and both lower-level accounts.
 */
package entities.common;

import akka.dispatch.Futures;
import akka.dispatch.Mapper;

import com.basho.riak.client.RiakLink;
import com.basho.riak.client.convert.RiakKey;
import com.basho.riak.client.convert.RiakLinks;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Lists;

import constants.SocialNetworks;
import constants.Tags;

import dna.play.util.exceptions.NetworkRegisterException;
import dna.play.util.exceptions.ServiceException;
import dna.play.util.identity.Token;

import entities.interfaces.Level2Account;
import entities.interfaces.UserState;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.joda.time.DateTime;

import riak.Riak;
import riak.RiakCommon;
import riak.RiakEntity;

import scala.concurrent.Await;
import scala.concurrent.Future;
import scala.concurrent.duration.Duration;

import util.AccountIdGenerator;
import util.FriendsHelper;

/**
 * Entities live in the bucket "dna.account" with siblings allowed. Identity, equals and hashCode
 * rest only on level3DNAAccountId, so two versions of the same account compare equal whatever
 * their maps hold.
 */
@RiakEntity(bucketName = "dna.account", allowSiblings = true)
public class Level3DNAAccountEntity {
    /**
     * Riak key of the entity. equals and hashCode dereference it, so it must be non-null for those
     * to work.
     */
    @JsonProperty
    @RiakKey
    private final String level3DNAAccountId;
    /**
     * create and the id-taking factory set this to SocialNetworks.SocialDNA's name. Every rebuilt
     * version carries it forward unchanged.
     */
    @JsonProperty
    private final String socialNetworkName;
    @JsonProperty
    private final String name;
    @JsonProperty
    private final String gender;
    @JsonProperty
    private final String locale;
    @JsonProperty
    private final String email;
    @JsonProperty
    private final String pictureUrl;
    /**
     * removeSocialNetwork, updateWithSocialNetwork and the factories pass true here. inviteFriend
     * and the level-1 attach and detach carry the current value forward.
     */
    @JsonProperty
    private final boolean active;
    /**
     * Transaction log per network name. After construction it has an entry, possibly an empty
     * TreeSet, for every SocialNetworks constant.
     */
    @JsonProperty
    private final Map<String, TreeSet<Transaction>> transactionSetForEachNetwork;

    /**
     * Current context bundle per network name. A key is present while that network is attached,
     * and removeSocialNetwork drops it.
     */
    @JsonProperty
    private final Map<String, ContextBundle> contextBundleForEachNetworkMap;
    /**
     * Friend bundle per network name. It is filled from FriendsHelper.divideFriends when a network
     * is added and rebuilt by inviteFriend.
     */
    @JsonProperty
    private final Map<String, FriendBundle> friendsBundleForEachNetworkMap;

    /**
     * Links to lower-level accounts. Each is built from a bucket name from
     * Riak.getFinalBucketName, the account id, and a Tags name (LEVEL_1_ACCOUNTS or
     * LEVEL_2_ACCOUNTS) that tells the two kinds apart.
     */
    @RiakLinks
    private final Collection<RiakLink> riakLinks;

    /**
     * JSON creator. It copies each given map into fresh containers, skips null entries and starts
     * with an empty link set, because links are not among its JSON properties.
     */
    @Deprecated
    @JsonCreator
    public Level3DNAAccountEntity(@JsonProperty("level3DNAAccountId") String level3DNAAccountId,
                                  @JsonProperty("socialNetworkName") String socialNetworkName,
                                  @JsonProperty("name") String name,
                                  @JsonProperty("gender") String gender,
                                  @JsonProperty("locale") String locale,
                                  @JsonProperty("email") String email,
                                  @JsonProperty("pictureUrl") String pictureUrl,
                                  @JsonProperty("active") boolean active,
                                  @JsonProperty("transactionSetForEachNetwork") Map<String, TreeSet<Transaction>> transactionSetForEachNetwork,
                                  @JsonProperty("contextBundleForEachNetworkMap") Map<String, ContextBundle> contextBundleForEachNetworkMap,
                                  @JsonProperty("friendsBundleForEachNetworkMap") Map<String, FriendBundle> friendsBundleForEachNetworkMap) {
        this.level3DNAAccountId = level3DNAAccountId;
        this.socialNetworkName = socialNetworkName;
        this.name = name;
        this.gender = gender;
        this.locale = locale;
        this.email = email;
        this.pictureUrl = pictureUrl;
        this.active = active;

        // Pre-creating an empty TreeSet per SocialNetworks constant means a lookup by any
        // constant's name returns a set, never null. Callers add to those sets without null
        // checks.
        this.transactionSetForEachNetwork = new HashMap<>();
        for (SocialNetworks eachSocialNetwork : SocialNetworks.values()) {
            TreeSet<Transaction> transactionTree = new TreeSet<>();
            this.transactionSetForEachNetwork.put(eachSocialNetwork.name(), transactionTree);
        }
        // Only keys that name a SocialNetworks constant have a pre-created slot. Each non-empty
        // given set is merged into its slot with addAll, which orders by Transaction.compareTo, so
        // two transactions with the same timestamp collapse into one.
        if (transactionSetForEachNetwork != null && !transactionSetForEachNetwork.isEmpty()) {
            for (String eachKey : transactionSetForEachNetwork.keySet()) {
                TreeSet<Transaction> transactionTreeFromGivenMap = transactionSetForEachNetwork.get(eachKey);
                if (transactionTreeFromGivenMap != null && !transactionTreeFromGivenMap.isEmpty()) {
                    this.transactionSetForEachNetwork.get(eachKey).addAll(transactionTreeFromGivenMap);
                }
            }
        }

        // Null bundles are dropped, so any key present maps to a non-null bundle.
        // removeSocialNetwork and updateWithSocialNetwork rely on this when they test get(...) !=
        // null for attachment.
        this.contextBundleForEachNetworkMap = new HashMap<>();
        if (contextBundleForEachNetworkMap != null && !contextBundleForEachNetworkMap.isEmpty()) {
            for (String eachNetwork : contextBundleForEachNetworkMap.keySet()) {
                ContextBundle bundle = contextBundleForEachNetworkMap.get(eachNetwork);
                if (bundle != null) {
                    this.contextBundleForEachNetworkMap.put(eachNetwork, bundle);
                }
            }
        }
        // Same filtering as the context map: a present key always has a non-null friend bundle,
        // which inviteFriend's null check depends on.
        this.friendsBundleForEachNetworkMap = new HashMap<>();
        if (friendsBundleForEachNetworkMap != null && !friendsBundleForEachNetworkMap.isEmpty()) {
            for (String eachNetwork : friendsBundleForEachNetworkMap.keySet()) {
                FriendBundle bundle = friendsBundleForEachNetworkMap.get(eachNetwork);
                if (bundle != null) {
                    this.friendsBundleForEachNetworkMap.put(eachNetwork, bundle);
                }
            }
        }
        this.riakLinks = new HashSet<>();
    }

    /**
     * Full constructor used by every mutation and factory. It copies like the JSON creator and
     * also copies the given links into a new HashSet. Later changes to the caller's maps or
     * collection don't reach this entity, though Transaction and bundle objects are shared.
     */
    @Deprecated
    public Level3DNAAccountEntity(String level3DNAAccountId, String socialNetworkName, String name, String gender, String locale, String email, String pictureUrl, boolean active, Map<String, TreeSet<Transaction>> transactionSetForEachNetwork, Map<String, ContextBundle> contextBundleForEachNetworkMap, Map<String, FriendBundle> friendsBundleForEachNetworkMap, Collection<RiakLink> riakLinks) {
        this.level3DNAAccountId = level3DNAAccountId;
        this.socialNetworkName = socialNetworkName;
        this.name = name;
        this.gender = gender;
        this.locale = locale;
        this.email = email;
        this.pictureUrl = pictureUrl;
        this.active = active;

        this.transactionSetForEachNetwork = new HashMap<>();
        for (SocialNetworks eachSocialNetwork : SocialNetworks.values()) {
            TreeSet<Transaction> transactionTree = new TreeSet<>();
            this.transactionSetForEachNetwork.put(eachSocialNetwork.name(), transactionTree);
        }
        if (transactionSetForEachNetwork != null && !transactionSetForEachNetwork.isEmpty()) {
            for (String eachKey : transactionSetForEachNetwork.keySet()) {
                TreeSet<Transaction> transactionTreeFromGivenMap = transactionSetForEachNetwork.get(eachKey);
                if (transactionTreeFromGivenMap != null && !transactionTreeFromGivenMap.isEmpty()) {
                    this.transactionSetForEachNetwork.get(eachKey).addAll(transactionTreeFromGivenMap);
                }
            }
        }

        this.contextBundleForEachNetworkMap = new HashMap<>();
        if (contextBundleForEachNetworkMap != null && !contextBundleForEachNetworkMap.isEmpty()) {
            for (String eachNetwork : contextBundleForEachNetworkMap.keySet()) {
                ContextBundle bundle = contextBundleForEachNetworkMap.get(eachNetwork);
                if (bundle != null) {
                    this.contextBundleForEachNetworkMap.put(eachNetwork, bundle);
                }
            }
        }
        this.friendsBundleForEachNetworkMap = new HashMap<>();
        if (friendsBundleForEachNetworkMap != null && !friendsBundleForEachNetworkMap.isEmpty()) {
            for (String eachNetwork : friendsBundleForEachNetworkMap.keySet()) {
                FriendBundle bundle = friendsBundleForEachNetworkMap.get(eachNetwork);
                if (bundle != null) {
                    this.friendsBundleForEachNetworkMap.put(eachNetwork, bundle);
                }
            }
        }
        // Unlike the JSON creator, this path keeps the links, so a rebuilt version stays linked to
        // the same accounts unless the caller changed the collection.
        this.riakLinks = new HashSet<>();
        if (riakLinks != null && !riakLinks.isEmpty()) {
            this.riakLinks.addAll(riakLinks);
        }
    }

    public String getLevel3DNAAccountId() {
        return level3DNAAccountId;
    }

    public String getSocialNetworkName() {
        return socialNetworkName;
    }

    public String getName() {
        return name;
    }

    public String getGender() {
        return gender;
    }

    public String getLocale() {
        return locale;
    }

    public String getEmail() {
        return email;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public boolean getActive() {
        return active;
    }

    /**
     * Returns a new map with a new TreeSet per network. removeSocialNetwork and
     * updateWithSocialNetwork add transactions to it without altering this entity's sets; the
     * Transaction objects inside are the same instances.
     */
    public Map<String, TreeSet<Transaction>> getTransactionSetForEachNetwork() {
        HashMap<String, TreeSet<Transaction>> result = new HashMap<>();

        for (SocialNetworks eachSocialNetwork : SocialNetworks.values()) {
            TreeSet<Transaction> transactionTree = new TreeSet<>();
            result.put(eachSocialNetwork.name(), transactionTree);
        }
        if (transactionSetForEachNetwork != null && !transactionSetForEachNetwork.isEmpty()) {
            for (String eachKey : transactionSetForEachNetwork.keySet()) {
                TreeSet<Transaction> transactionTreeFromGivenMap = transactionSetForEachNetwork.get(eachKey);
                if (transactionTreeFromGivenMap != null && !transactionTreeFromGivenMap.isEmpty()) {
                    result.get(eachKey).addAll(transactionTreeFromGivenMap);
                }
            }
        }
        return result;
    }

    /**
     * A fresh map of the non-null bundles. Removing or replacing entries leaves this entity
     * unchanged, while the ContextBundle objects are shared.
     */
    public Map<String, ContextBundle> getContextBundleForEachNetworkMap() {
        HashMap<String, ContextBundle> result = new HashMap<>();
        if (contextBundleForEachNetworkMap != null && !contextBundleForEachNetworkMap.isEmpty()) {
            for (String eachNetwork : contextBundleForEachNetworkMap.keySet()) {
                ContextBundle bundle = contextBundleForEachNetworkMap.get(eachNetwork);
                if (bundle != null) {
                    result.put(eachNetwork, bundle);
                }
            }
        }
        return result;
    }

    /**
     * A fresh map, so inviteFriend and removeSocialNetwork can replace or drop entries before
     * building the next version.
     */
    public Map<String, FriendBundle> getFriendsBundleForEachNetworkMap() {
        HashMap<String, FriendBundle> result = new HashMap<>();
        if (friendsBundleForEachNetworkMap != null && !friendsBundleForEachNetworkMap.isEmpty()) {
            for (String eachNetwork : friendsBundleForEachNetworkMap.keySet()) {
                FriendBundle bundle = friendsBundleForEachNetworkMap.get(eachNetwork);
                if (bundle != null) {
                    result.put(eachNetwork, bundle);
                }
            }
        }
        return result;
    }

    /**
     * Kept out of JSON. It returns a copy that callers extend or shrink to form the next version's
     * links.
     */
    @JsonIgnore
    public Collection<RiakLink> getRiakLinks() {
        return new HashSet<>(riakLinks);
    }

    /**
     * Only account ids are compared, so versions of one account with different logs or links are
     * equal. An instance of a different class, subclasses included, is never equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Level3DNAAccountEntity that = (Level3DNAAccountEntity) o;

        if (!level3DNAAccountId.equals(that.level3DNAAccountId)) return false;

        return true;
    }

    /**
     * Uses the same single field as equals, keeping the two consistent for hash-based sets and
     * maps.
     */
    @Override
    public int hashCode() {
        return this.level3DNAAccountId.hashCode();
    }

    /**
     * One add or remove event in a network's history. TreeSets order it by timestamp, while equals
     * and hashCode use its random UUID id.
     */
    public static class Transaction implements Comparable<Transaction> {
        public static final String ACTION_ADD = "add";
        public static final String ACTION_REMOVE = "remove";
        /**
         * Shared by all Transaction instances in the JVM. It makes timestamps drawn here strictly
         * increase, even when several are created within one millisecond.
         */
        private static final AtomicLong LAST_TIMESTAMP = new AtomicLong();
        @JsonProperty
        private final String id;
        @JsonProperty
        private final long timestamp;
        @JsonProperty
        private final String socialNetworkName;
        @JsonProperty
        private final String level2accountId;
        @JsonProperty
        private final String action;

        /**
         * Each call draws a new random id and a new timestamp. If the clock reads 5 ms (5,000,000
         * ns) and the last value drawn was 5,000,000, the new timestamp is 5,000,001. If the last
         * was 4,000,000, it is 5,000,000.
         */
        @Deprecated
        @JsonCreator
        public Transaction(@JsonProperty("socialNetworkName") String socialNetworkName, @JsonProperty("level2accountId") String level2accountId, @JsonProperty("action") String action) {
            this.id = UUID.randomUUID().toString();
            // Wall-clock nanoseconds, so stored values from other processes and earlier runs order
            // with new ones; raised past the last one drawn here, so no two share a TreeSet key.
            this.timestamp = LAST_TIMESTAMP.updateAndGet(last -> Math.max(last + 1, TimeUnit.MILLISECONDS.toNanos(DateTime.now().getMillis())));
            this.socialNetworkName = socialNetworkName;
            this.level2accountId = level2accountId;
            this.action = action;
        }

        public String getSocialNetworkName() {
            return socialNetworkName;
        }

        public String getLevel2accountId() {
            return level2accountId;
        }

        public String getAction() {
            return action;
        }

        public long getTimestamp() {
            return timestamp;
        }

        /**
         * Ascending by timestamp, so a TreeSet's first() is the oldest entry and last() the
         * newest. Equal timestamps compare as 0, and a TreeSet keeps only the first of them.
         */
        @Override
        public int compareTo(Transaction o) {
            if (this.timestamp == o.timestamp) {
                return 0;
            }
            if (this.timestamp > o.timestamp) {
                return 1;
            }
            return -1;
        }

        /**
         * Identity is the UUID id alone, not the timestamp or action.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Transaction that = (Transaction) o;

            if (!id.equals(that.id)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }
    }

    /**
     * Profile entry held in FriendBundle's socialDNAfriends set. equals and hashCode use only the
     * account id, so that HashSet holds at most one profile per id.
     */
    public static class SocialDnaProfile {
        @JsonProperty
        private final String level3dnaAccountId;
        @JsonProperty
        private final String name;
        @JsonProperty
        private final String gender;
        @JsonProperty
        private final String locale;
        @JsonProperty
        private final String email;
        @JsonProperty
        private final String pictureUrl;

        @JsonProperty
        private final Map<String, ContextBundle> contextBundleForEachNetworkMap;

        /**
         * The creator reads the account id from the JSON property "id". It copies only non-null
         * context bundles into a fresh map.
         */
        @JsonCreator
        public SocialDnaProfile(@JsonProperty("id") String level3dnaAccountId,
                                @JsonProperty("name") String name,
                                @JsonProperty("gender") String gender,
                                @JsonProperty("locale") String locale,
                                @JsonProperty("email") String email,
                                @JsonProperty("pictureUrl") String pictureUrl,
                                @JsonProperty("contextBundleForEachNetworkMap") Map<String, ContextBundle> contextBundleForEachNetworkMap) {
            this.level3dnaAccountId = level3dnaAccountId;
            this.name = name;
            this.gender = gender;
            this.locale = locale;
            this.email = email;
            this.pictureUrl = pictureUrl;
            this.contextBundleForEachNetworkMap = new HashMap<>();
            if (contextBundleForEachNetworkMap != null && !contextBundleForEachNetworkMap.isEmpty()) {
                for (String eachNetwork : contextBundleForEachNetworkMap.keySet()) {
                    ContextBundle bundle = contextBundleForEachNetworkMap.get(eachNetwork);
                    if (bundle != null) {
                        this.contextBundleForEachNetworkMap.put(eachNetwork, bundle);
                    }
                }
            }
        }

        public String getLevel3dnaAccountId() {
            return level3dnaAccountId;
        }

        public String getName() {
            return name;
        }

        public String getGender() {
            return gender;
        }

        public String getLocale() {
            return locale;
        }

        public String getEmail() {
            return email;
        }

        public String getPictureUrl() {
            return pictureUrl;
        }

        /**
         * Returns the held map itself, not a copy, so changes made through the result show in this
         * profile.
         */
        public Map<String, ContextBundle> getContextBundleForEachNetworkMap() {
            return contextBundleForEachNetworkMap;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            SocialDnaProfile that = (SocialDnaProfile) o;

            if (!level3dnaAccountId.equals(that.level3dnaAccountId)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            return level3dnaAccountId.hashCode();
        }
    }

    /**
     * Contexts captured from a UserState for one level-2 account, stamped in epoch milliseconds
     * when built. whenWasAddedTimestamp is its only non-final field.
     */
    public static class ContextBundle implements Comparable<ContextBundle> {
        @JsonProperty
        private final String level2AccountId;
        @JsonProperty
        private long whenWasAddedTimestamp;
        @JsonProperty
        private final Set<ContextVO> contexts;

        @JsonCreator
        public ContextBundle(@JsonProperty("level2AccountId") String level2AccountId,
                             @JsonProperty("contexts") Set<ContextVO> contexts) {
            this.level2AccountId = level2AccountId;
            // Stamped at every construction. updateWithSocialNetwork builds a new bundle on each
            // call, so a refresh also moves this time forward.
            this.whenWasAddedTimestamp = DateTime.now().getMillis();
            this.contexts = new HashSet<>();

            if (contexts != null && !contexts.isEmpty()) {
                this.contexts.addAll(contexts);
            }
        }

        public String getLevel2AccountId() {
            return level2AccountId;
        }

        public long getWhenWasAddedTimestamp() {
            return whenWasAddedTimestamp;
        }

        /**
         * Returns a copy, so callers cannot change the bundle's own set.
         */
        public Set<ContextVO> getContexts() {
            return new HashSet<>(contexts);
        }

        /**
         * Descending, newest first: bundles stamped 200 and 100 ms sort as 200, then 100. Equal
         * stamps compare as 0.
         */
        @Override
        public int compareTo(ContextBundle o) {
            if (whenWasAddedTimestamp == o.whenWasAddedTimestamp) {
                return 0;
            }
            if (whenWasAddedTimestamp > o.whenWasAddedTimestamp) {
                return -1;
            }
            return 1;
        }
    }

    /**
     * Friends of one level-2 account, split into UserProfileVO entries and SocialDnaProfile
     * entries, plus the ids this user invited. It is stamped in milliseconds when built.
     */
    public static class FriendBundle implements Comparable<FriendBundle> {
        @JsonProperty
        private final String level2AccountId;
        @JsonProperty
        private final long whenWasAddedTimestamp;
        @JsonProperty
        private final Set<UserProfileVO> friends;
        @JsonProperty
        private final Set<SocialDnaProfile> socialDNAfriends;
        @JsonProperty
        private final Set<String> invitedFriends;

        /**
         * JSON creator. The invited set always starts empty here; only the four-argument
         * constructor carries invitations over.
         */
        @JsonCreator
        public FriendBundle(@JsonProperty("level2AccountId") String level2AccountId,
                            @JsonProperty("friends") Set<UserProfileVO> friends,
                            @JsonProperty("socialDNAfriends") Set<SocialDnaProfile> socialDNAfriends) {
            this.level2AccountId = level2AccountId;
            this.whenWasAddedTimestamp = DateTime.now().getMillis();
            this.friends = new HashSet<>();
            if (friends != null && !friends.isEmpty()) {
                this.friends.addAll(friends);
            }

            this.socialDNAfriends = new HashSet<>();
            if (socialDNAfriends != null && !socialDNAfriends.isEmpty()) {
                this.socialDNAfriends.addAll(socialDNAfriends);
            }
            this.invitedFriends = new HashSet<>();
        }

        /**
         * Used by inviteFriend to carry invitations. The stamp is reset to now, so adding an
         * invitation also moves the bundle's time.
         */
        public FriendBundle(String level2AccountId, Set<UserProfileVO> friends, Set<SocialDnaProfile> socialDNAfriends, Set<String> invitedFriends) {
            this.level2AccountId = level2AccountId;
            this.whenWasAddedTimestamp = DateTime.now().getMillis();
            this.friends = new HashSet<>();
            if (friends != null && !friends.isEmpty()) {
                this.friends.addAll(friends);
            }

            this.socialDNAfriends = new HashSet<>();
            if (socialDNAfriends != null && !socialDNAfriends.isEmpty()) {
                this.socialDNAfriends.addAll(socialDNAfriends);
            }
            this.invitedFriends = new HashSet<>();
            if (invitedFriends != null && !invitedFriends.isEmpty()) {
                this.invitedFriends.addAll(invitedFriends);
            }
        }

        public String getLevel2AccountId() {
            return level2AccountId;
        }

        public long getWhenWasAddedTimestamp() {
            return whenWasAddedTimestamp;
        }

        public Set<UserProfileVO> getFriends() {
            return new HashSet<>(friends);
        }

        public Set<SocialDnaProfile> getSocialDNAfriends() {
            return new HashSet<>(socialDNAfriends);
        }

        /**
         * Returns a copy, which inviteFriend extends before building the replacement bundle.
         */
        public Set<String> getInvitedFriends() {
            return new HashSet<>(invitedFriends);
        }

        /**
         * Newest first, the same order as ContextBundle.compareTo. Equal stamps compare as 0.
         */
        @Override
        public int compareTo(FriendBundle o) {
            if (whenWasAddedTimestamp == o.whenWasAddedTimestamp) {
                return 0;
            }
            if (whenWasAddedTimestamp > o.whenWasAddedTimestamp) {
                return -1;
            }
            return 1;
        }
    }

    /**
     * Stores a version without level2Account's network, then detaches that account. Detach runs
     * only after the store succeeds, and the Future fails if either step fails.
     */
    public Future<Level3DNAAccountEntity> removeSocialNetwork(final Level2Account level2Account, final Token token) {
        // Working copies from the getters; nothing in this entity changes.
        Map<String, ContextBundle> newContextBundleMap = this.getContextBundleForEachNetworkMap();

        Map<String, TreeSet<Level3DNAAccountEntity.Transaction>> newTransactionHistorySet = this.getTransactionSetForEachNetwork();

        // A REMOVE entry is logged only while the network still has a context bundle. Calling
        // again for a network already removed appends nothing and leaves the transaction map as it
        // was.
        if (newContextBundleMap.get(level2Account.getSocialNetworkName()) != null) {
            // The copied log has a set for every SocialNetworks name. The null branch covers only
            // a name outside that enum.
            TreeSet<Level3DNAAccountEntity.Transaction> transactionTreeSet = newTransactionHistorySet.get(level2Account.getSocialNetworkName());
            if (transactionTreeSet == null) {
                transactionTreeSet = new TreeSet<>();
            }
            transactionTreeSet.add(new Level3DNAAccountEntity.Transaction(level2Account.getSocialNetworkName(), level2Account.getLevel2AcountId(), Level3DNAAccountEntity.Transaction.ACTION_REMOVE));
            newTransactionHistorySet.put(level2Account.getSocialNetworkName(), transactionTreeSet);
            newContextBundleMap.remove(level2Account.getSocialNetworkName());
        }


        Map<String, FriendBundle> newFriendBundle = this.getFriendsBundleForEachNetworkMap();
        // The friend bundle is dropped whether or not a context bundle existed.
        newFriendBundle.remove(level2Account.getSocialNetworkName());


        Collection<RiakLink> newRiakLinks = new HashSet<>(this.getRiakLinks());

        // The link is rebuilt from the same bucket, id and tag that create and
        // updateWithSocialNetwork used when adding it. The remove matches the stored link only if
        // that rebuilt value equals it.
        newRiakLinks.remove(new RiakLink(Riak.getFinalBucketName(level2Account.getClazz()), level2Account.getLevel2AcountId(), Tags.LEVEL_2_ACCOUNTS.name()));

        // The stored version is marked active regardless of the current value.
        final Level3DNAAccountEntity result = new Level3DNAAccountEntity(level3DNAAccountId, socialNetworkName, name, gender, locale, email, pictureUrl, true, newTransactionHistorySet, newContextBundleMap, newFriendBundle, newRiakLinks);
        // storeEntity completes with Void; this flatMap turns that success into the entity just
        // stored.
        Future<Level3DNAAccountEntity> resultFuture = RiakCommon.storeEntity(result, token).flatMap(new Mapper<Void, Future<Level3DNAAccountEntity>>() {
            @Override
            public Future<Level3DNAAccountEntity> apply(Void parameter) {
                return Futures.successful(result);
            }
        }, Riak.getExecutionContext());
        return resultFuture.flatMap(new Mapper<Level3DNAAccountEntity, Future<Level3DNAAccountEntity>>() {
            @Override
            public Future<Level3DNAAccountEntity> apply(final Level3DNAAccountEntity finalLevel3account) {
                // Starts only once the store has completed. The detach result is discarded and the
                // stored entity passed on.
                Future<Void> detachFromLevel2AccountFuture = level2Account.detachFromLevel3DNAAccount(token);
                return detachFromLevel2AccountFuture.flatMap(new Mapper<Void, Future<Level3DNAAccountEntity>>() {
                    @Override
                    public Future<Level3DNAAccountEntity> apply(Void parameter) {
                        return Futures.successful(finalLevel3account);
                    }
                }, Riak.getExecutionContext());
            }
        }, Riak.getExecutionContext());
    }

    /**
     * Attaches level2Account's network or refreshes it if the same level-2 account already holds
     * it. It logs, replaces the context bundle, adds the link and recomputes friends, then stores
     * and afterwards attaches the level-2 account to this one.
     */
    public Future<Level3DNAAccountEntity> updateWithSocialNetwork(final UserState userState, final Level2Account level2Account, final Token token) {

        Map<String, ContextBundle> newContextBundleMap = this.getContextBundleForEachNetworkMap();

        // The check runs before any future, so the NetworkRegisterException is thrown from this
        // call, not delivered as a failed Future. If network N is held by level-2 id "a", a call
        // with id "b" throws; a call with id "a" continues as a refresh.
        if (newContextBundleMap.get(level2Account.getSocialNetworkName()) != null && newContextBundleMap.get(level2Account.getSocialNetworkName()).getLevel2AccountId().equals(level2Account.getLevel2AcountId()) == false) {
            throw new NetworkRegisterException(level2Account.getSocialNetworkName() + " already registered", token.getAccountId());
        }

        Map<String, TreeSet<Level3DNAAccountEntity.Transaction>> newTransactionHistorySet = this.getTransactionSetForEachNetwork();
        // ADD is logged only when the network had no context bundle. A refresh by the same level-2
        // account adds no transaction.
        if (newContextBundleMap.get(level2Account.getSocialNetworkName()) == null) {
            TreeSet<Level3DNAAccountEntity.Transaction> transactionTreeSet = newTransactionHistorySet.get(level2Account.getSocialNetworkName());
            if (transactionTreeSet == null) {
                transactionTreeSet = new TreeSet<>();
            }
            transactionTreeSet.add(new Level3DNAAccountEntity.Transaction(level2Account.getSocialNetworkName(), level2Account.getLevel2AcountId(), Level3DNAAccountEntity.Transaction.ACTION_ADD));
            newTransactionHistorySet.put(level2Account.getSocialNetworkName(), transactionTreeSet);
        }

        // The context bundle is replaced on every call with the user's current contexts and a
        // fresh timestamp.
        ContextBundle bundle = new ContextBundle(level2Account.getLevel2AcountId(), userState.getContexts());
        newContextBundleMap.put(level2Account.getSocialNetworkName(), bundle);
        Collection<RiakLink> newRiakLinks = new HashSet<>(this.getRiakLinks());
        // On a refresh the link is added again to the set.
        newRiakLinks.add(new RiakLink(Riak.getFinalBucketName(level2Account.getClazz()), level2Account.getLevel2AcountId(), Tags.LEVEL_2_ACCOUNTS.name()));

        final Map<String, FriendBundle> newFriendBundleMap = this.getFriendsBundleForEachNetworkMap();

        // Friend division runs asynchronously. The entity is built and stored only once it
        // completes, and a failure there fails the returned Future before anything is stored.
        Future<FriendBundle> friendBundle = FriendsHelper.divideFriends(level2Account.getLevel2AcountId(), userState, token);

        Future<Level3DNAAccountEntity> resultFuture = friendBundle.flatMap(new Mapper<FriendBundle, Future<Level3DNAAccountEntity>>() {
            @Override
            public Future<Level3DNAAccountEntity> apply(FriendBundle calculatedBundle) {
                // valueOf throws IllegalArgumentException for a name outside SocialNetworks.
                // Thrown inside the mapper, that fails the returned Future and skips the store.
                // For a valid name the key equals the input string.
                newFriendBundleMap.put(SocialNetworks.valueOf(level2Account.getSocialNetworkName()).name(), calculatedBundle);

                // Built inside the callback because the friend map is complete only here. The
                // transaction and context maps were prepared earlier on the calling thread and are
                // captured as they stand.
                final Level3DNAAccountEntity result = new Level3DNAAccountEntity(level3DNAAccountId, socialNetworkName, name, gender, locale, email, pictureUrl, true, newTransactionHistorySet, newContextBundleMap, newFriendBundleMap, newRiakLinks);
                return RiakCommon.storeEntity(result, token).flatMap(new Mapper<Void, Future<Level3DNAAccountEntity>>() {
                    @Override
                    public Future<Level3DNAAccountEntity> apply(Void parameter) {
                        return Futures.successful(result);
                    }
                }, Riak.getExecutionContext());
            }
        }, Riak.getExecutionContext());

        return resultFuture.flatMap(new Mapper<Level3DNAAccountEntity, Future<Level3DNAAccountEntity>>() {
            @Override
            public Future<Level3DNAAccountEntity> apply(final Level3DNAAccountEntity attachToThisLevel3Account) {
                // Runs only after the store succeeds and hands the stored entity's id to the
                // level-2 account.
                Future<Void> attachToLevel2AccountFuture = level2Account.attachLevel3DNAAccount(attachToThisLevel3Account.getLevel3DNAAccountId(), token);
                return attachToLevel2AccountFuture.flatMap(new Mapper<Void, Future<Level3DNAAccountEntity>>() {
                    @Override
                    public Future<Level3DNAAccountEntity> apply(Void parameter) {
                        return Futures.successful(attachToThisLevel3Account);
                    }
                }, Riak.getExecutionContext());
            }
        }, Riak.getExecutionContext());
    }

    /**
     * Adds socialNetworkFriendId to the invited set of the network's friend bundle and stores the
     * new version. A repeated id leaves the set unchanged, but a new version with a fresh bundle
     * timestamp is still stored.
     */
    public Future<Level3DNAAccountEntity> inviteFriend(String socialNetworkFriendId, SocialNetworks socialNetwork, Token token) {
        Map<String, FriendBundle> newBundleForEachNetworkMap = this.getFriendsBundleForEachNetworkMap();

        // With no friend bundle for the network, a ServiceException is thrown from this call
        // instead of a failed Future.
        if (newBundleForEachNetworkMap.get(socialNetwork.name()) == null) {
            throw new ServiceException("There is no " + socialNetwork.name(), token.getAccountId());
        }
        FriendBundle currentBundle = newBundleForEachNetworkMap.get(socialNetwork.name());
        Set<String> currentInvitedSet = currentBundle.getInvitedFriends();
        currentInvitedSet.add(socialNetworkFriendId);

        FriendBundle newFriendsBundle = new FriendBundle(currentBundle.getLevel2AccountId(), currentBundle.getFriends(), currentBundle.getSocialDNAfriends(), currentInvitedSet);
        newBundleForEachNetworkMap.put(socialNetwork.name(), newFriendsBundle);
        // Passes this entity's own containers; the constructor copies them, so result shares none
        // with this one. active is carried forward unchanged.
        final Level3DNAAccountEntity result = new Level3DNAAccountEntity(level3DNAAccountId, socialNetworkName, name, gender, locale, email, pictureUrl, active, transactionSetForEachNetwork, contextBundleForEachNetworkMap, newBundleForEachNetworkMap, riakLinks);
        return RiakCommon.storeEntity(result, token).flatMap(new Mapper<Void, Future<Level3DNAAccountEntity>>() {
            @Override
            public Future<Level3DNAAccountEntity> apply(Void parameter) {
                return Futures.successful(result);
            }
        }, Riak.getExecutionContext());
    }

    /**
     * Adds a LEVEL_1_ACCOUNTS link and stores the new version. Only after that store succeeds does
     * it ask the level-1 account to attach to this id. No other field changes.
     */
    public Future<Level3DNAAccountEntity> attachLevel1Account(final Level1AccountEntity level1AccountEntity, Token token) {
        HashSet<RiakLink> newRiakLinks = new HashSet<>(riakLinks);
        newRiakLinks.add(new RiakLink(Riak.getFinalBucketName(Level1AccountEntity.class), level1AccountEntity.getLevel1AccountId(), Tags.LEVEL_1_ACCOUNTS.name()));
        final Level3DNAAccountEntity result = new Level3DNAAccountEntity(level3DNAAccountId, socialNetworkName, name, gender, locale, email, pictureUrl, active, transactionSetForEachNetwork, contextBundleForEachNetworkMap, friendsBundleForEachNetworkMap, newRiakLinks);
        Future<Level3DNAAccountEntity> resultFuture = RiakCommon.storeEntity(result, token).flatMap(new Mapper<Void, Future<Level3DNAAccountEntity>>() {
            @Override
            public Future<Level3DNAAccountEntity> apply(Void parameter) {
                return Futures.successful(result);
            }
        }, Riak.getExecutionContext());
        return resultFuture.flatMap(new Mapper<Level3DNAAccountEntity, Future<Level3DNAAccountEntity>>() {
            @Override
            public Future<Level3DNAAccountEntity> apply(final Level3DNAAccountEntity finalLevel3account) {
                // Uses result's id, which equals this entity's id because the rebuild keeps
                // level3DNAAccountId.
                Future<Void> attachToLevel1AccountFuture = level1AccountEntity.attachLevel3DNAAccount(result.getLevel3DNAAccountId(), token);
                return attachToLevel1AccountFuture.flatMap(new Mapper<Void, Future<Level3DNAAccountEntity>>() {
                    @Override
                    public Future<Level3DNAAccountEntity> apply(Void parameter) {
                        return Futures.successful(finalLevel3account);
                    }
                }, Riak.getExecutionContext());
            }
        }, Riak.getExecutionContext());
    }

    /**
     * Mirror of attachLevel1Account: drops the LEVEL_1_ACCOUNTS link for the account, stores, then
     * detaches the level-1 account. The remove matches only if a link rebuilt from the same
     * bucket, id and tag equals the stored one.
     */
    public Future<Level3DNAAccountEntity> detachLevel1Account(final Level1AccountEntity level1AccountEntity, Token token) {
        HashSet<RiakLink> newRiakLinks = new HashSet<>(riakLinks);
        newRiakLinks.remove(new RiakLink(Riak.getFinalBucketName(Level1AccountEntity.class), level1AccountEntity.getLevel1AccountId(), Tags.LEVEL_1_ACCOUNTS.name()));
        final Level3DNAAccountEntity result = new Level3DNAAccountEntity(level3DNAAccountId, socialNetworkName, name, gender, locale, email, pictureUrl, active, transactionSetForEachNetwork, contextBundleForEachNetworkMap, friendsBundleForEachNetworkMap, newRiakLinks);
        Future<Level3DNAAccountEntity> resultFuture = RiakCommon.storeEntity(result, token).flatMap(new Mapper<Void, Future<Level3DNAAccountEntity>>() {
            @Override
            public Future<Level3DNAAccountEntity> apply(Void parameter) {
                return Futures.successful(result);
            }
        }, Riak.getExecutionContext());
        return resultFuture.flatMap(new Mapper<Level3DNAAccountEntity, Future<Level3DNAAccountEntity>>() {
            @Override
            public Future<Level3DNAAccountEntity> apply(final Level3DNAAccountEntity finalLevel3account) {
                // Starts only after the store succeeds, so a failed store leaves the level-1
                // account attached.
                Future<Void> detachFromLevel1AccountFuture = level1AccountEntity.detachFromLevel3DNAAccount(token);
                return detachFromLevel1AccountFuture.flatMap(new Mapper<Void, Future<Level3DNAAccountEntity>>() {
                    @Override
                    public Future<Level3DNAAccountEntity> apply(Void parameter) {
                        return Futures.successful(finalLevel3account);
                    }
                }, Riak.getExecutionContext());
            }
        }, Riak.getExecutionContext());
    }

    /**
     * Builds the first version for a new user: a random id with a SocialDNA prefix, profile fields
     * from userState.getMe(), one ADD transaction, one context bundle, and links to both accounts.
     * It stores after friend division completes, then attaches both lower-level accounts,
     * completing only when both succeed.
     */
    public static Future<Level3DNAAccountEntity> create(final UserState userState, final Level1AccountEntity level1Account, final Level2Account level2Account, final Token token) {

        final String level3DNAAccountId = AccountIdGenerator.createRandomIdWithSocialNetworkPrefix(SocialNetworks.SocialDNA);
        final String socialNetworkName = SocialNetworks.SocialDNA.name();
        final String name = userState.getMe().getName();
        final String gender = userState.getMe().getGender();
        final String locale = userState.getMe().getLocale();
        final String email = userState.getMe().getEmail();
        final String pictureUrl = userState.getMe().getPictureUrl();

        // Only the level-2 network gets an entry here; the constructor fills empty sets for every
        // other SocialNetworks name.
        final Map<String, TreeSet<Level3DNAAccountEntity.Transaction>> transactionLog = new HashMap<>();
        TreeSet<Level3DNAAccountEntity.Transaction> treeSet = new TreeSet<>();
        Level3DNAAccountEntity.Transaction transaction = new Level3DNAAccountEntity.Transaction(level2Account.getSocialNetworkName(), level2Account.getLevel2AcountId(), Level3DNAAccountEntity.Transaction.ACTION_ADD);
        treeSet.add(transaction);
        transactionLog.put(level2Account.getSocialNetworkName(), treeSet);

        final Map<String, ContextBundle> contextBundleMap = new HashMap<>();
        ContextBundle bundle = new ContextBundle(level2Account.getLevel2AcountId(), userState.getContexts());
        contextBundleMap.put(level2Account.getSocialNetworkName(), bundle);

        Collection<RiakLink> riakLinks = new HashSet<>();
        riakLinks.add(new RiakLink(Riak.getFinalBucketName(level2Account.getClazz()), level2Account.getLevel2AcountId(), Tags.LEVEL_2_ACCOUNTS.name()));
        riakLinks.add(new RiakLink(Riak.getFinalBucketName(Level1AccountEntity.class), level1Account.getLevel1AccountId(), Tags.LEVEL_1_ACCOUNTS.name()));

        Future<FriendBundle> friendBundle = FriendsHelper.divideFriends(level2Account.getLevel2AcountId(), userState, token);
        Future<Level3DNAAccountEntity> resultFuture = friendBundle.flatMap(new Mapper<FriendBundle, Future<Level3DNAAccountEntity>>() {
                                                                               @Override
                                                                               public Future<Level3DNAAccountEntity> apply(FriendBundle calculatedBundle) {
                                                                                   Map<String, FriendBundle> map = new HashMap<>();
                                                                                   map.put(SocialNetworks.valueOf(level2Account.getSocialNetworkName()).name(), calculatedBundle);

                                                                                   // The entity is built inside the callback because
                                                                                   // the friend map exists only once division
                                                                                   // completes. The other parts are captured final
                                                                                   // locals.
                                                                                   final Level3DNAAccountEntity result = new Level3DNAAccountEntity(level3DNAAccountId, socialNetworkName, name, gender, locale, email, pictureUrl, true, transactionLog, contextBundleMap, map, riakLinks);
                                                                                   return RiakCommon.storeEntity(result, token).flatMap(new Mapper<Void, Future<Level3DNAAccountEntity>>() {
                                                                                       @Override
                                                                                       public Future<Level3DNAAccountEntity> apply(Void parameter) {
                                                                                           return Futures.successful(result);
                                                                                       }
                                                                                   }, Riak.getExecutionContext());
                                                                               }
                                                                           }

                , Riak.getExecutionContext());


        return resultFuture.flatMap(new Mapper<Level3DNAAccountEntity, Future<Level3DNAAccountEntity>>() {
            @Override
            public Future<Level3DNAAccountEntity> apply(final Level3DNAAccountEntity attachToThisLevel3Account) {
                Future<Void> attachToLevel1AccountFuture = level1Account.attachLevel3DNAAccount(attachToThisLevel3Account.getLevel3DNAAccountId(), token);
                Future<Void> attachToLevel2AccountFuture = level2Account.attachLevel3DNAAccount(attachToThisLevel3Account.getLevel3DNAAccountId(), token);

                // Both attach calls have already started, so they run concurrently. sequence
                // completes when both succeed and fails if either fails, even though the other may
                // already have taken effect.
                return Futures.sequence(Lists.newArrayList(attachToLevel1AccountFuture, attachToLevel2AccountFuture), Riak.getExecutionContext()).flatMap(new Mapper<Iterable<Void>, Future<Level3DNAAccountEntity>>() {
                    @Override
                    public Future<Level3DNAAccountEntity> apply(Iterable<Void> parameter) {
                        return Futures.successful(attachToThisLevel3Account);
                    }
                }, Riak.getExecutionContext());
            }
        }, Riak.getExecutionContext());
    }

    /**
     * Asynchronous load by key through RiakCommon.
     */
    public static Future<Level3DNAAccountEntity> fetch(String level3DNAAccountId, Token token) {
        return RiakCommon.fetchEntityById(level3DNAAccountId, Level3DNAAccountEntity.class, token);
    }

    /**
     * Blocking counterpart of fetch, returning the entity directly.
     */
    public static Level3DNAAccountEntity fetchSync(String level3DNAAccountId, Token token) {
        return RiakCommon.fetchEntityByIdSync(level3DNAAccountId, Level3DNAAccountEntity.class, token);
    }

    /**
     * Builds the same first version as create, but with a caller-chosen id and without storing the
     * entity. It blocks the calling thread until friend division completes, then attaches both
     * lower-level accounts and returns a Future of the unsaved entity.
     */
    @Deprecated
    public static Future<Level3DNAAccountEntity> createFromJunitWithGivenIdAndWithoutSaving(final String level3DNAAccountId, final UserState userState, final Level1AccountEntity level1Account, final Level2Account level2Account, final Token token) throws Exception {

        final String socialNetworkName = SocialNetworks.SocialDNA.name();
        final String name = userState.getMe().getName();
        final String gender = userState.getMe().getGender();
        final String locale = userState.getMe().getLocale();
        final String email = userState.getMe().getEmail();
        final String pictureUrl = userState.getMe().getPictureUrl();

        final Map<String, TreeSet<Level3DNAAccountEntity.Transaction>> transactionLog = new HashMap<>();
        TreeSet<Level3DNAAccountEntity.Transaction> treeSet = new TreeSet<>();
        Level3DNAAccountEntity.Transaction transaction = new Level3DNAAccountEntity.Transaction(level2Account.getSocialNetworkName(), level2Account.getLevel2AcountId(), Level3DNAAccountEntity.Transaction.ACTION_ADD);
        treeSet.add(transaction);
        transactionLog.put(level2Account.getSocialNetworkName(), treeSet);

        final Map<String, ContextBundle> contextBundleMap = new HashMap<>();
        ContextBundle bundle = new ContextBundle(level2Account.getLevel2AcountId(), userState.getContexts());
        contextBundleMap.put(level2Account.getSocialNetworkName(), bundle);

        Collection<RiakLink> riakLinks = new HashSet<>();
        riakLinks.add(new RiakLink(Riak.getFinalBucketName(level2Account.getClazz()), level2Account.getLevel2AcountId(), Tags.LEVEL_2_ACCOUNTS.name()));
        riakLinks.add(new RiakLink(Riak.getFinalBucketName(Level1AccountEntity.class), level1Account.getLevel1AccountId(), Tags.LEVEL_1_ACCOUNTS.name()));

        Future<FriendBundle> friendBundle = FriendsHelper.divideFriends(level2Account.getLevel2AcountId(), userState, token);
        Future<Level3DNAAccountEntity> resultFuture = friendBundle.flatMap(new Mapper<FriendBundle, Future<Level3DNAAccountEntity>>() {
                                                                               @Override
                                                                               public Future<Level3DNAAccountEntity> apply(FriendBundle calculatedBundle) {
                                                                                   Map<String, FriendBundle> map = new HashMap<>();
                                                                                   map.put(SocialNetworks.valueOf(level2Account.getSocialNetworkName()).name(), calculatedBundle);

                                                                                   Level3DNAAccountEntity result = new Level3DNAAccountEntity(level3DNAAccountId, socialNetworkName, name, gender, locale, email, pictureUrl, true, transactionLog, contextBundleMap, map, riakLinks);
                                                                                   return Futures.successful(result);
                                                                               }
                                                                           }

                , Riak.getExecutionContext());

        // Duration.Inf sets no time limit, so the thread waits as long as friend division takes.
        // Await.result rethrows that future's failure, which the throws clause allows.
        Level3DNAAccountEntity result = Await.result(resultFuture, Duration.Inf());

        Future<Void> attachToLevel1AccountFuture = level1Account.attachLevel3DNAAccount(result.getLevel3DNAAccountId(), token);
        Future<Void> attachToLevel2AccountFuture = level2Account.attachLevel3DNAAccount(result.getLevel3DNAAccountId(), token);

        // Completes with the unsaved entity once both attaches succeed, and fails if either fails.
        return Futures.sequence(Lists.newArrayList(attachToLevel1AccountFuture, attachToLevel2AccountFuture), Riak.getExecutionContext()).flatMap(new Mapper<Iterable<Void>, Future<Level3DNAAccountEntity>>() {
            @Override
            public Future<Level3DNAAccountEntity> apply(Iterable<Void> parameter) {
                return Futures.successful(result);
            }
        }, Riak.getExecutionContext());
    }
}

/*
 * Checks how Level3DNAAccountEntity values are merged when Riak holds more than one value for a
 * key. The first test makes real siblings on the in-memory node by changing an account through the
 * library and also writing another copy through a raw client. It then reads through the library
 * and stores again. The second test calls the resolver directly on two hand-built accounts whose
 * transactions, bundles and links overlap.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.basho.riak.client.RiakLink;
import com.basho.riak.client.bucket.Bucket;
import com.basho.riak.client.cap.UnresolvedConflictException;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import constants.SocialNetworks;
import constants.Tags;

import dna.play.util.identity.Token;

import entities.common.Level1AccountEntity;
import entities.common.Level2AccountEntity;
import entities.common.Level3DNAAccountEntity;
import entities.common.Level3DNAAccountEntity.ContextBundle;
import entities.common.Level3DNAAccountEntity.FriendBundle;
import entities.common.Level3DNAAccountEntity.Transaction;
import entities.common.UserProfileVO;
import entities.interfaces.Level2Account;

import java.util.TreeSet;

import org.junit.Test;

import riak.Riak;
import riak.RiakCommon;

import testsupport.RiakTestCase;

public class DNAAccountConflictResolverTest extends RiakTestCase {

    @Test
    public void crossingWritesReadAsOneAccountAndTheNextStoreLeavesOneValue() throws Exception {
        UserProfileVO me = profile(unique("me"), SocialNetworks.Facebook.name());
        UserProfileVO meOnTwitter = profile(unique("me"), SocialNetworks.Twitter.name());
        // One base account and two logins, Facebook and Twitter, supply the links that the merged
        // account is checked against below.
        Level1AccountEntity baseAccount = await(Level1AccountEntity.create(new Token(unique("BA"))));
        Level2Account facebook = await(Level2AccountEntity.create(me.getId(), "state", SocialNetworks.Facebook, "access", 42L, TOKEN));
        Level2Account twitter = await(Level2AccountEntity.create(meOnTwitter.getId(), "state", SocialNetworks.Twitter, "access", 42L, TOKEN));
        // The key is fixed here so that the raw bucket further down addresses the same key the
        // library writes.
        String id = unique("SocialDNA");
        Level3DNAAccountEntity base = await(Level3DNAAccountEntity.createFromJunitWithGivenIdAndWithoutSaving(id, userState(me), baseAccount, facebook, TOKEN));

        // Both changes start from the same base: one adds Twitter and the other removes Facebook,
        // so neither copy contains the other's change.
        Level3DNAAccountEntity withTwitter = await(base.updateWithSocialNetwork(userState(meOnTwitter), twitter, TOKEN));
        await(base.removeSocialNetwork(facebook, TOKEN));
        Bucket bucket = rawBucket(Riak.getFinalBucketName(Level3DNAAccountEntity.class));
        bucket.store(withTwitter).withoutFetch().execute();
        // Read through the raw client, two values are expected to raise
        // UnresolvedConflictException; a plain return would mean no siblings were made.
        try {
            bucket.fetch(id).execute();
            fail("two siblings expected");
        } catch (UnresolvedConflictException expected) {
        }

        // The library's fetch is expected to merge the siblings so that Twitter stays added and
        // the Facebook remove holds.
        Level3DNAAccountEntity merged = Level3DNAAccountEntity.fetchSync(id, TOKEN);
        assertEquals(Sets.newHashSet("Twitter"), merged.getContextBundleForEachNetworkMap().keySet());
        assertEquals(Sets.newHashSet("Twitter"), merged.getFriendsBundleForEachNetworkMap().keySet());
        // Facebook's history keeps both steps, add then remove, so the set has two entries and the
        // last one is the remove.
        assertEquals(Transaction.ACTION_REMOVE, merged.getTransactionSetForEachNetwork().get("Facebook").last().getAction());
        assertEquals(2, merged.getTransactionSetForEachNetwork().get("Facebook").size());
        // The Facebook login link is gone, leaving only the base account link and the Twitter
        // login link.
        assertEquals(Sets.newHashSet(
                new RiakLink(Riak.getFinalBucketName(Level1AccountEntity.class), baseAccount.getLevel1AccountId(), Tags.LEVEL_1_ACCOUNTS.name()),
                new RiakLink(Riak.getFinalBucketName(Level2AccountEntity.class), twitter.getLevel2AcountId(), Tags.LEVEL_2_ACCOUNTS.name())), merged.getRiakLinks());

        RiakCommon.storeEntitySync(merged, TOKEN);
        assertEquals(json(merged), new String(bucket.fetch(id).execute().getValue(), "UTF-8"));
    }

    @Test
    public void aNetworkJoinedAgainAfterItsRemoveKeepsTheNewestBundlesAndTheLinksAreJoined() throws Exception {
        // Facebook-1 is added, removed, then Facebook-2 added; the older account knows only the
        // first step and the newer one knows all three.
        Transaction add = new Transaction("Facebook", "Facebook-1", Transaction.ACTION_ADD);
        Transaction remove = new Transaction("Facebook", "Facebook-1", Transaction.ACTION_REMOVE);
        Transaction addAgain = new Transaction("Facebook", "Facebook-2", Transaction.ACTION_ADD);
        ContextBundle olderContexts = new ContextBundle("Facebook-1", null);
        FriendBundle olderFriends = new FriendBundle("Facebook-1", null, null);
        // The pause builds the second pair of bundles later than the first, which the assertions
        // rely on to tell older from newer.
        Thread.sleep(5);
        ContextBundle newerContexts = new ContextBundle("Facebook-2", null);
        FriendBundle newerFriends = new FriendBundle("Facebook-2", null, null);
        RiakLink firstLink = new RiakLink("level2.account", "Facebook-1", Tags.LEVEL_2_ACCOUNTS.name());
        RiakLink secondLink = new RiakLink("level2.account", "Facebook-2", Tags.LEVEL_2_ACCOUNTS.name());

        Level3DNAAccountEntity older = new Level3DNAAccountEntity("dna", "SocialDNA", "first", null, null, null, null, true,
                ImmutableMap.of("Facebook", new TreeSet<>(Lists.newArrayList(add))),
                ImmutableMap.of("Facebook", olderContexts), ImmutableMap.of("Facebook", olderFriends), Lists.newArrayList(firstLink));
        Level3DNAAccountEntity newer = new Level3DNAAccountEntity("dna", "SocialDNA", "second", null, null, null, null, true,
                ImmutableMap.of("Facebook", new TreeSet<>(Lists.newArrayList(add, remove, addAgain))),
                ImmutableMap.of("Facebook", newerContexts), ImmutableMap.of("Facebook", newerFriends), Lists.newArrayList(secondLink));

        Level3DNAAccountEntity merged = DNAAccountConflictResolver.resolve(Lists.newArrayList(older, newer));

        // The name comes from the first account in the list, even though it is the older one.
        assertEquals("first", merged.getName());
        // The union of {add} and {add, remove, addAgain} is all three, in the set's own order.
        assertEquals(Lists.newArrayList(add, remove, addAgain), Lists.newArrayList(merged.getTransactionSetForEachNetwork().get("Facebook")));
        // assertSame requires the newer account's very bundle objects, not equal copies.
        assertSame(newerContexts, merged.getContextBundleForEachNetworkMap().get("Facebook"));
        assertSame(newerFriends, merged.getFriendsBundleForEachNetworkMap().get("Facebook"));
        // Links are joined rather than chosen, so the result has one from each sibling.
        assertEquals(Sets.newHashSet(firstLink, secondLink), merged.getRiakLinks());
    }

}

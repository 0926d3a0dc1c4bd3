/*
 * Drives the DNA account through its life against Riak. Each test starts from a new account
 * created on a first Facebook login with one friend, next to a Twitter login that is not yet
 * linked. Each test checks both the entity returned and what fetch reads back. The helpers build
 * the expected Riak links, fetch the stored account and pick out one network's transaction set.
 * Tests cover creation, joining and refreshing networks, removal, invites, attaching other base
 * accounts, the resolver's one- and no-sibling cases, and a build under a given id that stores no
 * DNA record.
 */
package entities.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.basho.riak.client.IRiakObject;
import com.basho.riak.client.RiakLink;
import com.basho.riak.client.builders.RiakObjectBuilder;
import com.basho.riak.client.bucket.Bucket;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import constants.SocialNetworks;
import constants.Tags;

import dna.play.util.exceptions.NetworkRegisterException;
import dna.play.util.exceptions.ServiceException;
import dna.play.util.identity.Token;

import entities.common.Level3DNAAccountEntity.Transaction;
import entities.interfaces.Level2Account;

import java.util.Collections;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;

import riak.Riak;

import testsupport.RiakTestCase;

public class Level3DNAAccountEntityTest extends RiakTestCase {

    /**
     * me and meOnTwitter get different unique ids; each is the network user id of its own login.
     */
    private final UserProfileVO me = profile(unique("me"), SocialNetworks.Facebook.name());
    private final UserProfileVO meOnTwitter = profile(unique("me"), SocialNetworks.Twitter.name());
    private Level1AccountEntity baseAccount;
    private Level2Account facebook;
    private Level2Account twitter;
    private Level3DNAAccountEntity account;

    @Before
    public void createAccountOnFirstFacebookLogin() throws Exception {
        // The base account uses a token of its own while everything else uses the shared TOKEN, so
        // the token is not what ties them together.
        baseAccount = await(Level1AccountEntity.create(new Token(unique("BA"))));
        facebook = await(Level2AccountEntity.create(me.getId(), "state", SocialNetworks.Facebook, "access", 42L, TOKEN));
        twitter = await(Level2AccountEntity.create(meOnTwitter.getId(), "state", SocialNetworks.Twitter, "access", 42L, TOKEN));
        account = await(Level3DNAAccountEntity.create(userState(me, profile(unique("friend"), SocialNetworks.Facebook.name())), baseAccount, facebook, TOKEN));
    }

    /**
     * Builds the link the DNA account keeps to a login: the level-2 bucket, the login's id as key
     * and the LEVEL_2_ACCOUNTS tag; the tests compare it by equality against the account's links.
     */
    private static RiakLink level2Link(Level2Account level2Account) {
        return new RiakLink(Riak.getFinalBucketName(Level2AccountEntity.class), level2Account.getLevel2AcountId(), Tags.LEVEL_2_ACCOUNTS.name());
    }

    private static RiakLink level1Link(Level1AccountEntity level1Account) {
        return new RiakLink(Riak.getFinalBucketName(Level1AccountEntity.class), level1Account.getLevel1AccountId(), Tags.LEVEL_1_ACCOUNTS.name());
    }

    /**
     * Fetches from Riak on each call, so it reflects the latest store rather than any in-memory
     * copy.
     */
    private Level3DNAAccountEntity stored() {
        return Level3DNAAccountEntity.fetchSync(account.getLevel3DNAAccountId(), TOKEN);
    }

    /**
     * Gives null when the network has no entry in the map.
     */
    private static TreeSet<Transaction> transactions(Level3DNAAccountEntity entity, SocialNetworks network) {
        return entity.getTransactionSetForEachNetwork().get(network.name());
    }

    @Test
    public void createStoresADNAAccountForTheFirstLoginAndLinksBothAccountsToIt() throws Exception {
        assertTrue(account.getLevel3DNAAccountId().startsWith(SocialNetworks.SocialDNA.name()));
        assertEquals(SocialNetworks.SocialDNA.name(), account.getSocialNetworkName());
        assertEquals(me.getName(), account.getName());
        Transaction add = Iterables.getOnlyElement(transactions(account, SocialNetworks.Facebook));
        assertEquals(Transaction.ACTION_ADD, add.getAction());
        assertEquals(facebook.getLevel2AcountId(), add.getLevel2accountId());
        assertEquals(facebook.getLevel2AcountId(), account.getContextBundleForEachNetworkMap().get("Facebook").getLevel2AccountId());
        assertEquals(1, account.getFriendsBundleForEachNetworkMap().get("Facebook").getFriends().size());
        // Create leaves exactly two links, one to the base account and one to the Facebook login.
        assertEquals(Sets.newHashSet(level1Link(baseAccount), level2Link(facebook)), account.getRiakLinks());

        // Create also writes the DNA account's id onto the stored base account and the stored
        // login.
        assertEquals(account.getLevel3DNAAccountId(), Level1AccountEntity.fetchSync(baseAccount.getLevel1AccountId(), TOKEN).getLevel3DNAAccountId());
        assertEquals(account.getLevel3DNAAccountId(), Level2AccountEntity.fetchSync(facebook.getLevel2AcountId(), TOKEN).getLevel3DNAAccountId());
    }

    @Test
    public void updateJoinsAnotherNetworkWithItsBundlesLinkAndOneAdd() throws Exception {
        Level3DNAAccountEntity updated = await(account.updateWithSocialNetwork(userState(meOnTwitter), twitter, TOKEN));

        assertEquals(Transaction.ACTION_ADD, Iterables.getOnlyElement(transactions(updated, SocialNetworks.Twitter)).getAction());
        assertEquals(twitter.getLevel2AcountId(), updated.getContextBundleForEachNetworkMap().get("Twitter").getLevel2AccountId());
        assertEquals(twitter.getLevel2AcountId(), updated.getFriendsBundleForEachNetworkMap().get("Twitter").getLevel2AccountId());
        assertTrue(updated.getRiakLinks().contains(level2Link(twitter)));
        // Compared as JSON, so every stored field must match and not just the id-based equality.
        assertEquals(json(updated), json(stored()));
        assertEquals(account.getLevel3DNAAccountId(), Level2AccountEntity.fetchSync(twitter.getLevel2AcountId(), TOKEN).getLevel3DNAAccountId());
    }

    @Test
    public void updateRefusesANetworkBoundToAnotherLoginAndRefreshesTheSameLoginWithoutASecondAdd() throws Exception {
        Level2Account otherFacebook = await(Level2AccountEntity.create(unique("other"), "state", SocialNetworks.Facebook, "access", 42L, TOKEN));
        try {
            // Facebook is already bound to another login, and the refusal is thrown by the call
            // itself, not through the future, which is why there is no await.
            account.updateWithSocialNetwork(userState(me), otherFacebook, TOKEN);
            fail();
        } catch (NetworkRegisterException expected) {
        }

        // Passing the same login again refreshes the bundles but adds no second ADD, and the new
        // bundle's timestamp is not earlier than the first.
        Level3DNAAccountEntity refreshed = await(account.updateWithSocialNetwork(userState(me), facebook, TOKEN));
        assertEquals(1, transactions(refreshed, SocialNetworks.Facebook).size());
        assertTrue(refreshed.getContextBundleForEachNetworkMap().get("Facebook").getWhenWasAddedTimestamp() >= account.getContextBundleForEachNetworkMap().get("Facebook").getWhenWasAddedTimestamp());
    }

    @Test
    public void removeTakesTheNetworkOffAndLogsARemoveOnlyWhereItHadAContextBundle() throws Exception {
        Level3DNAAccountEntity removed = await(account.removeSocialNetwork(facebook, TOKEN));

        // The REMOVE is appended after the ADD, giving two transactions, and it sorts last.
        assertEquals(Transaction.ACTION_REMOVE, transactions(removed, SocialNetworks.Facebook).last().getAction());
        assertEquals(2, transactions(removed, SocialNetworks.Facebook).size());
        assertFalse(removed.getContextBundleForEachNetworkMap().containsKey("Facebook"));
        assertFalse(removed.getFriendsBundleForEachNetworkMap().containsKey("Facebook"));
        // Only the base-account link is left once the Facebook link is dropped.
        assertEquals(Collections.singleton(level1Link(baseAccount)), removed.getRiakLinks());
        assertEquals(json(removed), json(stored()));
        assertNull(Level2AccountEntity.fetchSync(facebook.getLevel2AcountId(), TOKEN).getLevel3DNAAccountId());

        // Twitter is linked from the login's side only, so the account has no Twitter bundle:
        // removing it logs no transaction but still clears the login's level-3 id.
        await(twitter.attachLevel3DNAAccount(account.getLevel3DNAAccountId(), TOKEN));
        Level3DNAAccountEntity withoutTwitter = await(removed.removeSocialNetwork(twitter, TOKEN));
        assertTrue(transactions(withoutTwitter, SocialNetworks.Twitter).isEmpty());
        assertNull(Level2AccountEntity.fetchSync(twitter.getLevel2AcountId(), TOKEN).getLevel3DNAAccountId());
    }

    @Test
    public void aRemoveSortsAfterTheAddThatARunBeforeARestartStored() throws Exception {
        // The add as a run on a host that had been up a year longer than this one stored it.
        long addTimestamp = transactions(account, SocialNetworks.Facebook).first().getTimestamp();
        // System.nanoTime counts from an origin that each JVM picks for itself, so a value a year
        // ahead stands for a timestamp stored by an earlier run on a host that had been up longer.
        long earlierRunTimestamp = System.nanoTime() + TimeUnit.DAYS.toNanos(365);
        // The raw bucket skips the entity converter, so the stored JSON can be edited as text.
        Bucket bucket = rawBucket(Riak.getFinalBucketName(Level3DNAAccountEntity.class));
        IRiakObject stored = bucket.fetch(account.getLevel3DNAAccountId()).execute();
        // Swaps the ADD's timestamp digits for the later value everywhere they occur in the text,
        // so the stored ADD now carries a timestamp far above any that the remove will take.
        bucket.store(RiakObjectBuilder.from(stored).withValue(stored.getValueAsString().replace(String.valueOf(addTimestamp), String.valueOf(earlierRunTimestamp))).build()).execute();

        // Fetched from Riak so that the rewritten ADD is what the remove works on; the REMOVE must
        // still sort last even though its nanoTime is smaller.
        Level3DNAAccountEntity removed = await(stored().removeSocialNetwork(facebook, TOKEN));
        assertEquals(Transaction.ACTION_REMOVE, transactions(removed, SocialNetworks.Facebook).last().getAction());
    }

    @Test
    public void inviteKeepsEachInvitedIdOnceAndNeedsTheNetworksFriendBundle() throws Exception {
        Level3DNAAccountEntity invited = await(account.inviteFriend("friend-1", SocialNetworks.Facebook, TOKEN));
        // Inviting the same id again, on the entity the first invite returned, still leaves one
        // entry in the invited set.
        await(invited.inviteFriend("friend-1", SocialNetworks.Facebook, TOKEN));

        assertEquals(Collections.singleton("friend-1"), stored().getFriendsBundleForEachNetworkMap().get("Facebook").getInvitedFriends());
        try {
            // There is no Twitter friend bundle, so the call throws at once, without any await.
            account.inviteFriend("friend-1", SocialNetworks.Twitter, TOKEN);
            fail();
        } catch (ServiceException expected) {
        }
    }

    @Test
    public void attachAndDetachOfABaseAccountChangeTheLinkAndTheBaseAccount() throws Exception {
        Level1AccountEntity other = await(Level1AccountEntity.create(new Token(unique("BA"))));

        // Attaching stores the new link on the DNA account and writes the DNA account's id onto
        // the other base account.
        Level3DNAAccountEntity attached = await(account.attachLevel1Account(other, TOKEN));
        assertTrue(stored().getRiakLinks().contains(level1Link(other)));
        assertEquals(account.getLevel3DNAAccountId(), Level1AccountEntity.fetchSync(other.getLevel1AccountId(), TOKEN).getLevel3DNAAccountId());

        await(attached.detachLevel1Account(other, TOKEN));
        // After detaching, the links are back to the two that create stored.
        assertEquals(account.getRiakLinks(), stored().getRiakLinks());
        assertNull(Level1AccountEntity.fetchSync(other.getLevel1AccountId(), TOKEN).getLevel3DNAAccountId());
    }

    @Test
    public void fetchReturnsTheAccountAsStoredAndTheResolverPassesOneSiblingOrNone() throws Exception {
        UserProfileVO dnaFriend = profile(unique("friend"), SocialNetworks.Facebook.name());
        Level2Account friendLogin = await(Level2AccountEntity.create(dnaFriend.getId(), "state", SocialNetworks.Facebook, "access", 42L, TOKEN));
        // The friend gets a DNA account of their own, so the refresh below lists them among the
        // SocialDNA friends.
        await(Level3DNAAccountEntity.create(userState(dnaFriend), await(Level1AccountEntity.create(new Token(unique("BA")))), friendLogin, TOKEN));
        Level3DNAAccountEntity refreshed = await(account.updateWithSocialNetwork(userState(me, dnaFriend), facebook, TOKEN));
        Level3DNAAccountEntity invited = await(refreshed.inviteFriend("friend-1", SocialNetworks.Facebook, TOKEN));

        assertEquals(1, stored().getFriendsBundleForEachNetworkMap().get("Facebook").getSocialDNAfriends().size());
        assertEquals(json(invited), json(stored()));
        // Links are checked apart from the JSON because riak-client stores them from @RiakLinks
        // and not as JSON fields.
        assertEquals(invited.getRiakLinks(), stored().getRiakLinks());
        assertEquals(json(invited), json(await(Level3DNAAccountEntity.fetch(account.getLevel3DNAAccountId(), TOKEN))));
        assertNull(Level3DNAAccountEntity.fetchSync(unique("SocialDNA"), TOKEN));

        Level3DNAAccountEntityConflictResolver resolver = new Level3DNAAccountEntityConflictResolver();
        // With one sibling the resolver hands back that same instance, and with none it gives
        // null.
        assertSame(account, resolver.resolve(Lists.newArrayList(account)));
        assertNull(resolver.resolve(Collections.<Level3DNAAccountEntity>emptyList()));
    }

    @Test
    public void createFromJunitBuildsTheAccountUnderTheGivenIdWithoutStoringIt() throws Exception {
        String givenId = unique("SocialDNA");
        // Builds the account under givenId; no DNA record is stored, but the base account and the
        // Twitter login are still updated to point at givenId.
        Level3DNAAccountEntity built = await(Level3DNAAccountEntity.createFromJunitWithGivenIdAndWithoutSaving(givenId, userState(meOnTwitter), baseAccount, twitter, TOKEN));

        assertEquals(givenId, built.getLevel3DNAAccountId());
        assertTrue(built.getRiakLinks().contains(level2Link(twitter)));
        assertNull(Level3DNAAccountEntity.fetchSync(givenId, TOKEN));
        assertEquals(givenId, Level1AccountEntity.fetchSync(baseAccount.getLevel1AccountId(), TOKEN).getLevel3DNAAccountId());
        assertEquals(givenId, Level2AccountEntity.fetchSync(twitter.getLevel2AcountId(), TOKEN).getLevel3DNAAccountId());
    }

}

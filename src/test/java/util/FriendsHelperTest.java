/*
 * Checks how FriendsHelper.divideFriends splits a user's friends into plain profiles and Social
 * DNA profiles, using accounts stored on the in-memory node. Each test builds the kinds of friend
 * it needs and then compares the two sets in the returned bundle.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import constants.SocialNetworks;

import dna.play.util.identity.Token;

import entities.common.Level1AccountEntity;
import entities.common.Level2AccountEntity;
import entities.common.Level3DNAAccountEntity;
import entities.common.Level3DNAAccountEntity.FriendBundle;
import entities.common.Level3DNAAccountEntity.SocialDnaProfile;
import entities.common.UserProfileVO;
import entities.interfaces.Level2Account;

import org.junit.Test;

import testsupport.RiakTestCase;

public class FriendsHelperTest extends RiakTestCase {

    /**
     * JUnit makes a new instance for each test, so each test gets its own id for me.
     */
    private final UserProfileVO me = profile(unique("me"), SocialNetworks.Facebook.name());

    @Test
    public void noFriendsGiveTwoEmptySets() throws Exception {
        // The level2 id passed in comes back in the bundle, and with no friends both sets are
        // empty rather than null.
        FriendBundle bundle = await(FriendsHelper.divideFriends("Facebook-me", userState(me), TOKEN));

        assertEquals("Facebook-me", bundle.getLevel2AccountId());
        assertTrue(bundle.getFriends().isEmpty());
        assertTrue(bundle.getSocialDNAfriends().isEmpty());
    }

    @Test
    public void aFriendWithALinkedLoginIsADNAFriendAndOneUnlinkedOrWithoutLoginStaysAPlainFriend() throws Exception {
        UserProfileVO dnaFriend = profile(unique("dna"), SocialNetworks.Facebook.name());
        // The DNA friend gets the full chain: a base account, a Facebook login, and a Level3
        // account joining them.
        Level1AccountEntity friendBaseAccount = await(Level1AccountEntity.create(new Token(unique("BA"))));
        Level2Account friendLogin = await(Level2AccountEntity.create(dnaFriend.getId(), "state", SocialNetworks.Facebook, "access", 42L, TOKEN));
        Level3DNAAccountEntity friendAccount = await(Level3DNAAccountEntity.create(userState(dnaFriend), friendBaseAccount, friendLogin, TOKEN));
        UserProfileVO unlinkedFriend = profile(unique("unlinked"), SocialNetworks.Facebook.name());
        // This friend's login is stored, but no Level3 account links it, so it is expected among
        // the plain friends.
        await(Level2AccountEntity.create(unlinkedFriend.getId(), "state", SocialNetworks.Facebook, "access", 42L, TOKEN));
        // Nothing is stored for this friend.
        UserProfileVO friendWithoutLogin = profile(unique("nologin"), SocialNetworks.Facebook.name());

        FriendBundle bundle = await(FriendsHelper.divideFriends("Facebook-me", userState(me, dnaFriend, unlinkedFriend, friendWithoutLogin), TOKEN));

        assertEquals(Sets.newHashSet(unlinkedFriend, friendWithoutLogin), bundle.getFriends());
        // getOnlyElement fails on zero or several elements, so exactly one Social DNA profile is
        // expected.
        SocialDnaProfile dnaProfile = Iterables.getOnlyElement(bundle.getSocialDNAfriends());
        assertEquals(friendAccount.getLevel3DNAAccountId(), dnaProfile.getLevel3dnaAccountId());
        assertEquals(dnaFriend.getName(), dnaProfile.getName());
        assertEquals(dnaFriend.getEmail(), dnaProfile.getEmail());
        // The profile's Facebook context bundle points at the friend's own login, not at the
        // caller's Facebook-me.
        assertEquals(friendLogin.getLevel2AcountId(), dnaProfile.getContextBundleForEachNetworkMap().get("Facebook").getLevel2AccountId());
    }

}

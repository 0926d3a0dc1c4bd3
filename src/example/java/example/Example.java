/*
 * Runs one caller's whole flow against Riak, step by step. It first sets up Bob with a base
 * account, a Facebook login and a DNA account, and gives Carol only a Facebook login. Then Ann
 * gets a base account, a Facebook login and a DNA account built from her two friends, joins a
 * Twitter login and invites Carol. Every entity call returns a Scala future that await blocks on,
 * so the steps run strictly in order and each one sees what the one before it stored. The DNA
 * account is then read back from Riak and printed as JSON.
 */
package example;

import com.basho.riak.client.convert.JSONConverter;

import constants.Contexts;
import constants.SocialNetworks;

import dna.play.util.identity.Token;

import entities.common.ContextVO;
import entities.common.Level1AccountEntity;
import entities.common.Level2AccountEntity;
import entities.common.Level3DNAAccountEntity;
import entities.common.UserProfileVO;
import entities.interfaces.Level2Account;
import entities.interfaces.UserProfile;
import entities.interfaces.UserState;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import scala.concurrent.Await;
import scala.concurrent.Future;
import scala.concurrent.duration.Duration;

/**
 * The README's example: what a caller of the library does, against the Riak node that the
 * riak.port setting names (the stand-in in stubs/, started by the README's command).
 */
public class Example {

    /**
     * The caller's own view of a user on one network.
     */
    static class ExampleUserState implements UserState {
        /**
         * Kept as given and not copied, so later changes the caller makes to the friend set show
         * through getFriends.
         */
        private final UserProfile me;
        private final Set<UserProfileVO> friends;

        ExampleUserState(UserProfile me, Set<UserProfileVO> friends) {
            this.me = me;
            this.friends = friends;
        }

        @Override
        public UserProfile getMe() {
            return me;
        }

        @Override
        public Set<UserProfileVO> getFriends() {
            return friends;
        }

        @Override
        public Set<ContextVO> getContexts() {
            // Builds a new one-element set on each call, holding a MAIN context with "novice" and
            // 10, so every state made here reports the same context whatever its network.
            return Collections.singleton(new ContextVO(Contexts.MAIN.name(), "novice", 10));
        }
    }

    public static void main(String[] args) throws Exception {
        // Expiry handed to each level-2 login: now plus 3,600,000 ms (60 × 60 × 1000), that is one
        // hour.
        long expiry = System.currentTimeMillis() + 3600000;
        // Each id is passed as the network user id to Level2AccountEntity.create, and it is the
        // whole identity of the profile inside a friend set.
        UserProfileVO ann = new UserProfileVO("ann", SocialNetworks.Facebook.name(), "Ann", "female", "en_GB", "ann@example.org", "http://example.org/ann.png");
        UserProfileVO bob = new UserProfileVO("bob", SocialNetworks.Facebook.name(), "Bob", "male", "en_US", "bob@example.org", "http://example.org/bob.png");
        UserProfileVO carol = new UserProfileVO("carol", SocialNetworks.Facebook.name(), "Carol", "female", "fr_FR", "carol@example.org", "http://example.org/carol.png");

        // Bob already has a DNA account; Carol has only her Facebook login.
        Token bobToken = new Token("bob-base-account");
        // Both the base account and the login must exist before Level3DNAAccountEntity.create,
        // which links the DNA account to both of them.
        Level1AccountEntity bobBaseAccount = await(Level1AccountEntity.create(bobToken));
        Level2Account bobFacebook = await(Level2AccountEntity.create(bob.getId(), "bob-state", SocialNetworks.Facebook, "bob-access", expiry, bobToken));
        // Bob's DNA account has no friends of its own; it only has to exist, so that one of Ann's
        // two Facebook friends already has a DNA account.
        await(Level3DNAAccountEntity.create(new ExampleUserState(bob, new HashSet<UserProfileVO>()), bobBaseAccount, bobFacebook, bobToken));
        // Carol's login uses a token of its own and is never attached, so its stored level-3 id
        // stays null.
        await(Level2AccountEntity.create(carol.getId(), "carol-state", SocialNetworks.Facebook, "carol-access", expiry, new Token("carol-base-account")));

        // Ann's first login, on Facebook, creates her DNA account and splits her friends.
        Token token = new Token("ann-base-account");
        Level1AccountEntity baseAccount = await(Level1AccountEntity.create(token));
        Level2Account annFacebook = await(Level2AccountEntity.create(ann.getId(), "ann-state", SocialNetworks.Facebook, "ann-access", expiry, token));
        Set<UserProfileVO> annFriends = new HashSet<>();
        annFriends.add(bob);
        annFriends.add(carol);
        // The DNA account gets a random id with the SocialDNA prefix, and its id is also stored on
        // Ann's base account and her Facebook login.
        Level3DNAAccountEntity annDNAAccount = await(Level3DNAAccountEntity.create(new ExampleUserState(ann, annFriends), baseAccount, annFacebook, token));

        // She joins her Twitter login, then invites Carol.
        UserProfileVO annOnTwitter = new UserProfileVO("ann_tweets", SocialNetworks.Twitter.name(), "Ann", "female", "en_GB", "ann@example.org", "http://example.org/ann.png");
        // Made under the same token as her base account, as a second login of the same person.
        Level2Account annTwitter = await(Level2AccountEntity.create(annOnTwitter.getId(), "ann-twitter-state", SocialNetworks.Twitter, "ann-twitter-access", expiry, token));
        // The returned entity carries the change, so it replaces annDNAAccount before the next
        // call works from it; the Twitter state brings no friends.
        annDNAAccount = await(annDNAAccount.updateWithSocialNetwork(new ExampleUserState(annOnTwitter, new HashSet<UserProfileVO>()), annTwitter, token));
        // Inviting needs a friend bundle on the named network, which her Facebook login gave her;
        // on a network without one the call throws ServiceException.
        annDNAAccount = await(annDNAAccount.inviteFriend(carol.getId(), SocialNetworks.Facebook, token));

        // Reads back from Riak rather than printing the in-memory entity, so the output shows what
        // was stored; an unknown id would give null.
        Level3DNAAccountEntity readBack = Level3DNAAccountEntity.fetchSync(annDNAAccount.getLevel3DNAAccountId(), token);
        // Uses the same Jackson mapper as riak-client's JSON converter, so the printed fields are
        // those written to the bucket, though the Riak links are kept apart from the JSON.
        System.out.println(JSONConverter.getObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(readBack));
        // riak-client's connection pool keeps a thread alive.
        System.exit(0);
    }

    /**
     * Waits with no time limit; if the future failed, Await.result rethrows its exception and main
     * stops there.
     */
    private static <T> T await(Future<T> future) throws Exception {
        return Await.result(future, Duration.Inf());
    }

}

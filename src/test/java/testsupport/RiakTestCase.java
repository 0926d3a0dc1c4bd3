package testsupport;

import com.basho.riak.client.IRiakClient;
import com.basho.riak.client.RiakFactory;
import com.basho.riak.client.bucket.Bucket;
import com.basho.riak.client.convert.JSONConverter;

import dna.play.util.identity.Token;

import entities.common.ContextVO;
import entities.common.UserProfileVO;
import entities.interfaces.UserProfile;
import entities.interfaces.UserState;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import riaknode.RiakNode;

import scala.concurrent.Await;
import scala.concurrent.Future;
import scala.concurrent.duration.Duration;

/**
 * Starts the Riak node stand-in once for all tests, on a free port, and points the riak package
 * at it before any test reaches Riak.
 */
public abstract class RiakTestCase {

    protected static final Token TOKEN = new Token("test-base-account");

    private static final int PORT;

    static {
        try {
            PORT = RiakNode.start(0).getPort();
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
        System.setProperty("riak.port", String.valueOf(PORT));
    }

    protected static <T> T await(Future<T> future) throws Exception {
        return Await.result(future, Duration.Inf());
    }

    protected static String unique(String prefix) {
        return prefix + "-" + UUID.randomUUID();
    }

    protected static UserProfileVO profile(String id, String network) {
        return new UserProfileVO(id, network, "name of " + id, "female", "en_GB", id + "@example.org", "http://example.org/" + id);
    }

    protected static UserState userState(final UserProfile me, final UserProfileVO... friends) {
        return new UserState() {
            @Override
            public UserProfile getMe() {
                return me;
            }

            @Override
            public Set<UserProfileVO> getFriends() {
                return new HashSet<>(Arrays.asList(friends));
            }

            @Override
            public Set<ContextVO> getContexts() {
                return Collections.singleton(new ContextVO("MAIN", "rank of " + me.getId(), 7));
            }
        };
    }

    /**
     * The entity as the riak package writes it, for comparing what was stored with what came back.
     */
    protected static String json(Object entity) throws Exception {
        return JSONConverter.getObjectMapper().writeValueAsString(entity);
    }

    /**
     * A bucket reached through a client of its own, past the riak package.
     */
    protected static Bucket rawBucket(String name) throws Exception {
        IRiakClient client = RiakFactory.pbcClient("127.0.0.1", PORT);
        return client.fetchBucket(name).execute();
    }

}

package riak;

import akka.dispatch.Futures;

import com.basho.riak.client.cap.ConflictResolver;
import com.basho.riak.client.cap.DefaultResolver;

import dna.play.util.identity.Token;

import entities.common.Level3DNAAccountEntity;
import entities.common.Level3DNAAccountEntityConflictResolver;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;

import scala.concurrent.Await;
import scala.concurrent.Future;
import scala.concurrent.duration.Duration;

/**
 * Stores and fetches the entities through riak-client's JSON converter: the key comes from
 * @RiakKey, the links from @RiakLinks, the rest from the entity's Jackson annotations. A missing
 * key reads as null. A Riak error fails the future; the Sync forms throw it.
 */
public class RiakCommon {

    /**
     * Classes whose bucket keeps siblings, with what merges them. Both the fetch and the read that
     * a store makes first resolve through it.
     */
    private static final Map<Class<?>, ConflictResolver<?>> CONFLICT_RESOLVERS = Collections.<Class<?>, ConflictResolver<?>>singletonMap(
            Level3DNAAccountEntity.class, new Level3DNAAccountEntityConflictResolver());

    public static <T> Future<Void> storeEntity(final T entity, Token token) {
        return Futures.future(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                Riak.getBucket(entity.getClass()).store(entity).withResolver(RiakCommon.<T>getConflictResolver(entity.getClass())).execute();
                return null;
            }
        }, Riak.getExecutionContext());
    }

    public static <T> void storeEntitySync(T entity, Token token) {
        await(storeEntity(entity, token));
    }

    public static <T> Future<T> fetchEntityById(final String id, final Class<T> clazz, Token token) {
        return Futures.future(new Callable<T>() {
            @Override
            public T call() throws Exception {
                return Riak.getBucket(clazz).fetch(id, clazz).withResolver(RiakCommon.<T>getConflictResolver(clazz)).execute();
            }
        }, Riak.getExecutionContext());
    }

    public static <T> T fetchEntityByIdSync(String id, Class<T> clazz, Token token) {
        return await(fetchEntityById(id, clazz, token));
    }

    /**
     * The registered resolver, or else riak-client's default, which fails on siblings.
     */
    @SuppressWarnings("unchecked")
    private static <T> ConflictResolver<T> getConflictResolver(Class<?> clazz) {
        ConflictResolver<T> resolver = (ConflictResolver<T>) CONFLICT_RESOLVERS.get(clazz);
        return resolver != null ? resolver : new DefaultResolver<T>();
    }

    private static <T> T await(Future<T> future) {
        try {
            return Await.result(future, Duration.Inf());
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}

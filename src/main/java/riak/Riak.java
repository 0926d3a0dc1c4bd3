package riak;

import akka.dispatch.ExecutionContexts;

import com.basho.riak.client.IRiakClient;
import com.basho.riak.client.RiakException;
import com.basho.riak.client.RiakFactory;
import com.basho.riak.client.bucket.Bucket;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import scala.concurrent.ExecutionContext;

/**
 * The Riak node the entities are stored in, reached over protocol buffers at the host and port
 * given by the system properties riak.host and riak.port, or else the environment variables
 * RIAK_HOST and RIAK_PORT; by default this machine, port 8087.
 */
public class Riak {

    /**
     * The futures of the entities block on Riak calls, so the pool grows as they need threads.
     * Its threads are daemons and do not keep the JVM alive.
     */
    private static final ExecutionContext EXECUTION_CONTEXT = ExecutionContexts.fromExecutorService(Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "riak-entities");
            thread.setDaemon(true);
            return thread;
        }
    }));

    private static final Map<Class<?>, Bucket> BUCKETS = new HashMap<>();

    private static IRiakClient client;

    public static ExecutionContext getExecutionContext() {
        return EXECUTION_CONTEXT;
    }

    public static String getFinalBucketName(Class<?> clazz) {
        return clazz.getAnnotation(RiakEntity.class).bucketName();
    }

    /**
     * Sets the bucket of the class up with its RiakEntity properties the first time it is asked
     * for.
     */
    static synchronized Bucket getBucket(Class<?> clazz) throws RiakException {
        Bucket bucket = BUCKETS.get(clazz);
        if (bucket == null) {
            RiakEntity riakEntity = clazz.getAnnotation(RiakEntity.class);
            bucket = getClient().createBucket(riakEntity.bucketName())
                    .allowSiblings(riakEntity.allowSiblings())
                    .lastWriteWins(riakEntity.lastWriteWins())
                    .execute();
            BUCKETS.put(clazz, bucket);
        }
        return bucket;
    }

    private static IRiakClient getClient() throws RiakException {
        if (client == null) {
            client = RiakFactory.pbcClient(setting("riak.host", "RIAK_HOST", "127.0.0.1"), Integer.parseInt(setting("riak.port", "RIAK_PORT", "8087")));
        }
        return client;
    }

    private static String setting(String property, String environmentVariable, String defaultValue) {
        String value = System.getProperty(property, System.getenv(environmentVariable));
        return value != null ? value : defaultValue;
    }

}

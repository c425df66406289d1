/*
 * Allocates node numbers by INCR on namespace:node through a pooled connection that is returned
 * after use; the first INCR gives 1, so numbers start at 0 and wrap modulo 2^bits.
 */
package uno.xifan.broid.distributed.redis.jedis;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import uno.xifan.broid.distributed.api.CentralServiceClient;

public class JedisCentralServiceClient implements CentralServiceClient {

    private final JedisPool pool;

    public JedisCentralServiceClient(JedisPool pool) {
        this.pool = pool;
    }

    @Override
    public long allocateNodeId(String namespace, int bits) {
        try (Jedis jedis = pool.getResource()) {
            return (jedis.incr(namespace + ":node") - 1) % (1L << bits);
        }
    }
}

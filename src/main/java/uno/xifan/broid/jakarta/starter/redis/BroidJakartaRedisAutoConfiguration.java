/*
 * Produces CDI beans for ID generation, optionally backed by Redis. centralServiceClient builds a
 * Redis URI from broid.redis.* settings and picks a Jedis or Lettuce client by name.
 * distributedMistIdGenerator uses that client to reserve a node number under a namespace, then
 * builds a snowflake-style generator. localMistIdGenerator builds the same layout without Redis,
 * and as an enabled alternative with a priority it is the one chosen when IdGenerator<Long> is
 * injected by type alone.
 */
package uno.xifan.broid.jakarta.starter.redis;

import java.net.URI;

import io.lettuce.core.RedisClient;

import jakarta.annotation.Priority;
import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.inject.Alternative;
import jakarta.enterprise.inject.Produces;
import jakarta.inject.Named;
import jakarta.inject.Singleton;

import org.eclipse.microprofile.config.inject.ConfigProperty;

import uno.xifan.broid.core.AbstractIdGenerator;
import uno.xifan.broid.core.api.IdGenerator;
import uno.xifan.broid.core.api.IdGeneratorFormatter;
import uno.xifan.broid.distributed.api.CentralServiceClient;
import uno.xifan.broid.distributed.redis.jedis.JedisCentralServiceClient;
import uno.xifan.broid.distributed.redis.lettuce.LettuceCentralServiceClient;

@ApplicationScoped
public class BroidJakartaRedisAutoConfiguration {

    /**
     * 构建 Redis 客户端
     *
     * @return CentralServiceClient 接口的实现
     */
    @Produces
    @Singleton
    public CentralServiceClient centralServiceClient(
            @ConfigProperty(name = "broid.redis.host", defaultValue = "localhost") String host,
            @ConfigProperty(name = "broid.redis.port", defaultValue = "6379") int port,
            @ConfigProperty(name = "broid.redis.password") String password,
            @ConfigProperty(name = "broid.redis.database", defaultValue = "0") int database,
            @ConfigProperty(name = "broid.redis.client", defaultValue = "jedis") String client
    ) {
        String uri = "redis://:" + password + "@" + host + ":" + port + "/" + database;
        switch (client) {
            case "jedis":
                try {
                    // Jedis is reached only by reflection, so a missing class or constructor, or a
                    // failure inside either constructor, surfaces as the IllegalStateException
                    // below.
                    Class<?> poolClass = Class.forName("redis.clients.jedis.JedisPool");
                    Object pool = poolClass.getConstructor(URI.class).newInstance(URI.create(uri));
                    return JedisCentralServiceClient.class.getConstructor(poolClass).newInstance(pool);
                } catch (Exception e) {
                    throw new IllegalStateException("Failed to init JedisCentralServiceClient", e);
                }
            case "lettuce":
                // The connection opens here, and the wrapper gets Lettuce's synchronous command
                // interface.
                return new LettuceCentralServiceClient(RedisClient.create(uri).connect().sync());
            case "redisson":
                // Names match exactly and case-sensitively, and redisson or any unlisted value
                // fails bean creation.
                throw new UnsupportedOperationException("Redisson client requires manual configuration. Please inject a RedissonClient bean.");
            default:
                throw new IllegalArgumentException("Unsupported Redis client: " + client);
        }
    }


    @Produces
    @Singleton
    @Named
    public IdGenerator<Long> distributedMistIdGenerator(
            CentralServiceClient centralServiceClient,
            @ConfigProperty(name = "broid.redis.namespace", defaultValue = "broid") String namespace
    ) {
        // The 10 passed here equals the node field width below, which holds values 0 to 1023.
        long nodeId = centralServiceClient.allocateNodeId(namespace, 10);
        return IdGenerator
                .buildThreadSafe("jakarta-redis-snowflake")
                .bitOrder(AbstractIdGenerator.BitOrder.BIG_ENDIAN)
                .totalBits(64 - 1)
                .addTimestampComponent("ts", 41, 1609459200000L)
                .addConstantComponent("node", 10, nodeId)
                .addSequenceComponent("seq", 12)
                .build(IdGeneratorFormatter.ofLong());
    }

    /**
     * 本地默认 Snowflake 生成器（不依赖 Redis）
     */
    @Produces
    @Singleton
    @Named
    @Alternative
    @Priority(1)
    public IdGenerator<Long> localMistIdGenerator() {
        // Same layout as the Redis-backed generator, but the node field is always 1.
        return IdGenerator
                .buildThreadSafe("jakarta-local-snowflake")
                .bitOrder(AbstractIdGenerator.BitOrder.BIG_ENDIAN)
                .totalBits(64 - 1)
                .addTimestampComponent("ts", 41, 1609459200000L)
                .addConstantComponent("node", 10, 1L)
                .addSequenceComponent("seq", 12)
                .build(IdGeneratorFormatter.ofLong());
    }
}

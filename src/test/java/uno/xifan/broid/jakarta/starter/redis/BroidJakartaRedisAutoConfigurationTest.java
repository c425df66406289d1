/*
 * Boots a Weld container with Redis settings passed as system properties and checks the generators
 * and node-number clients it produces. A local generator must yield strictly increasing ids
 * carrying node 1. For both the jedis and lettuce clients, distributed generators booted twice on
 * one namespace must carry nodes 0 then 1 and leave the Redis counter at 2. A client name
 * differing only in case must be refused.
 */
package uno.xifan.broid.jakarta.starter.redis;

import static org.junit.jupiter.api.Assertions.*;

import io.lettuce.core.RedisClient;
import jakarta.enterprise.inject.literal.NamedLiteral;
import jakarta.enterprise.util.TypeLiteral;
import org.jboss.weld.environment.se.Weld;
import org.jboss.weld.environment.se.WeldContainer;
import org.junit.jupiter.api.Test;
import uno.xifan.broid.core.api.IdGenerator;
import uno.xifan.broid.distributed.api.CentralServiceClient;

class BroidJakartaRedisAutoConfigurationTest {

    static WeldContainer boot(String client, String namespace) {
        System.setProperty("broid.redis.password", "broid-test");
        System.setProperty("broid.redis.database", "1");
        System.setProperty("broid.redis.client", client);
        System.setProperty("broid.redis.namespace", namespace);
        return new Weld().initialize();
    }

    static IdGenerator<Long> generator(WeldContainer container, String name) {
        return container.select(new TypeLiteral<IdGenerator<Long>>() {}, NamedLiteral.of(name)).get();
    }

    @Test
    void localGeneratorGivesIncreasingIdsOfNodeOne() {
        try (WeldContainer container = boot("jedis", "local")) {
            IdGenerator<Long> generator = generator(container, "localMistIdGenerator");
            long last = -1;
            for (int i = 0; i < 100_000; i++) {
                // The left operand reads the previous value before the assignment stores the new
                // one, so each id is compared with the one before it.
                assertTrue(last < (last = generator.next()));
            }
            // Bits 12 to 21 hold the 10-bit node field above the 12-bit sequence.
            assertEquals(1, last >> 12 & 1023);
            assertSame(generator, container.select(new TypeLiteral<IdGenerator<Long>>() {}).get());
            assertEquals(System.currentTimeMillis() - 1609459200000L, last >> 22, 1000);
        }
    }

    @Test
    void distributedGeneratorsCarrySuccessiveNodeNumbersFromTheDatabase() {
        for (String client : new String[] {"jedis", "lettuce"}) {
            // nanoTime gives each run a fresh namespace, so the counter starts unset and the first
            // boot gets node 0.
            String namespace = client + System.nanoTime();
            for (int node = 0; node < 2; node++) {
                try (WeldContainer container = boot(client, namespace)) {
                    assertEquals(node, generator(container, "distributedMistIdGenerator").next() >> 12 & 1023);
                }
            }
            assertEquals("2", RedisClient.create("redis://:broid-test@localhost/1").connect().sync().get(namespace + ":node"));
        }
    }

    @Test
    void clientNameIsMatchedExactly() {
        try (WeldContainer container = boot("Jedis", "refused")) {
            assertThrows(IllegalArgumentException.class, () -> container.select(CentralServiceClient.class).get());
        }
    }
}

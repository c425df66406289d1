/*
 * Allocates node numbers by INCR on namespace:node through synchronous Lettuce commands; with 10
 * bits, counter values 1 and 1025 both give node 0.
 */
package uno.xifan.broid.distributed.redis.lettuce;

import io.lettuce.core.api.sync.RedisCommands;
import uno.xifan.broid.distributed.api.CentralServiceClient;

public class LettuceCentralServiceClient implements CentralServiceClient {

    private final RedisCommands<String, String> commands;

    public LettuceCentralServiceClient(RedisCommands<String, String> commands) {
        this.commands = commands;
    }

    @Override
    public long allocateNodeId(String namespace, int bits) {
        return (commands.incr(namespace + ":node") - 1) % (1L << bits);
    }
}

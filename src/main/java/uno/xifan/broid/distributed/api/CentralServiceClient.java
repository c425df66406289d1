package uno.xifan.broid.distributed.api;

public interface CentralServiceClient {

    /** A node number in 0 .. 2^bits - 1, unique in the namespace. */
    long allocateNodeId(String namespace, int bits);
}

/*
 * Turns packed id bits into the output type; ofLong returns them unchanged.
 */
package uno.xifan.broid.core.api;

public interface IdGeneratorFormatter<T> {

    T format(long bits);

    static IdGeneratorFormatter<Long> ofLong() {
        return bits -> bits;
    }
}

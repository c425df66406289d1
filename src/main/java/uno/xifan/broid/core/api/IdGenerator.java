/*
 * Contract for producing the next id, with a static entry returning a new layout Builder.
 */
package uno.xifan.broid.core.api;

import uno.xifan.broid.core.AbstractIdGenerator;

public interface IdGenerator<T> {

    T next();

    static AbstractIdGenerator.Builder buildThreadSafe(String name) {
        return new AbstractIdGenerator.Builder();
    }
}

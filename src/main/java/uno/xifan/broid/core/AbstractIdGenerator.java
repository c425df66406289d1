/*
 * Packs a millisecond timestamp, fixed constant fields and a per-millisecond sequence into one
 * long and passes it to a formatter. The Builder lays components out from the top bit down, so
 * totalBits comes first and components follow from high to low. build returns a generator whose
 * synchronized next runs pack against that builder's fields.
 */
package uno.xifan.broid.core;

import uno.xifan.broid.core.api.IdGenerator;
import uno.xifan.broid.core.api.IdGeneratorFormatter;

public abstract class AbstractIdGenerator<T> implements IdGenerator<T> {

    public enum BitOrder { BIG_ENDIAN }

    private long last, seq;

    /** A used-up sequence waits for the next millisecond; a clock that steps back is not followed. */
    protected long pack(Builder b) {
        long now = System.currentTimeMillis();
        // ++seq runs only when the clock has not passed last, and the id then stays in last's
        // millisecond while the new sequence still fits in seqBits.
        if (now <= last && ++seq >> b.seqBits == 0) {
            now = last;
        } else {
            while (now <= last) {
                now = System.currentTimeMillis();
            }
            seq = 0;
        }
        last = now;
        return (now - b.epoch) << b.tsShift | b.constants | seq << b.seqShift;
    }

    public static class Builder {
        private long epoch, constants;
        private int free, tsShift, seqShift, seqBits;

        public Builder bitOrder(BitOrder order) {
            return this;
        }

        public Builder totalBits(int bits) {
            free = bits;
            return this;
        }

        public Builder addTimestampComponent(String name, int bits, long epochMillis) {
            epoch = epochMillis;
            // With totalBits(64), a 42-bit timestamp gets shift 22, then a 10-bit constant gets 12
            // and a 12-bit sequence gets 0.
            tsShift = free -= bits;
            return this;
        }

        public Builder addConstantComponent(String name, int bits, long value) {
            constants |= value << (free -= bits);
            return this;
        }

        public Builder addSequenceComponent(String name, int bits) {
            seqBits = bits;
            seqShift = free -= bits;
            return this;
        }

        public <T> IdGenerator<T> build(IdGeneratorFormatter<T> formatter) {
            return new AbstractIdGenerator<T>() {
                @Override
                public synchronized T next() {
                    return formatter.format(pack(Builder.this));
                }
            };
        }
    }
}

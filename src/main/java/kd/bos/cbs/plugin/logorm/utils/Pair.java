/*
 * Immutable holder of two values of independent types. It defines no equals or hashCode, so two
 * pairs compare by identity.
 */
package kd.bos.cbs.plugin.logorm.utils;

/**
 * 二元组
 */
public class Pair<K1, K2> {
    private final K1 k1;
    private final K2 k2;

    public Pair(K1 k1, K2 k2) {
        this.k1 = k1;
        this.k2 = k2;
    }

    public K1 getK1() {
        return k1;
    }

    public K2 getK2() {
        return k2;
    }
}

package com.hp.systinet.lang;

/**
 * A mutable pair of two values. Two pairs are equal when both of their values are equal.
 *
 * @param <A> type of the first value
 * @param <B> type of the second value
 */
public class Pair<A, B> {

    private A first;

    private B second;

    /**
     * Creates a pair with both values null.
     */
    public Pair() {
    }

    /**
     * Creates a pair of the given values.
     */
    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    /**
     * @return the first value
     */
    public A getFirst() {
        return first;
    }

    /**
     * Sets the first value.
     */
    public void setFirst(A first) {
        this.first = first;
    }

    /**
     * @return the second value
     */
    public B getSecond() {
        return second;
    }

    /**
     * Sets the second value.
     */
    public void setSecond(B second) {
        this.second = second;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair<?, ?> other = (Pair<?, ?>) o;
        return (first == null ? other.first == null : first.equals(other.first))
                && (second == null ? other.second == null : second.equals(other.second));
    }

    @Override
    public int hashCode() {
        return 31 * (first == null ? 0 : first.hashCode()) + (second == null ? 0 : second.hashCode());
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}

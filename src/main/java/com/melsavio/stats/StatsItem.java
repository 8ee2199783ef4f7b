/*
 * Requires each buffered stats item to supply toString, whose text BaseStatsLogger stores as that
 * item's record.
 */
package com.melsavio.stats;

public interface StatsItem {
    @Override
    abstract String toString();
}

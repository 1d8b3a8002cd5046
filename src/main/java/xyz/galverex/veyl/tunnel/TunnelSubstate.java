/*
 * Names three tunnel start substates, each paired with a fixed lowercase wire string.
 */
package xyz.galverex.veyl.tunnel;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum TunnelSubstate {
    REQUESTING_PERMISSION("requesting_permission"),
    INSTALLING_PROFILE("installing_profile"),
    STARTING_SERVICE("starting_service");

    /**
     * The wire string comes from the constructor argument and stays fixed for each constant.
     */
    private final String wire;

    TunnelSubstate(String wire) {
        this.wire = wire;
    }

    public final String getWire() {
        return wire;
    }

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }

    /**
     * Filled once in the static block from values(), in declaration order.
     */
    private static final EnumEntries $ENTRIES;

    static {
        $ENTRIES = EnumEntriesKt.enumEntries(values());
    }
}

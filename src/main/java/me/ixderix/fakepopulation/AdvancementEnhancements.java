package me.ixderix.fakepopulation;

/** Placeholder advancement helper; both hooks do nothing. */
public final class AdvancementEnhancements {
    /**
     * Static hooks only; the private constructor blocks instances.
     */
    private AdvancementEnhancements() {}

    public static void start(Object plugin) {
    }

    public static void tick(Object plugin) {
    }
}

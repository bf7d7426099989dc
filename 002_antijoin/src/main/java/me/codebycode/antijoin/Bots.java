package me.codebycode.antijoin;

/**
 * One login counted by the join-rate limit: the player's name and the time of the login in
 * milliseconds.
 */
public class Bots {
    private final String name;
    private final long time;

    /**
     * The time is kept exactly as passed; nothing here reads a clock.
     */
    public Bots(String name, long time) {
        this.name = name;
        this.time = time;
    }

    public long getTime() {
        return time;
    }
}

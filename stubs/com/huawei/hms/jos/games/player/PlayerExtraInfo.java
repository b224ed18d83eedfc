// Stand-in for Huawei Mobile Services' games service: a player's play-time information.
package com.huawei.hms.jos.games.player;

public class PlayerExtraInfo {
    private final boolean isAdult;
    private final int playerDuration;

    public PlayerExtraInfo(boolean isAdult, int playerDuration) {
        this.isAdult = isAdult;
        this.playerDuration = playerDuration;
    }

    public boolean getIsAdult() {
        return isAdult;
    }

    /** Minutes played in this session. */
    public int getPlayerDuration() {
        return playerDuration;
    }
}

/*
 * Stand-in for the channel SDK: the game's parameters handed to initSdk.
 */
package cn.uc.gamesdk.open;

/**
 * Stores what its setters get; only gameId reads back, and toString shows only gameId and
 * orientation.
 */
public class GameParamInfo {
    private int cpId;
    private int gameId;
    private int serverId;
    private boolean enablePayHistory;
    private boolean enableUserChange;
    private UCOrientation orientation;

    public void setCpId(int cpId) {
        this.cpId = cpId;
    }

    public void setGameId(int gameId) {
        this.gameId = gameId;
    }

    public int getGameId() {
        return gameId;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    public void setEnablePayHistory(boolean enablePayHistory) {
        this.enablePayHistory = enablePayHistory;
    }

    public void setEnableUserChange(boolean enableUserChange) {
        this.enableUserChange = enableUserChange;
    }

    public void setOrientation(UCOrientation orientation) {
        this.orientation = orientation;
    }

    @Override
    public String toString() {
        return "{gameId=" + gameId + ", orientation=" + orientation + "}";
    }
}

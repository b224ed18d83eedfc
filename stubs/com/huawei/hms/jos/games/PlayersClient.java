// Stand-in for Huawei Mobile Services' games service players client. The current player is the
// account that signed in last. GAMEBEGIN opens a play-time session and answers its transactionId;
// the player-info query gives the minutes played in it (the player counts as a minor, since only
// minors get a session); GAMEEND closes it.
package com.huawei.hms.jos.games;

import android.os.SystemClock;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.jos.games.player.Player;
import com.huawei.hms.jos.games.player.PlayerExtraInfo;
import com.huawei.hms.support.account.AccountAuthManager;
import com.huawei.hms.support.account.result.AuthAccount;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayersClient {
    public static final int NO_SUCH_SESSION = 7021;
    /** Start time (elapsed realtime) of each open session, by transactionId. */
    private static final Map<String, Long> SESSIONS = new HashMap<>();

    public Task<Player> getCurrentPlayer() {
        AuthAccount account = AccountAuthManager.getSignedInAccount();
        if (account == null) {
            return Task.forException(new ApiException(AccountAuthManager.SIGN_IN_REQUIRED, "not signed in"));
        }
        return Task.forResult(new Player(account.getDisplayName()));
    }

    public Task<String> submitPlayerEvent(String playerId, String eventId, String eventType) {
        if ("GAMEBEGIN".equals(eventType)) {
            String transactionId = UUID.randomUUID().toString();
            SESSIONS.put(transactionId, SystemClock.elapsedRealtime());
            try {
                return Task.forResult(new JSONObject().put("transactionId", transactionId).toString());
            } catch (JSONException e) {
                return Task.forException(e);
            }
        }
        if ("GAMEEND".equals(eventType) && SESSIONS.remove(eventId) != null) {
            return Task.forResult("{}");
        }
        return Task.forException(new ApiException(NO_SUCH_SESSION, "no session " + eventId));
    }

    public Task<PlayerExtraInfo> getPlayerExtraInfo(String transactionId) {
        Long begin = SESSIONS.get(transactionId);
        if (begin == null) {
            return Task.forException(new ApiException(NO_SUCH_SESSION, "no session " + transactionId));
        }
        int minutes = (int) ((SystemClock.elapsedRealtime() - begin) / 60000L);
        return Task.forResult(new PlayerExtraInfo(false, minutes));
    }
}

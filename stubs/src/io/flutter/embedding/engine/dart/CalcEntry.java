package io.flutter.embedding.engine.dart;

import com.example.qnjisuanqi.SessionManager;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Dart entry point calc_entry (the Dart code is not in this repo): the headless
 * side that answers "calculate" on com.example/flutter_service. Every card label seen so far (the
 * detections now in "gamedatas", the previous result in "gamedata") is taken off a full deck,
 * giving cardsMap; gametype {type, players} comes from the session; there is one playerDatas entry
 * per player and no history. The game id is kept from the previous result, and a new one is made
 * once cards are seen. The game's own config (as the Dart side keeps it per game) is set by the
 * host with setGameConfig and joins each result.
 */
public final class CalcEntry {
    static final String CHANNEL = "com.example/flutter_service";
    private static final String[] KEYS = {"n3", "n4", "n5", "n6", "n7", "n8", "n9", "nt", "nj", "nq", "nk", "na", "n2", "nx", "nd"};
    private static final String LABELS = "3456789TJQKA2XD";

    private static volatile Map<String, Object> gameConfig = new LinkedHashMap<>();
    private int games;

    private CalcEntry() {
    }

    /**
     * The game's config: its fields join each result, and those under "gametype" join the
     * result's gametype (for example type, wakuangCf, twodouCf, handCardNum).
     */
    public static void setGameConfig(Map<String, Object> config) {
        gameConfig = config == null ? new LinkedHashMap<>() : new LinkedHashMap<>(config);
    }

    static void main(DartMessenger messenger) {
        CalcEntry entry = new CalcEntry();
        messenger.setDartHandler(CHANNEL, entry::onCall);
    }

    private void onCall(MethodCall call, MethodChannel.Result reply) {
        if (!"calculate".equals(call.method) || !(call.arguments instanceof Map)) {
            reply.notImplemented();
            return;
        }
        reply.success(calculate((Map<?, ?>) call.arguments));
    }

    private Map<String, Object> calculate(Map<?, ?> args) {
        Map<?, ?> previous = args.get("gamedata") instanceof Map ? (Map<?, ?>) args.get("gamedata") : null;
        Map<?, ?> previousCards = previous != null && previous.get("cardsMap") instanceof Map
                ? (Map<?, ?>) previous.get("cardsMap") : null;
        int[] seenNow = new int[KEYS.length];
        if (args.get("gamedatas") instanceof List) {
            for (Object o : (List<?>) args.get("gamedatas")) {
                Object label = o instanceof Map ? ((Map<?, ?>) o).get("labelName") : null;
                int i = label instanceof String && ((String) label).length() == 1 ? LABELS.indexOf((String) label) : -1;
                if (i >= 0) seenNow[i]++;
            }
        }
        Map<String, Object> cardsMap = new LinkedHashMap<>();
        boolean anySeen = false;
        for (int i = 0; i < KEYS.length; i++) {
            int full = i >= 13 ? 1 : 4;
            int before = previousCards != null && previousCards.get(KEYS[i]) instanceof Number
                    ? ((Number) previousCards.get(KEYS[i])).intValue() : full;
            int left = Math.max(0, Math.min(before, full - seenNow[i]));
            cardsMap.put(KEYS[i], left);
            anySeen |= left < full;
        }
        Object gameLocalId = previous == null ? null : previous.get("gameLocalId");
        if (gameLocalId == null && anySeen) gameLocalId = "game" + (++games);

        int players = SessionManager.playersRuntimeSafe();
        Map<String, Object> gametype = new LinkedHashMap<>();
        gametype.put("type", args.get("gamekey"));
        gametype.put("players", players);
        List<Object> playerDatas = new ArrayList<>();
        for (int p = 0; p < players; p++) {
            Map<String, Object> player = new LinkedHashMap<>();
            player.put("playerNum", p);
            player.put("cards", new ArrayList<>());
            playerDatas.add(player);
        }
        Map<String, Object> config = gameConfig;
        if (config.get("gametype") instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) config.get("gametype")).entrySet()) {
                gametype.put(String.valueOf(e.getKey()), e.getValue());
            }
        }
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : config.entrySet()) {
            if (!"gametype".equals(e.getKey())) result.put(e.getKey(), e.getValue());
        }
        result.put("gameLocalId", gameLocalId);
        result.put("gametype", gametype);
        result.put("cardsMap", cardsMap);
        result.put("playerDatas", playerDatas);
        result.put("historyCards", new ArrayList<>());
        return result;
    }
}

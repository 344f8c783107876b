package io.flutter.embedding.engine.dart;

import com.example.qnjisuanqi.SessionManager;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

/**
 * Stand-in for the Dart entry point calc_entry (the Dart code is not in this repo): the headless
 * side that answers "calculate" on com.example/flutter_service. Every card label seen so far (the
 * detections now in "gamedatas", the previous result in "gamedata") is taken off a full deck,
 * giving cardsMap; gametype {type, players} comes from the session. A card is new when the frame
 * holds more of its label than were taken before; a new card in the lowest third of the screen is
 * the user's hand, any other is a play by the seat whose strip of the width holds its centre (strips
 * left to right in the history list's seat order). Each seat's new cards in a frame make one group
 * in its playerDatas cards and one historyCards entry, both carried over from the previous result.
 * The game id is kept from the previous result, and a new one is made once cards are seen. The
 * game's own config (as the Dart side keeps it per game) is set by the host with setGameConfig and
 * joins each result.
 */
public final class CalcEntry {
    static final String CHANNEL = "com.example/flutter_service";
    private static final String[] KEYS = {"n3", "n4", "n5", "n6", "n7", "n8", "n9", "nt", "nj", "nq", "nk", "na", "n2", "nx", "nd"};
    private static final String LABELS = "3456789TJQKA2XD";
    /** Seats left to right by player count, as GameDataDisplayManager orders the history list. */
    private static final int[][] SEATS = {{}, {0}, {1, 0}, {2, 0, 1}, {3, 2, 1, 0}, {3, 4, 1, 2}, {4, 5, 3, 1, 2}};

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
        List<List<Map<?, ?>>> byLabel = new ArrayList<>();
        for (int i = 0; i < KEYS.length; i++) byLabel.add(new ArrayList<>());
        if (args.get("gamedatas") instanceof List) {
            for (Object o : (List<?>) args.get("gamedatas")) {
                Object label = o instanceof Map ? ((Map<?, ?>) o).get("labelName") : null;
                int i = label instanceof String && ((String) label).length() == 1 ? LABELS.indexOf((String) label) : -1;
                if (i >= 0) byLabel.get(i).add((Map<?, ?>) o);
            }
        }
        int players = SessionManager.playersRuntimeSafe();
        double height = number(args.get("height")), width = number(args.get("width"));
        int[] seats = players < SEATS.length ? SEATS[players] : IntStream.range(0, players).toArray();
        List<List<Map<?, ?>>> plays = new ArrayList<>();
        for (int s = 0; s < seats.length; s++) plays.add(new ArrayList<>());
        Map<String, Object> cardsMap = new LinkedHashMap<>();
        boolean anySeen = false;
        for (int i = 0; i < KEYS.length; i++) {
            int full = i >= 13 ? 1 : 4;
            int before = previousCards != null && previousCards.get(KEYS[i]) instanceof Number
                    ? ((Number) previousCards.get(KEYS[i])).intValue() : full;
            List<Map<?, ?>> cards = byLabel.get(i);
            int left = Math.max(0, Math.min(before, full - cards.size()));
            cardsMap.put(KEYS[i], left);
            anySeen |= left < full;
            // The cards taken before are matched with those in the hand first, then left to right.
            cards.sort(Comparator.comparing((Map<?, ?> card) -> !inHand(card, height)).thenComparingDouble(card -> number(card.get("x"))));
            for (int c = Math.max(0, full - before); c < cards.size(); c++) {
                Map<?, ?> card = cards.get(c);
                if (inHand(card, height) || seats.length == 0 || width <= 0) continue;
                double centre = number(card.get("x")) + number(card.get("w")) / 2;
                plays.get(Math.max(0, Math.min(seats.length - 1, (int) (centre * seats.length / width)))).add(card);
            }
        }
        Object gameLocalId = previous == null ? null : previous.get("gameLocalId");
        boolean sameGame = gameLocalId != null;
        if (gameLocalId == null && anySeen) gameLocalId = "game" + (++games);

        Map<String, Object> gametype = new LinkedHashMap<>();
        gametype.put("type", args.get("gamekey"));
        gametype.put("players", players);
        List<?> previousPlayers = sameGame && previous.get("playerDatas") instanceof List ? (List<?>) previous.get("playerDatas") : null;
        List<Object> historyCards = sameGame && previous.get("historyCards") instanceof List
                ? new ArrayList<>((List<?>) previous.get("historyCards")) : new ArrayList<>();
        List<Object> playerDatas = new ArrayList<>();
        List<List<Object>> playerCards = new ArrayList<>();
        for (int p = 0; p < players; p++) {
            Map<String, Object> player = new LinkedHashMap<>();
            player.put("playerNum", p);
            Object before = previousPlayers != null && p < previousPlayers.size() && previousPlayers.get(p) instanceof Map
                    ? ((Map<?, ?>) previousPlayers.get(p)).get("cards") : null;
            playerCards.add(before instanceof List ? new ArrayList<>((List<?>) before) : new ArrayList<>());
            player.put("cards", playerCards.get(p));
            playerDatas.add(player);
        }
        for (int s = 0; s < seats.length; s++) {
            List<Map<?, ?>> group = plays.get(s);
            if (group.isEmpty() || seats[s] >= players) continue;
            group.sort(Comparator.comparingDouble(card -> number(card.get("x"))));
            List<String> realNumbers = new ArrayList<>();
            for (Map<?, ?> card : group) realNumbers.add((String) card.get("labelName"));
            Map<String, Object> cardGroup = new LinkedHashMap<>();
            cardGroup.put("realNumbers", realNumbers);
            playerCards.get(seats[s]).add(cardGroup);
            Map<String, Object> history = new LinkedHashMap<>();
            history.put("player", seats[s]);
            history.put("cards", String.join("", realNumbers));
            historyCards.add(history);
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
        result.put("historyCards", historyCards);
        return result;
    }

    private static boolean inHand(Map<?, ?> card, double height) {
        return number(card.get("y")) + number(card.get("h")) / 2 >= height * 2 / 3;
    }

    private static double number(Object value) {
        return value instanceof Number ? ((Number) value).doubleValue() : 0;
    }
}

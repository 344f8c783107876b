/*
 * Holds the request and reply shapes for the aigames/execute call that ApiService.executeAiGame
 * posts. A Request, with its list of HistoryItem entries, goes out. A Response comes back nesting
 * ResponseData, Result and Decision, beside separate ErrorInfo and Meta parts. Request is filled
 * by callers through setters. The reply types expose only getters, so nothing in this code sets
 * their fields; they arrive already filled as the call's result. Every field is a boxed or
 * reference type, so any of them can be null when it was not set or not present in the reply.
 */
package com.example.qnjisuanqi;

import java.util.List;
import java.util.Map;

/**
 * Serves only as a namespace for the nested model types; the private constructor keeps it from
 * being instantiated.
 */
public final class AiGameExecuteModels {

    private AiGameExecuteModels() {
    }

    /**
     * Outgoing body of executeAiGame. Each setter stores the given reference as is, with no copy,
     * so later changes to a list or map passed to setHistory or setContext also change this
     * request.
     */
    public static class Request {
        private String gameId;
        private Integer modelId;
        private String task;
        private String hand;
        private Integer seatPosition;
        /**
         * Kept in the order the caller supplies; each entry pairs a seat position with a card
         * string.
         */
        private List<HistoryItem> history;
        private String reserveCards;
        private String idempotencyKey;
        /**
         * Loose extra values keyed by name; Object values allow nested data without a dedicated
         * field.
         */
        private Map<String, Object> context;

        public String getGameId() {
            return gameId;
        }

        public void setGameId(String gameId) {
            this.gameId = gameId;
        }

        public Integer getModelId() {
            return modelId;
        }

        public void setModelId(Integer modelId) {
            this.modelId = modelId;
        }

        public String getTask() {
            return task;
        }

        public void setTask(String task) {
            this.task = task;
        }

        public String getHand() {
            return hand;
        }

        public void setHand(String hand) {
            this.hand = hand;
        }

        public Integer getSeatPosition() {
            return seatPosition;
        }

        public void setSeatPosition(Integer seatPosition) {
            this.seatPosition = seatPosition;
        }

        public List<HistoryItem> getHistory() {
            return history;
        }

        public void setHistory(List<HistoryItem> history) {
            this.history = history;
        }

        public String getReserveCards() {
            return reserveCards;
        }

        public void setReserveCards(String reserveCards) {
            this.reserveCards = reserveCards;
        }

        public String getIdempotencyKey() {
            return idempotencyKey;
        }

        public void setIdempotencyKey(String idempotencyKey) {
            this.idempotencyKey = idempotencyKey;
        }

        public Map<String, Object> getContext() {
            return context;
        }

        public void setContext(Map<String, Object> context) {
            this.context = context;
        }
    }

    /**
     * One entry of Request.history: a seat position and that seat's cards as a single string, both
     * of which may be null.
     */
    public static class HistoryItem {
        private Integer position;
        private String cards;

        public Integer getPosition() {
            return position;
        }

        public void setPosition(Integer position) {
            this.position = position;
        }

        public String getCards() {
            return cards;
        }

        public void setCards(String cards) {
            this.cards = cards;
        }
    }

    /**
     * Top-level reply. code, message and status are independent fields, and data, error and meta
     * are separate objects, each null when absent from the reply.
     */
    public static class Response {
        private Integer code;
        private String message;
        private String status;
        private String gameId;
        private String requestId;
        private ResponseData data;
        private ErrorInfo error;
        private Meta meta;

        public Integer getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }

        public String getStatus() {
            return status;
        }

        public String getGameId() {
            return gameId;
        }

        public String getRequestId() {
            return requestId;
        }

        public ResponseData getData() {
            return data;
        }

        public ErrorInfo getError() {
            return error;
        }

        public Meta getMeta() {
            return meta;
        }
    }

    public static class ResponseData {
        private String task;
        private Result result;

        public String getTask() {
            return task;
        }

        public Result getResult() {
            return result;
        }
    }

    /**
     * Places a list of decisions, a bid, a double flag and a score side by side; any of them not
     * present stays null. Because shouldDouble is a Boolean, it has three states: true, false or
     * null.
     */
    public static class Result {
        private List<Decision> decisions;
        private Integer bid;
        private Boolean shouldDouble;
        private Double score;

        public List<Decision> getDecisions() {
            return decisions;
        }

        public Integer getBid() {
            return bid;
        }

        public Boolean getShouldDouble() {
            return shouldDouble;
        }

        public Double getScore() {
            return score;
        }
    }

    /**
     * cards is a list of integers while text is a free string. confidence is numeric, and
     * confidenceDisplay is a separate text form of it. raw is typed Object, so callers must check
     * its runtime type before casting.
     */
    public static class Decision {
        private List<Integer> cards;
        private Double confidence;
        private String confidenceDisplay;
        private Object raw;
        private String text;

        public Object getRaw() {
            return raw;
        }

        public String getText() {
            return text;
        }

        public List<Integer> getCards() {
            return cards;
        }

        public Double getConfidence() {
            return confidence;
        }

        public String getConfidenceDisplay() {
            return confidenceDisplay;
        }
    }

    /**
     * code here is a String, unlike Response.code, which is an Integer; details is a loose map of
     * extra values.
     */
    public static class ErrorInfo {
        private String type;
        private String code;
        private String message;
        private Map<String, Object> details;

        public String getType() {
            return type;
        }

        public String getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }

        public Map<String, Object> getDetails() {
            return details;
        }
    }

    /**
     * Descriptive data returned alongside the result; it is read-only like the other reply types.
     */
    public static class Meta {
        private String userId;
        private Integer modelId;
        private String productCode;
        private String task;
        private String outputSchemaVersion;

        public String getUserId() {
            return userId;
        }

        public Integer getModelId() {
            return modelId;
        }

        public String getProductCode() {
            return productCode;
        }

        public String getTask() {
            return task;
        }

        public String getOutputSchemaVersion() {
            return outputSchemaVersion;
        }
    }
}

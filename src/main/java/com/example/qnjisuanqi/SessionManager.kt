/*
 * Keeps the app's session and settings in memory and mirrors them into PrefUtils under fixed
 * string keys. init() loads the stored values once. Every setter and a few readers call ensure()
 * first, so init() or safeInit() has to run before them. Setters update the in-memory field first
 * and then write it through pref. Most plain readers return the field directly, so before init
 * they return null or their default. applyStartParams() routes an entry map into the same setters.
 * The Java-facing *Safe helpers turn null into fixed defaults. Integers are stored as strings and
 * parsed back at init; a value that fails to parse is treated as unset.
 */
package com.example.qnjisuanqi

import android.content.Context

object SessionManager {
    // init guard
    private var inited = false
    /**
     * Assigned only inside init(). Reading it earlier throws the lateinit error, which is why
     * pref-touching methods call ensure() and dumpAcceptedState checks isInitialized.
     */
    private lateinit var pref: PrefUtils
    /**
     * Used only as the last fallback in applicationId() when _appId is null.
     */
    private var appCtx: Context? = null

    // Keys
    private const val KEY_ACCESS_TOKEN = "accessToken"
    private const val KEY_GAME_NAME = "gameName"
    private const val KEY_WATERMARK_TEXT = "watermarkText"
    private const val KEY_SCREEN_MODE = "screenMode"
    private const val KEY_SCREEN_TYPE = "screenType"
    private const val KEY_BLACK_FRAME = "blackFrame"
    private const val KEY_HAS_AI = "hasAI"
    private const val KEY_SHOW_AI = "showAI"
    private const val KEY_HAS_ANTI_CHEAT = "hasAntiCheat"
    private const val KEY_AI_MODEL = "aimodel"
    private const val KEY_AI_MODEL_ID = "aiModelId"
    private const val KEY_SELECTED_AI_MODEL = "selectedAiModel"
    private const val KEY_CPU_OR_GPU = "cpuOrgpu"
    private const val KEY_SHOW_HISTORY = "showHistory"
    private const val KEY_SHOW_ANTI_CHEAT = "showAntiCheat"
    private const val KEY_MAX_HAND_CARD_NUM = "maxHandCardNum"
    private const val KEY_MAX_CARD_COUNTS = "maxcardcounts"
    private const val KEY_HISTORY_MODE = "historyMode"
    private const val KEY_OCR_TEXTS = "ocrTexts"
    private const val KEY_OCR_BOUNDS = "ocrBounds"
    private const val KEY_GAME_TIPS = "gametips"
    private const val KEY_HISTORY_FLOATS = "historyFloats"
    /**
     * Per-game history positions are stored under this prefix plus the game key, e.g.
     * "historyFloats_" + "g1" gives "historyFloats_g1".
     */
    private const val KEY_HISTORY_FLOATS_GAME_PREFIX = "historyFloats_"
    private const val KEY_FLOAT_X = "float_x"
    private const val KEY_FLOAT_Y = "float_y"
    private const val KEY_APP_ID = "appId"
    private const val KEY_OAID = "oaid"
    private const val KEY_ACCEPTED = "accepted"
    private const val KEY_PLAYERS = "players"
    private const val KEY_MANUAL_RESET = "manualReset"
    private const val KEY_HISTORY_AUTO_WIDEN = "historyAutoWiden"
    private const val KEY_MODEL_PLATFORM = "modelPlatform"
    private const val KEY_RECOGNITION_EFFICIENCY_PRESET = "recognitionEfficiencyPreset"
    private const val KEY_THEME_MODE = "themeMode"
    private const val KEY_REQUIRE_ANALYSIS_AUTH = "requireAnalysisAuth"
    private const val KEY_LOCAL_MODEL_DIRECTORY_PATH = "localModelDirectoryPath"

    // In-memory backing fields
    private var _accessToken: String = ""
    /**
     * For these fields, null means the value was never loaded or set. The plain accessors pass the
     * null through, and the *Safe variants replace it with a default.
     */
    private var _gameName: String? = null
    private var _watermarkText: String? = null
    private var _screenMode: String? = null
    private var _screenType: String? = null
    private var _blackFrame: String? = null
    private var _hasAI: Boolean? = null
    private var _showAI: Boolean? = null
    private var _hasAntiCheat: Boolean? = null
    private var _aiModel: Int? = null
    private var _aiModelId: Int? = null
    private var _selectedAiModel: String? = null
    private var _cpuOrgpu: Int? = null
    private var _showHistory: Boolean? = null
    private var _showAntiCheat: Boolean? = null
    private var _isDebug: Boolean? = null
    private var _maxHandCardNum: Int? = null
    private var _maxCardCounts: String? = null
    private var _ocrTexts: String? = null
    private var _ocrBounds: String? = null
    private var _historyFloats: String? = null
    /**
     * Lazy cache of per-game JSON strings. historyFloatsJsonForGame fills it from pref on first
     * read, and the save path updates it before writing.
     */
    private val _historyFloatsByGame = mutableMapOf<String, String>()
    private var _gameTips: String? = null
    /**
     * The runtime fields are set only in memory and never written to pref, so they are empty again
     * after the process restarts.
     */
    private var _playersRuntime: Int? = null
    private var _handCardNumRuntime: Int? = null
    private var _gameKeyRuntime: String? = null
    private var _historyMode: Int? = null
    private var _manualReset: Int? = null
    private var _historyAutoWiden: Int? = null
    private var _modelPlatform: Int? = null
    private var _recognitionEfficiencyPreset: Int? = null
    private var _themeMode: Int? = null
    private var _requireAnalysisAuth: Boolean? = null
    private var _localModelDirectoryPath: String? = null
    private var _appId: String? = null
    private var _oaid: String? = null
    private var _floatX: Int? = null
    private var _floatY: Int? = null
    private var _acceptedPrivacy: Boolean? = null
    private var _players: Int? = null

    // Default lists
    private val DEFAULT_OCR_TEXTS = listOf(
        "出牌","不出","出再","捍示","出風","出陶","境示","埠示","標示","棉示","提示","出购","要不起","不要","田牌","要不"
    )

    // --- Init ---
    fun init(ctx: Context) {
        // A repeated call is a no-op. Because inited is set only on the last line, a call that
        // threw partway leaves it false, and the next call retries from the start.
        if (inited) return
        // The application context is used rather than the caller's, so the stored reference does
        // not keep an Activity alive.
        pref = PrefUtils(ctx.applicationContext)
        appCtx = ctx.applicationContext
        // The token defaults to an empty string rather than null, matching the non-null
        // _accessToken.
        _accessToken = pref.getString(KEY_ACCESS_TOKEN, "")
        _gameName = pref.getString(KEY_GAME_NAME, null)
        _watermarkText = pref.getString(KEY_WATERMARK_TEXT, null)
        _screenMode = pref.getString(KEY_SCREEN_MODE, null)
        _screenType = pref.getString(KEY_SCREEN_TYPE, null)
        _blackFrame = pref.getString(KEY_BLACK_FRAME, null)
        _hasAI = pref.getBoolean(KEY_HAS_AI, false)
        _showAI = pref.getBoolean(KEY_SHOW_AI, false)
        _hasAntiCheat = pref.getBoolean(KEY_HAS_ANTI_CHEAT, false)
        _showAntiCheat = pref.getBoolean(KEY_SHOW_ANTI_CHEAT, false)
        // 数值型字段以字符串存储，解析失败按未设置处理
        _aiModelId = runCatching { pref.getString(KEY_AI_MODEL_ID, null)?.toInt() }.getOrNull()
        _selectedAiModel = pref.getString(KEY_SELECTED_AI_MODEL, null)
        _maxCardCounts = pref.getString(KEY_MAX_CARD_COUNTS, null)
        _ocrTexts = pref.getString(KEY_OCR_TEXTS, null)
        _ocrBounds = pref.getString(KEY_OCR_BOUNDS, null)
        _historyFloats = pref.getString(KEY_HISTORY_FLOATS, null)
        _acceptedPrivacy = pref.getBoolean(KEY_ACCEPTED, false)
        // appId 使用真实包名
        val pkg = ctx.packageName
        // The package name is written to pref on every init, replacing whatever appId was stored
        // before, and becomes _appId.
        pref.putString(KEY_APP_ID, pkg); _appId = pkg
        _oaid = pref.getString(KEY_OAID, null)
        // Each numeric read is wrapped in runCatching: a missing key gives null via ?. and a
        // non-numeric string such as "abc" gives null rather than throwing.
        _floatX = runCatching { pref.getString(KEY_FLOAT_X, null)?.toInt() }.getOrNull()
        _floatY = runCatching { pref.getString(KEY_FLOAT_Y, null)?.toInt() }.getOrNull()
        _historyMode = runCatching { pref.getString(KEY_HISTORY_MODE, null)?.toInt() }.getOrNull()
        _players = runCatching { pref.getString(KEY_PLAYERS, null)?.toInt() }.getOrNull()
        _manualReset = runCatching { pref.getString(KEY_MANUAL_RESET, null)?.toInt() }.getOrNull()
        _modelPlatform = runCatching { pref.getString(KEY_MODEL_PLATFORM, null)?.toInt() }.getOrNull()
        _recognitionEfficiencyPreset = runCatching { pref.getString(KEY_RECOGNITION_EFFICIENCY_PRESET, null)?.toInt() }.getOrNull()
        _historyAutoWiden = runCatching { pref.getString(KEY_HISTORY_AUTO_WIDEN, null)?.toInt() }.getOrNull()
        _gameTips = pref.getString(KEY_GAME_TIPS, null)
        _themeMode = runCatching { pref.getString(KEY_THEME_MODE, null)?.toInt() }.getOrNull()
        _requireAnalysisAuth = pref.getBoolean(KEY_REQUIRE_ANALYSIS_AUTH, false)
        _localModelDirectoryPath = pref.getString(KEY_LOCAL_MODEL_DIRECTORY_PATH, null)

        // Any failure reading the package's meta-data leaves _isDebug false, so init can still
        // complete.
        try {
            val ai = ctx.packageManager.getApplicationInfo(
                ctx.packageName,
                android.content.pm.PackageManager.GET_META_DATA
            )
            // The meta-data value can be any type. Integer 1 becomes "1" and Boolean true becomes
            // "true", and both count as debug; " TRUE " also passes after trim. Integer 0 or a
            // missing key gives false.
            val v = ai.metaData?.get("IS_DEBUG")
            // 任意类型的 meta-data 均按文本 "1" / "true" 判断
            _isDebug = if (v != null) {
                v.toString().trim().let { it == "1" || it.equals("true", ignoreCase = true) }
            } else {
                false
            }
        } catch (e: Exception) {
            _isDebug = false
        }

        // Set last, so ensure() passes only after every load step above has run without throwing.
        inited = true
    }

    // 调用时机检查：未初始化直接 throw
    private fun ensure() {
        // Throws IllegalStateException, which is the failure seen when a setter or ensure-guarded
        // reader runs before init.
        if (!inited) throw IllegalStateException("SessionManager not initialized")
    }

    // 启动早期调用：吞掉所有异常，init 失败只记录警告。
    fun safeInit(ctx: Context) {
        if (inited) return
        // Any Throwable from init is logged and swallowed, so callers must not assume the object
        // is initialised afterwards. If it failed, later ensure() calls still throw.
        try { init(ctx) } catch (t: Throwable) {
            android.util.Log.w("SessionManager", "safeInit failed: ${t.message}")
        }
    }

    fun setAccessToken(token: String) {
        ensure()
        _accessToken = token
        pref.putString(KEY_ACCESS_TOKEN, token)
    }

    /**
     * Clearing stores an empty string rather than removing the key, so after restart accessToken()
     * also returns "".
     */
    @JvmStatic
    fun clearAccessToken() = setAccessToken("")

    // 入口参数：按类型读取 Map 中的各项并写入对应字段
    fun applyStartParams(map: Map<*, *>) {
        // Keys that are missing or hold an unexpected type are skipped and the current value
        // stays. screenType and blackFrame are accepted only as Int and stored as text, so
        // blackFrame 1 becomes "1", which blackFrameEnabled() checks for. "players" feeds both the
        // runtime value and the persisted one.
        ensure()
        (map["key"] as? String)?.let { setGameKeyRuntime(it) }
        (map["name"] as? String)?.let { setGameName(it) }
        (map["watermarkText"] as? String)?.let { setWatermarkText(it) }
        (map["screenMode"] as? String)?.let { setScreenMode(it) }
        (map["screenType"] as? Int)?.let { setScreenType(it.toString()) }
        (map["blackFrame"] as? Int)?.let { setBlackFrame(it.toString()) }
        (map["hasAI"] as? Boolean)?.let { setHasAI(it) }
        (map["showAI"] as? Boolean)?.let { setShowAI(it) }
        (map["hasAntiCheat"] as? Boolean)?.let { setHasAntiCheat(it) }
        (map["aimodel"] as? Int)?.let { setAiModel(it) }
        // aiModelId accepts several forms. Int 7 gives 7, Double 7.9 gives 7 by truncation, String
        // "12" gives 12, and String "x" is ignored.
        when (val value = map["aiModelId"]) {
            is Int -> setAiModelId(value)
            is Number -> setAiModelId(value.toInt())
            is String -> value.toIntOrNull()?.let { setAiModelId(it) }
        }
        (map["selectedAiModel"] as? String)?.let { setSelectedAiModel(it) }
        (map["cpuOrgpu"] as? Int)?.let { setCpuOrgpu(it) }
        (map["showHistory"] as? Boolean)?.let { setShowHistory(it) }
        (map["showAntiCheat"] as? Boolean)?.let { setShowAntiCheat(it) }
        (map["maxHandCardNum"] as? Int)?.let { setMaxHandCardNum(it) }
        (map["maxcardcounts"] as? String)?.let { setMaxCardCounts(it) }
        (map["modelPlatform"] as? Int)?.let { setModelPlatform(it) }
        // Same conversion as aiModelId. The setter then clamps the value, so String "9" becomes 1.
        when (val value = map["recognitionEfficiencyPreset"]) {
            is Int -> setRecognitionEfficiencyPreset(value)
            is Number -> setRecognitionEfficiencyPreset(value.toInt())
            is String -> value.toIntOrNull()?.let { setRecognitionEfficiencyPreset(it) }
        }
        (map["players"] as? Int)?.let { setPlayersRuntime(it) }
        (map["players"] as? Int)?.let { setPlayers(it) }
        (map["handCardNum"] as? Int)?.let { setHandCardNumRuntime(it) }
        (map["historyMode"] as? Int)?.let { setHistoryMode(it) }
        (map["manualReset"] as? Int)?.let { setManualReset(it) }
        (map["historyAutoWiden"] as? Int)?.let { setHistoryAutoWiden(it) }
        (map["themeMode"] as? Int)?.let { setThemeMode(it) }
        // Unlike most keys, an unrecognised string here still calls the setter. "yes" stores
        // false, "1" or "TRUE" stores true, and Number 0 stores false while 2 stores true.
        when (val value = map["requireAnalysisAuth"]) {
            is Boolean -> setRequireAnalysisAuth(value)
            is Number -> setRequireAnalysisAuth(value.toInt() != 0)
            is String -> setRequireAnalysisAuth(value == "1" || value.equals("true", ignoreCase = true))
        }
        (map["localModelDirectoryPath"] as? String)?.let { setLocalModelDirectoryPath(it) }
        // A list is stored as a JSON array string so that ocrTextsList() can parse it back. A
        // string is stored as given.
        when (val value = map["ocrTexts"]) {
            is String -> setOcrTexts(value)
            is List<*> -> runCatching {
                // If building the JSON throws, onFailure stores the list's toString() instead.
                val array = org.json.JSONArray()
                value.forEach { array.put(it) }
                setOcrTexts(array.toString())
            }.onFailure { setOcrTexts(value.toString()) }
        }
        // Each row becomes a nested JSON array, e.g. [[1,2],[3,4]] is stored as "[[1,2],[3,4]]".
        when (val value = map["ocrBounds"]) {
            is String -> setOcrBounds(value)
            is List<*> -> runCatching {
                val array = org.json.JSONArray()
                value.forEach { row ->
                    val rowArray = org.json.JSONArray()
                    // A row that is neither a List nor a JSONArray becomes an empty inner array.
                    // ocrBoundsList() later drops such empty rows.
                    when (row) {
                        is List<*> -> row.forEach { rowArray.put(it) }
                        is org.json.JSONArray -> for (i in 0 until row.length()) rowArray.put(row.opt(i))
                    }
                    array.put(rowArray)
                }
                setOcrBounds(array.toString())
            }.onFailure { setOcrBounds(value.toString()) }
        }
    }

    // 各字段 set：更新内存值并写入 pref
    fun setGameName(v: String?) { ensure(); _gameName = v; pref.putString(KEY_GAME_NAME, v) }
    /**
     * The string setters pass null straight to pref.putString, and the in-memory field becomes
     * null.
     */
    fun setWatermarkText(v: String?) { ensure(); _watermarkText = v; pref.putString(KEY_WATERMARK_TEXT, v) }
    fun setScreenMode(v: String?) { ensure(); _screenMode = v; pref.putString(KEY_SCREEN_MODE, v) }
    fun setScreenType(v: String?) { ensure(); _screenType = v; pref.putString(KEY_SCREEN_TYPE, v) }
    fun setBlackFrame(v: String?) { ensure(); _blackFrame = v; pref.putString(KEY_BLACK_FRAME, v) }
    fun setHasAI(v: Boolean) { ensure(); _hasAI = v; pref.putBoolean(KEY_HAS_AI, v) }
    fun setShowAI(v: Boolean) { ensure(); _showAI = v; pref.putBoolean(KEY_SHOW_AI, v) }
    fun setHasAntiCheat(v: Boolean) { ensure(); _hasAntiCheat = v; pref.putBoolean(KEY_HAS_ANTI_CHEAT, v) }
    /**
     * The integer setters store text via toString, the same form that init() parses with toInt.
     */
    fun setAiModel(v: Int) { ensure(); _aiModel = v; pref.putString(KEY_AI_MODEL, v.toString()) }
    fun setAiModelId(v: Int) { ensure(); _aiModelId = v; pref.putString(KEY_AI_MODEL_ID, v.toString()) }
    fun setSelectedAiModel(v: String?) { ensure(); _selectedAiModel = v; pref.putString(KEY_SELECTED_AI_MODEL, v) }
    fun setRequireAnalysisAuth(v: Boolean) { ensure(); _requireAnalysisAuth = v; pref.putBoolean(KEY_REQUIRE_ANALYSIS_AUTH, v) }
    fun setCpuOrgpu(v: Int) { ensure(); _cpuOrgpu = v; pref.putString(KEY_CPU_OR_GPU, v.toString()) }
    fun setShowHistory(v: Boolean) { ensure(); _showHistory = v; pref.putBoolean(KEY_SHOW_HISTORY, v) }
    fun setShowAntiCheat(v: Boolean) { ensure(); _showAntiCheat = v; pref.putBoolean(KEY_SHOW_ANTI_CHEAT, v) }
    fun setMaxHandCardNum(v: Int) { ensure(); _maxHandCardNum = v; pref.putString(KEY_MAX_HAND_CARD_NUM, v.toString()) }
    fun setMaxCardCounts(v: String?) { ensure(); _maxCardCounts = v; pref.putString(KEY_MAX_CARD_COUNTS, v) }
    fun setHistoryMode(v: Int) { ensure(); _historyMode = v; pref.putString(KEY_HISTORY_MODE, v.toString()) }
    fun setOcrTexts(v: String?) { ensure(); _ocrTexts = v; pref.putString(KEY_OCR_TEXTS, v) }
    fun setOcrBounds(v: String?) { ensure(); _ocrBounds = v; pref.putString(KEY_OCR_BOUNDS, v) }
    fun setHistoryFloats(v: String?) { ensure(); _historyFloats = v; pref.putString(KEY_HISTORY_FLOATS, v) }
    fun setGameTips(v: String?) { ensure(); _gameTips = v; pref.putString(KEY_GAME_TIPS, v) }
    fun setPlayers(v: Int) { ensure(); _players = v; pref.putString(KEY_PLAYERS, v.toString()) }
    fun setManualReset(value: Int) {
        ensure()
        // 仅接受 1/2/3，其余回落 2
        val v = if (value == 1 || value == 2 || value == 3) value else 2
        // Values outside 1..3 are stored as 2, e.g. 0 or 5 becomes 2. manualResetEnabled() treats
        // only 1 and 3 as on.
        _manualReset = v; pref.putString(KEY_MANUAL_RESET, v.toString())
    }
    fun setHistoryAutoWiden(value: Int) {
        ensure()
        // Only 1 and 2 are kept; anything else, such as 0 or 3, is stored as 1.
        val v = if (value == 1 || value == 2) value else 1
        _historyAutoWiden = v; pref.putString(KEY_HISTORY_AUTO_WIDEN, v.toString())
    }
    fun setModelPlatform(value: Int) {
        ensure()
        // 有效范围 1..7，其余回落 1
        val v = if (value in 1..7) value else 1
        _modelPlatform = v; pref.putString(KEY_MODEL_PLATFORM, v.toString())
    }

    fun setRecognitionEfficiencyPreset(value: Int) {
        ensure()
        // The allowed range is 1..5; 0 or 6 is stored as 1, the same default the readers use for
        // unset.
        val v = if (value in 1..5) value else 1
        _recognitionEfficiencyPreset = v; pref.putString(KEY_RECOGNITION_EFFICIENCY_PRESET, v.toString())
    }

    fun setLocalModelDirectoryPath(v: String?) {
        ensure()
        _localModelDirectoryPath = v
        pref.putString(KEY_LOCAL_MODEL_DIRECTORY_PATH, v)
    }

    // 主题偏好：保留 2/3，其余一律按 1 存储
    fun setThemeMode(v: Int) { ensure(); val tm = if (v == 2 || v == 3) v else 1; _themeMode = tm; pref.putString(KEY_THEME_MODE, tm.toString()) }

    /**
     * The OAID is persisted, but init does not generate it; it only reloads the last stored value.
     */
    fun setOaid(v: String?) { ensure(); _oaid = v; pref.putString(KEY_OAID, v) }
    /**
     * These runtime setters change memory only, with no pref write.
     */
    fun setPlayersRuntime(v: Int) { ensure(); _playersRuntime = v }
    fun setHandCardNumRuntime(v: Int) { ensure(); _handCardNumRuntime = v }
    fun setGameKeyRuntime(v: String) { ensure(); _gameKeyRuntime = v }

    /**
     * Blank keys are ignored, so no entry with the bare prefix as its key is ever written. The
     * cache is updated before the write, and a failing write is swallowed, so the cache can hold a
     * value that pref does not.
     */
    private fun saveHistoryFloatsJsonForGameInternal(gameKey: String, json: String) {
        ensure()
        if (gameKey.isBlank()) return
        _historyFloatsByGame[gameKey] = json
        runCatching { pref.putString("$KEY_HISTORY_FLOATS_GAME_PREFIX$gameKey", json) }
    }

    /**
     * A blank key returns before anything is built. Coordinates are saved as a JSON array of
     * arrays, e.g. [[1.5,2.5]] becomes "[[1.5,2.5]]".
     */
    fun saveHistoryFloatsForGame(gameKey: String, coords: List<List<Double>>) {
        ensure()
        if (gameKey.isBlank()) return
        runCatching {
            val array = org.json.JSONArray()
            coords.forEach { point ->
                val pointArray = org.json.JSONArray()
                point.forEach { pointArray.put(it) }
                array.put(pointArray)
            }
            saveHistoryFloatsJsonForGameInternal(gameKey, array.toString())
        }.onFailure {
            // If building the JSON throws, the list's toString() is saved instead.
            // historyFloatsListForGame would then fall back to an empty list if that text fails
            // JSON parsing.
            saveHistoryFloatsJsonForGameInternal(gameKey, coords.toString())
        }
    }

    /**
     * Returns null for a blank key, an absent entry or a failed pref read.
     */
    fun historyFloatsJsonForGame(gameKey: String): String? {
        ensure()
        if (gameKey.isBlank()) return null
        // The cache is checked first, then pref. Only non-empty results are cached, so an empty
        // stored string is returned but read from pref again each time.
        return _historyFloatsByGame[gameKey]
            ?: runCatching { pref.getString("$KEY_HISTORY_FLOATS_GAME_PREFIX$gameKey", null) }
                .getOrNull()
                ?.also { if (it.isNotEmpty()) _historyFloatsByGame[gameKey] = it }
    }

    /**
     * Rows that are not arrays are dropped, as are non-numeric entries and rows left empty. For
     * example [[1,"2",true],"x",[]] gives [[1.0,2.0]]. Malformed JSON gives an empty list.
     */
    fun historyFloatsListForGame(gameKey: String): List<List<Double>> {
        ensure()
        val json = historyFloatsJsonForGame(gameKey) ?: return emptyList()
        return runCatching {
            val array = org.json.JSONArray(json)
            (0 until array.length()).mapNotNull { index ->
                val row = array.opt(index) as? org.json.JSONArray ?: return@mapNotNull null
                val point = (0 until row.length()).mapNotNull { i ->
                    when (val value = row.opt(i)) {
                        is Number -> value.toDouble()
                        is String -> value.toDoubleOrNull()
                        else -> null
                    }
                }
                point.takeIf { it.isNotEmpty() }
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Memory is updated even if the pref write fails, so the current session uses the new position
     * either way.
     */
    fun setFloatWindowPosition(x: Int, y: Int) {
        ensure(); _floatX = x; _floatY = y
        // Defensive: a bad write must never propagate and crash the caller.
        runCatching { pref.putString(KEY_FLOAT_X, x.toString()); pref.putString(KEY_FLOAT_Y, y.toString()) }
    }
    /**
     * Defaults are applied when either coordinate is missing, and both are overwritten. For
     * example, X=100 with Y unset becomes (defX, defY).
     */
    fun ensureFloatWindowPositionInit(defX: Int, defY: Int) {
        ensure()
        if (_floatX == null || _floatY == null) {
            _floatX = defX; _floatY = defY
            runCatching { pref.putString(KEY_FLOAT_X, defX.toString()); pref.putString(KEY_FLOAT_Y, defY.toString()) }
        }
    }

    // 隐私同意：同步写入 PrefUtils
    fun setAccepted(v: Boolean) {
        // The in-memory flag changes even when the write throws, because the write is wrapped in
        // runCatching.
        ensure(); _acceptedPrivacy = v
        runCatching { pref.putBooleanSync(KEY_ACCEPTED, v) }
    }

    // 诊断：读取当前持久化的同意标记
    @JvmStatic
    fun dumpAcceptedState() {
        try {
            // The stored value is read but neither returned nor logged. The isInitialized guard
            // skips the read before init, and a read error is only logged as a warning.
            if (::pref.isInitialized) pref.getBoolean(KEY_ACCEPTED, false)
        } catch (t: Throwable) {
            android.util.Log.w("SessionManager", "dumpAcceptedState failed: ${t.message}")
        }
    }

    // Accessors
    fun accessToken(): String { ensure(); return _accessToken }
    /**
     * Unlike accessToken(), these plain readers do not call ensure(), so before init they return
     * null instead of throwing.
     */
    fun gameName(): String? = _gameName
    fun watermarkText(): String? = _watermarkText
    fun screenMode(): String? = _screenMode
    fun screenType(): String? = _screenType
    fun blackFrame(): String? = _blackFrame
    fun hasAI(): Boolean? = _hasAI
    fun showAI(): Boolean? = _showAI
    fun hasAntiCheat(): Boolean? = _hasAntiCheat
    fun aiModel(): Int? = _aiModel
    fun aiModelId(): Int? = _aiModelId
    fun selectedAiModel(): String? = _selectedAiModel
    fun cpuOrgpu(): Int? = _cpuOrgpu
    fun showHistory(): Boolean? = _showHistory
    fun showAntiCheat(): Boolean? = _showAntiCheat
    /**
     * True only when the meta-data check in init matched; unset and false both give false.
     */
    val isDebug: Boolean
        get() = _isDebug == true
    fun maxHandCardNum(): Int? = _maxHandCardNum
    fun maxCardCounts(): String? = _maxCardCounts
    fun ocrTexts(): String? = _ocrTexts
    fun ocrBounds(): String? = _ocrBounds
    fun historyFloats(): String? = _historyFloats
    fun gameTips(): String? = _gameTips
    fun playersRuntime(): Int? = _playersRuntime
    /**
     * Null, meaning not loaded, is treated as not accepted.
     */
    fun accepted(): Boolean = _acceptedPrivacy == true
    fun historyMode(): Int? = _historyMode
    /**
     * Calls ensure(), so it throws before init. After init, _appId already holds the package name.
     */
    fun applicationId(): String { ensure(); return _appId ?: appCtx?.packageName ?: "" }
    fun oaid(): String? = _oaid
    fun floatWindowX(): Int? = _floatX
    fun floatWindowY(): Int? = _floatY
    fun players(): Int? = _players
    fun manualReset(): Int? = _manualReset
    /**
     * Returns 1 when unset; setModelPlatform only ever stores values in 1..7.
     */
    fun modelPlatform(): Int = _modelPlatform ?: 1
    fun recognitionEfficiencyPreset(): Int = _recognitionEfficiencyPreset ?: 1
    fun historyAutoWiden(): Int? = _historyAutoWiden
    fun requireAnalysisAuth(): Boolean = _requireAnalysisAuth == true
    /** 本地模型目录选择结果。 */
    fun localModelDirectoryPath(): String? = _localModelDirectoryPath

    /**
     * 供 Java 调用端使用的非 null 读取方：统一包一层 `_field ?: default`，
     * 不改字段定义、不动 null 语义。
     */
    @JvmStatic fun floatWindowXSafe(): Int = _floatX ?: 0
    /**
     * Both coordinates fall back to 0 when unset. Use ensureFloatWindowPositionInit first if 0 is
     * not a usable position.
     */
    @JvmStatic fun floatWindowYSafe(): Int = _floatY ?: 0
    @JvmStatic fun ensureFloatWindowPositionInitSafe(defX: Int, defY: Int) = ensureFloatWindowPositionInit(defX, defY)
    @JvmStatic fun maxCardCountsSafe(): String = _maxCardCounts ?: ""
    @JvmStatic fun ocrTextsSafe(): String = _ocrTexts ?: ""
    @JvmStatic fun acceptedSafe(): Boolean = _acceptedPrivacy == true
    @JvmStatic fun playersSafe(): Int = _players ?: 0
    @JvmStatic fun handCardNumRuntimeSafe(): Int = _handCardNumRuntime ?: 0
    /** 手动复位模式，默认 2 */
    @JvmStatic fun manualResetSafe(): Int = _manualReset ?: 2
    /** 模型平台，默认 1 */
    @JvmStatic fun modelPlatformSafe(): Int = _modelPlatform ?: 1
    /** 识别效率档位，默认 1 */
    @JvmStatic fun recognitionEfficiencyPresetSafe(): Int = _recognitionEfficiencyPreset ?: 1
    /** 历史记录自动变宽设置，默认 1 */
    @JvmStatic fun historyAutoWidenSafe(): Int = _historyAutoWiden ?: 1
    /** 本地模型目录，未设置时为空串 */
    @JvmStatic fun localModelDirectoryPathSafe(): String = _localModelDirectoryPath ?: ""
    /** 手动复位开关：1 或 3 才启用 */
    @JvmStatic fun manualResetEnabled(): Boolean = (_manualReset ?: 2).let { it == 1 || it == 3 }

    /** OCR 词表：解析为列表；缺省/解析失败回落默认词表 */
    fun ocrTextsList(): List<String> {
        // Parses the stored JSON array and converts each element with toString. An empty array,
        // malformed text or an unset value gives DEFAULT_OCR_TEXTS. For example "[]" or "oops"
        // yields the default list.
        ensure()
        val s = _ocrTexts
        if (!s.isNullOrEmpty()) {
            runCatching {
                val arr = org.json.JSONArray(s)
                val out = mutableListOf<String>()
                for (i in 0 until arr.length()) arr.opt(i)?.let { out.add(it.toString()) }
                // The return inside runCatching exits ocrTextsList itself. Only a parse error or
                // an empty result falls through to the default.
                if (out.isNotEmpty()) return out
            }
        }
        return DEFAULT_OCR_TEXTS
    }
    @JvmStatic fun ocrTextsListSafe(): List<String> = ocrTextsList()

    /** OCR bounds 坐标：二维 [x,y,...]；缺省/解析失败返回空列表 */
    fun ocrBoundsList(): List<List<Double>> {
        // Same structure as ocrBoundsList's stored form: an outer array of numeric rows. An unset
        // value or an outer parse failure gives an empty list rather than an exception.
        ensure()
        val s = _ocrBounds
        if (!s.isNullOrEmpty()) {
            runCatching {
                val outer = org.json.JSONArray(s)
                val result = mutableListOf<List<Double>>()
                for (i in 0 until outer.length()) {
                    // Elements of the outer array that are not arrays are skipped. For example
                    // [[10,"20","x"],5] gives [[10.0,20.0]].
                    val inner = outer.opt(i) as? org.json.JSONArray ?: continue
                    val vec = mutableListOf<Double>()
                    for (j in 0 until inner.length()) {
                        // 跳过单个非数值元素
                        runCatching { inner.opt(j)?.let { vec.add((it as? Number)?.toDouble() ?: (it as? String)?.toDoubleOrNull() ?: return@runCatching) } }
                    }
                    // A row whose elements were all skipped is left out, so the result never
                    // contains an empty list.
                    if (vec.isNotEmpty()) result.add(vec)
                }
                // This return exits the method with the parsed rows. If JSONArray(s) throws,
                // runCatching absorbs it and the empty list below is returned.
                return result
            }
        }
        return emptyList()
    }
    @JvmStatic fun ocrBoundsListSafe(): List<List<Double>> = ocrBoundsList()

    /** historyFloats 坐标：解析口径同 ocrBoundsList(二维 [x,y,...]) */
    fun historyFloatsList(): List<List<Double>> {
        // Reads the single global _historyFloats, not the per-game entries kept by
        // saveHistoryFloatsForGame.
        ensure()
        val s = _historyFloats
        if (!s.isNullOrEmpty()) {
            runCatching {
                val outer = org.json.JSONArray(s)
                val result = mutableListOf<List<Double>>()
                for (i in 0 until outer.length()) {
                    val inner = outer.opt(i) as? org.json.JSONArray ?: continue
                    val vec = mutableListOf<Double>()
                    for (j in 0 until inner.length()) {
                        // return@runCatching skips one element that is neither a Number nor a
                        // numeric String, without dropping the rest of its row.
                        runCatching { inner.opt(j)?.let { vec.add((it as? Number)?.toDouble() ?: (it as? String)?.toDoubleOrNull() ?: return@runCatching) } }
                    }
                    if (vec.isNotEmpty()) result.add(vec)
                }
                return result
            }
        }
        return emptyList()
    }
    @JvmStatic fun historyFloatsListSafe(): List<List<Double>> = historyFloatsList()

    /**
     * The string *Safe readers map null to an empty string, so Java callers cannot tell an unset
     * value from one set to "".
     */
    @JvmStatic fun gameTipsSafe(): String = _gameTips ?: ""
    @JvmStatic fun gameNameSafe(): String = _gameName ?: ""
    @JvmStatic fun watermarkTextSafe(): String = _watermarkText ?: ""
    @JvmStatic fun screenModeSafe(): String = _screenMode ?: ""
    @JvmStatic fun hasAIEnabled(): Boolean = _hasAI == true
    @JvmStatic fun showAIEnabled(): Boolean = _showAI == true
    /**
     * Visible only when both flags are true. showAI alone, without hasAI, stays hidden.
     */
    @JvmStatic fun showAIVisible(): Boolean = _hasAI == true && _showAI == true
    @JvmStatic fun hasAntiCheatEnabled(): Boolean = _hasAntiCheat == true
    /**
     * Visibility has the same two-flag rule as showAIVisible.
     */
    @JvmStatic fun showAntiCheatVisible(): Boolean = _hasAntiCheat == true && _showAntiCheat == true
    @JvmStatic fun aiModelIdSafe(): Int = _aiModelId ?: 0
    @JvmStatic fun selectedAiModelSafe(): String = _selectedAiModel ?: ""
    /**
     * Only the exact text "1" enables it, e.g. what applyStartParams stores for Int 1. "true" or
     * "01" does not.
     */
    @JvmStatic fun blackFrameEnabled(): Boolean = _blackFrame == "1"
    @JvmStatic fun showHistoryEnabled(): Boolean = _showHistory == true
    @JvmStatic fun showAntiCheatEnabled(): Boolean = _showAntiCheat == true
    /** 历史记录模式，默认 1 */
    @JvmStatic fun historyModeSafe(): Int = _historyMode ?: 1
    /** 是否要求分析验证，默认 false */
    @JvmStatic fun requireAnalysisAuthSafe(): Boolean = _requireAnalysisAuth == true
    /**
     * Unlike the other *Safe helpers, this one throws before init, because applicationId() calls
     * ensure().
     */
    @JvmStatic fun applicationIdSafe(): String = applicationId()
    @JvmStatic fun oaidSafe(): String = _oaid ?: ""
    @JvmStatic fun playersRuntimeSafe(): Int = _playersRuntime ?: 0
    /**
     * Empty until applyStartParams supplies "key"; it is never read from pref.
     */
    @JvmStatic fun gameKeyRuntimeSafe(): String = _gameKeyRuntime ?: ""
    /**
     * A blank gameKey gives an empty list here, and the matching save helper ignores it.
     */
    @JvmStatic fun historyFloatsListForGameSafe(gameKey: String): List<List<Double>> = historyFloatsListForGame(gameKey)
    @JvmStatic fun saveHistoryFloatsForGameSafe(gameKey: String, coords: List<List<Double>>) = saveHistoryFloatsForGame(gameKey, coords)
    /** 主题偏好，默认 1 */
    @JvmStatic fun themeModeSafe(): Int = _themeMode ?: 1
    /** 当前主题是否为深色：2 或 3 视为深色 */
    @JvmStatic fun isDarkThemeEnabled(): Boolean { val tm = _themeMode ?: 1; return tm == 2 || tm == 3 }
}

/*
 * Keeps the current screen-capture phase, with the reason, source and time of its last change, in
 * static fields guarded by one lock. Writers call update; readers use canRequestPermission to
 * decide on a new permission request, and currentPhaseName or snapshot to get text for telemetry.
 */
package com.example.qnjisuanqi;

/**
 * 保存录屏链路当前阶段，供申请决策与埋点快照复用。
 *
 * 输入：调用方在关键时点通过 update 上报阶段信息。
 * 输出：提供当前阶段判断与埋点快照数据。
 * 注意：这里只保存轻量状态，不负责策略决策，也不负责生命周期清理。
 */
public final class ScreenCaptureLifecycleStore {
    /** 共享录屏生命周期阶段。 */
    public enum Phase {
        /** 初始化态。 */
        IDLE,
        /** 权限申请中。 */
        REQUESTING_PERMISSION,
        /** 录屏服务启动中。 */
        STARTING_SERVICE,
        /** 已在采集。 */
        CAPTURING,
        /** 采集中断。 */
        INTERRUPTED,
        /** 已停止。 */
        STOPPED
    }

    private static final Object LOCK = new Object();
    /**
     * Starting values remain until the first update, so snapshot first reads
     * phase=IDLE,reason=init,source=bootstrap,updatedAtMs=0.
     */
    private static Phase currentPhase = Phase.IDLE;
    private static String lastReason = "init";
    private static String lastSource = "bootstrap";
    /**
     * Wall-clock ms of the last accepted update; 0 means none has happened.
     */
    private static long updatedAtMs = 0L;

    private ScreenCaptureLifecycleStore() {
    }

    /**
     * 更新当前录屏生命周期阶段。
     *
     * 输入：`phase` 目标阶段，`reason` 变更原因，`source` 变更来源。
     * 输出：把最新阶段写入进程内状态；phase 为 null 时忽略。
     * 注意：读写均加锁，避免并发覆盖。
     */
    public static void update(Phase phase, String reason, String source) {
        // A null phase leaves every field, including reason, source and time, unchanged.
        if (phase == null) {
            return;
        }
        synchronized (LOCK) {
            // All four fields change together under the lock, and readers take the same lock, so a
            // snapshot cannot mix parts of two updates.
            currentPhase = phase;
            lastReason = reason == null ? "" : reason;
            lastSource = source == null ? "" : source;
            updatedAtMs = System.currentTimeMillis();
        }
    }

    /**
     * 当前是否允许发起一次新的录屏权限申请。
     *
     * 输入：读取现有阶段即可，不需要额外参数。
     * 输出：当阶段处于 IDLE / STOPPED / INTERRUPTED 时返回 true。
     * 注意：REQUESTING_PERMISSION / STARTING_SERVICE / CAPTURING 三种阶段一律拒绝。
     */
    public static boolean canRequestPermission() {
        synchronized (LOCK) {
            // update accepts any phase from any phase with no transition check, so this reflects
            // only the last written phase.
            return currentPhase == Phase.IDLE
                    || currentPhase == Phase.STOPPED
                    || currentPhase == Phase.INTERRUPTED;
        }
    }

    /**
     * 返回当前阶段名。
     *
     * 输入：读取当前阶段。
     * 输出：返回阶段枚举名字符串；若未被覆盖则为 IDLE。
     */
    public static String currentPhaseName() {
        synchronized (LOCK) {
            return currentPhase.name();
        }
    }

    /**
     * 返回录屏生命周期快照文本。
     *
     * 输入：无；直接读取当前阶段、最后一次切换原因、来源与时间。
     * 输出：返回适合直接写入埋点参数的单行字符串。
     */
    public static String snapshot() {
        synchronized (LOCK) {
            return "phase=" + currentPhase.name()
                    + ",reason=" + (lastReason == null ? "" : lastReason)
                    + ",source=" + (lastSource == null ? "" : lastSource)
                    + ",updatedAtMs=" + updatedAtMs;
        }
    }
}

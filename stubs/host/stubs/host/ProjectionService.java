package stubs.host;

import android.app.ActivityOptions;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.os.RemoteException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the system's media projection service: the IMediaProjection binder the consent
 * screen puts into its result, so that the framework's MediaProjectionManager.getMediaProjection
 * returns a real MediaProjection. Capture runs from start() until stop(); stop() tells the
 * registered callbacks, as the system does.
 */
public final class ProjectionService extends IMediaProjection.Stub {
    private static volatile ProjectionService capturing;

    private final List<IMediaProjectionCallback> callbacks = new CopyOnWriteArrayList<>();
    private volatile boolean started;
    private volatile boolean stopped;

    /** Whether a granted projection is capturing now. */
    static boolean isCapturing() {
        ProjectionService p = capturing;
        return p != null && p.started && !p.stopped;
    }

    @Override
    public void start(IMediaProjectionCallback callback) {
        if (stopped) throw new IllegalStateException("MediaProjection already stopped");
        callbacks.add(callback);
        started = true;
        capturing = this;
    }

    @Override
    public void stop() throws RemoteException {
        if (stopped) return;
        stopped = true;
        for (IMediaProjectionCallback callback : callbacks) callback.onStop();
    }

    @Override
    public boolean canProjectAudio() {
        return false;
    }

    @Override
    public boolean canProjectVideo() {
        return true;
    }

    @Override
    public boolean canProjectSecureVideo() {
        return false;
    }

    @Override
    public int applyVirtualDisplayFlags(int flags) {
        return flags;
    }

    @Override
    public void registerCallback(IMediaProjectionCallback callback) {
        callbacks.add(callback);
    }

    @Override
    public void unregisterCallback(IMediaProjectionCallback callback) {
        callbacks.remove(callback);
    }

    @Override
    public ActivityOptions.LaunchCookie getLaunchCookie() {
        // setLaunchCookie drops its cookie, so this always returns null, and getTaskId stays -1
        // whatever setTaskId was given; the system's projection stores both values and returns
        // them.
        return null;
    }

    @Override
    public int getTaskId() {
        return -1;
    }

    @Override
    public void setLaunchCookie(ActivityOptions.LaunchCookie cookie) {
    }

    @Override
    public void setTaskId(int taskId) {
    }

    @Override
    public boolean isValid() {
        return !stopped;
    }

    @Override
    public void notifyVirtualDisplayCreated(int displayId) {
    }
}

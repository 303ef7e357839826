/*
 * Stand-in for the parts of the OS that Robolectric leaves to its caller: it creates and starts the
 * service that the agent starts, binds it for the agent's activities, opens the activities that the
 * agent starts, destroys what stops or finishes, and runs the agent's threads and messages until
 * nothing is pending.
 */
package com.samsung.knox.appsupdateagent.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.samsung.knox.appsupdateagent.service.KnoxAppsUpdateService;
import com.samsung.knox.appsupdateagent.utils.Utils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Os {
    public final Application app = RuntimeEnvironment.getApplication();
    public final Device device = new Device(app);
    public final UpdateServer server;
    private final List<ActivityController<? extends Activity>> mActivities = new ArrayList<>();
    private final Set<Thread> mOtherThreads = new HashSet<>(Thread.getAllStackTraces().keySet());
    private final List<Thread> mTasks = Collections.synchronizedList(new ArrayList<>());
    private ServiceController<KnoxAppsUpdateService> mService;
    private int mStartId = 0;

    public Os() throws Exception {
        server = UpdateServer.get();
        server.reset();
        /* AsyncTasks run where they are executed, so that each step has ended when settle() returns */
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Utils.setUiHandler(null);
        Utils.setDownloadHandler(null);
    }

    /* from now on AsyncTasks run on threads of their own, which settle() leaves running */
    public void runTasksInBackground() {
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            Thread thread = new Thread(task, "AsyncTask");
            mTasks.add(thread);
            thread.start();
        });
    }

    /* waits for the AsyncTasks started so far and those that they start, then settles */
    public void awaitTasks() throws InterruptedException {
        while (!mTasks.isEmpty()) {
            mTasks.remove(0).join(60000);
        }
        settle();
    }

    public KnoxAppsUpdateService service() {
        return (mService == null) ? null : mService.get();
    }

    /* the open activity of the class, or null */
    public <T extends Activity> T activity(Class<T> type) {
        for (ActivityController<? extends Activity> controller : mActivities)
            if (type.isInstance(controller.get()))
                return type.cast(controller.get());
        return null;
    }

    /* sends the broadcast and runs what follows */
    public void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        settle();
    }

    /* opens the activity as the launcher or a notification would, and runs what follows */
    public void open(Intent intent) {
        launch(intent);
        settle();
    }

    public void settle() {
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = joinAgentThreads();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                startService(intent);
                busy = true;
            }
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                launch(intent);
                busy = true;
            }
            if (shadowOf(app).getNextStoppedService() != null
                    || (mService != null && shadowOf(mService.get()).isStoppedBySelf())) {
                stopService();
                busy = true;
            }
            for (ActivityController<? extends Activity> controller : new ArrayList<>(mActivities)) {
                if (controller.get().isFinishing()) {
                    controller.pause().stop().destroy();
                    mActivities.remove(controller);
                    busy = true;
                }
            }
        }
    }

    /* closes every activity and stops the service */
    public void shutDown() {
        for (ActivityController<? extends Activity> controller : mActivities)
            controller.get().finish();
        stopService();
        settle();
    }

    private void startService(Intent intent) {
        if (mService == null) {
            mService = Robolectric.buildService(KnoxAppsUpdateService.class, intent).create();
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, KnoxAppsUpdateService.class), mService.get().onBind(intent));
        }
        mService.withIntent(intent).startCommand(0, ++mStartId);
    }

    private void stopService() {
        if (mService != null) {
            ServiceController<KnoxAppsUpdateService> service = mService;
            mService = null;
            // Destroyed even while bound, unlike Android, which destroys a stopped service only
            // after its clients unbind.
            service.destroy();
        }
    }

    private void launch(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            for (ActivityController<? extends Activity> controller : mActivities) {
                // An open activity of the same class always takes the intent; Android creates
                // another instance unless the launch mode or flags say otherwise.
                if (type.isInstance(controller.get())) {
                    controller.newIntent(intent);
                    return;
                }
            }
            mActivities.add(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /* waits for the threads that the agent started itself */
    private boolean joinAgentThreads() {
        boolean joined = false;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Unlike Android, each new thread named "Thread-" is waited for, up to a minute.
            if (!mOtherThreads.contains(thread) && thread.getName().startsWith("Thread-")) {
                try {
                    thread.join(60000);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                mOtherThreads.add(thread);
                joined = true;
            }
        }
        return joined;
    }
}

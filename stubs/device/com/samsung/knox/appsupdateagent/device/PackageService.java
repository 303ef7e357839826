/*
 * Stand-in for the device's package manager service (the "package" binder): a per-user table of
 * installed packages, package removal and installer sessions that install the written APK.
 */
package com.samsung.knox.appsupdateagent.device;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.IPackageInstaller;
import android.content.pm.IPackageInstallerSession;
import android.content.pm.IPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds a per-user table of package versions and serves it through proxies of the package binder;
 * a session's commit parses the written APK into that table and into installs.
 */
public class PackageService {
    private final Context mContext;
    private final Map<String, Integer> mVersions = new HashMap<>();
    private final Map<String, Set<Integer>> mUsers = new HashMap<>();
    private final Set<String> mFailingInstalls = new HashSet<>();
    private final Map<Integer, Session> mSessions = new HashMap<>();
    /* each committed install, as package:version@user */
    public final List<String> installs = Collections.synchronizedList(new ArrayList<>());

    private record Session(File apk, int userId) {
    }

    PackageService(Context context) {
        mContext = context;
    }

    public synchronized void install(String pkg, int versionCode, int... userIds) {
        mVersions.put(pkg, versionCode);
        Set<Integer> users = mUsers.computeIfAbsent(pkg, k -> new HashSet<>());
        for (int userId : userIds)
            users.add(userId);
    }

    /* installs of this package will fail from now on */
    public synchronized void failInstallsOf(String pkg) {
        mFailingInstalls.add(pkg);
    }

    public synchronized Integer versionOf(String pkg) {
        return mVersions.get(pkg);
    }

    public synchronized Set<Integer> usersOf(String pkg) {
        return mUsers.containsKey(pkg) ? new HashSet<>(mUsers.get(pkg)) : new HashSet<>();
    }

    /**
     * Sets only the name, the version and the installed flag, unlike the device, which fills many
     * more fields.
     */
    synchronized PackageInfo getPackageInfo(String pkg, long flags, int userId) {
        Set<Integer> users = usersOf(pkg);
        boolean installed = users.contains(userId);
        if (users.isEmpty()
                || (!installed && (flags & PackageManager.MATCH_UNINSTALLED_PACKAGES) == 0))
            return null;
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = mVersions.get(pkg);
        info.versionName = Integer.toString(info.versionCode);
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.flags = installed ? ApplicationInfo.FLAG_INSTALLED : 0;
        return info;
    }

    synchronized int delete(String pkg, int userId, int flags) {
        if (usersOf(pkg).isEmpty())
            return PackageManager.DELETE_FAILED_INTERNAL_ERROR;
        if ((flags & PackageManager.DELETE_ALL_USERS) != 0)
            mUsers.remove(pkg);
        else
            mUsers.get(pkg).remove(userId);
        return PackageManager.DELETE_SUCCEEDED;
    }

    /**
     * No signer or downgrade check is made, unlike the device, which rejects both.
     */
    synchronized int commit(File apk, int userId) {
        PackageInfo archive = mContext.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
        if (archive == null || mFailingInstalls.contains(archive.packageName))
            return PackageManager.INSTALL_FAILED_INTERNAL_ERROR;
        install(archive.packageName, archive.versionCode, userId);
        installs.add(archive.packageName + ":" + archive.versionCode + "@" + userId);
        return PackageManager.INSTALL_SUCCEEDED;
    }

    IPackageManager asInterface() {
        return proxy(IPackageManager.class, (name, args) -> {
            switch (name) {
                case "getPackageInfo":
                    return getPackageInfo((String) args[0], (Long) args[1], (Integer) args[2]);
                case "deletePackageAsUser":
                    ((IPackageDeleteObserver) args[2]).packageDeleted((String) args[0],
                            delete((String) args[0], (Integer) args[3], (Integer) args[4]));
                    return null;
                case "getPackageInstaller":
                    return installer();
                // Other methods answer null, so any with a primitive return type throws
                // NullPointerException.
                default:
                    return null;
            }
        });
    }

    private IPackageInstaller installer() {
        return proxy(IPackageInstaller.class, (name, args) -> {
            switch (name) {
                case "createSession":
                    synchronized (this) {
                        int id = mSessions.size() + 1;
                        mSessions.put(id, new Session(File.createTempFile("session", ".apk"), (Integer) args[3]));
                        return id;
                    }
                case "openSession":
                    return session((Integer) args[0]);
                default:
                    return null;
            }
        });
    }

    private IPackageInstallerSession session(int sessionId) {
        Session session;
        synchronized (this) {
            session = mSessions.get(sessionId);
        }
        return proxy(IPackageInstallerSession.class, (name, args) -> {
            switch (name) {
                case "openWrite":
                    return ParcelFileDescriptor.open(session.apk(), ParcelFileDescriptor.MODE_WRITE_ONLY
                            | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
                case "commit":
                    // Only the legacy status is sent, before commit returns, unlike the device,
                    // which also sends EXTRA_STATUS later.
                    Intent result = new Intent().putExtra(PackageInstaller.EXTRA_LEGACY_STATUS, commit(session.apk(), session.userId()));
                    ((IntentSender) args[0]).getTarget().send(0, result, null, null, null, null, null);
                    return null;
                default:
                    return null;
            }
        });
    }

    interface Call {
        Object answer(String method, Object[] args) throws Exception;
    }

    static <T> T proxy(Class<T> type, Call call) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (p, method, args) -> method.getDeclaringClass() == Object.class
                        ? method.invoke(call, args) : call.answer(method.getName(), args)));
    }
}

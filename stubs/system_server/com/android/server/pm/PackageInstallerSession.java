// Stand-in for a class of the phone's system_server (compiled apart, loaded child-first by the
// module start): the members the module looks up, with plain bodies.
package com.android.server.pm;

import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Bundle;
import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public final class PackageInstallerSession {
    final int sessionId;
    final PackageInstaller.SessionParams params;
    final AtomicBoolean mCommitted = new AtomicBoolean();
    File mResolvedBaseFile;
    private final String mPackageName;
    /** The return code the session finished with, or null while it runs. */
    public Integer finishedWith;
    public boolean commitRequested;

    public PackageInstallerSession(int sessionId, String packageName, PackageInstaller.SessionParams params, File baseFile) {
        this.sessionId = sessionId;
        this.params = params;
        mPackageName = packageName;
        mResolvedBaseFile = baseFile;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public boolean isApexSession() {
        return (params.installFlags & PackageManager.INSTALL_APEX) != 0;
    }

    public boolean isStaged() {
        return params.isStaged;
    }

    public void commit(IntentSender statusReceiver, boolean forTransfer) {
        commitRequested = true;
    }

    boolean streamValidateAndCommit() {
        return mCommitted.compareAndSet(false, true);
    }

    void dispatchSessionFinished(int returnCode, String message, Bundle extras) {
        finishedWith = returnCode;
    }
}

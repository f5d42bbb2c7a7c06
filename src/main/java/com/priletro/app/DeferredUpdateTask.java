/*
 * Packages a deferred call as a Runnable. One constructor captures an AppUpdater check result and
 * the other a NativeCalls pending offer. When run, the task forwards the stored name, flag and
 * JSON to the matching static handler. The constructor used fixes mode, and mode decides how
 * target is cast.
 */
package com.priletro.app;

import org.json.JSONObject;

public final class DeferredUpdateTask implements Runnable {
    /**
     * Only the constructors set this: 0 for the AppUpdater form and 1 for the NativeCalls form.
     */
    public final int mode;
    public final Object target;
    public final String name;
    public final boolean flag;
    public final JSONObject json;

    public DeferredUpdateTask(AppUpdater target, String name, boolean flag, JSONObject json) {
        this.mode = 0;
        this.target = target;
        this.name = name;
        this.flag = flag;
        this.json = json;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                AppUpdater target = (AppUpdater) this.target;
                boolean z = this.flag;
                JSONObject jSONObject = this.json;
                AppUpdater.handleCheckResult(target, this.name, z, jSONObject);
                break;
            default:
                NativeCalls target2 = (NativeCalls) this.target;
                String str = this.name;
                boolean z2 = this.flag;
                // This handler takes the JSON before the name, unlike the AppUpdater path.
                NativeCalls.handlePendingOffer(target2, this.json, str, z2);
                break;
        }
    }

    public DeferredUpdateTask(NativeCalls target, JSONObject json, String name, boolean flag) {
        this.mode = 1;
        this.target = target;
        this.json = json;
        this.name = name;
        this.flag = flag;
    }
}

/*
 * Carries the tunnel config and profile id for a renderer call marked with Tauri's @InvokeArg. The
 * public fields can be filled directly, while each getter throws rather than return a field still
 * null.
 */
package xyz.galverex.veyl.tunnel;

import app.tauri.annotation.InvokeArg;

import kotlin.jvm.internal.Intrinsics;

/** Tunnel config and profile id passed in from the renderer. */
@InvokeArg
public final class TunnelStageArgs {
    public String config;
    public String profileId;

    /**
     * An unset config goes to Intrinsics, and the throw null after it raises a
     * NullPointerException should that helper return, so this getter never yields null.
     */
    public final String getConfig() {
        String value = config;
        if (value == null) {
            Intrinsics.throwUninitializedPropertyAccessException("config");
            throw null;
        }
        return value;
    }

    public final void setConfig(String value) {
        config = value;
    }

    public final String getProfileId() {
        String value = profileId;
        if (value == null) {
            Intrinsics.throwUninitializedPropertyAccessException("profileId");
            throw null;
        }
        return value;
    }

    public final void setProfileId(String value) {
        profileId = value;
    }
}

/*
 * Carries the arguments for starting the tunnel: the config text, the profile id, and two Tauri
 * Channels for speed and status messages. Fields are public and settable; each getter throws when
 * its field is still null instead of returning null, so callers must populate all four before
 * reading them.
 */
package xyz.galverex.veyl.tunnel;

import app.tauri.annotation.InvokeArg;
import app.tauri.plugin.Channel;

import kotlin.jvm.internal.Intrinsics;

/** Arguments for starting the tunnel (renderer → plugin). */
@InvokeArg
public final class TunnelStartArgs {
    public String config;
    public String profileId;
    /**
     * Neither channel is read or written to in this class; each is only handed back through its
     * getter.
     */
    public Channel speedChannel;
    public Channel statusChannel;

    /**
     * Reading a null field goes to Intrinsics; if that call returns, throw null raises a
     * NullPointerException, so no getter here returns null.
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

    public final Channel getSpeedChannel() {
        Channel value = speedChannel;
        if (value == null) {
            Intrinsics.throwUninitializedPropertyAccessException("speedChannel");
            throw null;
        }
        return value;
    }

    public final void setSpeedChannel(Channel value) {
        speedChannel = value;
    }

    /**
     * Same null rule as getSpeedChannel, applied to the status channel.
     */
    public final Channel getStatusChannel() {
        Channel value = statusChannel;
        if (value == null) {
            Intrinsics.throwUninitializedPropertyAccessException("statusChannel");
            throw null;
        }
        return value;
    }

    public final void setStatusChannel(Channel value) {
        statusChannel = value;
    }
}

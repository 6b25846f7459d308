package com.obvovel.adsystem;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import org.json.JSONObject;

/**
 * A part of the ad system that the Communicator refreshes. A subclass calls PostInit at the end of its
 * constructor and Release when it is done; the hooks run on the Communicator's threads.
 */
@Keep
public class Module
{
    @NonNull private final Communicator communicator;
    @NonNull private final String name;

    protected Module(@NonNull Communicator communicator, @NonNull String name) {
        this.communicator = communicator;
        this.name = name;
    }

    @NonNull
    public String GetName() { return name; }

    @NonNull
    protected Communicator Communicator() { return communicator; }

    @NonNull
    protected AdSystem GetAdSystem() { return AdSystem.GetInstance(); }

    /** Joins the communicator, which hands the cached answer to RefreshFromCache and then calls Start. */
    protected void PostInit() { communicator.Join(this); }

    @Keep
    public void Release() { communicator.Leave(this); }

    protected void Start() {}
    protected void Refresh(int refreshId, @NonNull JSONObject fromJson) {}
    protected void RefreshFailed(int refreshId) {}
    protected void RefreshFromCache(@NonNull JSONObject fromJson, long serverTimestamp, long localTimestamp) {}
    protected void OnLanguageChanged(@NonNull String language) {}

    @NonNull
    protected JSONObject BuildRefreshQuery(int refreshId, @NonNull JSONObject query, boolean withParameters) { return query; }
}

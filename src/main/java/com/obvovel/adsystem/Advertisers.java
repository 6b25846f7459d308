/*
 * Builds advertiser providers from the settings map when constructed, keeps them in an array and
 * calls PostInit once they are set. Release empties the array before calling the superclass, and
 * BuildRefreshQuery adds the providers' parameters to a refresh query on request.
 */
package com.obvovel.adsystem;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

@Keep public class Advertisers extends Module {

    @NonNull
    private Provider[] advertisers = new Provider[0];

    @Keep public Advertisers(@NonNull Communicator pCommunicator, @NonNull Map<Integer, Object> settings) {
        super(pCommunicator, "Advertiser");
        // The providers are created by Provider.BuildAll from the settings, passing the constant 1
        // and Provider.class.
        List<Provider> all = Provider.BuildAll(1, settings, Provider.class);
        advertisers = all.toArray(new Provider[all.size()]);
        PostInit();
    }

    @Override
    @Keep public void Release() {
        advertisers = new Provider[0];
        super.Release();
    }

    @NonNull @Override protected JSONObject BuildRefreshQuery(int refreshId, @NonNull JSONObject query, boolean withParameters) {
        // Provider parameters are added only when the Communicator asks for them.
        if (withParameters)
            Utils.JSONExtendParams(query, advertisers);
        return query;
    }
}

/*
 * Supplies the game-specific values that MainActivityBase asks for: the log tag, analytics and ad
 * identifiers, the alarm receiver class, the product SKUs, and a root view for the ad system.
 */
package com.obvovel.bakeacake;

import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.meltevel.MainActivityBase;

import java.util.Arrays;
import java.util.List;

public class MainActivity extends MainActivityBase {
    private RelativeLayout m_adSystemRootView;

    @Override
    protected String getTag() {
        return "BakeACake";
    }

    @Override
    protected String getDevToDevAppId() {
        return "bakeacake-devtodev-app";
    }

    @Override
    protected String getDevToDevSecretKey() {
        return "bakeacake-devtodev-secret";
    }

    @Override
    protected Class<?> getAlarmReceiverClass() {
        return AlarmReceiver.class;
    }

    @Override
    protected String getAdmobAppId() {
        return "bakeacake-admob-app";
    }

    @Override
    protected String getAdmobAdUnitId() {
        return "bakeacake-admob-rewarded";
    }

    @Override
    protected RelativeLayout getObvovelAdSystemRootView() {
        // On the first call this creates the view and adds it over the content at full size; later
        // calls return that same view.
        if (m_adSystemRootView == null) {
            m_adSystemRootView = new RelativeLayout(this);
            addContentView(m_adSystemRootView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return m_adSystemRootView;
    }

    @Override
    protected String getFlurryApiKey() {
        return "bakeacake-flurry";
    }

    @Override
    protected List<String> buildSkuList() {
        // Arrays.asList returns a fixed-size list, so callers cannot add to it or remove from it.
        return Arrays.asList("coins_small", "coins_medium", "coins_large");
    }
}

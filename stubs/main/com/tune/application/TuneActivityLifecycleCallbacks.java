// Stand-in for the Tune attribution SDK (see com.tune.Tune): records the activity starts and resumes it is told.
package com.tune.application;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.tune.Tune;

public class TuneActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    public void onActivityStarted(Activity activity) {
        Tune.RECORDED.add("onActivityStarted");
    }

    public void onActivityResumed(Activity activity) {
        Tune.RECORDED.add("onActivityResumed");
    }

    public void onActivityPaused(Activity activity) {
    }

    public void onActivityStopped(Activity activity) {
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    public void onActivityDestroyed(Activity activity) {
    }
}

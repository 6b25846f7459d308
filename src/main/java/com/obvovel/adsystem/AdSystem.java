/*
 * Holds the one current ad system object for an Android activity: the constructor stores itself in
 * the static instance, registers the default provider and starts Device initialisation, whose
 * completion Runnable records that the advertising ID has arrived. Lifecycle, advertising-ID and
 * player-ID events go out to weakly held listeners through ForEachListener. AddCallback either
 * runs a callback at once or queues it for the host to drain with ExecuteCallbacks, depending on
 * the count given at creation. Permission requests go through a lazily chosen PermissionRequest,
 * which on API M and above runs them one at a time through a queue and a retained headless
 * fragment.
 */
package com.obvovel.adsystem;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.CheckResult;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.util.Pair;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.Set;

import junit.framework.Assert;

public class AdSystem {

    /**
     * With 0, AddCallback runs each callback immediately and nothing is queued; with -1,
     * ExecuteCallbacks drains the whole queue; a positive value caps how many callbacks one
     * ExecuteCallbacks call runs.
     */
    public static final int EXECUTE_CALLBACK_NONE = 0;
    public static final int EXECUTE_CALLBACK_ALL = -1;

    @NonNull
    private final Activity activity;
    private final int callbacksCount;

    /**
     * Set once the Device callback fires, so that AddListener can replay the advertising-ID event
     * to listeners registered afterwards.
     */
    private boolean advertisingIDReceived = false;
    @Nullable
    private LinearLayout bannersLayout = null;
    @Nullable
    private RelativeLayout rootView = null;
    /**
     * Weak references keep listeners from being held alive by this object; entries are pruned in
     * ForEachListener. WeakReference compares by identity, so adding the same listener twice
     * creates two entries.
     */
    @NonNull private final Set<WeakReference<IAdSystemNotification>> listeners = new HashSet<>();
    /**
     * Null exactly when callbacksCount is 0; also serves as the lock for every queue access.
     */
    @Nullable private final Queue<Runnable> callbacksQueue;
    @Nullable private AdSystem.PermissionDialogListener permissionDialogListener = null;
    @Nullable private Object inAppBillingService = null;
    /**
     * Volatile so a value written by SetPlayerId on one thread is seen by GetPlayerId on another.
     */
    @Nullable private volatile String playerId = null;
    /**
     * Each construction overwrites this, so it always refers to the most recently created
     * AdSystem.
     */
    @Nullable static AdSystem instance;

    private AdSystem(@NonNull Activity activity, @Nullable PermissionDialogListener pPermissionDialogListener,
                     @NonNull EMarket market, int executeCallbacksOnStartup) {
        permissionDialogListener = pPermissionDialogListener;
        callbacksCount = executeCallbacksOnStartup;
        this.activity = activity;
        // Assigned before Device.Init runs, so GetInstance already returns this object during that
        // call.
        instance = this;
        callbacksQueue = (callbacksCount != 0) ? new LinkedList<Runnable>() : null;
        Provider.RegisterDefault();
        // Device decides when this Runnable runs; it only flips the flag and notifies listeners.
        Device.Init(this, activity, market, new Runnable() {
            @Override
            public void run() {
                OnAdvertisingIdReceived();
            }
        });
    }

    @NonNull
    public static AdSystem CreateAdSystemInstance(@NonNull Activity activity, @NonNull EMarket market, int executeCallbacksOnStartup)
    {
        return CreateAdSystemInstance(activity, null, market, executeCallbacksOnStartup);
    }

    /**
     * Every call builds a new object and replaces the static instance.
     */
    public static AdSystem CreateAdSystemInstance(@NonNull Activity activity, @Nullable PermissionDialogListener pPermissionDialogListener,
                                                  EMarket market, int executeCallbacksOnStartup) {
        return new AdSystem(activity, pPermissionDialogListener, market, executeCallbacksOnStartup);
    }

    /**
     * Each lifecycle method below fans out the same-named call to every live listener through
     * ForEachListener.
     */
    public void OnCreate() {
        ForEachListener(new Utils.SimpleAction<IAdSystemNotification>() {
            public void simplePerform(IAdSystemNotification listener) { listener.OnCreate(); }
        });
    }
    public void OnStart() {
        ForEachListener(new Utils.SimpleAction<IAdSystemNotification>() {
            public void simplePerform(IAdSystemNotification listener) { listener.OnStart(); }
        });
    }
    public void OnResume() {
        ForEachListener(new Utils.SimpleAction<IAdSystemNotification>() {
            public void simplePerform(IAdSystemNotification listener) { listener.OnResume(); }
        });
    }
    public void OnStop() {
        ForEachListener(new Utils.SimpleAction<IAdSystemNotification>() {
            public void simplePerform(IAdSystemNotification listener) { listener.OnStop(); }
        });
    }
    public void OnPause() {
        ForEachListener(new Utils.SimpleAction<IAdSystemNotification>() {
            public void simplePerform(IAdSystemNotification listener) { listener.OnPause(); }
        });
    }
    public void OnDestroy() {
        ForEachListener(new Utils.SimpleAction<IAdSystemNotification>() {
            public void simplePerform(IAdSystemNotification listener) { listener.OnDestroy(); }
        });
    }
    public void OnActivityResult(final int pRequestCode, final int pResultCode, final Intent pData) {
        ForEachListener(new Utils.SimpleAction<IAdSystemNotification>() {
            public void simplePerform(IAdSystemNotification listener) { listener.OnActivityResult(pRequestCode, pResultCode, pData); }
        });
    }
    /**
     * The flag is set before notifying, so any listener registered from now on gets the event
     * directly in AddListener.
     */
    public void OnAdvertisingIdReceived() {
        advertisingIDReceived = true;
        ForEachListener(new Utils.SimpleAction<IAdSystemNotification>() {
            public void simplePerform(IAdSystemNotification listener) { listener.OnAdvertisingIdReceived(); }
        });
    }

    protected void AddListener(@NonNull IAdSystemNotification pInstance) {
        synchronized (listeners) {
            listeners.add(new WeakReference<>(pInstance));
        }
        // The replay happens outside the lock, so the listener may add or remove listeners itself.
        if (advertisingIDReceived) {
            pInstance.OnAdvertisingIdReceived();
        }
    }
    protected void RemoveListener(@NonNull final IAdSystemNotification pInstance) {
        synchronized (listeners) {
            Utils.ForEach(listeners, new Utils.Action<IAdSystemNotification>() {
                public boolean perform(IAdSystemNotification value) {
                    // Matches by identity against the listener passed in.
                    return (value == pInstance);
                }
            });
        }
    }
    /**
     * Works on a snapshot taken under the lock, so actions run without holding it and listeners
     * may register or unregister during the fan-out; afterwards the references that Utils.ForEach
     * returns are removed from the live set.
     */
    private void ForEachListener(Utils.Action<IAdSystemNotification> action) {
        Set<WeakReference<IAdSystemNotification>> _listeners;
        synchronized (listeners) {
            _listeners = new HashSet<>(listeners);
        }
        Set<WeakReference<IAdSystemNotification>> toRemove = Utils.ForEach(_listeners, action);
        synchronized (listeners) {
            listeners.removeAll(toRemove);
        }
    }

    public void SetBannersLayout(LinearLayout pBannersLayout) {
        bannersLayout = pBannersLayout;
    }
    public void SetRootView(RelativeLayout pRootView) {
        rootView = pRootView;
    }
    public void SetInAppBillingService(Object pInAppBillingService) {
        inAppBillingService = pInAppBillingService;
    }

    @CheckResult
    @Keep @NonNull
    public static AdSystem GetInstance()
    {
        // Fails with a JUnit assertion error if no AdSystem has been constructed yet.
        Assert.assertNotNull("Must initialize AdSystem class in your activity' onCreate method.", instance);
        return instance;
    }

    /**
     * Runs queued callbacks on the calling thread and returns how many it ran. For example, with a
     * count of 3 and 5 queued it runs 3; with -1 and 5 queued it runs 5; with a count of 3 and 2
     * queued it runs 2.
     */
    @Keep public int ExecuteCallbacks() {
        if (callbacksCount == EXECUTE_CALLBACK_NONE) {
            Log.w("AdSystem", "AdSystem ExecuteCallbacks method used with callbacks count 0.");
            return 0;
        }

        Assert.assertNotNull(callbacksQueue);
        int executed, needExecute;
        synchronized (callbacksQueue) {
            // The number to run is fixed up front, so callbacks queued while the loop runs wait
            // for a later call.
            executed = needExecute = Math.min(callbacksQueue.size(), (callbacksCount == EXECUTE_CALLBACK_ALL) ? callbacksQueue.size() : callbacksCount);
        }
        while ((needExecute--) > 0) {
            @Nullable
            Runnable callback;
            // Each poll is locked on its own and the callback runs outside the lock, so a callback
            // can call AddCallback without blocking.
            synchronized (callbacksQueue) {
                callback = callbacksQueue.poll();
            }
            // A throwing callback is logged and skipped, so the remaining ones still run; the
            // message is logged only in debuggable builds, the stack trace always.
            try {
                callback.run();
            } catch (Throwable ex) {
                if (IsInDebugMode())
                    Log.e("AdSystem", "Exception while executing callback!");
                ex.printStackTrace();
            }
        }
        return executed;
    }

    /**
     * Unlike the advertising ID, the player ID is not replayed to listeners added later; they have
     * to read GetPlayerId.
     */
    @Keep public void SetPlayerId(final String playerId) {
        this.playerId = playerId;
        ForEachListener(new Utils.SimpleAction<IAdSystemNotification>() {
            public void simplePerform(IAdSystemNotification listener) {
                listener.OnPlayerIdSet(playerId);
            }
        });
    }
    @CheckResult @Nullable
    public String GetPlayerId() {
        return playerId;
    }

    @CheckResult @NonNull
    public Activity GetActivity() {
        return activity;
    }
    @CheckResult @Nullable
    public LinearLayout GetBannersLayout() {
        return bannersLayout;
    }
    @CheckResult @Nullable
    public RelativeLayout GetRootView() {
        return rootView;
    }
    @CheckResult @Nullable
    public Object GetInAppBillingService() {
        return inAppBillingService;
    }

    @CheckResult
    protected boolean IsInDebugMode()
    {
        // True when the application is built with the debuggable flag.
        return (0 != (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
    }

    @Keep
    public void SetPermissionDialogListener(@Nullable PermissionDialogListener listener)
    {
        permissionDialogListener = listener;
    }

    /**
     * The first call picks the implementation for the device's API level.
     */
    protected void RequestPermission(@NonNull String permission, @Nullable Runnable granted, @Nullable Runnable denied) {
        PermissionRequest.getPermissionRequest().RequestPermission(permission, granted, denied);
    }

    public enum EMarket {
        GOOGLE,
        AMAZON
    }
    public interface PermissionDialogListener {
        void OnRequestPermissionDialog(String permission, Runnable accept, Runnable decline);
    }
    public interface IAdSystemNotification {
        void OnCreate();
        void OnStart();
        void OnResume();
        void OnStop();
        void OnPause();
        void OnDestroy();
        void OnActivityResult(int requestCode, int resultCode, Intent data);
        void OnAdvertisingIdReceived();
        void OnPlayerIdSet(String playerId);
    }

    /**
     * Lazily created singleton that decides how permission requests are carried out.
     */
    private static abstract class PermissionRequest {

        @CheckResult @NonNull
        public static PermissionRequest getPermissionRequest() {
            if (reqInstance == null) {
                // Below API M there is no runtime permission prompt, so the base version is used.
                reqInstance = (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                        ? new PermissionRequestBase()
                        : new PermissionRequestMarshmallow();
            }
            return reqInstance;
        }
        public abstract void RequestPermission(@NonNull String permission, @Nullable Runnable granted, @Nullable Runnable denied);
        private static class PermissionRequestBase extends PermissionRequest {
            /**
             * Runs granted immediately; denied is never called.
             */
            public void RequestPermission(@NonNull String permission, @Nullable Runnable granted, @Nullable Runnable denied) {
                if (granted != null) {
                    granted.run();
                }
            }
        }
        @TargetApi(Build.VERSION_CODES.M)
        private static class PermissionRequestMarshmallow extends PermissionRequest {
            /**
             * Pending requests as (permission, (granted, denied)); current is the request in
             * progress, and dialogVisible is true while the host's rationale dialog is open.
             */
            @NonNull
            private Queue<Pair<String, Pair<Runnable, Runnable>>> queue = new LinkedList<>();
            @Nullable
            private Pair<String, Pair<Runnable, Runnable>> current = null;
            private boolean dialogVisible = false;

            /**
             * Needs an existing AdSystem, whose activity receives the headless fragment that
             * carries the system prompts.
             */
            PermissionRequestMarshmallow() {
                Assert.assertNotNull(AdSystem.instance);
                PermissionRequestFragment.setHandler(this);
                PermissionRequestFragment.createFragment(AdSystem.instance.GetActivity());
            }

            public void RequestPermission(@NonNull final String permission, @Nullable final Runnable granted, @Nullable final Runnable denied) {
                Assert.assertNotNull(AdSystem.instance);
                Pair<String, Pair<Runnable, Runnable>> request = Pair.create(permission, Pair.create(granted, denied));

                // Only one request is active at a time; the others wait in the queue until Next
                // takes them.
                if (current == null) {
                    current = request;
                    Runnable go = new Runnable() {
                        public void run() {
                            dialogVisible = false;
                            RequestPermission_(permission);
                        }
                    };
                    // The host dialog is shown only when the system says a rationale should be
                    // shown and a listener is set; accepting continues as go does, declining runs
                    // denied and moves on to the next request.
                    if (AdSystem.instance.activity.shouldShowRequestPermissionRationale(permission) && AdSystem.instance.permissionDialogListener != null) {
                        dialogVisible = true;
                        AdSystem.instance.permissionDialogListener.OnRequestPermissionDialog(permission, go, new Runnable() {
                            public void run() {
                                dialogVisible = false;
                                if (denied != null)
                                    denied.run();
                                Next();
                            }
                        });
                    } else {
                        go.run();
                    }
                } else {
                    queue.offer(request);
                }
            }
            /**
             *
             * @param permission always != null
             */
            private void RequestPermission_(@NonNull String permission) {
                Assert.assertNotNull(AdSystem.instance);
                // A permission that is already held skips the prompt: OnResult runs granted and
                // advances.
                if (AdSystem.instance.activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                    OnResult(permission, true);
                } else {
                    // If the fragment is missing, not resumed or busy, nothing is asked now; the
                    // request stays current and the fragment's onResume starts it through
                    // NextPermission.
                    PermissionRequestFragment.RequestS(permission);
                }
            }
            public void OnResult(String permission, boolean result) {
                // Results for anything other than the current permission are ignored, so a stale
                // result cannot run the wrong callbacks.
                if (current != null && permission.equals(current.first)) {
                    Runnable run = result ? current.second.first : current.second.second;
                    if (run != null)
                        run.run();
                    Next();
                }
            }

            private void Next() {
                // Takes queued requests in order, running granted for each one already held, and
                // stops at the first that still needs asking. For example, with a queue of [CAMERA
                // (held), LOCATION (not held)], CAMERA's granted runs and LOCATION becomes
                // current.
                do {
                    try {
                        current = queue.poll();
                    } catch (NoSuchElementException ex) {
                        current = null;
                    }
                    if (current == null)
                        return;

                    Assert.assertNotNull(AdSystem.instance);
                    if (AdSystem.instance.activity.checkSelfPermission(current.first) == PackageManager.PERMISSION_GRANTED) {
                        if (current.second.first != null)
                            current.second.first.run();
                    } else {
                        break;
                    }
                } while (true);

                // Same flow as RequestPermission: declining advances to the next queued request.
                if (AdSystem.instance.activity.shouldShowRequestPermissionRationale(current.first) && AdSystem.instance.permissionDialogListener != null) {
                    dialogVisible = true;
                    AdSystem.instance.permissionDialogListener.OnRequestPermissionDialog(current.first, new Runnable() {
                        public void run() {
                            dialogVisible = false;
                            RequestPermission_(current.first);
                        }
                    }, new Runnable() {
                        public void run() {
                            dialogVisible = false;
                            if (current.second.second != null)
                                current.second.second.run();
                            Next();
                        }
                    });
                } else {
                    RequestPermission_(current.first);
                }
            }

            @Nullable
            String NextPermission() {
                // Returns null while the host dialog is open, so onResume does not start a system
                // prompt behind it; also null when nothing is in progress.
                return (current == null || dialogVisible) ? null : current.first;
            }
        }

        @Nullable
        private static PermissionRequest reqInstance;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static class PermissionRequestFragment extends Fragment {
        /**
         * Results carrying any other request code are ignored.
         */
        private static int REQUEST_CODE = 15867;

        public static void createFragment(@NonNull Activity activity) {
            PermissionRequestFragment f = new PermissionRequestFragment();
            FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
            // Added under a tag with no view; the commit is carried out asynchronously by the
            // fragment manager.
            ft.add(f, "AdSystemPermissionRequestFragment");
            ft.commit();
        }
        public static void setHandler(@NonNull PermissionRequest.PermissionRequestMarshmallow pHandler) {
            handler = pHandler;
        }

        @Nullable
        static PermissionRequestFragment fragment;
        @Nullable
        private static PermissionRequest.PermissionRequestMarshmallow handler;
        @Nullable
        private String permission = null;

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            // A newly attached instance removes the previously registered one, so only one
            // fragment stays registered.
            if (fragment != this) {
                if (fragment != null) {
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.remove(fragment);
                    ft.commit();
                }
                fragment = this;
            }
        }
        @Override
        public void onResume() {
            super.onResume();
            // Starts the current request when no prompt is already pending here, covering requests
            // that could not start while the fragment was paused.
            if (handler != null && permission == null) {
                String next = handler.NextPermission();
                if (next != null) {
                    Request(next);
                }
            }
        }
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // Retaining keeps this object, including its pending permission field, across
            // configuration changes.
            setRetainInstance(true);
        }
        @Override
        public void onDetach() {
            super.onDetach();
            if (fragment == this) {
                fragment = null;
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            if (handler == null)
                return;
            if (requestCode != REQUEST_CODE)
                return;
            if (permission == null)
                return;
            // An empty result array counts as a denial; the field is cleared before calling
            // OnResult so that Next can start a new prompt through this fragment.
            if (permissions.length == 0) {
                String permission_ = permission;
                permission = null;
                handler.OnResult(permission_, false);
                return;
            }
            // A result for a different permission leaves the pending field untouched.
            if (!permissions[0].equals(permission))
                return;
            String permission_ = permission;
            permission = null;
            handler.OnResult(permission_, grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }

        public static boolean RequestS(@NonNull String permission) {
            return (fragment != null) && fragment.Request(permission);
        }
        public boolean Request(@NonNull String permission) {
            // Returns false when not resumed or a prompt is already pending, leaving the caller to
            // retry later.
            if (!isResumed())
                return false;

            if (this.permission != null)
                return false;

            this.permission = permission;
            requestPermissions(new String[] { permission }, REQUEST_CODE);
            return true;
        }
    }

    /**
     * With a count of 0 the callback runs now, exceptions are logged, and false is returned;
     * otherwise it is queued for ExecuteCallbacks and the result of offer is returned.
     */
    protected boolean AddCallback(Runnable callback) {
        if (callbacksCount != EXECUTE_CALLBACK_NONE) {
            Assert.assertNotNull(this.callbacksQueue);
            synchronized (callbacksQueue) {
                return callbacksQueue.offer(callback);
            }
        } else {
            try {
                callback.run();
            } catch (Throwable ex) {
                if (IsInDebugMode())
                    Log.e("AdSystem", "Exception while execting callback!");
                ex.printStackTrace();
            }
            return false;
        }
    }
}

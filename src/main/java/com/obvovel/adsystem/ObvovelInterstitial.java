/*
 * Downloads and shows two kinds of full-screen interstitial ads. The old style is a fixed layout
 * built from a text, an image and an install link. The custom style is a view tree described by an
 * ad.json file inside a downloaded zip package. Refresh reads server JSON and builds the next ad
 * of each kind on a worker task, storing it in the AD_NEXT slot of oldAds or newAds. Show and
 * ShowCustom copy that ad into the AD_ON_SCREEN slot and post its view onto the root view. The
 * Remove methods clear the on-screen slot and report through the listener whether the next ad must
 * be reloaded; neither kind is shown while the other's on-screen slot is set.
 */
package com.obvovel.adsystem;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.CheckResult;
import android.support.annotation.FloatRange;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.annotation.WorkerThread;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import junit.framework.Assert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Keep
/**
 * This class creates and displays interstitials. For the system to work correctly you need internet
 * connection. However if there are some errors while loading for the first time or it's the first
 * time at all, then if there are interstitials show will return true.
 * If no interstitials were loaded or there was some error when loading nothing will be rendered to
 * the screen until OnObvovelInterstitialReloaded/OnObvovelInterstitialCustomReloaded
 * will be called.
 */
public class ObvovelInterstitial extends Module
{
    /*** Structures ***/
    private static class AdContentDefault
    {
        /*** Factory ***/
        static class Factory
        {
            /*** Data Members ***/
            @Nullable
            private ObvovelInterstitial ni = null;

            /**
             * Starts at 0 and is only replaced through Id; Refresh passes FeatureID here, and
             * RemoveOldStyleAdView and Refresh later compare the on-screen and next ads by this
             * value.
             */
            @Nullable
            private Integer id = 0;

            @Nullable
            private String text = null;

            @Nullable
            private Uri link = null;

            /**
             * Set only by Image; it stays null when the URL is null or the download or decoding
             * fails, and Build then returns null.
             */
            @Nullable
            private Bitmap bitmap = null;

            /*** Functions ***/
            Factory ObvovelInterstitial(@NonNull ObvovelInterstitial ni)
            {
                // Every setter of this factory stores its argument and returns the same factory,
                // so Refresh can chain all of them and finish with Build.
                this.ni = ni;
                return this;
            }

            Factory Id(int id)
            {
                this.id = id;
                return this;
            }

            Factory Text(@Nullable String text)
            {
                this.text = text;
                return this;
            }

            Factory Link(@Nullable Uri link)
            {
                this.link = link;
                return this;
            }

            /**
             * Downloads synchronously on the calling thread; Refresh calls it only inside a task
             * handed to PushTask. Any exception, including a malformed URL or a network error, is
             * only logged and leaves bitmap null.
             */
            Factory Image(@Nullable String imageUrl)
            {
                // A null URL leaves bitmap unset, which later makes Build return null.
                if (imageUrl == null)
                    return this;

                try
                {
                    URLConnection connection = new URL(imageUrl).openConnection();
                    // Cached responses may be used, but the max-stale=0 header asks that no stale
                    // copy be served.
                    connection.setUseCaches(true);
                    connection.addRequestProperty("Cache-Control", "max-stale=0");
                    final InputStream input = connection.getInputStream();
                    // decodeStream returns null for data that is not a decodable image, which
                    // again leaves the ad unbuildable.
                    bitmap = BitmapFactory.decodeStream(input);
                    input.close();
                }
                catch (Exception error)
                {
                    Log.w(TAG, "Unable to load image: " + error.getMessage());
                }

                return this;
            }

            /**
             * Returns null as soon as one of the required values is missing; Refresh then drops
             * the new ad without touching the AD_NEXT slot and sends no callback.
             */
            @CheckResult
            @Nullable
            AdContentDefault Build()
            {
                if (id == null)
                {
                    return null;
                }

                if (text == null)
                {
                    return null;
                }

                if (link == null)
                {
                    return null;
                }

                if (bitmap == null)
                {
                    return null;
                }

                if (ni == null)
                {
                    return null;
                }

                return new AdContentDefault(id, text, link, bitmap, ni);
            }
        }

        /*** Data Members ***/
        private final int                                    interstitialId;
        @NonNull
        private final String                                 interstitialText;
        @NonNull
        private final Uri                                    interstitialLink;
        @NonNull
        private final Bitmap                                 bitmap;

        @NonNull
        private final ObvovelInterstitial             ni;

        /**
         * Rebuilt by BuildLayout on every Show and set back to null on the UI thread after
         * RemoveOldStyleAdView takes the view off the root view.
         */
        @Nullable
        private       RelativeLayout                         layout                   = null;
        /**
         * Set while this ad sits in AD_NEXT after the same ad was just used; Show refuses it while
         * set, and Refresh clears it and sends OnObvovelInterstitialReloaded when the server still
         * sends the same id.
         */
        private       boolean                                shouldCallbackReload     = false;

        /*** Functions ***/
        private AdContentDefault(int interstitialId, @NonNull String interstitialText, @NonNull Uri interstitialLink, @NonNull Bitmap bitmap, @NonNull ObvovelInterstitial ni)
        {
            this.interstitialId = interstitialId;
            this.interstitialText = interstitialText;
            this.interstitialLink = interstitialLink;
            this.bitmap = bitmap;
            this.ni = ni;
        }

        /**
         * Creates a new view tree sized to the root view's measured size and stores it in layout;
         * it returns false only when there is no root view. Show calls it under the oldAds lock
         * and treats a null layout as failure.
         */
        public boolean BuildLayout(@NonNull String buttonInstallText, @NonNull String buttonNoThanksText)
        {
            final Activity          activity = ni.GetAdSystem().GetActivity();
            final RelativeLayout    rootView = ni.GetAdSystem().GetRootView();
            if (rootView == null)
                return false;

            // Orientation comes from the measured size: a width of 720 and a height of 1280 give
            // portrait, which stacks image, text and buttons vertically; otherwise the image sits
            // left of a text column.
            final boolean portraitMode = rootView.getMeasuredWidth() < rootView.getMeasuredHeight();

            layout = new RelativeLayout(activity);
            RelativeLayout.LayoutParams rparams = new RelativeLayout.LayoutParams(rootView.getMeasuredWidth(), rootView.getMeasuredHeight());

            layout.setLayoutParams(rparams);
            // Opaque black background covering the whole root view.
            layout.setBackgroundColor(Color.argb(255, 0, 0, 0));

            TextView dummy = new TextView(activity);
            dummy.setText(" ");
            dummy.setGravity(Gravity.CENTER);

            // An empty TextView filling the whole layout is added first, so the content frame
            // added at the end lies above it.
            layout.addView(dummy, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

            LinearLayout frame = new LinearLayout(activity);
            frame.setGravity(Gravity.CENTER);
            frame.setOrientation(portraitMode ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
            frame.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            Button buttonNoThanks = new Button(activity);
            buttonNoThanks.setText(buttonNoThanksText);
            // The width is a third of the shorter side in both orientations, e.g. 720 / 3 = 240 px
            // for a 720x1280 portrait root view.
            buttonNoThanks.setWidth((portraitMode ? rootView.getWidth() : rootView.getHeight()) / 3);
            buttonNoThanks.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Closing only clears the on-screen slot and reports CLOSE; unlike Install it
                    // leaves the refresh-from-cache preference unchanged.
                    ni.RemoveOldStyleAdView(EButton.CLOSE);
                }
            });

            Button buttonInstall = new Button(activity);
            buttonInstall.setText(buttonInstallText);
            buttonInstall.setWidth((portraitMode ? rootView.getWidth() : rootView.getHeight()) / 3);
            buttonInstall.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Without a connection the ad stays on screen and only an error callback is
                    // queued; the view is not removed.
                    if (!Utils.IsInternetAvailable(activity))
                    {
                        ni.GetAdSystem().AddCallback(new Runnable()
                        {
                            public void run()
                            {
                                if (ni.listener != null)
                                    ni.listener.OnObvovelInterstitialButtonWithError(EButton.INSTALL, EInterstitialError.NO_INTERNET_CONNECTION);
                            }
                        });
                        return;
                    }

                    // Storing false before the removal makes ShouldRefreshFromCache read false
                    // inside RemoveOldStyleAdView, so when the next ad has the same id it is
                    // flagged for reload and OnObvovelInterstitialRemoved(USED) follows. It also
                    // stops RefreshFromCache from replaying cached data until Refresh sets the
                    // flag again.
                    ni.SetRefreshFromCache(false);

                    // The view is removed before the link is opened, so the close callback reports
                    // INSTALL even when no activity can handle the intent.
                    ni.RemoveOldStyleAdView(EButton.INSTALL);

                    try
                    {
                        Intent intent = new Intent(Intent.ACTION_VIEW, interstitialLink);
                        activity.startActivity(intent);
                    }
                    catch (ActivityNotFoundException error)
                    {
                        if (ni.Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
                            Log.w(TAG, "Unable to open install link: " + error.getMessage());
                    }
                }
            });

            LinearLayout buttonFrame = new LinearLayout(activity);
            buttonFrame.addView(buttonInstall);
            buttonFrame.addView(buttonNoThanks);
            buttonFrame.setGravity(Gravity.CENTER);
            // The button row starts a thirteenth of the root height below the text, e.g. 1280 / 13
            // = 98 px.
            buttonFrame.setPadding(0, rootView.getHeight() / 13, 0, 0);

            TextView adContent = new TextView(activity);
            adContent.setText(interstitialText);
            adContent.setGravity(Gravity.CENTER);

            if (portraitMode)
            {
                adContent.setPadding(rootView.getWidth() / 10, rootView.getHeight() / 13, rootView.getWidth() / 10, 0);
            }
            else
            {
                adContent.setPadding(rootView.getWidth() / 10, rootView.getHeight() / 13, rootView.getWidth() / 10, 0);
            }

            // In portrait the gap is height / 13, e.g. 1280 / 13 = 98 px above the image; in
            // landscape it is width / 13 to the left of it. Four times that value is passed to
            // Utils.GetRoundedCornerBitmap as both of its size arguments.
            final int padding = (portraitMode ? rootView.getHeight() : rootView.getWidth()) / 13;
            ImageView imageView = new ImageView(activity);
            imageView.setPadding(portraitMode ? 0 : padding, portraitMode ? padding : 0, 0, 0);
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageView.setImageBitmap(Utils.GetRoundedCornerBitmap(bitmap, padding * 4, padding * 4));

            // Portrait puts image, text and buttons in one vertical frame; landscape nests text
            // and buttons in a vertical column beside the image.
            if (portraitMode)
            {
                frame.addView(imageView);
                frame.addView(adContent);
                frame.addView(buttonFrame);
            }
            else
            {
                LinearLayout textFrame = new LinearLayout(activity);
                textFrame.setGravity(Gravity.CENTER);
                textFrame.setOrientation(LinearLayout.VERTICAL);
                textFrame.addView(adContent);
                textFrame.addView(buttonFrame);

                frame.addView(imageView);
                frame.addView(textFrame);
            }
            layout.addView(frame);

            return true;
        }
    }

    /**
     * A package-based ad. The factory fixes the package URL, install link and hash; LoadWithLocale
     * downloads the package and picks the JSON for a language into localeData;
     * BuildCustomInterstitialView turns that JSON's Elements into a view tree held in frame.
     */
    private static class AdContentCustom
    {
        /**
         * Result of LoadWithLocale: the language used for Dictionary lookups, the folder name used
         * for file lookups (which may fall back to en on its own), and the parsed ad JSON, taken
         * from the locale package when one was loaded, else from base.
         */
        static class LocaleData
        {
            @NonNull
            private final String     interstitialLocale;
            @NonNull
            private final String     interstitialLocaleFile;
            @NonNull
            private final JSONObject adJson;

            private LocaleData(@NonNull String interstitialLocale, @NonNull String interstitialLocaleFile, @NonNull JSONObject adJson)
            {
                this.interstitialLocale     = interstitialLocale;
                this.interstitialLocaleFile = interstitialLocaleFile;
                this.adJson                 = adJson;
            }
        }

        /*** Factory ***/
        static class Factory
        {
            /*** Data Members ***/
            @Nullable
            private ObvovelInterstitial ni        = null;
            @Nullable
            private URL                     link      = null;
            @Nullable
            private Uri                     installLink = null;
            @Nullable
            private String                  hash      = null;

            /*** Functions ***/
            Factory ObvovelInterstitial(@Nullable ObvovelInterstitial ni)
            {
                this.ni = ni;
                return this;
            }

            Factory Link(@Nullable URL link)
            {
                this.link = link;
                return this;
            }

            Factory InstallLink(@Nullable Uri installLink)
            {
                this.installLink = installLink;
                return this;
            }

            Factory Hash(@Nullable String hash)
            {
                this.hash = hash;
                return this;
            }

            /**
             * Returns null if any of the four values is missing; Refresh then drops the new ad and
             * leaves the AD_NEXT slot unchanged.
             */
            @CheckResult
            @Nullable
            AdContentCustom Build()
            {
                if (ni == null)
                {
                    return null;
                }

                if (link == null)
                {
                    return null;
                }

                if (installLink == null)
                {
                    return null;
                }

                if (hash == null)
                {
                    return null;
                }

                return new AdContentCustom(ni, link, installLink, hash);
            }
        }

        /*** Data Members ***/
        /*** Set in constructor ***/
        @NonNull
        private final ObvovelInterstitial                   ni;
        @NonNull
        private final URL                                     interstitialLink;
        @NonNull
        private final Uri                                     interstitialInstallUri;
        @NonNull
        private final String                                    interstitialHash;
        @NonNull
        private final String                                    interstitialName;
        /**
         * Set by BuildCustomInterstitialView only when the Elements array has entries; ShowCustom
         * treats a null frame as a failed build.
         */
        @Nullable
        private       RelativeLayout                            frame = null;
        /*** Set in LoadWithLocale ***/
        @Nullable
        private       LocaleData                                localeData;

        /**
         * Same role as in the old-style ad: set after this ad was used, checked by ShowCustom,
         * cleared by Refresh and by a successful language reload.
         */
        private boolean                                       shouldCallbackReload     = false;

        /*** Functions ***/
        private AdContentCustom(@NonNull ObvovelInterstitial ni, @NonNull URL interstitialLink, @NonNull Uri interstitialInstallUri, @NonNull String interstitialHash)
        {
            this.ni = ni;
            this.interstitialLink      = interstitialLink;
            this.interstitialInstallUri = interstitialInstallUri;
            this.interstitialHash      = interstitialHash;

            // The name is the last path segment up to its first dot: for the path
            // /ads/promo.v2.zip the segment starts at index 5, the first dot after it is at 10,
            // giving promo; without a dot the rest of the path is used.
            final int namePathLength = this.interstitialLink.getFile().lastIndexOf("/") + 1;
            final int namePathEnd = this.interstitialLink.getFile().indexOf(".", namePathLength);
            interstitialName  = this.interstitialLink.getFile().substring(namePathLength, (namePathEnd == -1) ? this.interstitialLink.getFile().length() : namePathEnd);
        }

        /**
         * Holds the class-wide lock for the whole download and parse, so it never runs at the same
         * time as another UpdateAdPackage call. Returns false on any download or parse failure and
         * leaves localeData null in that case.
         */
        public boolean LoadWithLocale(@NonNull String languageCode, @NonNull String supportedLanguages)
        {
            synchronized (lock)
            {
                // Cleared first, so a failed load leaves the ad unshowable: ShowCustom refuses an
                // ad whose localeData is null.
                localeData = null;

                JSONObject adJson;

                // The cache layout is <cache>/ObvovelInterstitials/<name>/base/ for the main
                // package and <name>/<locale>/ for a locale package.
                final String interstitialCacheDirectory = new File(ni.getCacheDir(), interstitialName) + "/";
                // Skips the download when base/<hash>.hash already exists.
                if (!ni.UpdateAdPackage(interstitialLink, interstitialCacheDirectory, "base/", interstitialHash))
                    return false;

                adJson = parseJSONData(interstitialCacheDirectory, "base/ad.json");
                if (adJson == null)
                {
                    if (ni.Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
                        Log.w(TAG, "Unable to get custom ad json file from base");

                    return false;
                }

                final JSONArray localizationsBase        = adJson.optJSONArray("Localizations");
                final JSONArray localizationsFileBase    = adJson.optJSONArray("LocalizationFiles");

                final String deviceLanguage = Device.LOCALE_LANG.toLowerCase(Locale.ENGLISH);
                // The device language is wanted only when a supported-language list is given and
                // does not contain it, tested as a substring of that string.
                final boolean needDeviceLanguage = !supportedLanguages.isEmpty() && !supportedLanguages.contains(deviceLanguage);
                final String defaultLocale = "en";
                String interstitialLocale = languageCode;
                // Example with Localizations [en, de, fr]: supported "en,de", device fr,
                // languageCode de gives fr because the device language is unsupported and present;
                // device de with languageCode es gives de because es is missing. Lookups ignore
                // case.
                if (needDeviceLanguage
                        ? (localizationsBase != null && HasJSONArrayValue(localizationsBase, Device.LOCALE_LANG))
                        : (localizationsBase == null || !HasJSONArrayValue(localizationsBase, languageCode)))
                    interstitialLocale = deviceLanguage;
                // Any choice not listed in Localizations, or a package without that list, ends
                // with en.
                if (localizationsBase == null || !HasJSONArrayValue(localizationsBase, interstitialLocale))
                    interstitialLocale = defaultLocale;

                String interstitialLocaleFile = interstitialLocale;
                // The folder locale can fall back on its own: with Localizations [fr] and
                // LocalizationFiles [en], the text comes from Dictionary.fr while files come from
                // the en folder.
                if (localizationsFileBase == null || !HasJSONArrayValue(localizationsFileBase, interstitialLocaleFile))
                    interstitialLocaleFile = defaultLocale;

                // if a localized package exists, download it and use its json
                if (localizationsFileBase != null && HasJSONArrayValue(localizationsFileBase, interstitialLocaleFile))
                {
                    final String interstitialLink = this.interstitialLink.toString();
                    final int namePathLength = interstitialLink.lastIndexOf(".");

                    try
                    {
                        final URL adPkgLink = new URL(interstitialLink.substring(0, namePathLength) + "_" + interstitialLocaleFile + interstitialLink.substring(namePathLength));

                        // The locale package goes into <name>/<locale>/ and is marked with the
                        // same hash as the base package.
                        if (!ni.UpdateAdPackage(adPkgLink, interstitialCacheDirectory, interstitialLocaleFile + "/", interstitialHash))
                            return false;
                    }
                    catch (MalformedURLException e)
                    {
                        e.printStackTrace();

                        return false;
                    }

                    // The locale package's ad.json replaces the base JSON entirely; only image and
                    // font lookups still fall back to base through GetFile.
                    adJson = parseJSONData(interstitialCacheDirectory, interstitialLocaleFile + "/ad.json");
                    if (adJson == null)
                    {
                        if (ni.Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
                            Log.w(TAG, "Unable to get custom ad json file from locale patch");

                        return false;
                    }
                }

                // Reached with the base JSON when LocalizationFiles lacks the chosen folder name.
                localeData = new LocaleData(interstitialLocale, interstitialLocaleFile, adJson);

                return true;
            }
        }

        /**
         * Builds a new transparent container of baseRect's size, centred in its parent; returns
         * false only when localeData or the Elements array is missing. An empty Elements array
         * still returns true but leaves frame null, which ShowCustom checks separately.
         */
        public boolean BuildCustomInterstitialView()
        {
            if (localeData == null)
                return false;

            RelativeLayout workFrame = new RelativeLayout(this.ni.GetAdSystem().GetActivity());
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ni.baseRect.width(), ni.baseRect.height());
            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            workFrame.setLayoutParams(params);
            workFrame.setBackgroundColor(Color.TRANSPARENT);

            final JSONArray elements = localeData.adJson.optJSONArray("Elements");
            if (elements == null)
                return false;

            // Top-level elements are positioned against baseRect, whose origin is 0,0.
            frame = ArrayParser(workFrame, elements, ni.baseRect) ? workFrame : null;

            return true;
        }

        /**
         * A container's Children go into a new centred view of the given rect's size, and each
         * child is positioned against that same rect. Nothing is added and null is returned when
         * Children is missing or empty.
         */
        @CheckResult
        @Nullable
        private View GetContainer(@NonNull final RelativeLayout frame, @NonNull final JSONObject data, @NonNull final Rect rectFrame)
        {
            RelativeLayout workFrame = new RelativeLayout(this.ni.GetAdSystem().GetActivity());
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(rectFrame.width(), rectFrame.height());
            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            workFrame.setLayoutParams(params);
            workFrame.setBackgroundColor(Color.TRANSPARENT);

            final JSONArray elements = data.optJSONArray("Children");
            if (elements == null)
                return null;

            if (!ArrayParser(workFrame, elements, rectFrame))
                return null;

            frame.addView(workFrame);

            return workFrame;
        }

        /**
         * Passes every object entry to GetElement, skipping entries that are not objects and
         * ignoring which elements actually produced a view.
         */
        private boolean ArrayParser(@NonNull final RelativeLayout frame, @NonNull final JSONArray data, @NonNull final Rect rectFrame)
        {
            for (int i = 0; i < data.length(); ++i)
            {
                final JSONObject object = data.optJSONObject(i);
                if (object == null)
                    continue;

                this.GetElement(frame, object, rectFrame);
            }

            // The result only reports whether the array had entries, e.g. [5] returns true
            // although no view was created.
            return data.length() != 0;
        }

        @CheckResult
        @Nullable
        private View GetElement(@NonNull final RelativeLayout frame, @Nullable final JSONObject data, @NonNull final Rect rectFrame)
        {
            // a button may lack its idle or click state
            if (data == null)
                return null;

            // Matching below ignores case; a missing Type is the empty string and falls through to
            // null.
            final String type = data.optString("Type");

            if (type.compareToIgnoreCase("Container") == 0)
            {
                return GetContainer(frame, data, rectFrame);
            }

            if (type.compareToIgnoreCase("Sprite") == 0)
            {
                return GetSprite(frame, data, rectFrame);
            }

            if (type.compareToIgnoreCase("Button") == 0)
            {
                return GetButton(frame, data, rectFrame);
            }

            if (type.compareToIgnoreCase("Text") == 0)
            {
                return GetText(frame, data, rectFrame);
            }

            return null;
        }

        /**
         * Adds an image or a solid-colour view at a position given in fractions of baseRect;
         * returns null without adding anything when localeData is missing or the image file can't
         * be found.
         */
        @CheckResult
        @Nullable
        private View GetSprite(@NonNull final RelativeLayout frame, @NonNull final JSONObject data, @NonNull final Rect rectFrame)
        {
            if (localeData == null)
                return null;

            final double x      = data.optDouble("X", 0.0);
            final double y      = data.optDouble("Y", 0.0);
            final double width  = data.optDouble("Width",  0.0);
            final double height = data.optDouble("Height", 0.0);

            // Fractions become pixels of baseRect, truncated: with a 1080 px side, X 0.25 and
            // Width 0.5 give left 270 and right 810; missing values default to 0, giving an empty
            // rect.
            Rect absolute = new Rect((int) (ni.baseRect.width()  * x),
                    (int) (ni.baseRect.height() * y),
                    (int) (ni.baseRect.width()  * (x + width)),
                    (int) (ni.baseRect.height() * (y + height)));
            Rect relative = new Rect(absolute.left - rectFrame.left,
                    absolute.top - rectFrame.top,
                    absolute.right - rectFrame.left,
                    absolute.bottom - rectFrame.top);

            final Activity activity = ni.GetAdSystem().GetActivity();

            final ImageView img = new ImageView(activity);

            if (data.has("Image"))
            {
                img.setBackgroundColor(Color.TRANSPARENT);
                // GetFile looks in the locale folder first and then in base; a missing file drops
                // the whole sprite.
                final File imageFile = ni.GetFile(interstitialName, data.optString("Image"), localeData.interstitialLocaleFile);
                if (imageFile == null)
                    return null;

                Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                // The extension is the text after the last dot, e.g. bg.webp gives webp; the
                // comparison below is case-sensitive.
                final String extension = imageFile.getName().substring(imageFile.getName().lastIndexOf('.') + 1);
                if (extension.equals("webp") && bitmap == null)
                {
                    // fall back to the optional WebP decoder when the platform can't decode the file
                    try
                    {
                        // The decoder class is looked up by name, so it is used only when present
                        // at runtime; any reflection failure leaves bitmap null.
                        final Class<?> webp = Class.forName("com.obvovel.webp.WebPBitmapFactory");
                        final Method decodeFile = webp.getMethod("decodeFile", String.class);
                        bitmap = (Bitmap) decodeFile.invoke(null, imageFile.getAbsolutePath());
                    }
                    catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException ignore)
                    {

                    }
                }

                // FlipX and FlipY default to false when absent.
                Bitmap flipImg = FlipImage(bitmap, data.optBoolean("FlipX"), data.optBoolean("FlipY"));

                // an image without a color entry is drawn opaque
                int color = data.has("Color") ? GetColor(data.optJSONObject("Color")) : Color.WHITE;

                // Only the alpha channel of Color reaches an image; e.g. A 128 gives 128 / 255 ≈
                // 0.50 opacity, while the default white gives 1.0.
                final float alpha = Color.alpha(color) / 255.0f;
                ni.alphaSetter.SetAlpha(img, alpha);

                img.setImageBitmap(flipImg);
                img.setScaleType(ImageView.ScaleType.FIT_XY);
            }
            else if (data.has("Color"))
            {
                // Without an image the colour fills the view; a Color object without A is fully
                // transparent because GetColor defaults each channel to 0.
                final int color = GetColor(data.optJSONObject("Color"));

                img.setBackgroundColor(color);
            }

            // A sprite with neither Image nor Color still adds an empty view of its size.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(relative.width(),
                    relative.height());
            params.leftMargin = relative.left;
            params.topMargin = relative.top;

            frame.addView(img, params);

            return img;
        }

        /**
         * Idle and Click elements are added to the same parent frame with their own coordinates,
         * then a fully transparent Button covering HitBox is added after them, so it lies on top
         * and receives the touches.
         */
        @CheckResult
        @Nullable
        private View GetButton(@NonNull final RelativeLayout frame, @NonNull final JSONObject data, @NonNull final Rect rectFrame)
        {
            final Activity activity = ni.GetAdSystem().GetActivity();

            final JSONObject hitBox = data.optJSONObject("HitBox");

            final double x      = hitBox.optDouble("X", 0.0);
            final double y      = hitBox.optDouble("Y", 0.0);
            final double width  = hitBox.optDouble("Width",  0.0);
            final double height = hitBox.optDouble("Height", 0.0);

            Rect absolute = new Rect((int) (ni.baseRect.width()  * x),
                    (int) (ni.baseRect.height() * y),
                    (int) (ni.baseRect.width()  * (x + width)),
                    (int) (ni.baseRect.height() * (y + height)));
            Rect relative = new Rect(absolute.left - rectFrame.left,
                    absolute.top - rectFrame.top,
                    absolute.right - rectFrame.left,
                    absolute.bottom - rectFrame.top);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(relative.width(),
                    relative.height());
            params.leftMargin = relative.left;
            params.topMargin = relative.top;

            // Either state may be missing, in which case GetElement returns null and only the
            // other state is swapped.
            final View idle  = GetElement(frame, data.optJSONObject("Idle"),  rectFrame);
            final View click = GetElement(frame, data.optJSONObject("Click"), rectFrame);

            // The click state starts hidden and only appears while the finger is down.
            if (click != null)
            {
                click.setVisibility(View.GONE);
            }

            final Button invisibleButton = new Button(activity);
            invisibleButton.setWidth(relative.width());
            invisibleButton.setHeight(relative.height());
            invisibleButton.setClickable(true);

            // Transparency comes from alpha rather than visibility, because an invisible view
            // would not receive touches.
            ni.alphaSetter.SetAlpha(invisibleButton, 0.0f);
            invisibleButton.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                @SuppressLint("ClickableViewAccessibility")
                public boolean onTouch(View v, MotionEvent event)
                {
                    // On press the click state is shown and idle is hidden only when both exist,
                    // so a button with just an Idle element keeps it visible; release restores
                    // idle.
                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        if (idle != null && click != null)
                        {
                            idle.setVisibility(View.GONE);
                        }
                        if (click != null)
                        {
                            click.setVisibility(View.VISIBLE);
                        }
                    }
                    else if (event.getAction() == MotionEvent.ACTION_UP)
                    {
                        if (idle != null)
                        {
                            idle.setVisibility(View.VISIBLE);
                        }
                        if (click != null)
                        {
                            click.setVisibility(View.GONE);
                        }
                    }

                    // Returning false lets the button's own touch handling continue, so the click
                    // listener set below still fires on release.
                    return false;
                }
            });

            // An empty or unknown Command leaves the button without a click listener; it still
            // swaps Idle and Click on touch.
            final String command = data.optString("Command");

            if (command.compareToIgnoreCase("Close") == 0)
            {
                invisibleButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        ni.RemoveNewStyleAdView(EButton.CLOSE);
                    }
                });
            }
            else if (command.compareToIgnoreCase("Install") == 0)
            {
                invisibleButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        if (!Utils.IsInternetAvailable(activity))
                        {
                            ni.GetAdSystem().AddCallback(new Runnable()
                            {
                                public void run()
                                {
                                    if (ni.listener != null)
                                        ni.listener.OnObvovelInterstitialCustomButtonWithError(EButton.INSTALL, EInterstitialError.NO_INTERNET_CONNECTION);
                                }
                            });
                        }
                        else
                        {
                            // Same order as the old-style install button: the preference is
                            // cleared before the removal so the used ad can be flagged for reload.
                            ni.SetRefreshFromCache(false);

                            ni.RemoveNewStyleAdView(EButton.INSTALL);

                            try
                            {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, interstitialInstallUri);
                                activity.startActivity(browserIntent);
                            }
                            catch (ActivityNotFoundException error)
                            {
                                if (ni.Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
                                    Log.w(TAG, "Unable to open instal link: " + error.getMessage());
                            }
                        }
                    }
                });
            }
            else if (command.compareToIgnoreCase("Link") == 0)
            {
                invisibleButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        if (!Utils.IsInternetAvailable(activity))
                        {
                            ni.GetAdSystem().AddCallback(new Runnable()
                            {
                                public void run()
                                {
                                    if (ni.listener != null)
                                        ni.listener.OnObvovelInterstitialCustomButtonWithError(EButton.LINK, EInterstitialError.NO_INTERNET_CONNECTION);
                                }
                            });
                        }
                        else
                        {
                            // Unlike Install, Link leaves the refresh-from-cache preference as it
                            // is.
                            ni.RemoveNewStyleAdView(EButton.LINK);

                            try
                            {
                                // Url is read from the element JSON at click time; a missing Url
                                // parses to an empty Uri.
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(data.optString("Url")));
                                activity.startActivity(browserIntent);
                            }
                            catch (ActivityNotFoundException error)
                            {
                                if (ni.Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
                                    Log.w(TAG, "Unable to open custom link: " + error.getMessage());
                            }
                        }
                    }
                });
            }

            frame.addView(invisibleButton, params);

            return invisibleButton;
        }

        /**
         * Adds a TextView whose text, colour, font and alignment come from the element JSON and
         * whose string comes from the Dictionary for the chosen locale.
         */
        @CheckResult
        @Nullable
        private View GetText(@NonNull final RelativeLayout frame, @NonNull final JSONObject data, @NonNull final Rect rectFrame)
        {
            if (localeData == null)
                return null;

            try
            {
                final double  x                = data.optDouble("X", 0.0);
                final double  y                = data.optDouble("Y", 0.0);
                final double  width            = data.optDouble("Width",  0.0);
                final double  height           = data.optDouble("Height", 0.0);
                final double  size             = data.optDouble("Size", 0.0);
                final double  lineSpacingExtra = data.optDouble("LineSpacingExtra", 0.0);
                final int     color            = GetColor(data.optJSONObject("Color"));
                // A missing Font object throws NullPointerException, while a font file that
                // GetFile can't find only falls back to the default typeface.
                final File    fontFile         = ni.GetFile(interstitialName, data.optJSONObject("Font").optString("File"), localeData.interstitialLocaleFile);
                final String  value            = data.optString("Value");
                final String  alignX           = data.optString("AlignX");
                final String  alignY           = data.optString("AlignY");

                // Value is a key into Dictionary.<locale>, e.g. Value title with locale de reads
                // Dictionary.de.title; a missing key yields empty text, while a missing Dictionary
                // or locale entry ends in the catch below.
                final String  text             = localeData.adJson.optJSONObject("Dictionary").optJSONObject(localeData.interstitialLocale).optString(value);

                Rect absolute = new Rect((int) (ni.baseRect.width()  * x),
                                         (int) (ni.baseRect.height() * y),
                                         (int) (ni.baseRect.width()  * (x + width)),
                                         (int) (ni.baseRect.height() * (y + height)));
                Rect relative = new Rect(absolute.left   - rectFrame.left,
                                         absolute.top    - rectFrame.top,
                                         absolute.right  - rectFrame.left,
                                         absolute.bottom - rectFrame.top);

                final Typeface tf = (fontFile == null) ? null : Typeface.createFromFile(fontFile);

                final Activity activity = ni.GetAdSystem().GetActivity();

                final TextView textView = new TextView(activity);

                textView.setWidth(relative.width());
                textView.setHeight(relative.height());

                textView.setBackgroundColor(Color.TRANSPARENT);
                textView.setText(text);
                textView.setTextColor(color);
                // The multiplier is (Size + LineSpacingExtra) / Size, e.g. Size 0.05 and extra
                // 0.01 give 1.2.
                final float  spacingMultiplier = (float) ((size + lineSpacingExtra) / size);
                textView.setLineSpacing(0.0f, spacingMultiplier);

                // Missing or unknown alignments leave that axis at NO_GRAVITY; the two axes are
                // combined with a bitwise or.
                int xOr = Gravity.NO_GRAVITY;
                if (alignX.compareToIgnoreCase("Left") == 0)
                    xOr = Gravity.LEFT;
                else if (alignX.compareToIgnoreCase("Center") == 0)
                    xOr = Gravity.CENTER_HORIZONTAL;
                else if (alignX.compareToIgnoreCase("Right") == 0)
                    xOr = Gravity.RIGHT;

                int yOr = Gravity.NO_GRAVITY;
                if (alignY.compareToIgnoreCase("Top") == 0)
                    yOr = Gravity.TOP;
                else if (alignY.compareToIgnoreCase("Center") == 0)
                    yOr = Gravity.CENTER_VERTICAL;
                else if (alignY.compareToIgnoreCase("Bottom") == 0)
                    yOr = Gravity.BOTTOM;

                textView.setGravity(xOr | yOr);

                // size is relative to the interstitial height, converted to dp
                float textSize = (float) (size * ni.baseRect.height() / ni.GetAdSystem().GetActivity().getResources().getDisplayMetrics().density);

                // setTextSize takes scaled pixels: Size 0.05 with a 1080 px baseRect and density
                // 2.0 gives 0.05 * 1080 / 2 = 27.
                textView.setTextSize(textSize);
                final int lineHeight0 = textView.getLineHeight();

                if (tf != null)
                {
                    textView.setTypeface(tf);
                }

                // The second measurement includes the custom typeface; e.g. 40 px before and 46 px
                // after adds -6 px of extra spacing.
                final int lineHeight1 = textView.getLineHeight();

                // keep the line height of the default font after switching typeface
                if (lineHeight1 != lineHeight0)
                {
                    textView.setLineSpacing(lineHeight0 - lineHeight1, spacingMultiplier);
                }

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(relative.width(),
                        relative.height());
                params.leftMargin = relative.left;
                params.topMargin = relative.top;

                frame.addView(textView, params);
                return textView;
            }
            catch (NullPointerException error)
            {
                // missing font, color or dictionary data skips this element
                return null;
            }
        }
    }

    /**
     * Create picks one implementation by API level; the owning class keeps a single instance in
     * alphaSetter for all sprites and buttons.
     */
    private static abstract class AlphaSetter
    {
        private static class BaseAlphaSetter extends AlphaSetter
        {
            private BaseAlphaSetter()
            {
                super();
            }

            @Override
            public void SetAlpha(@NonNull View view, float alpha)
            {
                // Before Honeycomb View.setAlpha doesn't exist, so the alpha is held by a
                // zero-length AlphaAnimation that keeps its end state through setFillAfter.
                final AlphaAnimation alphaAnim = new AlphaAnimation(alpha, alpha);
                alphaAnim.setStartTime(0);
                alphaAnim.setDuration(0);
                alphaAnim.setFillAfter(true);
                view.startAnimation(alphaAnim);
            }
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        private static class HoneycombAlphaSetter extends AlphaSetter
        {
            private HoneycombAlphaSetter()
            {
                super();
            }

            @Override
            public void SetAlpha(@NonNull View view, float alpha)
            {
                view.setAlpha(alpha);
            }
        }

        /*** Functions ***/
        @CheckResult
        @NonNull
        public static AlphaSetter Create()
        {
            // The check is made once, when the owning interstitial is constructed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
                return new HoneycombAlphaSetter();
            }
            else
            {
                return new BaseAlphaSetter();
            }
        }

        public abstract void SetAlpha(@NonNull View view, @FloatRange(from = 0, to = 1) float alpha);
    }
    /*** Enums ***/
    @Keep
    public enum ERemoveReason
    {
        /**
         * Each reason is sent with OnObvovelInterstitialRemoved or
         * OnObvovelInterstitialCustomRemoved; asInt returns the number given here, not the
         * declaration order.
         */
        UNKNOWN(0),
        USED(1),
        EXPIRED(2),
        LOAD_FAILED(3),
        LANGUAGE_CHANGED(4);

        public int asInt()
        {
            return value;
        }

        private final int value;

        ERemoveReason(final int newValue)
        {
            value = newValue;
        }
    }

    @Keep
    public enum EButton
    {
        /**
         * NONE is what Hide and HideCustom report as the pressed button.
         */
        NONE(-1),
        INSTALL(0),
        CLOSE(1),
        LINK(2);

        public int asInt()
        {
            return value;
        }

        private final int value;

        EButton(final int newValue)
        {
            value = newValue;
        }
    }

    @Keep
    public enum EInterstitialError
    {
        NONE(-1),
        NO_INTERNET_CONNECTION(0);

        public int asInt()
        {
            return value;
        }

        private final int value;

        EInterstitialError(final int newValue)
        {
            value = newValue;
        }
    }

    /*** Interface ***/
    /**
     * Interface used to handle interstitial events
     */
    @Keep
    public interface IObvovelInterstitial
    {
        /** Called when old interstitial displayed */
        void OnObvovelInterstitialShow                                              ();

        /** Called when new interstitial displayed */
        void OnObvovelInterstitialCustomShow                                        ();

        /** Called when old interstitial closed */
        void OnObvovelInterstitialClose                                             (@NonNull EButton button);

        /** Called when new interstitial closed */
        void OnObvovelInterstitialCustomClose                                       (@NonNull EButton button);

        /** Called when old content for interstitial is loaded */
        void OnObvovelInterstitialReloaded                                          ();

        /** Called when new content for interstitial is loaded */
        void OnObvovelInterstitialCustomReloaded                                    ();

        /** Called when old content removed */
        void OnObvovelInterstitialRemoved                                           (@NonNull ERemoveReason reason);

        /** Called when new content removed */
        void OnObvovelInterstitialCustomRemoved                                     (@NonNull ERemoveReason reason);

        /** Called when old interstitial button had error */
        void OnObvovelInterstitialButtonWithError                                   (@NonNull EButton button, @NonNull EInterstitialError error);

        /** Called when new interstitial button had error */
        void OnObvovelInterstitialCustomButtonWithError                             (@NonNull EButton button, @NonNull EInterstitialError error);
    }

    /*** Data Members ***/
    /*** Constants ***/
    private static final    String  TAG             = "AdSystem: NI";

    /**
     * Each ad kind keeps two slots: AD_NEXT holds the ad loaded and ready, AD_ON_SCREEN the one
     * being shown. Show copies AD_NEXT into AD_ON_SCREEN and leaves AD_NEXT set, so the same ad
     * can be shown again unless it is flagged for reload.
     */
    private static final int        AD_COUNT        = 2;
    private static final int        AD_ON_SCREEN    = 0;
    private static final int        AD_NEXT         = 1;

    /**
     * Static, so it is shared by every instance and serialises all package downloads, unpacking
     * and locale loading.
     */
    @NonNull
    private static final Object     lock            = new Object();

    @NonNull
    private              String     buttonInstallText   = "Install";
    @NonNull
    private              String     buttonNoThanksText  = "No Thanks";
    @NonNull
    private final        AdContentDefault[]     oldAds    = new AdContentDefault[AD_COUNT];

    /**
     * A square of the shorter screen side, e.g. 1080x1920 gives 0,0,1080,1080; every custom
     * element position, text size and animation pivot is scaled from it.
     */
    @NonNull
    protected final Rect            baseRect;
    @NonNull
    private final AlphaSetter       alphaSetter
                        = AlphaSetter.Create();


    /**
     * Set by OnLanguageChanged; Show refuses while it is set, and the next Refresh rebuilds the
     * old-style ad and clears it.
     */
    private              boolean                languageChanged     = false;

    /**
     * The language passed to LoadWithLocale; it changes only through OnLanguageChanged.
     */
    @NonNull
    private              String                 language            = "en";

    /**
     * May be null; every callback checks it before calling.
     */
    @Nullable
    final                IObvovelInterstitial       listener;

    @NonNull
    private final        AdContentCustom[]      newAds    = new AdContentCustom[AD_COUNT];

    /**
     * Must hold OBVOVEL_INTERSTITIAL_LANGUAGES, which is cast to String on every LoadWithLocale
     * call.
     */
    @NonNull
    private final        Map<Integer, Object>   parameters;

    /**
     * Written by Refresh and read by the getters; volatile so a reader on another thread sees the
     * latest value.
     */
    private volatile     int                    installRewardCount   = 0;
    private volatile     int                    installRewardType    = -1;

    /*** Functions ***/
    @Keep
    public ObvovelInterstitial(@NonNull Communicator communicator, @Nullable IObvovelInterstitial listener, @NonNull Map<Integer, Object> parameters)
    {
        super(communicator, "ObvovelInterstitial");

        // A missing languages entry fails the junit assertion and throws AssertionFailedError from
        // the constructor.
        if (parameters.get(Parameters.EKey.OBVOVEL_INTERSTITIAL_LANGUAGES) == null)
            Assert.assertNotNull("Obvovel Interstitials languages wasn't set!", parameters.get(Parameters.EKey.OBVOVEL_INTERSTITIAL_LANGUAGES));

        this.parameters            = parameters;
        this.listener              = listener;

        for (int ix = 0; ix < ObvovelInterstitial.AD_COUNT; ++ix)
        {
            oldAds[ix] = null;
            newAds[ix] = null;
        }

        // Measured once here, so a later rotation does not resize baseRect.
        final DisplayMetrics displayMetrics = GetAdSystem().GetActivity().getResources().getDisplayMetrics();
        final int size = displayMetrics.widthPixels > displayMetrics.heightPixels ? displayMetrics.heightPixels : displayMetrics.widthPixels;
        baseRect = new Rect(0, 0, size, size);

        PostInit();
    }

    /**
     * Call to show old type of interstitial
     * Interstitial will not be rendered until after current callback has been handled
     */
    @Keep
    public boolean Show()
    {
        final RelativeLayout rootView = GetAdSystem().GetRootView();
        if (rootView == null)
            return false;

        // Refuses while a custom ad is on screen, so the two kinds never overlap.
        synchronized (newAds)
        {
            if (newAds[AD_ON_SCREEN] != null)
                return false;
        }

        synchronized (oldAds)
        {
            // No show while the language changed, an ad is already up, nothing is loaded yet, or
            // the loaded ad was just used and waits for a Refresh.
            if (languageChanged || oldAds[AD_ON_SCREEN] != null || oldAds[AD_NEXT] == null || oldAds[AD_NEXT].shouldCallbackReload)
                return false;

            try
            {
                // Success is judged by the layout check below.
                oldAds[AD_NEXT].BuildLayout(buttonInstallText, buttonNoThanksText);
            }
            catch (Exception error)
            {
                if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
                    Log.e(TAG, "Unable to build interstitial: " + error.getMessage());

                return false;
            }

            if (oldAds[AD_NEXT].layout == null)
                return false;

            // AD_NEXT stays filled, so both slots point at the same ad while it is on screen.
            oldAds[AD_ON_SCREEN] = oldAds[AD_NEXT];
            // taken now, as a Hide before the post runs clears the on-screen slot
            final RelativeLayout layout = oldAds[AD_ON_SCREEN].layout;

            // The view is added on the UI thread through the root view's queue.
            rootView.post(new Runnable()
            {
                @Override
                @UiThread
                public void run()
                {
                    if (layout == null)
                        return;

                    layout.setVisibility(View.VISIBLE);
                    rootView.addView(layout);
                    rootView.bringChildToFront(layout);
                }
            });

            // The show callback is queued right away, not after the view is posted.
            GetAdSystem().AddCallback(new Runnable()
            {
                @Override
                public void run()
                {
                    if (listener != null)
                        listener.OnObvovelInterstitialShow();
                }
            });

            return true;
        }
    }

    /**
     * This will hide interstitial of old type only
     * This wont have any effect if no interstitial of this type is shown
     */
    @Keep
    public void Hide()
    {
        RemoveOldStyleAdView(EButton.NONE);
    }

    /**
     * Call to show custom type of interstitial
     * Interstitial will not be rendered until after current callback has been handled
     */
    @Keep
    public boolean ShowCustom()
    {
        final RelativeLayout rootView = GetAdSystem().GetRootView();
        if (rootView == null)
            return false;

        // Refuses while an old-style ad is on screen, mirroring the check in Show.
        synchronized (oldAds)
        {
            if (oldAds[AD_ON_SCREEN] != null)
                return false;
        }

        synchronized (newAds)
        {
            if (newAds[AD_ON_SCREEN] != null)
                return false;

            // A null localeData means the last load or language reload failed.
            if (newAds[AD_NEXT] == null || newAds[AD_NEXT].localeData == null || newAds[AD_NEXT].shouldCallbackReload)
                return false;

            try
            {
                newAds[AD_NEXT].BuildCustomInterstitialView();
            }
            catch (Exception error)
            {
                if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
                    Log.e(TAG, "Unable to build cutom interstitial: " + error.getMessage());

                return false;
            }

            if (newAds[AD_NEXT].frame == null)
                return false;

            // As in Show, AD_NEXT keeps the same ad after it is moved on screen.
            newAds[AD_ON_SCREEN] = newAds[AD_NEXT];

            rootView.post(new Runnable()
            {
                @Override
                @UiThread
                public void run()
                {
                    final Animation  alphaAnimation    = new AlphaAnimation(0.0f, 1.0f);
                    alphaAnimation.setInterpolator(new AccelerateInterpolator());
                    alphaAnimation.setDuration(250);

                    // Scales from half size about the centre of baseRect, e.g. pivot 540,540 for
                    // 1080, while fading in over 250 ms.
                    final Animation scaleAnimation = new ScaleAnimation(0.5f, 1.0f, 0.5f, 1.0f, baseRect.width()/ 2, baseRect.height() / 2);
                    scaleAnimation.setInterpolator(new AccelerateInterpolator());
                    scaleAnimation.setDuration(250);

                    final AnimationSet        animationSet        = new AnimationSet(true);
                    animationSet.addAnimation(alphaAnimation);
                    animationSet.addAnimation(scaleAnimation);
                    animationSet.setAnimationListener(new Animation.AnimationListener()
                    {
                        @Override
                        public void onAnimationStart(Animation animation)
                        {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation)
                        {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation)
                        {
                        }
                    });

                    final RelativeLayout layout = newAds[AD_ON_SCREEN].frame;
                    if (layout == null)
                        return;

                    layout.startAnimation(animationSet);
                    layout.setVisibility(View.VISIBLE);

                    rootView.addView(layout);
                    rootView.bringChildToFront(layout);
                }
            });

            GetAdSystem().AddCallback(new Runnable()
            {
                @Override
                public void run()
                {
                    if (listener != null)
                        listener.OnObvovelInterstitialCustomShow();
                }
            });

            return true;
        }
    }

    /**
     * This will hide interstitial of custom type only
     * This wont have any effect if no interstitial of this type is shown
     */
    @Keep
    public void HideCustom()
    {
        RemoveNewStyleAdView(EButton.NONE);
    }

    /**
     * Current install reward for interstitials
     */
    @Keep
    public int GetInstallRewardCount()
    {
        return installRewardCount;
    }

    /**
     * Current install reward type for interstitials
     */
    @Keep
    public int GetInstallRewardType()
    {
        return installRewardType;
    }

    /**
     * Sets texts for buttons used in old type of interstitial
     * If null, default will be used(Install/No Thanks)
     */
    @Keep
    public void SetButtonTexts(@Nullable String install, @Nullable String noThanks)
    {
        buttonInstallText   = (install == null) ? "Install"     : install;
        buttonNoThanksText  = (noThanks == null) ? "No Thanks"  : noThanks;
    }

    /**
     * Runs for the close and install buttons and for Hide; it does nothing when no old-style ad is
     * on screen.
     */
    private void RemoveOldStyleAdView(@NonNull EButton button)
    {
        final boolean shouldCallback;
        final boolean shouldCallbackCustom;

        synchronized (oldAds)
        {
            // The on-screen slot is cleared at once, unlike the custom style, which waits for its
            // fade-out.
            if (oldAds[AD_ON_SCREEN] == null)
                return;

            // the next ad has to be reloaded when it is the one just used
            shouldCallback              = !ShouldRefreshFromCache() && ((oldAds[AD_NEXT] == null) || (oldAds[AD_ON_SCREEN].interstitialId == oldAds[AD_NEXT].interstitialId));

            // Also resets the flag to false when the next ad differs from the one used or cached
            // refreshes are allowed.
            if (oldAds[AD_NEXT] != null)
                oldAds[AD_NEXT].shouldCallbackReload = shouldCallback;

            final AdContentDefault ad = oldAds[AD_ON_SCREEN];
            oldAds[AD_ON_SCREEN]          = null;

            final RelativeLayout rootView = GetAdSystem().GetRootView();
            if (rootView != null)
            {
                rootView.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Runs on the UI thread; layout is nulled so the next Show builds a fresh
                        // view.
                        rootView.removeView(ad.layout);

                        ad.layout = null;
                    }
                });
            }
        }

        synchronized (newAds)
        {
            // The custom ad waiting in AD_NEXT is flagged too, so after one ad is used both kinds
            // wait for a Refresh.
            shouldCallbackCustom = shouldCallback && (newAds[AD_NEXT] != null);
            if (shouldCallbackCustom)
                newAds[AD_NEXT].shouldCallbackReload = true;
        }

        // The listener gets the close first, then the removal of this kind, then that of the
        // custom kind.
        GetAdSystem().AddCallback(new Runnable()
        {
            @Override
            public void run()
            {
                if (listener == null)
                    return;

                listener.OnObvovelInterstitialClose(button);

                if (shouldCallback)
                    listener.OnObvovelInterstitialRemoved(ERemoveReason.USED);

                if (shouldCallbackCustom)
                    listener.OnObvovelInterstitialCustomRemoved(ERemoveReason.USED);
            }
        });
    }

    /**
     * Unlike the old style, the on-screen slot is cleared only when the 250 ms fade-out ends, so
     * Show and ShowCustom keep refusing until then.
     */
    private void RemoveNewStyleAdView(@NonNull EButton button)
    {
        final boolean shouldCallback;
        final boolean shouldCallbackCustom;
        final RelativeLayout frame;

        synchronized (newAds)
        {
            if (newAds[AD_ON_SCREEN] == null)
                return;

            // Captured under the lock so the animation below works on the frame of the ad being
            // removed.
            frame                  = newAds[AD_ON_SCREEN].frame;

            // the next ad has to be reloaded when it is the one just used
            shouldCallback         = !ShouldRefreshFromCache() && ((newAds[AD_NEXT] == null) || (newAds[AD_ON_SCREEN].interstitialHash.compareTo(newAds[AD_NEXT].interstitialHash) == 0));

            if (newAds[AD_NEXT] != null)
                newAds[AD_NEXT].shouldCallbackReload    = shouldCallback;
        }

        synchronized (oldAds)
        {
            shouldCallbackCustom     = shouldCallback && (oldAds[AD_NEXT] != null);
            if (shouldCallbackCustom)
                oldAds[AD_NEXT].shouldCallbackReload    = true;
        }

        GetAdSystem().AddCallback(new Runnable()
        {
            @Override
            public void run()
            {
                if (listener == null)
                    return;

                if (shouldCallback)
                    listener.OnObvovelInterstitialCustomRemoved(ERemoveReason.USED);

                if (shouldCallbackCustom)
                    listener.OnObvovelInterstitialRemoved(ERemoveReason.USED);
            }
        });

        // A second call during the fade-out finds the animation attached and does not start
        // another one.
        if (frame == null || frame.getAnimation() != null)
            return;

        final RelativeLayout rootView = GetAdSystem().GetRootView();
        if (rootView == null)
            return;

        // The reverse of the ShowCustom animation: fade out and shrink to half size about the
        // centre of baseRect.
        final Animation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setInterpolator(new DecelerateInterpolator());
        alphaAnimation.setDuration(250);

        final Animation scaleAnimation = new ScaleAnimation(1.0f, 0.5f, 1.0f, 0.5f, baseRect.width() / 2, baseRect.height() / 2);
        scaleAnimation.setInterpolator(new DecelerateInterpolator());
        scaleAnimation.setDuration(250);

        final AnimationSet        animationSet        = new AnimationSet(true);
        animationSet.addAnimation(alphaAnimation);
        animationSet.addAnimation(scaleAnimation);
        animationSet.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                rootView.post(new Runnable()
                {
                    @Override
                    @UiThread
                    public void run()
                    {
                        rootView.removeView(frame);
                    }
                });

                // Only now is the slot freed for another ShowCustom or Show.
                synchronized (newAds)
                {
                    newAds[AD_ON_SCREEN] = null;
                }

                // Queued after the fade ends, so later than the removal callbacks queued above.
                GetAdSystem().AddCallback(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (listener != null)
                            listener.OnObvovelInterstitialCustomClose(button);
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }
        });

        // this is done so animation is started from UiThread
        rootView.post(new Runnable()
        {
            @Override
            @UiThread
            public void run()
            {
                frame.startAnimation(animationSet);
            }
        });
    }

    /**
     * Returns true without any network when the marker <hash>.hash exists in the target folder;
     * otherwise downloads, empties the folder, unpacks, and writes the marker last, so an
     * interrupted unpack is retried next time.
     */
    private boolean UpdateAdPackage(@NonNull URL adPackageLink, @NonNull String folder, @NonNull String localizationFolder, @NonNull String adPackageMD5)
    {
        synchronized (lock)
        {
            final String adPackageMD5File = adPackageMD5 + ".hash";

            // check for existance of folder + hashFile
            final File hashFile = new File(folder + localizationFolder + adPackageMD5File);
            // Without AdPkgMD5 the hash is NO_HASH, so once NO_HASH.hash is written that folder
            // isn't downloaded again.
            if (hashFile.exists())
                return true;

            // the download is closed on every path, also when the listing or unpacking fails
            try (final InputStream inputStream = adPackageLink.openConnection().getInputStream())
            {
                if (inputStream == null)
                    return false;

                final File folderFile = new File(folder + localizationFolder);
                // Deleting the old files, including the previous marker, keeps files of an earlier
                // package from being found by GetFile; subfolders are not descended into.
                folderFile.mkdirs();

                final File[] files = folderFile.listFiles();
                for (File fileInFolder : files)
                {
                    fileInFolder.delete();
                }

                if (!unpackZip(folder + localizationFolder, inputStream))
                    return false;

                // An empty file named after the hash is the marker; its content is never read.
                final OutputStream output = new BufferedOutputStream(new FileOutputStream(folder + localizationFolder + adPackageMD5File));
                output.flush();
                output.close();
            }
            catch (Exception error)
            {
                if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
                    Log.w(TAG, "Unable to download custom add: " + error.getMessage());

                return false;
            }

            return true;
        }
    }

    @CheckResult
    @Nullable
    private File GetFile(@NonNull String interstitialName, @NonNull String fileName, @NonNull String localizationFolder)
    {
        // first look in current localizationFolder
        final File customBackLocalized = new File(getCacheDir(), interstitialName + "/" + localizationFolder + "/" + fileName);

        if (customBackLocalized.exists())
            return customBackLocalized;

        // if no such file, try original folder
        final File customBack = new File(getCacheDir(), interstitialName + "/base/" + fileName);

        if (customBack.exists())
            return customBack;

        if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
            Log.w(TAG, "Could not locate file(" + fileName + ")");

        return null;
    }

    /**
     * A linear search ignoring case, so de matches DE; entries that aren't strings are compared
     * through their string form.
     */
    @CheckResult
    private static boolean HasJSONArrayValue(@NonNull JSONArray array, @NonNull String value)
    {
        for (int ix = 0; ix < array.length(); ++ix)
        {
            final String element = array.optString(ix, "");
            if (element.compareToIgnoreCase(value) == 0)
                return true;
        }

        return false;
    }

    /**
     * Reads the whole file into a buffer sized by available() and decodes it as UTF-8; any read or
     * parse failure gives null, which LoadWithLocale treats as a failed load.
     */
    @CheckResult
    @Nullable
    private static JSONObject parseJSONData(@NonNull String folder, @NonNull String fileName)
    {
        JSONObject data = null;
        try
        {
            final FileInputStream st = new FileInputStream(folder + fileName);
            final byte[] buffer = new byte[st.available()];
            st.read(buffer);
            st.close();
            final String json = new String(buffer, "UTF-8");
            data = new JSONObject(json);

        }
        catch (IOException error)
        {
            // unreadable file, null is returned
        }
        catch (JSONException error)
        {
            // invalid json, null is returned
        }

        return data;
    }

    /**
     * Uses external cache storage when available and internal cache otherwise; the
     * ObvovelInterstitials folder isn't created here, UpdateAdPackage's mkdirs does that.
     */
    @NonNull
    File getCacheDir()
    {
        File cacheDir = GetAdSystem().GetActivity().getExternalCacheDir();

        if (cacheDir == null)
            cacheDir = GetAdSystem().GetActivity().getCacheDir();

        cacheDir = new File(cacheDir, "ObvovelInterstitials");

        return cacheDir;
    }

    /**
     * Writes each file entry into folder and returns false on any IO error; closing the zip stream
     * also closes the download stream beneath it.
     */
    private boolean unpackZip(@NonNull String folder, @NonNull InputStream inputStream)
    {
        try (final ZipInputStream zipInput = new ZipInputStream(new BufferedInputStream(inputStream)))
        {
            final byte[] buffer = new byte[1024];

            for (ZipEntry entry; (entry = zipInput.getNextEntry()) != null; )
            {
                if (entry.isDirectory())
                    continue;

                // entries are flattened into the target folder
                final String fileName = entry.getName();
                // Only the last path segment is kept, e.g. img/bg.png becomes bg.png, so entries
                // with the same file name in different folders overwrite one another.
                final String fileNamePure = fileName.substring(fileName.lastIndexOf("/") + 1);

                try (final FileOutputStream fileOutput = new FileOutputStream(folder + fileNamePure))
                {
                    int written;
                    // Copies in 1 KB chunks until read returns -1 at the end of the current entry.
                    while ((written = zipInput.read(buffer)) != -1)
                    {
                        fileOutput.write(buffer, 0, written);
                    }
                }

                zipInput.closeEntry();
            }

            return true;
        }
        catch (IOException error)
        {
            if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
                Log.w(TAG, "Unable to unzip file: " + error.getMessage());

            return false;
        }
    }

    /**
     * Mirrors by scaling -1 on the chosen axes; createBitmap applies the matrix over the full
     * source size.
     */
    @CheckResult
    @NonNull
    private static Bitmap FlipImage(@NonNull Bitmap source, boolean horizontal, boolean vertical)
    {
        final Matrix matrix = new Matrix();

        final float scaleX = horizontal ? -1.0f : 1.0f;
        final float scaleY = vertical ? -1.0f : 1.0f;

        matrix.preScale(scaleX, scaleY);

        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Missing channels default to 0, so {"R":255,"A":255} gives opaque red but {"R":255} gives
     * fully transparent red.
     */
    @CheckResult
    private static int GetColor(@NonNull JSONObject object)
    {
        final int r = object.optInt("R", 0);
        final int g = object.optInt("G", 0);
        final int b = object.optInt("B", 0);
        final int a = object.optInt("A", 0);

        return Color.argb(a, r, g, b);
    }

    /**
     * Kept in the activity's private preferences; apply writes in the background, but
     * ShouldRefreshFromCache sees the new value at once.
     */
    private void SetRefreshFromCache(final boolean newValue)
    {
        synchronized (this)
        {
            final SharedPreferences.Editor editor = GetAdSystem().GetActivity().getPreferences(Context.MODE_PRIVATE).edit();
            editor.putBoolean("ObvovelInterstitialsShouldLoad", newValue);
            editor.apply();
        }
    }

    /**
     * Defaults to false, so cached data is not replayed until some Refresh has stored true.
     */
    @CheckResult
    private boolean ShouldRefreshFromCache()
    {
        return GetAdSystem().GetActivity().getPreferences(Context.MODE_PRIVATE).getBoolean("ObvovelInterstitialsShouldLoad", false);
    }

    /**
     * Updates rewards, then reconciles the old-style and custom next ads with the server data,
     * building new ones on worker tasks and reporting reloads or removals.
     */
    @Override
    protected void Refresh(int id, @NonNull JSONObject data)
    {
        // without focus only refreshes with id 0 go through
        if (!Communicator().HasFocus() && id > 0)
            return;

        // Any refresh that passes the focus check allows later replays from cache again.
        SetRefreshFromCache(true);

        // Missing reward fields reset the count to 0 and the type to -1.
        installRewardCount = data.optInt("FeatureReward", 0);
        installRewardType  = data.optInt("FeatureRewardType", -1);

        boolean hasDefault = false;
        boolean isSameDefault = false;
        boolean callbackDefault = false;

        boolean callbackCustom = false;

        // An id of 0 means the server offers no old-style ad.
        final int tempID = data.optInt("FeatureID", 0);

        synchronized (oldAds)
        {
            // The reload flag is read and cleared together, so each flagged ad triggers one reload
            // callback at most.
            if (oldAds[AD_NEXT] != null)
            {
                hasDefault = true;
                isSameDefault = oldAds[AD_NEXT].interstitialId == tempID;
                callbackDefault = oldAds[AD_NEXT].shouldCallbackReload;
                oldAds[AD_NEXT].shouldCallbackReload = false;
            }
        }

        // Rebuilds when the language changed, nothing is loaded, or the id differs; with the same
        // id the existing ad is kept and only reported as reloaded if it was flagged.
        if (languageChanged || !hasDefault || !isSameDefault)
        {
            // Cleared before the build finishes, so Show accepts the previous next ad again if the
            // rebuild fails.
            languageChanged = false;

            // With id 0 an existing next ad is dropped and reported EXPIRED; with none, nothing
            // happens.
            if (tempID == 0)
            {
                if (hasDefault)
                {
                    synchronized (oldAds)
                    {
                        oldAds[AD_NEXT] = null;
                    }

                    GetAdSystem().AddCallback(new Runnable()
                    {
                        @Override
                        public void run()
                        {

                            if (listener != null)
                                listener.OnObvovelInterstitialRemoved(ERemoveReason.EXPIRED);
                        }
                    });
                }
            }
            else
            {
                // Runs on a worker because Image downloads synchronously.
                Communicator().PushTask(new Runnable()
                {
                    @Override
                    @WorkerThread
                    public void run()
                    {
                        final AdContentDefault ad = new AdContentDefault.Factory()
                                .ObvovelInterstitial(ObvovelInterstitial.this)
                                .Id                     (tempID)
                                .Text                   (data.optString("FeatureText"))
                                .Link                   (Uri.parse(data.optString("FeatureLink", "")))
                                .Image                  (data.optString("FeatureImage"))
                                .Build                  ();

                        // A failed build leaves the previous next ad in place and sends no
                        // callback.
                        if (ad == null)
                        {
                            return;
                        }

                        synchronized (oldAds)
                        {
                            oldAds[AD_NEXT] = ad;
                        }

                        GetAdSystem().AddCallback(new Runnable()
                        {
                            public void run()
                            {
                                if (listener != null)
                                    listener.OnObvovelInterstitialReloaded();
                            }
                        });
                    }
                }, 0);
            }
        }
        else if (callbackDefault)
        {
            GetAdSystem().AddCallback(new Runnable()
            {
                @Override
                public void run()
                {
                    if (listener != null)
                        listener.OnObvovelInterstitialReloaded();
                }
            });
        }

        // Null when the server sends no AdPkg, which stops any new package from being loaded.
        final String adPackageUri = data.optString("AdPkg", null);

        boolean isSameLink = false;
        callbackCustom = false;
        boolean adReady = false;

        synchronized (newAds)
        {
            if (newAds[AD_NEXT] != null)
            {
                // check if interstitial has been downloaded
                adReady = newAds[AD_NEXT].localeData != null;
                // The stored URL string is compared ignoring case.
                isSameLink = (adPackageUri != null) && (adPackageUri.equalsIgnoreCase(newAds[AD_NEXT].interstitialLink.toString()));

                callbackCustom = newAds[AD_NEXT].shouldCallbackReload;
                newAds[AD_NEXT].shouldCallbackReload = false;
            }
        }

        // Reloads when the next custom ad isn't loaded or its link differs; a loaded ad with the
        // same link only gets a reload callback if it was flagged.
        if (!adReady || !isSameLink)
        {
            if (adPackageUri != null)
            {
                Communicator().PushTask(new Runnable()
                {
                    @Override
                    @WorkerThread
                    public void run()
                    {
                        final URL url;
                        try
                        {
                            url = new URL(adPackageUri);
                        }
                        catch (MalformedURLException error)
                        {
                            return;
                        }

                        // FeatureLink serves as both the old-style link and the custom install
                        // link.
                        final AdContentCustom tempAd = new AdContentCustom.Factory()
                                .ObvovelInterstitial(ObvovelInterstitial.this)
                                .Link               (url)
                                .InstallLink        (Uri.parse(data.optString("FeatureLink")))
                                .Hash               (data.optString("AdPkgMD5", "NO_HASH"))
                                .Build              ();

                        if (tempAd == null)
                        {
                            return;
                        }

                        // Downloads and parses on this worker thread, holding the class-wide lock
                        // throughout.
                        final boolean loadStatus = tempAd.LoadWithLocale(language, (String) parameters.get(Parameters.EKey.OBVOVEL_INTERSTITIAL_LANGUAGES));

                        synchronized (newAds)
                        {
                            // Stored even when loading failed: localeData is null then, so
                            // ShowCustom refuses it and the next Refresh retries because adReady
                            // is false.
                            newAds[AD_NEXT] = tempAd;
                        }

                        if (loadStatus)
                        {
                            GetAdSystem().AddCallback(new Runnable()
                            {
                                public void run()
                                {
                                    if (listener != null)
                                        listener.OnObvovelInterstitialCustomReloaded();
                                }
                            });
                        }
                        else
                        {
                            GetAdSystem().AddCallback(new Runnable()
                            {
                                public void run()
                                {
                                    if (listener != null)
                                        listener.OnObvovelInterstitialCustomRemoved(ERemoveReason.LOAD_FAILED);
                                }
                            });
                        }
                    }
                }, 0);
            }
            else if (adReady)
            {
                // A loaded custom ad with no AdPkg in the new data is dropped and reported
                // EXPIRED; one that never loaded stays where it is.
                synchronized (newAds)
                {
                    newAds[AD_NEXT] = null;
                }

                GetAdSystem().AddCallback(new Runnable()
                {
                    @Override
                    public void run()
                    {

                        if (listener != null)
                            listener.OnObvovelInterstitialCustomRemoved(ERemoveReason.EXPIRED);
                    }
                });
            }
        }
        else if (callbackCustom)
        {
            // Same link and already loaded: only the flagged ad gets a reload callback, with no
            // download.
            GetAdSystem().AddCallback(new Runnable()
            {
                @Override
                public void run()
                {
                    if (listener != null)
                        listener.OnObvovelInterstitialCustomReloaded();
                }
            });
        }
    }

    /**
     * Replays cached server data as a refresh with id 0, which passes the focus check, but only
     * while the preference allows it; both timestamps are ignored.
     */
    @Override
    protected void RefreshFromCache(@NonNull JSONObject data, long serverTimestamp, long localTimestamp)
    {
        if (ShouldRefreshFromCache())
            Refresh(0, data);
    }

    /**
     * Records the new language for later loads; when the same language is reported again, nothing
     * happens.
     */
    @Override
    protected void OnLanguageChanged(@NonNull String language)
    {
        if (language.compareTo(this.language) == 0)
            return;

        this.language = language;

        // While cached replays are off, the change is only stored and the loaded ads stay valid.
        if (!ShouldRefreshFromCache())
            return;

        // Blocks Show until the next Refresh rebuilds the old-style ad for the new language.
        languageChanged = true;

        GetAdSystem().AddCallback(new Runnable()
        {
            @Override
            public void run()
            {
                if (listener != null)
                    listener.OnObvovelInterstitialRemoved(ERemoveReason.LANGUAGE_CHANGED);
            }
        });

        Communicator().PushTask(new Runnable()
        {
            @Override
            @WorkerThread
            public void run()
            {
                // Holds the newAds lock for the whole reload, so Show, ShowCustom and the removal
                // methods wait until the download finishes.
                synchronized (newAds)
                {
                    if (newAds[AD_NEXT] == null)
                        return;

                    // The removal is reported before the reload, even if the reload then fails.
                    GetAdSystem().AddCallback(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (listener != null)
                                listener.OnObvovelInterstitialCustomRemoved(ERemoveReason.LANGUAGE_CHANGED);
                        }
                    });

                    // On failure localeData stays null, so ShowCustom refuses the ad and no
                    // further callback is sent until the next Refresh reloads it.
                    if (newAds[AD_NEXT].LoadWithLocale(language, (String) parameters.get(Parameters.EKey.OBVOVEL_INTERSTITIAL_LANGUAGES)))
                    {
                        newAds[AD_NEXT].shouldCallbackReload = false;

                        GetAdSystem().AddCallback(new Runnable()
                        {
                            public void run()
                            {
                                if (listener != null)
                                    listener.OnObvovelInterstitialCustomReloaded();
                            }
                        });
                    }
                }
            }
        }, 0);
    }
}

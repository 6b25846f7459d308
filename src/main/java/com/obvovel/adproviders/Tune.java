/*
 * Connects the Tune attribution SDK to the ad system as a provider that forwards named events and
 * purchase receipts. The nested factory builds it only when an advertiser ID and a conversion key
 * are present. The constructor initializes the SDK, registers its lifecycle callbacks and starts a
 * thread that replays start and resume for the current activity. OnStart and that thread share the
 * started flag under a lock, so the thread forwards onActivityStarted only if OnStart has not run
 * first. Purchases reach the SDK either through SendEvent with parameters or, when automatic
 * measurement is on, through OnActivityResult, which looks up the price from the billing service.
 */
package com.obvovel.adproviders;

import android.app.Activity;
import android.content.Intent;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.support.annotation.IntRange;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.util.Log;

import com.obvovel.adsystem.AdSystem;
import com.obvovel.adsystem.Parameters;
import com.obvovel.adsystem.Provider;
import com.obvovel.adsystem.Utils;
import com.obvovel.adsystem.modulesservices.IEventsService;
import com.tune.ITune;
import com.tune.TuneEvent;
import com.tune.application.TuneActivityLifecycleCallbacks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@Keep
@SuppressWarnings({"FieldCanBeLocal"})
class Tune extends Provider implements AdSystem.IAdSystemNotification, IEventsService {

	@NonNull
	private static final String TAG = "AdSystem: Tune";

	// region Provider build implementation
	@Keep
	public static class Factory implements Provider.Factory {
		@Override
		@Keep
		public Provider Build(@NonNull final Map<Integer, Object> parameters, int flags) {
			// Returns null, meaning no provider, when either required key is missing; a key mapped
			// to a null value counts as missing too.
			return (
					parameters.get(Parameters.EKey.TUNE_ADVERTISER_ID) == null ||
							parameters.get(Parameters.EKey.TUNE_CONVERSION_KEY) == null
			) ? null : new Tune(parameters);
		}
	}
	// endregion

	// region Private fields
	@NonNull
	private final ITune tune;

	// Written by OnStart or by the constructor's thread, always under lock; once true, the thread
	// no longer replays onActivityStarted.
	private boolean started = false;

	@NonNull
	private final Object lock = new Object();

	// True only when the TUNE_AUTOMATIC_PURCHASE_MEASUREMENT parameter equals 1; it gates all of
	// OnActivityResult.
	private boolean autoMeasurePurchases = false;

	@NonNull
	private final Map<Integer, Object> parameters;
	// endregion

	// region Inherited methods
	@Override
	public void OnCreate() {

	}

	@Override
	public void OnStart() {
		synchronized (lock) {
			this.started = true;
		}
	}

	@Override
	protected void OnDeviceIdGenerated(@NonNull final String id) {

	}

	@Override
	public void OnAdvertisingIdReceived() {

	}

	@Override
	public void OnPlayerIdSet(final String id) { }

	@Override
	public void OnResume() {

	}

	@Override
	public void OnPause() {

	}

	@Override
	public void OnStop() {

	}

	@Override
	public void OnDestroy() {

	}

	@Override
	public void OnActivityResult(int requestCode, int resultCode, final Intent data) {
		// Drops any result other than OK with extras, and every result while automatic measurement
		// is off.
		if (resultCode != Activity.RESULT_OK || data == null || !autoMeasurePurchases || data.getExtras() == null) return;

		String dataString;
		String dataSignatureString;

		// Reading the extras unparcels the bundle, which can throw BadParcelableException; such
		// results are dropped after printing the trace.
		try {
			if (data.getExtras().keySet().isEmpty()) return;

			int responseCode = data.getIntExtra("RESPONSE_CODE", -1);
			dataString = data.getStringExtra("INAPP_PURCHASE_DATA");
			dataSignatureString = data.getStringExtra("INAPP_DATA_SIGNATURE");

			// A missing RESPONSE_CODE defaults to -1 and is rejected; only 0 with both the data
			// and the signature present continues.
			if (responseCode != 0 || dataString == null || dataSignatureString == null) return;
		} catch (BadParcelableException e) {
			e.printStackTrace();
			return;
		}

		String packageName;
		String sku;
		try {
			final JSONObject purchaseDataJSONObject = new JSONObject(dataString);

			// getString throws when either field is absent, so malformed purchase data measures
			// nothing.
			packageName = purchaseDataJSONObject.getString("packageName");
			sku = purchaseDataJSONObject.getString("productId");
		} catch (JSONException e) {
			return;
		}

		final Object inAppBillingService;
		final Bundle response;
		try {
			// Without a billing service the price cannot be looked up, so nothing is measured.
			inAppBillingService = this.GetAdSystem().GetInAppBillingService();
			if (inAppBillingService == null)
				return;

			// Asks for details of just the purchased SKU, using API version 3 and item type
			// "inapp"; any failure while invoking returns silently.
			final Bundle skuDetails = new Bundle();
			skuDetails.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(Collections.singletonList(sku)));

			// The billing service is called by reflection
			response = (Bundle) inAppBillingService.getClass().getMethod("getSkuDetails", int.class, String.class, String.class, Bundle.class)
					.invoke(inAppBillingService, 3, packageName, "inapp", skuDetails);
		} catch (Exception e) {
			return;
		}

		final ArrayList<String> skuDetailsList = response.getStringArrayList("DETAILS_LIST");

		if (skuDetailsList == null || skuDetailsList.isEmpty())
			return;

		final JSONObject skuDetailsJson;
		try {
			// Only one SKU was requested, so only the first details entry is read.
			skuDetailsJson = new JSONObject(skuDetailsList.get(0));
		} catch (JSONException e) {
			return;
		}

		final String currencyCode = skuDetailsJson.optString("price_currency_code", "");
		// Example: price_amount_micros 990000 becomes revenue 990000 / 1000000.0 = 0.99; an empty
		// currency or a non-positive price skips the event.
		final double priceMicros = skuDetailsJson.optDouble("price_amount_micros", -1);

		if (!currencyCode.isEmpty() && priceMicros > 0) {
			tune.measureEvent(
					new TuneEvent("purchase")
							.withRevenue(priceMicros / 1000000.0)
							.withCurrencyCode(currencyCode)
							.withReceipt(dataString, dataSignatureString)
			);
		}
	}

	@Override
	public void SendEvent(@NonNull final String event) {
		// The event name is passed to the SDK unchanged.
		tune.measureEvent(event);
	}

	// Integer-coded events are accepted but not forwarded.
	@Override
	public void SendEvent(@IntRange(from = 1) int event, @IntRange(from = 1) int value) {
	}

	@Override
	public void SendEvent(@NonNull String event, @NonNull Map<String, String> parameters, Map<String, Object> rawParameters) {
		// Only purchase events are registered when sent with parameters.

		switch (event) {
			case "purchase":
				// The keys are checked in a fixed order, and the first one that is missing is
				// logged before returning.
				if (!parameters.containsKey("revenue")) {
					Log.e(TAG, "Received purchase event without revenue. Not registering event.");
					return;
				}
				if (!parameters.containsKey("currency_code")) {
					Log.e(TAG, "Received purchase event without currency code. Not registering event.");
					return;
				}
				if (!parameters.containsKey("purchase_data")) {
					Log.e(TAG, "Received purchase event without purchase data. Not registering event.");
					return;
				}
				if (!parameters.containsKey("purchase_data_signature")) {
					Log.e(TAG, "Received purchase event without purchase data signature. Not registering event.");
					return;
				}
				final String revenueString = parameters.get("revenue");
				final String currencyCode = parameters.get("currency_code");
				final double revenue;
				try {
					// "4.99" parses to 4.99, while a non-numeric string throws, is logged and
					// stops the event.
					revenue = Double.parseDouble(revenueString);
				} catch (Exception e) {
					Log.e(TAG, "Received purchase event with invalid revenue value: \"" + revenueString + "\". Not registering event.");
					return;
				}
				final String purchaseData = parameters.get("purchase_data");
				final String purchaseDataSignature = parameters.get("purchase_data_signature");

				tune.measureEvent(
						new TuneEvent("purchase")
								.withRevenue(revenue)
								.withCurrencyCode(currencyCode)
								.withReceipt(purchaseData, purchaseDataSignature)
				);
				break;
			default:
				Log.w(TAG, "Received unknown event \"" + event + "\" with parameters. Not registering event.");
				break;
		}
	}

	@Override
	public boolean RespondsTo(@NonNull final String provider) {
		// Surrounding whitespace and case are ignored, so " TUNE " matches the provider name
		// "Tune".
		return provider.trim().compareToIgnoreCase(this.GetName()) == 0;
	}

	@NonNull
	@Override
	public JSONObject GetParameters(@NonNull JSONObject services) {
		services = Utils.JSONEmptyIfNull(services);

		Utils.JSONPut(services, "Advertiser ID", parameters.get(Parameters.EKey.TUNE_ADVERTISER_ID));
		Utils.JSONPut(services, "Conversion Key", parameters.get(Parameters.EKey.TUNE_CONVERSION_KEY));
		String packageName = (String) parameters.get(Parameters.EKey.TUNE_PACKAGE_NAME);
		// The package name is optional, so its entry is left out when no value is configured.
		if (packageName != null) Utils.JSONPut(services, "Package Name", packageName);
		Utils.JSONPut(services, "Version", com.tune.Tune.getSDKVersion());
		// Reported as initialized because any instance that exists has already run init in its
		// constructor.
		Utils.JSONPut(services, "Status", "initialized");
		return services;
	}
	// endregion

	// region Constructor
	private Tune(@NonNull final Map<Integer, Object> parameters) {
		super("Tune");
		this.parameters = parameters;

		if (parameters.containsKey(Parameters.EKey.TUNE_AUTOMATIC_PURCHASE_MEASUREMENT)) {
			// The parameter value is cast to int, so it has to be stored as an Integer.
			autoMeasurePurchases = ((int) parameters.get(Parameters.EKey.TUNE_AUTOMATIC_PURCHASE_MEASUREMENT)) == 1;
		}

		com.tune.Tune.init(
				this.GetAdSystem().GetActivity(),
				(String) parameters.get(Parameters.EKey.TUNE_ADVERTISER_ID),
				(String) parameters.get(Parameters.EKey.TUNE_CONVERSION_KEY),
				(String) parameters.get(Parameters.EKey.TUNE_PACKAGE_NAME)
		);
		// Registered on the application so that later activity transitions reach the SDK.
		final TuneActivityLifecycleCallbacks tuneCallbacks = new TuneActivityLifecycleCallbacks();
		this.GetAdSystem().GetActivity().getApplication().registerActivityLifecycleCallbacks(tuneCallbacks);

		tune = com.tune.Tune.getInstance();

		com.tune.Tune.setDebugMode(this.IsInDebugMode());

		// Callbacks registered now miss the start and resume the current activity has already gone
		// through, so this thread replays them.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (lock) {
					if (!started) {
						started = true;
						tuneCallbacks.onActivityStarted(GetAdSystem().GetActivity());
					}
				}
				// Resume is replayed whether or not OnStart has already set the flag.
				tuneCallbacks.onActivityResumed(GetAdSystem().GetActivity());
			}
		});
		thread.start();
	}
	// endregion
}

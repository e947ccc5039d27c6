/*
 * Bridges SSO client events and account broadcasts to a single callback. initialize hands an SSO
 * listener and the chosen SSO type to the shared CompanionUtilOAuthClient.INSTANCE and registers a
 * receiver for three account actions; terminate reverses both, so each initialize should be paired
 * with one terminate on the same context. The SSO listener and the receiver both map what they get
 * onto EventType values and pass them, with their bundle, through notifyEvent to the callback.
 * Separately, the static setConfigAttribute picks a package name from an environment number and
 * installs a matching attribute into the SSO client configuration, shared by all instances.
 */
package com.ralverio.companionutil.web;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.ralverio.companionutil.CompanionUtilLogUtil;
import com.draratro.snei.np.android.sso.client.OnExternalSsoEventListener;
import com.draratro.snei.np.android.sso.client.SsoClientAttribute;
import com.draratro.snei.np.android.sso.client.SsoClientConfiguration;
import com.draratro.snei.np.android.sso.client.SsoClientManager;
import com.draratro.snei.np.android.sso.client.SsoType;

import java.util.HashSet;
import java.util.Set;

public class CompanionUtilNpAccountManager {
	private static final String TAG = "CompanionUtilNpAccountManager";

    /**
     * Package names chosen by setConfigAttribute; isDebug treats the second as always debug and
     * the first as debug only for a non-zero environment.
     */
    private static final String PSAPP = "com.scee.psxandroid";
    private static final String PSAPP_DEV = "com.ralverio.systemcompanionappsample";

    /**
     * Last attribute handed to SsoClientConfiguration. It is static, so every manager shares it,
     * and it is null until setConfigAttribute first runs, which makes that first call always
     * install one.
     */
    private static NpSsoClientAttribute mNpSsoClientAttribute;

	/**
	 * The first two values come from the SSO listener, the last three from the account broadcasts.
	 */
	public static enum EventType {
		INSTANCE_INVALIDATED, ACCOUNT_SIGNED_OUT, ACCOUNT_ADDED, ACCOUNT_CHANGED, ACCOUNT_REMOVED,
	}

	// Broadcast Action for Account Manager
	private static final String ACTION_ACCOUNT_ADDED = "com.draratro.snei.np.android.sso.service.action.ACCOUNT_ADDED";
	private static final String ACTION_ACCOUNT_CHANGED = "com.draratro.snei.np.android.sso.service.action.ACCOUNT_CHANGED";
	private static final String ACTION_ACCOUNT_REMOVED = "com.draratro.snei.np.android.sso.service.action.ACCOUNT_REMOVED";

	// SSO Type 1 : sso service, 2 : inapp webview
	public static final int USE_SSO_TYPE_WEB_BROWSER = 0;
	/**
	 * Passed through initialize and changeSsoType to the OAuth client; this class never reads them
	 * itself.
	 */
	public static final int USE_SSO_TYPE_SSO_SERVICE = 1;
	public static final int USE_SSO_TYPE_INAPP_WEBVIEW = 2;
	public static final int USE_SSO_TYPE_SSO_SERVICE_INAPP_WEBVIEW = 3;

	private Context mContext;
	/**
	 * notifyEvent calls this directly, so it must not be null once events can arrive.
	 */
	private ICompanionUtilNpAccountManagerCallback mCallback;

	public CompanionUtilNpAccountManager(Context context, ICompanionUtilNpAccountManagerCallback callback) {
		mContext = context;
		mCallback = callback;
	}

	/**
	 * Must run before terminate, because it registers the receiver that terminate unregisters, and
	 * Android throws IllegalArgumentException when unregistering a receiver that is not
	 * registered.
	 */
	public void initialize(int use_sso_type) {
		CompanionUtilOAuthClient.INSTANCE.initialize(mContext, mExternalSsoEventListener, null, use_sso_type);
		registerAccountChangeReceiver ();
	}

	/**
	 * Only changes the type on the OAuth client; the receiver stays registered but acts on
	 * broadcasts only while the client reports SsoType.SSO_SERVICE.
	 */
	public void changeSsoType(int use_sso_type) {
		CompanionUtilOAuthClient.INSTANCE.changeSsoTypes(use_sso_type);
	}

	public void terminate() {
		CompanionUtilOAuthClient.INSTANCE.terminate();
		unregisterAccountChangeReceiver();
	}

	/**
	 * Static so that setConfigAttribute, which has no instance, can also refresh the OAuth client.
	 */
	private static void updateInstance() {
		CompanionUtilOAuthClient.INSTANCE.updateInstance();
	}

	/**
	 * Given to the OAuth client in initialize. On an invalidated instance, updateInstance runs
	 * before the callback is told. Any other SSO event type falls through the switch with no
	 * notification.
	 */
	private final OnExternalSsoEventListener mExternalSsoEventListener = new OnExternalSsoEventListener() {
		@Override
		public void onExternalSsoEvent(SsoClientManager.SsoEventType type, Bundle data) {

			CompanionUtilLogUtil.i(TAG, "onSsoEvent" + " type: " + type);

			switch (type) {
			case INSTANCE_INVALIDATED:
				updateInstance();
				notifyEvent(EventType.INSTANCE_INVALIDATED, data);
				break;
			case ACCOUNT_SIGNED_OUT:
				notifyEvent(EventType.ACCOUNT_SIGNED_OUT, data);
                break;
			}
		}
	};

	/**
	 * Drops intents that are null or whose extras fail verifyResponseBundle, and ignores all three
	 * actions unless the client's current type is SsoType.SSO_SERVICE; the three helpers only log
	 * and forward the bundle.
	 */
	private final BroadcastReceiver mAccountChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				return;
			}
			String action = intent.getAction();
			Bundle bundle = intent.getExtras();
			if (!CompanionUtilOAuthClient.verifyResponseBundle(bundle)) {
				return;
			}
			SsoType type = CompanionUtilOAuthClient.INSTANCE.getSsoType();
			CompanionUtilLogUtil.i(TAG, "onReceive: ssoType = " + type
					+ " action = " + action);

			// account broadcasts are only handled for the SSO service type
			if (type == SsoType.SSO_SERVICE) {
				if (action.equals(ACTION_ACCOUNT_ADDED)) {
					onReceivedAccountAdd(context, bundle);
				} else if (action.equals(ACTION_ACCOUNT_CHANGED)) {
					onReceivedAccountChange(context, bundle);
				} else if (action.equals(ACTION_ACCOUNT_REMOVED)) {
					onReceivedAccountRemoval(context, bundle);
				}
			}

		}

		/**
		 * will be called when ACTION_ACCOUNT_ADDED event is received.
		 */
		private void onReceivedAccountAdd(Context context, Bundle bundle) {
			CompanionUtilLogUtil.w(TAG, "onReceivedAccountAdd");

			notifyEvent(EventType.ACCOUNT_ADDED, bundle);
		}

		/**
		 * will be called when ACTION_ACCOUNT_CHANGED event is received.
		 */
		private void onReceivedAccountChange(Context context, Bundle bundle) {
			CompanionUtilLogUtil.w(TAG, "onReceivedAccountChange");

			notifyEvent(EventType.ACCOUNT_CHANGED, bundle);
		}

		/**
		 * will be called when ACTION_ACCOUNT_REMOVED event is received.
		 */
		private void onReceivedAccountRemoval(Context context, Bundle bundle) {
			CompanionUtilLogUtil.w(TAG, "onReceivedAccountRemoval");

			notifyEvent(EventType.ACCOUNT_REMOVED, bundle);
		}

	};

	/**
	 * Only these three actions are mapped to events in onReceive; a null handler makes Android
	 * deliver onReceive on the main thread.
	 */
	private void registerAccountChangeReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_ACCOUNT_ADDED);
		filter.addAction(ACTION_ACCOUNT_CHANGED);
		filter.addAction(ACTION_ACCOUNT_REMOVED);
		mContext.registerReceiver(mAccountChangeReceiver, filter, null, null);
	}

	private void unregisterAccountChangeReceiver() {
		mContext.unregisterReceiver(mAccountChangeReceiver);
	}

    /**
     * Environment 1 selects the development package and any other value the release one. For
     * example, environment 0 gives the release package with isDebug false, so only the
     * configuration is set. Environment 2 also gives the release package, but isDebug is true, so
     * updateInstance runs too. An attribute equal to the stored one is skipped, so repeating a
     * call with the same environment does nothing.
     */
    public static void setConfigAttribute(Context context, int environment) {
        String packageName = environment == 1 ? PSAPP_DEV : PSAPP;
        NpSsoClientAttribute newNpSsoClientAttribute = new NpSsoClientAttribute(packageName,
                environment);
        if (!newNpSsoClientAttribute.equals(mNpSsoClientAttribute)) {
            mNpSsoClientAttribute = newNpSsoClientAttribute;

            // Set the NPSSOClient Attributes
            SsoClientConfiguration.setAttribute(mNpSsoClientAttribute);
            if (mNpSsoClientAttribute.isDebug()) {
                updateInstance();
            }
        }
    }

    /**
     * Overrides the package name and fingerprint set only in debug; otherwise both come unchanged
     * from SsoClientAttribute.
     */
    private static final class NpSsoClientAttribute extends SsoClientAttribute {

        private static final HashSet<String> mFingerprintSet;
        static {
            mFingerprintSet = new HashSet<String>();
            mFingerprintSet.add("A8A38AB5211111CB448E2A3732C702D32CFB47E0");
        }

        private final String mPackageName;
        private final int mEnvironment;

        /**
         * @param packageName This parameter determines which core PS client you connect.
         * @param environment CompanionUtil environment parameter.
         */
        public NpSsoClientAttribute(String packageName, int environment) {
            this.mPackageName = packageName;
            this.mEnvironment = environment;
        }

        @Override
        public String getPackageName() {
            if (isDebug()) {
                return this.mPackageName;
            } else {
                return super.getPackageName();
            }
        }

        /**
         * Adds the extra signature fingerprint in the debug environment.
         */
        @Override
        public Set<String> getSignatureFingerprintSet() {
            if (isDebug()) {
                // Copies first so that the union with the base set never alters the shared static
                // set.
                Set<String> set = new HashSet<String>(mFingerprintSet);
                set.addAll(super.getSignatureFingerprintSet());
                return set;
            } else {
                return super.getSignatureFingerprintSet();
            }
        }

        /**
         * Override for to determine whether the same instance
         *
         * @param obj the object to compare with this instance.
         * @return true if the same value
         */
        @Override
        public boolean equals(Object obj) {
            // Compares getPackageName() rather than mPackageName, so non-debug attributes compare
            // by the base class's package name plus environment.
            if (obj == null || !(obj instanceof NpSsoClientAttribute)) {
                return false;
            }
            NpSsoClientAttribute npSsoClientAttribute = (NpSsoClientAttribute) obj;
            if (npSsoClientAttribute.getPackageName().equals(this.getPackageName())
                    && npSsoClientAttribute.getEnvironment() == this.mEnvironment) {
                return true;
            }
            return false;
        }

        /**
         * Get the CompanionUtil environment.
         * @return Environment
         */
        public int getEnvironment() {
            return mEnvironment;
        }

        /**
         * Determine whether the debug environment.
         * @return true if debug environment
         */
        public boolean isDebug() {
            // Example: the release package gives false with environment 0 and true with
            // environment 5. The development package gives true for any environment. Any other
            // package logs a warning and gives false.
            boolean isDebug;
            if (mPackageName.equals(PSAPP)) {
                isDebug = (mEnvironment != 0) ? true : false;
            } else if (mPackageName.equals(PSAPP_DEV)) {
                isDebug = true;
            } else {
                CompanionUtilLogUtil.w(TAG, "unknown packageName: " + mPackageName);
                isDebug = false;
            }
            return isDebug;
        }

    }

	private void notifyEvent(EventType type, Bundle data) {
		showToast(type);

		mCallback.handleEvent(type, data);
	}

	private void showToast(EventType type) {
	}
}

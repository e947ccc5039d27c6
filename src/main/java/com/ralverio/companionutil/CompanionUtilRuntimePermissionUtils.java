package com.ralverio.companionutil;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The Utility class for Runtime Permission
 *
 */
abstract public class CompanionUtilRuntimePermissionUtils {
	private static final String TAG = CompanionUtilRuntimePermissionUtils.class.getSimpleName();

	/**
	 * Process-wide record of the last rationale flag seen for each permission. Only the
	 * Activity-based checks and requests fill it, and entries are overwritten but never removed.
	 */
	private static final Map<String, Boolean> mRequestPermissionRationale = new HashMap<String, Boolean>();
	
	/**
	 * Checks permissions
	 *
	 * @param grantResults The grantResults of onRequestPermissionsResult().
	 * @return true the case permissions all of them are granted, false the case permissions some of them are not granted.
	 */
	public static boolean verifyPermissions(int[] grantResults) {
	    // An empty result array counts as not granted.
	    if (grantResults.length < 1) {
			CompanionUtilLogUtil.w(TAG, "verifyPermissions(false)");
	        return false;
	    }

	    for (int result : grantResults) {

	        if (result != PackageManager.PERMISSION_GRANTED) {
	    		CompanionUtilLogUtil.w(TAG, "verifyPermissions(false)");
	            return false;
	        }
	    }
		CompanionUtilLogUtil.d(TAG, "verifyPermissions(true)");

	    return true;
	}
	
	/**
	 * Checks permissions
	 *
	 * @param context {@link android.content.Context}.
	 * @param permissions Names of the permissions you check
	 * @return true the case permissions all of them are granted, false the case permissions some of them are not granted.
	 */
	public static boolean checkSelfPermissions(Context context, Set<String> permissions) {

		boolean isSuccess = true;

		// An empty set returns true. The loop stops at the first permission not granted.
		for (String permission : permissions) {
			if ( !checkSelfPermission(context, permission)) {
				isSuccess = false;
				break;
			}
		}
		CompanionUtilLogUtil.d(TAG, "checkSelfPermissions(" + isSuccess + ")");

		return isSuccess;
	}
	
	/**
	 * Determines whether you have been granted a particular permission.
	 * 
	 * @param context {@link android.content.Context}.
	 * @param permission The name of the permission being checked.
	 * @return true if you have the permission, otherwise false
	 */
	public static boolean checkSelfPermission(Context context, String permission) {

		// Any result other than PERMISSION_GRANTED yields false, including the app-op denial value
		// PermissionChecker can return.
		final int permissionResult = PermissionChecker.checkSelfPermission(context, permission);
		if (permissionResult == PackageManager.PERMISSION_GRANTED) {
			return true;
		}
		return false;
	}

	private static boolean _checkSelfPermission(Activity activity, String permission) {
		// The rationale flag is recorded before the grant check, for every permission checked this
		// way.
		setShouldShowRequestPermissionRationale(activity, permission);
        return checkSelfPermission(activity, permission);
	}
	
	/**
	 * Checks permissions
	 * 
	 * @param activity {@link android.app.Activity}.
	 * @param permissions Names of the permissions you check
	 * @return true the case permissions all of them are granted, false the case permissions some of them are not granted.
	 */
	public static boolean checkSelfPermissions(Activity activity, Set<String> permissions) {

		boolean isSuccess = true;

		// The loop stops at the first missing permission, so rationale flags are recorded only up
		// to and including that one.
		for (String permission : permissions) {
			if ( !_checkSelfPermission(activity, permission)) {
				isSuccess = false;
				break;
			}
		}
		CompanionUtilLogUtil.d(TAG, "checkSelfPermissions(" + isSuccess + ")");

		return isSuccess;
	}
	
	/**
	 * Checks we should show permission explanation view  
	 *
	 * @param activity {@link android.app.Activity}.
	 * @param permissions Names of the permissions you ask
	 * @return false the case a permission that is not granted should show a rationale, otherwise true when permissions are given.
	 */
	public static boolean isAlreadySetNeverAskAgain(Activity activity, String[] permissions) {
		// An empty array returns false. Otherwise the result is true only if each permission is
		// either granted, or denied with no rationale now after one was recorded by an earlier
		// check or request.
		boolean isAlreadySet = (permissions.length > 0);
		for (String permission : permissions) {
			final boolean shouldShowRationaleNow = shouldShowRequestPermissionRationale(activity, permission);
			// The platform reports no rationale both before the first request and after a
			// permanent denial. The flag recorded before the request tells these two cases apart.
			final boolean hadRationaleBefore = getShouldShowRequestPermissionRationale(permission);
			final boolean hasPermission = PermissionChecker.checkSelfPermission(activity, permission) == PermissionChecker.PERMISSION_GRANTED;
			if (!hasPermission && (
				shouldShowRationaleNow ||
				!hadRationaleBefore)
			) {
				isAlreadySet = false;
			}
		}

		return isAlreadySet;
	}
		
	/**
	 * Gets a value indicating whether the user-denied permission and we show explanation view
	 *
	 * @param activity {@link android.app.Activity}.
	 * @param permissions Names of the permissions to request
	 * @return true the case should show permission explanation
	 */
	public static boolean shouldShowRequestPermissionRationale(Activity activity, String[] permissions) {
		// An empty array returns false.
		boolean shouldShowRequestPermissionRationale = false;

		for (String permission : permissions) {
			if (shouldShowRequestPermissionRationale(activity, permission)) {
	       		shouldShowRequestPermissionRationale = true;
				break;
		    }
		}

		return shouldShowRequestPermissionRationale;
	}
	
	/**
	 * Gets a value indicating whether the user-denied permission and we show explanation view
	 *
	 * @param activity {@link android.app.Activity}.
	 * @param permission Name of the permission to request
	 * @return true the case should show permission explanation
	 */
	public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {

		final boolean ret = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
		CompanionUtilLogUtil.d(TAG, "shouldShowRequestPermissionRationale(" + ret + "):" + permission);
		return ret;
	}

	
	/**
	 * Performs request permission dialog
	 *
	 * @param activity {@link android.app.Activity}.
	 * @param permissions Names of the permissions to request
	 * @param requestCode The request code
	 */
	public static void requestPermissions(Activity activity, Set<String> permissions, int requestCode) {
		// Null entries are skipped. Each permission's rationale flag is recorded before the
		// request is made.
		final List<String> requestPermissions = new ArrayList<String>();
		for (String permission : permissions) {
			if (permission != null) {
				if (!_checkSelfPermission(activity, permission)) {
					requestPermissions.add(permission);
				}
			}
		}
		// When everything is already granted no request is sent, so onRequestPermissionsResult is
		// not called for this requestCode.
		if (requestPermissions.size() > 0) {
	        ActivityCompat.requestPermissions(activity,
	        	requestPermissions.toArray(new String[requestPermissions.size()]),
	            requestCode);
		}
	}
	
	/**
	 * Checks runtime permission is valid or not
	 *
	 * @param context {@link android.content.Context}.
	 * @return true the case the targetSDKVersion>=23, otherwise false
	 */
	public static boolean enableRuntimePermission(Context context) {
        boolean enable = true;

        ApplicationInfo appInfo = context.getApplicationInfo();

        // Missing application info is treated as targeting API 23, so runtime permissions count as
        // enabled.
        int targetSDKVersion = (appInfo != null) ?appInfo.targetSdkVersion : Build.VERSION_CODES.M;
        if (targetSDKVersion < Build.VERSION_CODES.M) {
            enable = false;
        }
        return enable;
	}

	private static void setShouldShowRequestPermissionRationale(Activity activity, String permission) {
		mRequestPermissionRationale.put(permission, shouldShowRequestPermissionRationale(activity, permission));
	}
	private static boolean getShouldShowRequestPermissionRationale(String permission) {
		// A permission that was never recorded reads as false.
		return (mRequestPermissionRationale.containsKey(permission) ? mRequestPermissionRationale.get(permission) : false);
	}
}

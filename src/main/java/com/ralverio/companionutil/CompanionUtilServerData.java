package com.ralverio.companionutil;

import java.io.Serializable;

/**
 * A class defines data of server.<br>
 */
public class CompanionUtilServerData implements Serializable,Cloneable {
	/**
	 * This value must stay fixed for serialized instances to deserialize. Changing it makes older
	 * streams fail with InvalidClassException.
	 */
	private static final long serialVersionUID = 354487873334208100L;
	
	private String mGuid	= "";
	private String mName	= "";
	private String mAddress	= "";
	private int mPort	= 0;
	
	private int mError	= 0;
	private int mDetailError = CompanionUtilResult.ERROR_DETAIL_NONE;
	
	private int mStatus	= 0;
	/**
	 * Defaults to true, so getRestModeSetting reports SERVER_SETTING_RESTMODE until it is set
	 * otherwise.
	 */
	private boolean mIsSupportStandbyMode = true;
	private String		mRunningAppName	= null;
	private String		mNpTitleId	= null;
	private String		mSystemVersion = null;
	
	/**
	 * The value specifying that the server suspend.
	 * getRestModeSetting() may return this.
	 * @see #getRestModeSetting()
	 */
	public static final int SERVER_SETTING_POWEROFF = 0;

	/**
	 * The value specifying that the server rest mode.
	 * getRestModeSetting() may return this.
	 * @see #getRestModeSetting()
	 */
	public static final int SERVER_SETTING_RESTMODE = 1;

	/*package*/
	CompanionUtilServerData(String guid, String name, String address, int port) {
		// Null strings become empty and negative ports become 0, so the getters for guid, name and
		// address never return null.
		mGuid			= guid != null ? guid : "";
		mName			= name != null ? name : "";
		mAddress		= address != null ? address : "";
		mPort			= port < 0 ? 0 : port;
		mStatus			= 0;
		mRunningAppName	= null;
		mNpTitleId		= null;
		mIsSupportStandbyMode = true;
		mSystemVersion	= null;
	}
	
	/*package*/
	CompanionUtilServerData(String guid, String name, String address, int port, int status) {
		mGuid			= guid != null ? guid : "";
		mName			= name != null ? name : "";
		mAddress		= address != null ? address : "";
		mPort			= port < 0 ? 0 : port;
		// Same normalization as the four-argument form; the only difference is that the status is
		// taken as given.
		mStatus			= status;
		mRunningAppName	= null;
		mNpTitleId		= null;
		mIsSupportStandbyMode = true;
		mSystemVersion	= null;
	}
	
	public int getError() {
		return mError;
	}

	/*package*/
	void setError(int error) {
		mError = error;
	}

	public int getDetailError() {
		return mDetailError;
	}

	/*package*/
	void setDetailError(int detailError) {
		mDetailError = detailError;
	}

	/*package*/
	int getStatus() {
		return mStatus;
	}

	/*package*/
	void setStatus(int status) {
		mStatus = status;
	}
	
	/* Public (APP level) */
	
	/**
	 * Get IP address of server.
	 * 
	 * @return IP address value
	 */
	public String getIpAddress() {
		return mAddress;
	}	

	/**
	 * Get name of server.
	 * 
	 * @return Server name
	 */
	public String getName() {
		return mName;
	}
	
	/**
	 * Get game title ID of connectable game title.
	 * 
	 * @return Game title ID
	 */
	public String getConnectableGameNpTitleId() {
		return mNpTitleId;
	}
	
	/**
	 * Check connectable game or not.
	 * 
	 * @return true: there is connectable game to use contents. false: No game title to use contents. 
	 */
	public boolean isConnectableGame() {
		// Only null means no game. An empty title id still counts as connectable.
		return mNpTitleId != null ? true : false;
	}
	
	/**
	 * Get connect name of running application corresponding to a connectable game .
	 * 
	 * @return Application name
	 */
	public String getRunningAppName() {
		return mRunningAppName;
	}

	/**
	 * Get server setting of power control.
	 * 
	 * @return {@link #SERVER_SETTING_POWEROFF} or {@link #SERVER_SETTING_RESTMODE}
	 */
	public int getRestModeSetting() {
		return mIsSupportStandbyMode ? SERVER_SETTING_RESTMODE : SERVER_SETTING_POWEROFF;
	}

	/*package*/
	void setConnectableGameNpTitleId(String npTitleId) {
		mNpTitleId = npTitleId;
	}
	
	/*package*/
	void setRunningAppName(String appName) {
		mRunningAppName = appName;
	}
	
	/*package*/
	void setSupportStandbyMode(boolean isSupportStandbyMode) {
		mIsSupportStandbyMode = isSupportStandbyMode;
	}

	/*package*/
	boolean getSupportStandbyMode() {
		return mIsSupportStandbyMode;
	}
	
	/*package*/
	void setSystemVersion(String systemVersion) {
		mSystemVersion = systemVersion;
	}

	/*package*/
	String getSystemVersion() {
		return mSystemVersion;
	}
	
	/*package*/
	boolean isValid() {
		// A server needs both a non-empty guid and a non-empty name. Address and port are not
		// checked.
		return ((mGuid != null) && !mGuid.isEmpty() && (mName != null) && !mName.isEmpty());
	}

	/*package*/
	String getGuid() {
		return mGuid;
	}
	
	/*package*/
	int getPort() {
		return mPort;
	}
	
	@Override
	public CompanionUtilServerData clone() {
		CompanionUtilServerData ret = null;
		try {
			// This is a shallow copy, so the copy shares the String fields. Because the class
			// implements Cloneable the exception is not thrown here; if it were, the method would
			// return null.
			ret = (CompanionUtilServerData)super.clone();
		} catch(CloneNotSupportedException e) {
			CipherDataInputStream
				.logError(
						"CompanionUtilServerData.clone() "
						+ e.getClass());
		}
		return ret;
	}

	@Override
	public String toString() {
		return super.toString();
	}
}

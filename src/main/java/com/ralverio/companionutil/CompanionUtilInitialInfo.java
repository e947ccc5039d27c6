/*
 * Holds the settings an app passes when initializing the library: client credentials, app-server
 * authorization info, server environment, sign-in display options and one extra scope. Getters
 * derive values from them, such as the scope list, redirect URI, service entity and a
 * per-environment server string. clone copies the authorization info so copies do not share it.
 */
package com.ralverio.companionutil;

import java.util.LinkedHashMap;

/**
 * @brief 初期化情報アクセスクラス
 * @note CompanionUtilManagerInitialize()のパラメタとして渡す
 */
public class CompanionUtilInitialInfo implements Cloneable {
	/**
	 * Upper bound on the length of the string addScope accepts.
	 */
	static final int MAX_SCOPE_LEN = 256;
	// サーバ環境
	public static final int SERVER_ENVIRONMENT_PRODUCTION = 0;				// 本番環境
	public static final int SERVER_ENVIRONMENT_DEVELOPMENT = 1;				// 開発環境
	/**
	 * The internal environments are package-private; getServerName treats them like production.
	 */
	static final int SERVER_ENVIRONMENT_INTERNAL_DEVELOPMENT = 2;			// 内部開発
	static final int SERVER_ENVIRONMENT_INTERNAL_DEVELOPMENT2 = 3;			// 内部開発2
	// redirect URIサフィックス
	private static final String redirectSuffix = "scecompcall://redirect";
	// client_appスコープ
	private static final String clientAppScope = "psn:clientapp";
	
	//--------------------------------------------------------------------------------------------------------------------
	//
	//	Properties
	//
	//--------------------------------------------------------------------------------------------------------------------		
	private String clientId = "";											// デバイスID
	private String clientSecret = "";										// デバイスシークレット
	private AuthorizationInfo authInfo = new AuthorizationInfo();			// API認証情報
	/**
	 * Defaults to 0, the production environment.
	 */
	private int server = 0;													// サーバ環境設定
	private boolean signinType = false;										// サインイン画面表示タイプ
	private boolean signinBackground = false;								// サインイン画面背景表示切替
	/**
	 * Holds only the latest scope given to addScope; null until then.
	 */
	private String addScope = null;
	
	//--------------------------------------------------------------------------------------------------------------------
	//
	//	Values
	//
	//--------------------------------------------------------------------------------------------------------------------	
	private static final LinkedHashMap<String, String> serviceEntities;
	static {
		// A single entry, read by getServiceEntity.
		serviceEntities = new LinkedHashMap<String, String>();
		serviceEntities.put("psn", "urn:service-entity:psn");
	}
	
	//--------------------------------------------------------------------------------------------------------------------
	//
	//	Functions
	//
	//--------------------------------------------------------------------------------------------------------------------

	private static String joinScopes(String baseScope, String opt_scope, String separator) {
		// Commas in opt_scope become the separator. For example, joinScopes("base", "a,b", " ")
		// gives "base a b"; a null or empty opt_scope returns baseScope alone.
		return opt_scope == null || opt_scope.isEmpty() ? 
				baseScope : baseScope + separator + opt_scope.replaceAll(",", separator);
	}

	/**
	 * Goes into authInfo, separate from the addScope field.
	 */
	protected void addAuthorizationScope(String scope) {
		authInfo.addScope(scope);
	}
	public void addScope(String scope) {
		// Null or empty input is ignored and keeps any previous scope; input over 256 characters
		// throws; otherwise the previous value is replaced, not appended to.
		if (scope == null || scope.isEmpty()) {
			return;
		}
		if (scope.length() > MAX_SCOPE_LEN) {
			throw new IllegalArgumentException("scope is too long.");
		}
		addScope = scope;
	}
	
    /**
     * CompanionUtilInitialInfo インスタンスを複製する
     */
	@Override
	public CompanionUtilInitialInfo clone() {
		try {
			// The authorization info is copied too, so each copy keeps its own client id and scopes.
			final CompanionUtilInitialInfo copy = (CompanionUtilInitialInfo) super.clone();
			copy.authInfo = authInfo.copy();
			return copy;
		} catch (CloneNotSupportedException e) {
			// Cloneable を実装しているため通常は発生しないが、エラー出力して nullを返す。
			CipherDataInputStream.logError("CompanionUtilInitialInfo.clone() " + e.getClass());
		}
		// Reached only when super.clone throws.
		return null;
	}
	
	//--------------------------------------------------------------------------------------------------------------------
	//
	//												Accessors
	//
	//--------------------------------------------------------------------------------------------------------------------	
	protected String getAddScope() {
		return addScope;
	}
	protected String getAppServerClientId() {
		return authInfo.getClientId();
	}
	protected String getAuthorizationScope() {
		return authInfo.getScope();
	}
	protected String getClientId() {
		return clientId;
	}
	protected String getClientSecret() {
		return clientSecret;
	}
	protected String getRedirectUri(String packageName) {
		return packageName + "." + redirectSuffix;
	}
	protected String getScope(String opt_scope) {
		// getScope(null) gives "psn:clientapp"; getScope("a,b") gives "psn:clientapp,a,b".
		return joinScopes(clientAppScope, opt_scope, ",");
	}
	protected int getServer() {
		return server;
	}
	/**
	 * The choice rests on the stored server field alone: only 1 (development) selects the second
	 * string, while 0, 2 and 3 all get the first.
	 */
	protected String getServerName(int environment) {
		// 開発環境以外のとき
		if(server != CompanionUtilInitialInfo.SERVER_ENVIRONMENT_DEVELOPMENT) {
			// プロダクション
			return "OiI=";
		}
		else {
			//  開発環境
			return "JyJ8XC0t";
		}
	}
	protected String getServiceEntity() {
		return serviceEntities.get("psn");
	}
	protected boolean getSigninBackground() {
		return signinBackground;
	}
	protected boolean getSigninType() {
		return signinType;
	}
	/**
	 * Stored in authInfo rather than the clientId field; getAppServerClientId reads it back.
	 */
	public void setAppServerClientId(String clientId) {
		authInfo.setClientId(clientId);
	}
	public void setClientId(String clientId) { 
		this.clientId = clientId;
	}
	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}
	public void setServer(int server) {
		this.server = server;
	}
	protected void setSigninBackground(boolean background) {
		signinBackground = background;
	}
	protected void setSigninType(boolean type) {
		signinType = type;
	}
}

/*
 * Holds a client ID and an ordered, duplicate-free list of scopes, and renders the scopes as one
 * comma-joined string; copy returns a separate object with its own scope list holding the same
 * strings.
 */
package com.ralverio.companionutil;

import java.util.ArrayList;

/**
 * API認証情報（アプリサーバーのクライアントIDとスコープ）
 */
class AuthorizationInfo {
    private String clientId = "";
    private final ArrayList<String> scopes = new ArrayList<String>();

    void addScope(String scope) {
        // Null, empty and already-present scopes are ignored, so adding "a", "b", "a" keeps [a,
        // b].
        if (scope == null || scope.isEmpty() || scopes.contains(scope)) {
            return;
        }
        scopes.add(scope);
    }

    AuthorizationInfo copy() {
        AuthorizationInfo copy = new AuthorizationInfo();
        copy.clientId = clientId;
        copy.scopes.addAll(scopes);
        return copy;
    }

    String getClientId() {
        return clientId;
    }

    void setClientId(String clientId) {
        this.clientId = clientId;
    }

    /**
     * @return 追加されたスコープのカンマ区切り、無い場合は null
     */
    String getScope() {
        // With no scopes the result is null, not an empty string.
        if (scopes.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (String scope : scopes) {
            // The comma goes only before the second and later entries: [a, b] yields "a,b".
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(scope);
        }
        return sb.toString();
    }
}

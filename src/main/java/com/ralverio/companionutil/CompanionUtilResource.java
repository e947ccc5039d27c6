/*
 * Looks up a resource ID by name and type at run time, searching the running app's package rather
 * than a fixed R class.
 */
package com.ralverio.companionutil;

import android.content.Context;

/**
 * リソースIDを名前から実行時に解決する（ライブラリのリソースはアプリのパッケージに統合される）
 */
final class CompanionUtilResource {
    private CompanionUtilResource() {
    }

    /**
     * @param type "layout"、"id"、"string" など
     * @return リソースID、見つからない場合は 0
     */
    static int getResourceId(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}

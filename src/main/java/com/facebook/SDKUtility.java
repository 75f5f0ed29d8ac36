/*
 * Resolves a resource ID by name and type within the app's own package, where 0 means not found.
 */
package com.facebook;

import android.content.Context;

/**
 * Facebook工具类
 */
public class SDKUtility
{
	public static int getIdentifier(Context context, String name, String defType)
	{
		return context.getApplicationContext().getResources().getIdentifier(name, defType, context.getPackageName());
	}
}

/*
 * Process-wide static holder for the application Context and an initialization flag, both volatile
 * so other threads see writes.
 */
package app.context;

import android.content.Context;

public abstract class AppContextHolder
{
	
	public static volatile Context applicationContext;
	public static volatile boolean initialized;
	public static final String[] placeholders={
		"","",""
	};
}

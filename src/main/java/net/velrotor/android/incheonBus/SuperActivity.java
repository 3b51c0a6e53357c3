/*
 * Base for the app's screens; its activity field refers to this instance.
 */
package net.velrotor.android.incheonBus;

import android.app.Activity;

public class SuperActivity extends Activity {

	protected Activity activity = this;
	
}

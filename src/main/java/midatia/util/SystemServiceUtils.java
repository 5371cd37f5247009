/*
 * Checks whether a given service class is running by scanning every running service the activity
 * manager reports.
 */
package midatia.util;

import android.app.ActivityManager;
import android.content.Context;

import com.galrolia.trackpad.client.App;

public class SystemServiceUtils
{		
	public boolean isServiceRunning(Class serviceClass) {
		ActivityManager manager = (ActivityManager)App.instance().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE) ) {
            // Matching is by fully qualified class name.
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
	}
	
	
}

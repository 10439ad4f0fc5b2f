package wiki.depasquale.datahunter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Internal, DON'T TOUCH!
 */
public class Receivr extends BroadcastReceiver
{
	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		//This should never be null, however just in case; ensure the service is initiated.
		if (Retrievr.getInstance() == null)
		{
			// The stop before start forces a fresh onCreate, which is what begins data processing.
			context.stopService(DataHunter.getServiceIntent(DataHunter.Kind.RETRIEVER, context));
			context.startService(DataHunter.getServiceIntent(DataHunter.Kind.RETRIEVER, context));
		}
		else
		{
			// Each broadcast reloads once, and if auto update is on it schedules the next
			// broadcast, keeping the cycle going.
			Retrievr.getInstance().processData();
		}
	}
}

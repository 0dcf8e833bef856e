package com.obnomex.pushlib;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.InstanceIdResult;
import com.obnomex.p4p.App;

/**
 * Passes a fetched FCM token on for server registration; does nothing if the task failed.
 */
class PushService$1 implements OnCompleteListener<InstanceIdResult>
{
	@Override
	public void onComplete(Task<InstanceIdResult> task)
	{
		if (!task.isSuccessful()) {
			return;
		}

		String mToken = task.getResult().getToken();

		// Skipped if PushManager has not been created yet; the token is not kept for later.
		if (PushManager.getInstance() != null) {
			new Thread(new PushManager$1(PushManager.getInstance(), mToken)).start();
		}
		App.getInstance().onPurchasesUpdated();
	}
}

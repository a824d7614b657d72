/*
 * Restarts the notification observer service each time the base receiver asks whether to process a
 * broadcast, and always answers yes.
 */
package com.dorretra.receiver;

import android.content.Context;
import android.content.Intent;

import com.dorretra.lib.base.service.BaseNotifyReceiver;
import com.dorretra.service.NewNotifyObserverService;

/**
 * 알림 감시 서비스를 다시 시작
 */
public class ServiceRestartReceiver extends BaseNotifyReceiver {

    @Override
    public boolean shouldProcess(Context context){
        // If that service is already running, startService only delivers another start to it
        // rather than creating a second instance.
        context.startService(new Intent(context, NewNotifyObserverService.class));
        return true;
    }
}

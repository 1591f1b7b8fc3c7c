/*
 * Implements ServiceConnection for BTService: on connect it unwraps the binder into the service
 * instance and tells the listener; on disconnect it clears the instance and tells the listener.
 */
package com.lorvovo.btx6library.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.lorvovo.btx6library.callback.ServiceConnectionListener;

public class BTServiceConnection implements ServiceConnection {

    private BTService service = null;
    private ServiceConnectionListener listener;

    public BTServiceConnection(ServiceConnectionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // The cast only works for a BTService binder in the same process; getService returns null
        // before this runs and after a disconnect.
        service = ((BTService.LocalBinder) binder).getService();
        if(listener!=null){
            listener.onServiceBound();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
        if(listener!=null){
            listener.onServiceUnbound();
        }
    }

    public BTService getService(){
        return service;
    }


    public void clearListener(){
        if(listener!=null){
            listener= null;
        }
    }
}

/*
 * Links itself to a binder on construction, calls the listener when that binder dies and then
 * unlinks; unlinkToDeath stops watching early.
 */
package com.caldarex.msgchannel.channel;

import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.caldarex.msgchannel.utils.Logger;

import java.util.NoSuchElementException;

class BinderDeathRecipient implements IBinder.DeathRecipient {

    public interface OnDeadListener{
        void onBinderDied();
    }

    private IBinder mBinder;
    private OnDeadListener mDeadListener;

    public BinderDeathRecipient(IBinder binder, OnDeadListener listener){
        mBinder = binder;
        mDeadListener = listener;
        // linkToDeath throws when the binder is already dead. mBinder is then cleared so both
        // unlink paths skip, and binderDied is never called for it.
        try {
            binder.linkToDeath(this, 0);
        }
        catch (RemoteException e) {
            Logger.fe("VeMessageChannelClient", Log.getStackTraceString(e));
            mBinder = null;
        }
    }

    @Override
    public void binderDied() {
        if (mDeadListener != null) {
            mDeadListener.onBinderDied();
        }

        if (mBinder != null) {
            try {
                mBinder.unlinkToDeath(this, 0);
            }
            catch (NoSuchElementException e) {
                Logger.fe("VeMessageChannelClient", Log.getStackTraceString(e));
            }
        }
    }

    public void unlinkToDeath() {
        if (mBinder != null) {
            try {
                mBinder.unlinkToDeath(this, 0);
            }
            catch (NoSuchElementException e) {
                Logger.fe("VeMessageChannelClient", Log.getStackTraceString(e));
            }
        }
    }
}

/*
 * Binder interface of the speech app's service, covering SpeakService's methods and
 * isEvaluationVersion from IRemoteService. Stub is the receiving side: it decodes each transaction
 * and calls the implementation. Stub.Proxy is the sending side: it writes the arguments into a
 * Parcel under the same descriptor and code. Both sides must write and read arguments in the same
 * order and encoding. A change to one method's arguments therefore has to be made in onTransact
 * and in the matching Proxy method together.
 */
package lib.support.speech;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ResultReceiver;

import service.remote.api.IRemoteService;

/**
 * The speech app's service (package com.elvator.phoneapp, action
 * com.elvator.phoneapp.SpeakServiceForApp), in the shape aidl generates. It speaks for this app,
 * keeps the speech app's shared settings and answers whether this is the evaluation version. The
 * descriptor, argument order and transaction codes are the wire contract with the speech app.
 */
public interface SpeakService extends IRemoteService {
    /**
     * Speaks text in the given mode. voice names a third-party engine, or is null for the speech
     * app's own voice; prefix and enPrefix choose the voices for Chinese and English and may be
     * null. Priority 1 speaks at once, 2 replaces what is queued, 3 queues behind it. callback,
     * which may be null, is sent a result once the text is done.
     */
    void speak(int mode, String voice, String prefix, String enPrefix, String text, int priority,
               ResultReceiver callback) throws RemoteException;

    void stop() throws RemoteException;

    void clearQueue() throws RemoteException;

    String getString(String key, String defValue) throws RemoteException;

    boolean getBoolean(String key, boolean defValue) throws RemoteException;

    void setFlag(String key, boolean value) throws RemoteException;

    abstract class Stub extends Binder implements SpeakService {
        /**
         * Interface token that Proxy writes at the start of every call and that onTransact checks;
         * both apps must use this exact string.
         */
        private static final String DESCRIPTOR = "lib.support.speech.SpeakService";

        /**
         * Codes count up from FIRST_CALL_TRANSACTION in a fixed order; renumbering one breaks
         * decoding on the other side.
         */
        static final int TRANSACTION_speak = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_stop = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_clearQueue = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getString = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_getBoolean = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_setFlag = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_isEvaluationVersion = IBinder.FIRST_CALL_TRANSACTION + 6;

        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface in asInterface finds
            // it when caller and service share a process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Within the same process this returns the local object itself. Otherwise it returns a
         * proxy that marshals every call.
         */
        public static SpeakService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof SpeakService) {
                return (SpeakService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION is the system's descriptor query. It carries no interface
            // token, so it is answered before enforceInterface.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside the seven known ones go to Binder's own onTransact.
            if (code < TRANSACTION_speak || code > TRANSACTION_isEvaluationVersion) {
                return super.onTransact(code, data, reply, flags);
            }
            // enforceInterface throws SecurityException when the parcel's token is not DESCRIPTOR.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_speak: {
                    int mode = data.readInt();
                    String voice = data.readString();
                    String prefix = data.readString();
                    String enPrefix = data.readString();
                    String text = data.readString();
                    int priority = data.readInt();
                    // A leading int marks whether a ResultReceiver follows (1) or not (0),
                    // matching the flag Proxy.speak writes.
                    ResultReceiver callback = data.readInt() != 0 ? ResultReceiver.CREATOR.createFromParcel(data) : null;
                    speak(mode, voice, prefix, enPrefix, text, priority, callback);
                    // writeNoException comes first so the caller's readException finds no error
                    // and can then read any result.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_stop:
                    stop();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_clearQueue:
                    clearQueue();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getString: {
                    // Java evaluates arguments left to right, so key is read before defValue, in
                    // the order Proxy.getString wrote them.
                    String result = getString(data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_getBoolean: {
                    // Booleans travel as ints, and any non-zero value reads as true.
                    boolean result = getBoolean(data.readString(), data.readInt() != 0);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_setFlag:
                    setFlag(data.readString(), data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                // Only TRANSACTION_isEvaluationVersion reaches here: the range check lets through
                // seven codes, and the other six have their own cases.
                default: {
                    boolean result = isEvaluationVersion();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
            }
        }

        private static class Proxy implements SpeakService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                // A proxy's binder is the remote one, so asBinder on either side gives the same
                // channel to the service.
                return mRemote;
            }

            /**
             * Sends one call and returns its reply, with any exception from the remote side
             * rethrown. The caller recycles the reply.
             */
            private Parcel call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    // Flags 0 make a two-way call: transact blocks until the service's onTransact
                    // has filled reply.
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                } catch (RemoteException | RuntimeException e) {
                    // On failure the reply is recycled here because the caller never gets it; on
                    // success the caller owns it.
                    reply.recycle();
                    throw e;
                } finally {
                    // data is always recycled here, so callers must not touch it after passing it
                    // in.
                    data.recycle();
                }
                return reply;
            }

            private Parcel start() {
                Parcel data = Parcel.obtain();
                // Every request starts with the token that Stub's enforceInterface checks.
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            @Override
            public void speak(int mode, String voice, String prefix, String enPrefix, String text, int priority,
                              ResultReceiver callback) throws RemoteException {
                Parcel data = start();
                data.writeInt(mode);
                data.writeString(voice);
                data.writeString(prefix);
                data.writeString(enPrefix);
                data.writeString(text);
                data.writeInt(priority);
                // A null callback is sent as a single 0. A non-null one is sent as 1 followed by
                // its parcelled form, which Stub reads back through ResultReceiver.CREATOR.
                if (callback != null) {
                    data.writeInt(1);
                    callback.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
                // Stub writes nothing after the exception header for a void call, so the reply is
                // recycled at once.
                call(TRANSACTION_speak, data).recycle();
            }

            @Override
            public void stop() throws RemoteException {
                call(TRANSACTION_stop, start()).recycle();
            }

            @Override
            public void clearQueue() throws RemoteException {
                call(TRANSACTION_clearQueue, start()).recycle();
            }

            @Override
            public String getString(String key, String defValue) throws RemoteException {
                Parcel data = start();
                data.writeString(key);
                data.writeString(defValue);
                Parcel reply = call(TRANSACTION_getString, data);
                // The result has to be read before reply is recycled and goes back to the pool.
                String result = reply.readString();
                reply.recycle();
                return result;
            }

            @Override
            public boolean getBoolean(String key, boolean defValue) throws RemoteException {
                Parcel data = start();
                data.writeString(key);
                data.writeInt(defValue ? 1 : 0);
                Parcel reply = call(TRANSACTION_getBoolean, data);
                // Mirrors Stub's encoding: any non-zero int is true.
                boolean result = reply.readInt() != 0;
                reply.recycle();
                return result;
            }

            @Override
            public void setFlag(String key, boolean value) throws RemoteException {
                Parcel data = start();
                data.writeString(key);
                data.writeInt(value ? 1 : 0);
                call(TRANSACTION_setFlag, data).recycle();
            }

            @Override
            public boolean isEvaluationVersion() throws RemoteException {
                Parcel reply = call(TRANSACTION_isEvaluationVersion, start());
                boolean result = reply.readInt() != 0;
                reply.recycle();
                return result;
            }
        }
    }
}

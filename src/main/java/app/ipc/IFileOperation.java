/*
 * Declares a Binder interface for opening a file by name, querying a status by integer id and
 * reading a block of bytes. Its Stub turns an IBinder into an IFileOperation: the local object
 * when the binder lives in this process, otherwise a Proxy. The Proxy marshals each call into a
 * Parcel headed by the interface descriptor, sends it with that method's transaction code,
 * rethrows any remote exception and reads back an int result.
 */
package app.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IFileOperation extends IInterface {
    /**
     * The create flag travels as an int, 1 for true and 0 for false.
     */
    int openFile(String name, boolean create) throws RemoteException;
    int queryStatus(int fileId) throws RemoteException;
    /**
     * buff is sent to the remote side whole and then overwritten from the reply, while start and
     * length are passed through as plain ints.
     */
    int readBlock(int fileId, byte[] buff, int start, int length) throws RemoteException;
    
    abstract class Stub extends Binder implements IFileOperation {
        public Stub() {
        }
        
        /**
         * A null binder yields null. queryLocalInterface returns an object only when the
         * implementation is in this process, so same-process callers skip parcel marshalling
         * entirely.
         */
        public static IFileOperation asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("com.elvator.dmoption.IFileOperation");
            if (iin != null && iin instanceof IFileOperation) {
                return (IFileOperation) iin;
            }
            return new IFileOperation.Stub.Proxy(obj);
        }
        
        private static class Proxy implements IFileOperation {
            /**
             * Every transaction goes through this binder, and asBinder hands it back unchanged.
             */
            private IBinder mRemote;
            Proxy(IBinder remote) {
                mRemote = remote;
            }
            
            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public int openFile(String name, boolean create) throws RemoteException {
                // Both parcels come from the shared pool and are recycled in the finally block, so
                // they return to the pool even when transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    // The remote side checks this token, and it must read the arguments back in
                    // exactly the order they are written here.
                    _data.writeInterfaceToken("com.elvator.dmoption.IFileOperation");
                    _data.writeString(name);
                    _data.writeInt((create?1:0));
                    mRemote.transact(Stub.TRANSACTION_openFile, _data, _reply, 0);
                    // The reply starts with an exception header, so readException has to run
                    // before the result is read.
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int queryStatus(int fileId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken("com.elvator.dmoption.IFileOperation");
                    _data.writeInt(fileId);
                    mRemote.transact(Stub.TRANSACTION_queryStatus, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int readBlock(int fileId, byte[] buff, int start, int length) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken("com.elvator.dmoption.IFileOperation");
                    _data.writeInt(fileId);
                    // writeByteArray writes the array length followed by its bytes.
                    _data.writeByteArray(buff);
                    _data.writeInt(start);
                    _data.writeInt(length);
                    mRemote.transact(Stub.TRANSACTION_readBlock, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                    // The array is inout: the remote side sends it back after the result, filled.
                    _reply.readByteArray(buff);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            
        };
        
        /**
         * Codes count up from FIRST_CALL_TRANSACTION, with readBlock at +1 and queryStatus at +2,
         * which is not declaration order, so the remote side must use these same numbers.
         */
        static final int TRANSACTION_openFile = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_readBlock = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_queryStatus = IBinder.FIRST_CALL_TRANSACTION + 2;
    }

}

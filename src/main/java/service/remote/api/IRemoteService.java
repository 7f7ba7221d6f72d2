package service.remote.api;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * The part of the speech app's service that answers for the app's licence. The speech service
 * (lib.support.speech.SpeakService) carries it, so MessageHelper.getService() hands that one out.
 */
public interface IRemoteService extends IInterface {
    /**
     * True while the device runs the evaluation version.
     */
    boolean isEvaluationVersion() throws RemoteException;
}

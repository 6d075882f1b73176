// Stand-in for the SIM Alliance Open Mobile API's SEService, a library the device provides and no
// registry serves. It hands on to the framework's android.se.omapi.SEService where the device
// reports a secure element; otherwise it is a connected service with no readers.
package org.simalliance.openmobileapi;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.concurrent.Executor;

public class SEService
{
    public interface CallBack
    {
        void serviceConnected(SEService service);
    }

    private android.se.omapi.SEService service;

    public SEService(Context context, final CallBack callBack)
    {
        // The framework's service calls back from another thread once it is bound; with no
        // secure element the service is connected at once and calls back before this constructor
        // returns.
        final Runnable connected = () -> callBack.serviceConnected(this);
        Executor executor = runnable -> new Thread(runnable).start();
        PackageManager pm = context.getPackageManager();
        if (pm.hasSystemFeature(PackageManager.FEATURE_SE_OMAPI_UICC)
            || pm.hasSystemFeature(PackageManager.FEATURE_SE_OMAPI_ESE)
            || pm.hasSystemFeature(PackageManager.FEATURE_SE_OMAPI_SD))
        {
            service = new android.se.omapi.SEService(context, executor, connected::run);
        }
        else
        {
            connected.run();
        }
    }

    public boolean isConnected()
    {
        return service == null || service.isConnected();
    }

    public Reader[] getReaders()
    {
        if (service == null)
        {
            return new Reader[0];
        }
        android.se.omapi.Reader[] readers = service.getReaders();
        Reader[] result = new Reader[readers.length];
        for (int i = 0; i < readers.length; i++)
        {
            result[i] = new Reader(readers[i]);
        }
        return result;
    }

    public void shutdown()
    {
        if (service != null)
        {
            service.shutdown();
        }
    }
}

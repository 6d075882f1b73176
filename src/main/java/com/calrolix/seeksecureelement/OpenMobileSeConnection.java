/*
 * SeConnection backed by the SIMalliance Open Mobile API: it binds to an SEService, picks a reader
 * by the configured connection type, opens one session and keeps one logical channel per AID.
 * exchange opens channels lazily and resends commands on certain status words, while open
 * reconnects whenever the service or session is missing. The service sits in a static field, so
 * every instance shares it, and release, also triggered by closing the last channel, shuts it down
 * for all of them.
 */
package com.calrolix.seeksecureelement;

import android.content.Context;
import android.util.Log;

import com.calrolix.secureelement.SeConnection;
import com.calrolix.secureelement.SeConnectionException;
import com.calrolix.secureelement.SeConnectionTypes;
import com.calrolix.secureelement.SeListener;
import com.calrolix.utilities.ByteArray;

import java.io.IOException;
import java.util.Hashtable;

import org.simalliance.openmobileapi.Channel;
import org.simalliance.openmobileapi.Reader;
import org.simalliance.openmobileapi.SEService;
import org.simalliance.openmobileapi.Session;

public class OpenMobileSeConnection implements SeConnection
{
    /**
     * Shared by all instances in the package; null or disconnected means connect must bind again.
     */
    static SEService seService;
    private Reader reader;
    private Session session;
    /**
     * Open channels keyed by upper-case hex AID; an entry exists only after openLogicalChannel
     * returned a channel.
     */
    private Hashtable<String, Channel> channels = new Hashtable<>();

    private Context context;
    private int connectionType;

    public OpenMobileSeConnection(Context context, int type) throws SeConnectionException
    {
        // Keeps the application context, which outlives any activity that created this connection.
        this.context = context.getApplicationContext();
        this.connectionType = type;
    }

    /**
     * Binds to the service if needed, blocking until its connection callback runs, then selects a
     * reader and opens a session. A missing reader or absent card throws REASON_SE_NOT_PRESENT; an
     * IOException becomes REASON_CRITIAL.
     */
    private void connect() throws SeConnectionException
    {
        Log.e("SeConnection", ">>> SeConnection: connect");
        try
        {
            if (seService == null || !seService.isConnected())
            {
                Log.e("SeConnection", ">>> SeConnection: getSeService");
                final Object lock = new Object();
                // An array so the anonymous callback can set the flag; it is read and written only
                // while holding lock.
                final boolean[] called = new boolean[1];
                new SEService(context, new SEService.CallBack()
                {

                    @Override
                    public void serviceConnected(SEService service)
                    {
                        Log.e("SeConnection", ">>> SeConnection: serviceConnected");
                        synchronized (lock)
                        {
                            if (null == service)
                            {
                                Log.e("SeConnection", "||| SeConnection: service returned as null.");
                            }
                            // Stores whatever service the callback delivers, even null, and wakes
                            // the waiting thread.
                            seService = service;
                            called[0] = true;
                            lock.notifyAll();
                        }
                        Log.e("SeConnection", "<<< SeConnection: serviceConnected");
                    }

                });
                synchronized (lock)
                {
                    try
                    {
                        // The callback may come before this wait begins.
                        while (!called[0])
                        {
                            lock.wait();
                        }
                    }
                    catch (InterruptedException e)
                    {
                        // An interrupted wait ends connect with REASON_CRITIAL.
                        throw new SeConnectionException(null, "Failed to retrieve SeService.",
                            SeConnectionException.REASON_CRITIAL);
                    }
                    finally
                    {
                        Log.e("SeConnection", "<<< SeConnection: getSeService");
                    }
                }
            }

            Reader[] readers = seService.getReaders();
            reader = null;
            // The first reader whose upper-cased name contains SIM or UICC (for UICC) or ESE (for
            // EMBEDDED) wins; any other type matches nothing and ends in the exception below. The
            // loop variable shadows the field, hence this.reader.
            for (Reader reader : readers)
            {
                String name = reader.getName().toUpperCase();
                if (connectionType == SeConnectionTypes.UICC)
                {
                    if (name.contains("SIM") || name.contains("UICC"))
                    {
                        this.reader = reader;
                        break;
                    }
                }
                else if (connectionType == SeConnectionTypes.EMBEDDED)
                {
                    if (name.contains("ESE"))
                    {
                        this.reader = reader;
                        break;
                    }
                }
            }
            if (this.reader == null)
            {
                throw new SeConnectionException(null, "Can't detect reader",
                    SeConnectionException.REASON_SE_NOT_PRESENT);
            }
            if (!this.reader.isSecureElementPresent())
            {
                throw new SeConnectionException(null, "Card not present",
                    SeConnectionException.REASON_SE_NOT_PRESENT);
            }
            // Replaces the session field; a previous session, if any, is not closed here.
            session = this.reader.openSession();
        }
        catch (IOException e)
        {
            e.printStackTrace();

            throw new SeConnectionException(null, e.getMessage(), SeConnectionException.REASON_CRITIAL);
        }
        finally
        {
            Log.e("SeConnection", "<<< SeConnection: connect");
        }
    }

    @Override
    public void close(String aid) throws SeConnectionException
    {
        // A null AID is ignored.
        if (aid != null)
        {
            Log.e("SeConnection", ">>> SeConnection: close " + aid);
            aid = aid.toUpperCase();
            try
            {
                if (channels.containsKey(aid))
                {
                    Channel channel = channels.get(aid);
                    if (channel != null)
                    {
                        channel.close();
                    }
                }
            }
            catch (Exception e)
            {
                new SeConnectionException(null, e.getMessage(), SeConnectionException.REASON_UNEXPECTED);
            }
            finally
            {
                // Runs even when closing the channel fails, so the entry is always dropped.
                channels.remove(aid);
                // Closing the last channel releases the session, the reader and the shared
                // service.
                if (channels.isEmpty())
                {
                    release();
                }
                Log.e("SeConnection", "<<< SeConnection: close");
            }
        }
    }

    @Override
    public void deregisterListener(String aid)
    {
        Log.e("SeConnection", "!!! SeConnection: deregisterListener");
        NfcEvent.removeListener(aid);
    }

    /**
     * Does nothing; the flag is ignored.
     */
    @Override
    public void enableContactlessInterface(boolean enable) throws SeConnectionException
    {
        /* No action */
     }

    @Override
    public synchronized byte[] exchange(String aid, byte[] apdu) throws SeConnectionException
    {
        Log.e("SeConnection", ">>> SeConnection: exchange");
        aid = aid.toUpperCase();
        // If the service or session is gone, cached channels are stale, so they are dropped to
        // force the open below, which reconnects.
        if (seService == null || session == null || (seService != null && !seService.isConnected()))
        {
            channels.clear();
        }
        if (!channels.containsKey(aid))
        {
            open(aid);
        }
        byte[] response = null;
        Channel channel = channels.get(aid);
        if (channel == null)
        {
            throw new SeConnectionException(apdu, "Failed to open channel to the card",
                SeConnectionException.REASON_UNEXPECTED);
        }

        try
        {
            response = channel.transmit(apdu);
            // SW1 is the second-to-last byte; a response shorter than two bytes raises an
            // exception that is reported as a failed exchange.
            byte sw1 = response[response.length - 2];
            // SW1 0x6D (instruction not supported): the channel is reopened once and the command
            // resent, and the new SW1 then goes through the checks below.
            if (0x6D == sw1)
            {
                close(aid);
                open(aid);
                channel = channels.get(aid);
                response = channel.transmit(apdu);
                sw1 = response[response.length - 2];
            }
            // SW1 0x6C means wrong Le with the exact length in SW2: e.g. response 6C 10 writes
            // 0x10 into byte 4 of the caller's command array and resends it.
            if (0x6C == sw1)
            {
                byte sw2 = response[response.length - 1];
                apdu[4] = sw2;
                response = channel.transmit(apdu);
            }
            else if (0x61 == sw1)
            {
                // SW1 0x61 means SW2 more bytes are waiting: e.g. 61 1A sends GET RESPONSE 00 C0
                // 00 00 1A and returns its answer in place of the first.
                byte sw2 = response[response.length - 1];
                // GET RESPONSE for the remaining bytes
                byte[] apduGet =
                        new byte[] { 0x00, (byte) 0xC0, 0x00, 0x00,
                                (byte) (sw2 & 0xFF) };
                response = channel.transmit(apduGet);
            }
            else if (0x68 == sw1)
            {
                // SW1 0x68 (CLA function not supported): the channel is reopened and the command
                // resent once.
                close(aid);
                open(aid);
                channel = channels.get(aid);
                response = channel.transmit(apdu);
            }
        }
        catch (Exception e)
        {
            // Any failure here, including a reopen that throws, is rethrown as REASON_UNEXPECTED
            // with the original command; the cause is not kept.
            throw new SeConnectionException(apdu, "Failed to exchange APDU with the card",
                SeConnectionException.REASON_UNEXPECTED);
        }
        finally
        {
            Log.e("SeConnection", "<<< SeConnection: exchange");
        }
        return response;
    }

    @Override
    public byte[] getSelectResponse(String aid)
    {
        byte[] selectResponse = null;
        try
        {
            // Returns null when no channel is open for the AID or when reading the response throws
            // an Error.
            String key = aid.toUpperCase();
            if (channels.containsKey(key))
            {
                selectResponse = channels.get(key).getSelectResponse();
            }
        }
        catch (Error se)
        {
        }
        return selectResponse;
    }

    @Override
    public int getType()
    {
        Log.e("SeConnection", "!!! SeConnection: Release");
        return connectionType;
    }

    @Override
    public boolean isCallingBackSupported()
    {
        Log.e("SeConnection", "!!! SeConnection: isCallingBackSupported");
        // Always true for this implementation.
        return true;
    }

    @Override
    public boolean isWakeupOnEventSupported()
    {
        Log.e("SeConnection", "!!! SeConnection: isWakeupOnEventSupported");
        return true;
    }

    @Override
    public void open(String aid) throws SeConnectionException
    {
        Log.e("SeConnection", ">>> SeConnection: open " + aid);
        try
        {
            if (null == aid)
            {
                throw new SeConnectionException(null,
                    "Must specify an AID for the logical channel.", SeConnectionException.REASON_UNEXPECTED);
            }
            aid = aid.toUpperCase();
            if (channels.containsKey(aid))
            {
                throw new SeConnectionException(null, "Channel already open",
                    SeConnectionException.REASON_UNEXPECTED);
            }
            byte failureReason;
            Channel channel = null;
            // With AUTO_RETRY_COUNT 8 the loop makes up to 9 attempts, sleeping AUTO_RETRY_PERIOD
            // (250 ms) between them, about 2 s of waiting in all.
            int autoRetryCount = SeConnection.AUTO_RETRY_COUNT;
            for (int autoRetryNumber = 0; autoRetryNumber <= autoRetryCount; autoRetryNumber++)
            {
                // Each attempt first reconnects if the service or session is missing or
                // disconnected; an exception from connect is not retried.
                if (seService == null || session == null ||
                    (seService != null && !seService.isConnected()))
                {
                    connect();
                }
                try
                {
                    // The upper-cased AID is parsed from hex into the bytes passed to the session.
                    channel = session.openLogicalChannel(ByteArray.hexStrToBytes(aid));
                    if (channel != null)
                    {
                        // Only a returned channel is stored, which ends the retries.
                        channels.put(aid, channel);
                        break;
                    }
                    else
                    {
                        failureReason = SeConnectionException.REASON_APPLET_BUSY;
                        Log.e("SeConnection",
                            "Failed to open a logical channel: openLogicalChannel returned null (" +
                            Integer.toString(autoRetryNumber) + ").");
                    }
                }
                catch (SecurityException se)
                {
                    // A SecurityException ends the retries at once with SECURITY_EXCEPTION.
                    throw new SeConnectionException(null, se.getMessage(),
                        SeConnectionException.SECURITY_EXCEPTION);
                }
                catch (Exception e)
                {
                    Log.e("SeConnection",
                        "Failed to open a logical channel: " + e.getMessage() + " (" +
                        Integer.toString(autoRetryNumber) + ").");
                    // Any other exception from openLogicalChannel counts as the applet being
                    // absent and is retried.
                    failureReason = SeConnectionException.REASON_APPLET_NOT_PRESENT;
                }
                catch (Error e)
                {
                    // An Error aborts with REASON_CRITIAL without further attempts.
                    throw new SeConnectionException(null, e.getMessage(),
                        SeConnectionException.REASON_CRITIAL);
                }
                // failureReason is always set by this point, since only the null-channel branch and
                // the Exception catch reach here.
                if (autoRetryNumber >= autoRetryCount)
                {
                    // After the last attempt its reason is thrown: applet busy for a null channel,
                    // applet not present for an exception.
                    throw new SeConnectionException(null, "In field timeout", failureReason);
                }
                try
                {
                    // An interrupted sleep only shortens the pause; the retries go on.
                    Thread.sleep(AUTO_RETRY_PERIOD);
                }
                catch (InterruptedException e)
                {
                }
            }
        }
        finally
        {
            Log.e("SeConnection", "<<< SeConnection: open");
        }
    }

    @Override
    public void registerListener(String aid, SeListener listener)
    {
        Log.e("SeConnection", "!!! SeConnection: registerListener");
        NfcEvent.addListener(aid, listener);
    }

    @Override
    public synchronized void release()
    {
        Log.e("SeConnection", ">>> SeConnection: release");

        Log.e("SeConnection", ">>> SeConnection: closeAll");
            // Channels are closed before their session, and sessions before the reader is dropped;
            // the channel map is cleared whatever it holds.
            if (session != null)
            {
                session.closeChannels();
                session.close();
                session = null;
            }

            if (reader != null)
            {
                reader.closeSessions();
                reader = null;
            }

            channels.clear();

        Log.e("SeConnection", "<<< SeConnection: closeAll");

        // Being static, the service is shut down for every instance, and the next connect binds
        // again.
        if (seService != null)
        {
            seService.shutdown();
            seService = null;
        }

        Log.e("SeConnection", "<<< SeConnection: release");
    }

    @Override
    public String toString() {

        String val = "UNKNOWN";
        try {
            // Calls connect when no reader is selected yet, so printing may bind to the service
            // and open a session; any failure is printed and UNKNOWN returned.
            if (reader== null) {
                connect();
                val = "SEEK for Android (" + reader + ")";
            } else {
                val = "SEEK for Android (" + reader+ ")";
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return val;
    }
}

/*
 * Sends one request over a Connection and collects the reply under a single deadline. exchange
 * schedules this object on its own Timer before touching the streams. If the deadline passes, run
 * marks the timeout and closes the connection, so a blocked write or read can end with an
 * exception, which exchange then reports as a timeout. The timer is cancelled in finally, and a
 * TimerTask can be scheduled only once, so each instance serves one exchange call. A second call
 * fails inside schedule and surfaces as an IOException.
 */
package com.calrolix.mpl.transaction;

import com.calrolix.lokplatform.connection.Connection;
import com.calrolix.lokplatform.license.License;
import com.calrolix.mpl.errors.MplException;
import com.calrolix.utilities.ByteArray;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This utility class handles a full exchange with a {@link Connection}, sending
 * a command request and waiting for the response. All operations are
 * constrained by a timeout, which if reached, will terminate the connection
 * and throw an exception.
 */

public class TimedExchange extends TimerTask {
    private final Connection connection;
    private final Timer timer = new Timer();
    private final long timeoutMillis;
    /**
     * Set by the timer thread in run and read by exchange in its catch block to choose which
     * exception to throw.
     */
    private boolean timedOut = false;

    public TimedExchange(final Connection connection,
                         final long timeoutMillis) {
        this.connection = connection;
        this.timeoutMillis = timeoutMillis;
    }

    private static void logMessage(final byte[] message, final boolean sent) {

        // Logging happens only when the license enables feature 40. Messages go to standard output
        // as space-separated hex, or as null.
        if (License.getInstance().isFeatureEnabled(40)) {
            String msg = "Message to VMG: ";

            if (!sent) {
                msg = "Message from VMG: ";
            }

            if (message != null) {
                msg += ByteArray.bytesToHexString(message, " ");
            } else {
                msg += "null";
            }

            System.out.println(msg);
        }
    }

    public byte[] exchange(final byte[] data) throws MplException,
            IOException {
        try {
            //Start the timer
            timer.schedule(this, timeoutMillis);

            //Send the data
            final OutputStream os = connection.getOutputStream();
            logMessage(data, true);
            os.write(data);
            os.flush();

            //Try to receive the data
            final InputStream is = connection.getInputStream();
            final byte buffer[] = new byte[4096];
            int resultSize = 0;
            int amountRead = 0;
            byte[] result = null;

            // Reading stops at the first read shorter than the 4096-byte buffer. For example, a
            // 5000-byte reply read as 4096 and then 904 bytes loops twice and returns 5000 bytes.
            do {
                amountRead = is.read(buffer);

                if( amountRead < 0 ){
                  throw new IOException( "Socket closed" );
                }

                // Each chunk after the first grows result by copying it into a new array sized to
                // the running total.
                if( 0 == resultSize ){
                  result = new byte[amountRead];
                }else{
                  final byte[] temp = new byte[resultSize+amountRead];
                  System.arraycopy( result, 0, temp, 0, resultSize );
                  result = temp;
                }
                System.arraycopy( buffer, 0, result, resultSize, amountRead );

                resultSize += amountRead;

            } while( amountRead == buffer.length );

            logMessage(result, false);

            return result;

        } catch (final Exception e) {
            // Any failure, including the closed-stream IOException above, becomes MplException(8)
            // if the timer fired first. Otherwise it becomes an IOException carrying the original
            // exception's text.
            if (timedOut) {
                throw new MplException(8);
            }
           else {
                throw new IOException(e.toString());
            }
        } finally {
            //Cancel the timer
            timer.cancel();
        }
    }

    @Override
    public void run() {
        timedOut = true;

        try {
            connection.closeConnection();
        } catch (final Exception e2) {
            e2.printStackTrace();
        }
    }
}

/*
 * Runs one DPA request on a PAL session. setLimit, setRange and reset each check a VmaConfig bit,
 * build a fresh DpaCounters and enqueue this task. start then begins a command and passes the
 * formatted template to the listener, so setListener and one of those three must come first.
 */
package com.calrolix.mpl.pal.dpa;

import com.calrolix.core.CardRuntimeException;
import com.calrolix.core.SessionException;
import com.calrolix.core.card.Counter;
import com.calrolix.core.card.WalletNameListener;
import com.calrolix.mpl.applet.CardSession;
import com.calrolix.mpl.pal.PalConnection;
import com.calrolix.mpl.pal.PalInstanceData;
import com.calrolix.mpl.pal.VmaConfig;
import com.calrolix.utilities.async.AsyncRequestTask;

public class DpaRequestTask
implements Counter, AsyncRequestTask
{
	private WalletNameListener listener;
	private DpaCounters dpaRequest;

	/**
	 * Shared with PalInstanceData, not copied, so later bit changes there show here.
	 */
	private VmaConfig config = null;
	private byte[] currencyBytes = null;
	private PalConnection session;
	private CardSession channel;
	private byte dpaFlags;
	
	public DpaRequestTask(PalConnection session, CardSession channel, PalInstanceData data )
	{
		this.session = session;
		this.channel = channel;
		
		config = data.getVmaConfig();
		currencyBytes = data.getCurrencyBytes();
		dpaFlags = data.getFlags();
	}

	@Override
	public void setLimit( long nextLimit ) throws CardRuntimeException, SessionException
	{
		// Needs the signature bit of byte 0; the template becomes 83 07 9F 37 04 followed by four
		// BCD bytes.
		if ( !config.hasSignature() )
		{
			throw new CardRuntimeException( "DPA Response is not supported." );
		}
		
		dpaRequest = new DpaCounters();
		dpaRequest.setBcd4( nextLimit );
		session.enqueue( (this) );
	}

	@Override
	public void setRange( long minLimit, long maxLimit ) throws CardRuntimeException, SessionException
	{
		if ( !config.hasEncryption() )
		{
			throw new CardRuntimeException( "DPA Sign is not supported." );
		}

		dpaRequest = new DpaCounters();
		dpaRequest.setBcd4( minLimit );
		dpaRequest.setBcd6( maxLimit );

		// add the currency block when bit 7 of the flags is set and bit 5 is clear
		if( (dpaFlags & 0xffffff80) != 0 &&
			(dpaFlags & 32) == 0 )
		{
			// Only bit 7 of the signed flag byte survives the 0xffffff80 mask, so 0x80 adds the
			// block and 0xA0 does not. It goes out under 5F2A only because setBcd6 has just set a
			// counter.
			dpaRequest.setDataBlock( currencyBytes );
		}

		session.enqueue( (this) );
	}

	public void setListener( WalletNameListener listener )
	{
		this.listener = listener;
	}

	@Override
	public boolean isActive() { return config.hasTimeout(); }
	@Override
	public void reset() throws CardRuntimeException, SessionException
	{
		// An empty DpaCounters yields a template of just 83 00.
		if ( !config.hasTimeout() )
		{
			throw new CardRuntimeException( "DPA Identity is not supported." );
		}

		dpaRequest = new DpaCounters();

		session.enqueue( (this) );
	}

	@Override
	public boolean isEnabled() { return config.hasSignature(); }
	@Override
	public boolean isFull() { return config.hasEncryption(); }
	
	@Override
	public void start()
	{
		try
		{
			// A false return skips the result entirely, with no call to the listener.
			if ( session.beginCommand( channel, (byte) 0x20, 6 ) == true )
			{
				String DPA = channel.formatBcdRecord( dpaRequest.buildTemplate() );
				listener.onResult( DPA );
			}
		}
		catch( Exception e1 )
		{
			session.handleError( e1 );
		}
		finally
		{	
			// Closed whatever the outcome, even when beginCommand returns false or an exception
			// went to handleError.
			channel.close();
		}
	}

	@Override
	public void terminate() { /* NO-OP */ }
}

/*
 * Declares what a PAL session offers beyond AsyncChannel: connection status, the secure element
 * listener, an integer state, and registering, sending or cancelling commands, optionally with a
 * passcode.
 */
package com.calrolix.mpl.pal;

import com.calrolix.core.card.WalletCardListener;
import com.calrolix.mpl.common.AsyncChannel;
import com.calrolix.mpl.common.Passcode;
import com.calrolix.mpl.applet.CommandHeader;

public interface PalConnection extends AsyncChannel
{
	public boolean isConnected();
	
	public WalletCardListener getSecureElement();
	
	public int getState();
	
	  int register(CommandHeader command );

	  void setState(int state);

	  void sendAsync(CommandHeader header, boolean unlock, Passcode code);

	  void cancelCommand(CommandHeader header);
}

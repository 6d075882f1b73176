package com.calrolix.mpl.mchip;

import com.calrolix.mpl.common.BaseReader;

/**
 * Extends the base card reader interface to return an instance
 * of {@link AppletInfo}.
 */
public interface CardReader extends BaseReader {

	/**
	 * Returns an instance containing data from the card's applet.
	 * @return The applet info from the card.
	 */
	public AppletInfo getCardInfo();
}

package com.bralevo.lib;

import com.bralevo.lib.codec.HexCodec;
import com.bralevo.lib.codec.Marker;

/**
 * Creates the codec instances.
 *
 */

public final class SdkInitializer extends CommandBuilder {
	/**
	 * The codec instances are created here, and the references are not kept.
	 */
	SdkInitializer() {
        /** Codecs and Encodes **/
        HexCodec hc = new HexCodec();
        Marker m = new Marker();
	}
}

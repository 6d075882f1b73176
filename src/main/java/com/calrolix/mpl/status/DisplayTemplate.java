/*
 * Parses a display control TLV block into a URI, an image and a display message, which the
 * DisplayControlTemplate getters return. Instances come from fromBytes, since the constructor is
 * package-private.
 */
package com.calrolix.mpl.status;

import com.calrolix.lokwallet.DisplayControlTemplate;
import com.calrolix.utilities.TLVParser;

public class DisplayTemplate extends TLVParser 
implements DisplayControlTemplate 
{

  private String uri;
  private byte[] applicationImage;
  private String displayMessage;

  DisplayTemplate() {  
  }
  
  public static DisplayTemplate fromBytes(byte[] buff, int sx) {
    DisplayTemplate template = new DisplayTemplate();
    template.parseTLV(buff, sx + 2);  // Skip the first 2 bytes
    return template;
  }
  
  @Override
  public String getApplicationDisplayMessage() {
    return displayMessage;
  }
  
  @Override
  public byte[] getApplicationImage() {
    return applicationImage;
  }
  
  @Override
  public int getApplicationImageEncoding() {
    return ENCODING_BMP;
  }

  @Override
  public String getUri() {
	  return uri;
  }
  
  /**
   * Text tags use the platform default charset. The image bytes are copied out of the buffer.
   * Unknown tags are ignored, and a tag that never appears leaves its getter returning null.
   */
  @Override
  public void parseTag(int tag, int len, byte[] value, int sx) {
    switch (tag) {
    case 0x5f50:
      uri = new String(value, sx, len);
      break;
    case 0x5f44:
      // Application Image
      applicationImage = new byte[len];
      System.arraycopy(value, sx, applicationImage, 0, len);
      break;
    case 0x5f45:
      // MPL Application Display String
      displayMessage = new String(value, sx, len);
      break;
    }
  }
}

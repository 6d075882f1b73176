package com.calrolix.lokwallet;

/**
 * The {@code DisplayControlTemplate} defines information on how the application is to be displayed.
 */
public interface DisplayControlTemplate {
	
	/** Object encoded in JPEG format */
	public static final byte ENCODING_JPEG = (byte)0x01;
	
	/** Object encoded in JPEG 2000 format */
	public static final byte ENCODING_JPEG_2000 = (byte)0x02;
	
	/** Object encoded in GIF format */
	public static final byte ENCODING_GIF = (byte)0x03;
	
	/** Object encoded in PNG format (8 bits per pixel)*/
	public static final byte ENCODING_PNG_8 = (byte)0x04;
	
	/** Object encoded in PNG format (24 bits per pixel)*/
	public static final byte ENCODING_PNG_24 = (byte)0x05;
	
	/** Object encoded in BMP format (.bmp)*/
	public static final byte ENCODING_BMP = (byte)0x06;

	/** Local file reference */
	public static final byte LOCAL_FILE = (byte)0x80;

	/**
	 * returns the Application URI, the card application reference.
	 * @return the uri or null if no uri contained in the display control template.
	 */
	public String getUri();
	
	/**
	 * returns the Application image. Card application icon
	 * @return the application image if present, or null if absent.
	 */
	public byte[] getApplicationImage();
	
	/**
	 * returns the Application image encoding. Details of Image encoding
	 * @return -1 if there is no application image, or one from the values defined by the ENCODING_ constants.
	 */
	public int getApplicationImageEncoding();
	
	/**
	 * returns the Application display message. Card application’s message for display
	 * @return the application display message if present, or null if absent.
	 */
	public String getApplicationDisplayMessage();
}

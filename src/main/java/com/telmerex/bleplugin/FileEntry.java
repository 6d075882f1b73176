/*
 * Plain holder for one key file: its hex file id and the wallet customer app id and file type it
 * was looked up by; ActiveFileManager matches entries by file id.
 */
package com.telmerex.bleplugin;

public class FileEntry 
{
	private String fileId;
	public String getFileId() { return fileId; }
	public void setFileId(String fileId) { this.fileId = fileId; }

	private String walletCustomerAppId;
	public String getWalletCustomerAppId() { return walletCustomerAppId; }
	public void setWalletCustomerAppId(String walletCustomerAppId) { this.walletCustomerAppId = walletCustomerAppId; }

	private int fileType;
	public int getFileType() { return this.fileType; }
    public void setFileType(int fileType) { this.fileType = fileType;
	}

}

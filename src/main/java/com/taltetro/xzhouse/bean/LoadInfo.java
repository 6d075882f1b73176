/*
 * Holds a download's total byte count and the bytes already on disk, as Downloader reports them
 * before a download starts.
 */
package com.taltetro.xzhouse.bean;

public class LoadInfo 
{
	private long fileSize = 0;	//文件总字节数
	private long complete = 0;	//已下载的字节数
	
	public LoadInfo(long fileSize, long complete)
	{
		this.fileSize = fileSize;
		this.complete = complete;
	}
	
	public long getFileSize() {
		return fileSize;
	}
	
	public long getComplete() {
		return complete;
	}
}

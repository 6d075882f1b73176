/*
 * Downloads one URL into a local file, split into byte ranges fetched by parallel threads.
 * getDownloaderInfors must run first, off the main thread: it sets fileSize and the resume point
 * complete, and it sizes the file. download then starts one DownloadTask per thread, and each task
 * writes its range at its own offset through its own RandomAccessFile. The tasks share running,
 * counted down as each one ends, and failed, which stops every read loop after an error.
 */
package com.taltetro.xzhouse.net;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.taltetro.xzhouse.bean.LoadInfo;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 分段下载文件。消息：what=1 本段写入了arg1个字节，what=3 下载完成，what=2 下载失败。
 */
public class Downloader 
{
	private String url = null;
	private String localPath = null;
	private int threads = 1;
	private Handler handler = null;
	
	private int fileSize = 0;
	private int complete = 0;
	private AtomicInteger running = new AtomicInteger();
	private volatile boolean failed = false;
	
	public Downloader(String url, String localPath, int threads, Context context, Handler handler)
	{
		this.url = url;
		this.localPath = localPath;
		// Forcing at least one thread keeps the block division in download from dividing by zero.
		this.threads = threads < 1 ? 1 : threads;
		this.handler = handler;
	}
	
	/**
	 * 取文件大小(阻塞)，失败返回null。单线程下载时，本地已有的部分文件接着下载。
	 */
	public LoadInfo getDownloaderInfors()
	{
		try
		{
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			// A non-200 answer or an unknown length (getContentLength gives -1) leaves fileSize at
			// or below zero, and the method then returns null.
			fileSize = conn.getResponseCode() == HttpURLConnection.HTTP_OK ? conn.getContentLength() : -1;
			conn.disconnect();
			if (fileSize <= 0)
			{
				return null;
			}
			File file = new File(localPath);
			// Resumes only with one thread, where a shorter local file counts as bytes already
			// done. For example, 3000 of 10000 bytes on disk gives complete 3000. An equal or
			// longer file, or more than one thread, restarts from 0.
			complete = threads == 1 && file.length() < fileSize ? (int) file.length() : 0;
			RandomAccessFile raf = new RandomAccessFile(file, "rw");
			// One thread cuts the file to the kept bytes. Several threads preallocate the full
			// size so each can seek to its own offset.
			raf.setLength(threads == 1 ? complete : fileSize);
			raf.close();
			return new LoadInfo(fileSize, complete);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * 在自己的线程里下载余下的部分，每个线程一段。
	 */
	public void download()
	{
		// Ceiling division of the remaining bytes. For example, 10000 bytes over 3 threads gives a
		// block of 3334 and ranges 0-3333, 3334-6667 and 6668-9999.
		int block = (fileSize - complete + threads - 1) / threads;
		// Set before any thread starts, so a task that finishes early cannot bring the count to
		// zero while others are still pending.
		running.set(threads);
		for (int i = 0; i < threads; i++)
		{
			int start = complete + i * block;
			int end = Math.min(start + block, fileSize) - 1;
			new Thread(new DownloadTask(start, end)).start();
		}
	}
	
	private class DownloadTask implements Runnable
	{
		private int start = 0;
		private int end = 0;
		
		public DownloadTask(int start, int end)
		{
			this.start = start;
			this.end = end;
		}
		
		@Override
		public void run()
		{
			try
			{
				// A range is empty when more threads than bytes remain, for example 2 bytes over 3
				// threads. Such a task skips the request but still counts down running.
				if (start <= end)
				{
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
					// HTTP Range ends are inclusive, which is why end holds the last byte index
					// rather than one past it.
					conn.setRequestProperty("Range", "bytes=" + start + "-" + end);
					InputStream in = conn.getInputStream();
					RandomAccessFile raf = new RandomAccessFile(localPath, "rw");
					raf.seek(start);
					byte[] buffer = new byte[4096];
					int len;
					// failed is checked before each read, so the other tasks stop soon after one
					// of them fails.
					while (!failed && (len = in.read(buffer)) != -1)
					{
						raf.write(buffer, 0, len);
						Message msg = Message.obtain();
						msg.what = 1;
						msg.arg1 = len;
						handler.sendMessage(msg);
					}
					raf.close();
					in.close();
					conn.disconnect();
				}
				// Only the last task to finish, and only when nothing has failed, sends the
				// completion message.
				if (running.decrementAndGet() == 0 && !failed)
				{
					handler.sendEmptyMessage(3);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// A task that sees no earlier failure marks the flag and reports the failure.
				if (!failed)
				{
					failed = true;
					handler.sendEmptyMessage(2);
				}
			}
		}
	}
}

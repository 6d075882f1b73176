/*
 * Downloads an APK from the "path" extra of the start intent, shows its progress in status-bar
 * notification 100, and opens the file for install only if its package name and signatures match
 * the running app. onStartCommand names the target file after the last "/" segment of path under
 * CommonUtil.getSDBaseDir(), posts the notification and submits DownloadAPPTask to the shared
 * executor. The main-thread handler, which is also passed to Downloader, reads what 1 as bytes
 * received, 2 as failure and 3 as completion; cases 2 and 3 reset the counters and stop the
 * service. UpdateProgressTask polls the shared max and progress fields every three seconds to
 * redraw the percentage.
 */
package com.taltetro.xzhouse;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import com.taltetro.xzhouse.bean.LoadInfo;
import com.taltetro.xzhouse.net.Downloader;
import com.taltetro.xzhouse.net.ExecutorUtil;
import com.taltetro.xzhouse.utils.CommonUtil;

import java.io.File;
import java.util.Arrays;

public class UpdateAPPService extends Service
{
	private Context context = null;
	
	/**
	 * Both values are in kilobytes. Worker tasks and the main-thread handler write them, and
	 * UpdateProgressTask reads them.
	 */
	private long max = 0;
	private long progress = 0;
	private Notification notification = null;
	private NotificationManager notificationManager = null;
	private File desFile = null;
	private String path = null;
	
	/**
	 * Keeps a repeated startService call from starting a second download while one is running.
	 * onDestroy clears it.
	 */
	private boolean running = false;
	
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				// 下载进度
				case 1:
					// Each message is divided before it is added, so a chunk with arg1 of 1500
					// adds 1 and a chunk of 800 adds 0.
					progress = progress + msg.arg1 / 1024;
					break;
				// 下载失败
				case 2:
					max = 0;
					progress = 0;
					notificationManager.cancel(100);
					Toast.makeText(UpdateAPPService.this, "下载失败！", Toast.LENGTH_SHORT).show();
					stopSelf();
					break;
				// 下载完成
				case 3:
					max = 0;
					progress = 0;
					notificationManager.notify(100, notification);
					notificationManager.cancel(100);
					// The file is opened only when it parses as this app's package with the same
					// signatures. Otherwise it is deleted and the failure toast is shown.
					if (isSignedAsThisApp(desFile))
					{
						openFile(desFile);
					}
					else
					{
						desFile.delete();
						Toast.makeText(UpdateAPPService.this, "下载失败！", Toast.LENGTH_SHORT).show();
					}
					stopSelf();
					break;
			}
		}
	};
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (!running)
		{
			running = true;
			context = this;
			
			path = intent.getStringExtra("path");
			// For path "a/b/x.apk" the file is named "x.apk". With no "/" in path, lastIndexOf
			// gives -1, so the whole string is used.
			desFile = new File(CommonUtil.getSDBaseDir(), path.substring(path.lastIndexOf("/") + 1));
			if (!desFile.getParentFile().exists())
			{
				desFile.getParentFile().mkdirs();
			}
			
			sendNotification();
			ExecutorUtil.getInstance().submit(new DownloadAPPTask());
		}
		// If the process is killed, the system restarts the service with the same intent, so the
		// "path" extra is available again.
		return START_REDELIVER_INTENT;
	}
	
	private void sendNotification()
	{
		notification = new Notification();// 定义通知
		notification.icon = android.R.drawable.stat_sys_download;// 设置通知图标
		notification.tickerText = "下载开始";// 设置通知的滚动提示文字
		// 设置详细的定义者信息
		notification.setLatestEventInfo(this,
				"想租房版本更新",
				"下载中...0%",
				null);
		// 获取通知管理器
		notificationManager = (NotificationManager)this.getSystemService(
				Context.NOTIFICATION_SERVICE
				);
		// 发出通知
		notificationManager.notify(100, notification);
	}
	
	private class DownloadAPPTask implements Runnable
	{
		@Override
		public void run()
		{
			Downloader downloader = new Downloader(
					path,
					desFile.getAbsolutePath(),
					1,
					UpdateAPPService.this,
					handler);
			LoadInfo loadinfo = downloader.getDownloaderInfors();
			
			if (loadinfo == null)
			{
				handler.sendEmptyMessage(2);
			}
			else
			{
				// Both sizes are converted to kilobytes. A nonzero complete count lets progress
				// start partway rather than at 0.
				max = loadinfo.getFileSize() / 1024;
				progress = loadinfo.getComplete() / 1024;
				downloader.download();
				
				// The polling task is submitted after download() is called and runs on the
				// executor as well.
				ExecutorUtil.getInstance().submit(new UpdateProgressTask());
			}
		}
	}
	
	private class UpdateProgressTask implements Runnable
	{
		@Override
		public void run()
		{
			// When max is 0 the body never runs. For example, 512 of 2048 KB shows (512*100)/2048
			// = 25%.
			while (progress < max)
			{
				// 设置详细的定义者信息
				notification.setLatestEventInfo(context,
						"想租房版本更新",
						"下载中..." 
								+ String.format("%d", (progress * 100) / max) + "%",
						null);
				notificationManager.notify(100, notification);
				
				try
				{
					Thread.sleep(3000);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	private boolean isSignedAsThisApp(File file)
	{
		if (file == null || !file.exists())
		{
			return false;
		}
		try
		{
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			// Rejects an archive that cannot be parsed, one with another package name, or one that
			// has no signatures.
			if (archive == null || !getPackageName().equals(archive.packageName) || archive.signatures == null)
			{
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			// Arrays.equals needs both arrays to hold equal signatures in the same order.
			return Arrays.equals(archive.signatures, installed.signatures);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}
	
	private void openFile(File file)
	{
		if (file != null)
		{
			Intent intent = new Intent();
			// The activity is started from a service context rather than an activity, so
			// FLAG_ACTIVITY_NEW_TASK is needed.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file),
					"application/vnd.android.package-archive");
			startActivity(intent);
		}
	}
	
	@Override
	public void onDestroy()
	{
		// Clearing running lets a later start command begin a fresh download.
		max = 0;
		progress = 0;
		running = false;
		super.onDestroy();
	}
}

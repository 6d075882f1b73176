/*
 * Hosts the site in a WebView with JavaScript, DOM storage, file access and geolocation, and
 * bridges a few page events to native screens. When the page navigates to index.aspx?app=wywy, the
 * URL client reads appid and username from the site's cookie into Constants and opens
 * OpendoorActivity, falling back to the login page if either is missing. A file-chooser hook lets
 * pages pick an image, returned through onActivityResult under request code 100. At startup
 * VersionUpdateTask compares the server's version_code with the installed one and posts the
 * download path to the handler, which offers an update dialog that starts UpdateAPPService.
 */
package com.taltetro.xzhouse;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.taltetro.xzhouse.net.ExecutorUtil;
import com.taltetro.xzhouse.net.HttpRequest;
import com.taltetro.xzhouse.utils.CommonUtil;
import com.taltetro.xzhouse.utils.Constants;
import com.taltetro.xzhouse.utils.MD5Util;
import com.taltetro.xzhouse.utils.NormalDialogUtil;

import org.json.JSONObject;

public class MainActivity extends Activity {
	
	private WebView webView = null;
	private Activity activity = null;
	
    @Override  
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        setContentView(R.layout.activity_main);  
        activity = this;
        webView = (WebView) findViewById(R.id.webview);
        
        WebSettings webSettings = webView.getSettings();  
        webSettings.setAllowFileAccess(true);  
        webSettings.setJavaScriptEnabled(true);  
        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationEnabled(true);
        
        webView.setWebChromeClient(new WebChromeClient() {  

        	// Not an override: the WebView calls this signature for file inputs on platform
        	// versions that use it.
        	public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {  
        		// Kept so onActivityResult can deliver the picked Uri; the request code 100 must
        		// match the check there.
        		mUploadMessage = uploadMsg;  
        		Intent i = new Intent(Intent.ACTION_GET_CONTENT);  
        		i.addCategory(Intent.CATEGORY_OPENABLE);  
        		i.setType("image/*");  
        		activity.startActivityForResult(Intent.createChooser(i, "File Chooser"), 100);  
        	}
        	
        	@Override
        	public void onGeolocationPermissionsShowPrompt(String origin,
        			GeolocationPermissions.Callback callback) {
        		super.onGeolocationPermissionsShowPrompt(origin, callback);
        		// only the app's own site gets the location
        		callback.invoke(origin, Uri.parse(Constants.basepath).getHost().equals(Uri.parse(origin).getHost()), false);
        	}
        }); 
        
        webView.setWebViewClient(new WebViewClient() {
        	
        	@Override
        	public boolean shouldOverrideUrlLoading(WebView view, String url) {
        		System.out.println(url);
        		// Only this exact URL string triggers the native handoff; every other URL is
        		// loaded in this WebView.
        		if((Constants.basepath + "/index.aspx?app=wywy").equals(url)){
        			CookieManager cookieManager = CookieManager.getInstance();   
        			String cookieStr = cookieManager.getCookie(Constants.basepath);
        			System.out.println(cookieStr);
        			if(!CommonUtil.isEmpty(cookieStr)) {
        				// Each part is split at "=", so "username=bob" yields "bob"; a value
        				// containing "=" keeps only the text before the next "=".
        				String[] contents = cookieStr.split("&");
        				String appid = null;
        				String username = null;
        				for(String str : contents) {
        					if(str.startsWith("appid=")) {
        						appid = str.split("=")[1];
        					}
        					if(str.startsWith("username=")) {
        						username = str.split("=")[1];
        					} 
        				}
        				
        				if(!CommonUtil.isEmpty(appid) 
        						&& !CommonUtil.isEmpty(username)) {
        					// Stored in static Constants so LockerActivity's tasks can read them.
        					Constants.appid = appid;
        					Constants.username = username;
        					
        					Intent intent = new Intent(activity, OpendoorActivity.class);
        					startActivity(intent);
        					return true;
        				}
        			} 
        			
        			// A missing cookie or missing value sends the user to the login page instead.
        			view.loadUrl(Constants.basepath + "/login.aspx");
        		} else {
        			view.loadUrl(url);
        		}
        		
        		return true;
        	}
        	
        	 
        });
        
        webView.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// Consumes long presses so the WebView's default long-press handling does not run.
				return true;
			}
		});
        
        webView.loadUrl(Constants.basepath + "/index.aspx");
        
        if (CommonUtil.checkNet(this)) {
			ExecutorUtil.getInstance().submit(new VersionUpdateTask());
		}
        
    }  
    
    private ValueCallback<Uri> mUploadMessage;	
    
    @Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {  
        // A null Uri is still delivered on cancel so the page isn't left waiting, and clearing the
        // field lets the next chooser start fresh.
        if (requestCode == 100 && mUploadMessage != null) {  
            Uri result = null;
            if (intent != null && resultCode == RESULT_OK) {  
                result = intent.getData();  
            }  
            mUploadMessage.onReceiveValue(result);  
            mUploadMessage = null; 
        }  
    }

    @Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
        // Back walks the web history first and only leaves the activity when there is none.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {  
            webView.goBack();
            return true;  
        }  
  
        return super.onKeyDown(keyCode, event);  
    } 
    
    private class VersionUpdateTask implements Runnable {
		
		
		@Override
		public void run() {
			try {
				String basepath = Constants.apipath + "?MType=GetAppVersion";
				String param = "ostype=Android&key=test";
				String sign = MD5Util.getMD5(param);
				String url = basepath + "&" + param + "&sign=" + sign;
				String result = HttpRequest.get(url);
				if(!CommonUtil.isEmpty(result)) {
					JSONObject json = new JSONObject(result);
					boolean Success = json.getBoolean("Success");
					if(Success) {
						JSONObject obj = new JSONObject(json.getString("Result"));
						int version_code = Integer.parseInt(obj.getString("version_code"));
						// The dialog is offered only when the server's version is strictly greater
						// than the installed one.
						if(CommonUtil.getAPPVersionCode(activity) < version_code) {
							String path = obj.getString("path");
							Message msg = Message.obtain();
							msg.obj = path;
							handler.sendMessage(msg);
						}
					}
					
				}
				
			} catch(Exception e) {
				e.printStackTrace();
				
			}
			
		}
		
	}
	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			String path = (String)msg.obj;
			if(path != null) {
				AlertDialog dialog = NormalDialogUtil.createAlertDialog(
						activity, R.string.update,
						new UpdateVersionListener(activity, path), null);
				dialog.show();
			}
		}
	};
	
	private class UpdateVersionListener implements AlertDialog.OnClickListener{

		private Context context = null;
		private String path = null;
		
		public UpdateVersionListener(Context context, String path) {
			this.context = context;
			this.path = path;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The download path is passed to UpdateAPPService, and a short toast tells the user
			// the download has started.
			Intent intent = new Intent(context, UpdateAPPService.class);
			intent.putExtra("path", path);
			context.startService(intent);
			
			Toast.makeText(context, "下载开始", Toast.LENGTH_SHORT).show();
		}
		
	}
    
    
  
}

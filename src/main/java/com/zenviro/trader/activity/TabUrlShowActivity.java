/*
 * Shows a web page full-screen inside a dialog fragment with a header title and a back button.
 * showDialog packs the title and URL into fragment arguments, and onCreate reads them back.
 * onCreateView then builds a UrlShowController that configures the WebView, and onStart loads the
 * URL. The controller holds the fragment, the view and the WebView between those calls, and the
 * back button dismisses the fragment through it.
 */
package com.zenviro.trader.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.zenviro.trader.R;
import com.zenviro.trader.com.util.MyStringHelper;
import com.zenviro.trader.style.MyTheme;
import com.zenviro.trader.util.TraderFunc;

public class TabUrlShowActivity{ 
	static final String key_title = "_title";
	static final String key_url = "_url";
	/**
	 * Title and URL travel as fragment arguments, so they are restored with the fragment when it
	 * is recreated.
	 */
	public static void showDialog(FragmentActivity fragActivity, String title, String url)
	{
		Bundle b = new Bundle();
		b.putString(key_title, title);
		b.putString(key_url, url);
		UrlShowDialogFragment newFragment = UrlShowDialogFragment.newInstance(b);
		newFragment.show(fragActivity.getSupportFragmentManager(), "TabUrlShowActivity");
	}
	public static class UrlShowDialogFragment extends BaseDialogFragment{
		/**
		 * Empty defaults apply when the fragment has no arguments; the URL is then loaded as an
		 * empty string.
		 */
		private String _title = "";
		private String _reportUrl = "";
		public UrlShowController mController;
		public View _view;
		public FragmentActivity _activity;
		
		public static UrlShowDialogFragment newInstance(Bundle b) {
	    	UrlShowDialogFragment bf = new UrlShowDialogFragment();
	    	bf.setArguments(b);
	        return bf;
	    }
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	    	_activity = getActivity();
	        Bundle myBundle = getArguments();
	        if(myBundle != null)
	        {
	           _title = (String)myBundle.get(key_title);
	           _reportUrl = (String)myBundle.get(key_url);
	        }	        
	        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Black);

	    }
	    @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	            Bundle savedInstanceState) {    
	    	_view = inflater.inflate(R.layout.fragment_url_show, container, false);
	    	MyTheme.setMainBg(_view); 	    	
	    	// InitWidget must run before onStart, because loadWebView uses the _webView it assigns.
	    	mController = new UrlShowController(_activity, _view, this, _reportUrl);
	    	// Must come before InitWidget, which reads _title to fill the header.
	    	mController.setReportTitle(_title);
	    	mController.InitWidget(_view);
            return _view;
	    }
	    
	    
	    
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
        }
        @Override
        public void onStart() {
            super.onStart();
            // onStart runs each time the fragment becomes visible again, so the page reloads from
            // _url on every start, not just the first.
            mController.loadWebView();
        }		
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return super.onCreateDialog(savedInstanceState);
        }
	}
	/**
	 * Owns the WebView for one fragment view: InitWidget sets it up and loadWebView later loads
	 * the URL into it.
	 */
	static class UrlShowController{
		FragmentActivity _activity;
		View _view;
		BaseDialogFragment _dialogFragment;
		WebView _webView = null;
		String _url;
		String _title;
		
		UrlShowController(FragmentActivity fragActivity, View view, BaseDialogFragment dialgFragment, String url){
			_activity = fragActivity;
			_view = view;
			_dialogFragment = dialgFragment;
			_url = url;
		}


	    @SuppressLint({ "SetJavaScriptEnabled", "NewApi", "JavascriptInterface" })
		void InitWidget(View container) {

	    	TextView tv = (TextView)container.findViewById(R.id.text_title);
	        // A null or empty title leaves the header blank.
	        if(!MyStringHelper.isNullOrEmpty(_title))
	        	tv.setText(_title);
	        else
	           tv.setText("");
	        Button btnBack = (Button)container.findViewById(R.id.button_headback);
	        btnBack.setOnClickListener(new View.OnClickListener(){

				public void onClick(View v) {
					_dialogFragment.dismiss();
				}
	        });
	    	_webView = (WebView)container.findViewById(R.id.webview);
	    	WebView webView = _webView;
	        // Common WebView settings come from TraderFunc before the clients and the script
	        // interface are attached.
	        TraderFunc.initUrlWebViewSetting(webView);
	        
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
	            // On API 17 and later, page script can reach only methods annotated
	            // @JavascriptInterface, under the name url_client.
	            webView.addJavascriptInterface(this, "url_client");
	        }
	        webView.setWebChromeClient(new WebChromeClient(){

	            @Override
	            public void onProgressChanged(WebView view, int progress)
	            {              
	                // WebView reports progress from 0 to 100, while Activity.setProgress takes 0
	                // to 10000, so 50 becomes 5000.
	                _activity.setProgress(progress * 100);
	            }              
	        });
            webView.setWebViewClient(new WebViewClient(){
    		 
    		 @Override
		        public boolean shouldOverrideUrlLoading(WebView view, String url) {
		    		// Returning false makes the WebView load link targets itself rather than
		    		// handing them to another app.
		    		return false;
		        }
    				@Override
    		        public void onPageStarted(WebView view, String url, Bitmap favicon) {
    		        }   
    		        @Override
    		        public void onPageFinished(WebView view, String url) {
    		        }
    		        @Override
    		        public void onLoadResource(WebView view,String url) {
    		        	
    		        }
            	
             } );
             
            // Clears the cache, including disk files, each time the widget is built, so the page
            // is fetched again.
            _webView.clearCache(true);

            
        }
                   
    
       public void loadWebView(){	

       	Log.d("MY_TEST", "URL = " + _url);
           _webView.loadUrl(_url);
       }	
       
       public void setReportTitle(String _report_title){
    	   _title = _report_title;
        }
	}
	

    
    


}

/*
 * Hosts one web page inside a toolbar activity. onCreate configures the WebView (JavaScript,
 * storage, zoom, cookies, downloads) and then loads one of three things: an asset page named by an
 * intent extra, the saved history, or a URL from string resources. A chrome client grows storage
 * quota and handles geolocation prompts through runtime permission requests; it parks the WebView
 * callback in two fields that onRequestPermissionsResult answers later. A web view client sends
 * every navigation through handleUrlScheme, which hands phone, mail, map, store and similar links
 * to other apps and remembers the last URL so an about:blank load can replay it. Page start and
 * finish events drive the loading flag and the refresh item, while the lifecycle callbacks pause
 * and resume the view and cookie syncing.
 */
package com.pribevia.radioapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class Facebook70102 extends AndromoActivity
{
	/**
	 * Both location permissions are requested together under request code 1, and
	 * onRequestPermissionsResult counts the request as granted only if every result is granted.
	 */
	private static String[] locationPermissions = new String[] {
		Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	/**
	 * Static, so all instances of this activity share one checker.
	 */
	private static AndromoActivity.ThemeChecker parentReachability = new AndromoActivity.ThemeChecker();

        @Override
        protected boolean isParentReachable()
        {
	        // The parent is reachable only when the checker matches this activity against
	        // "material".
	        return parentReachability.matches(this, "material");
        }

	/**
	 * -1 means the theme has not been resolved yet; onCreate resolves it once.
	 */
	int themeResId = -1;

	/**
	 * onRenderProcessGone destroys this view and sets the field to null, so later users check for
	 * null first.
	 */
	android.webkit.WebView webView;
	/**
	 * Null until onCreateOptionsMenu runs, so showLoading and onPageFinished guard against null.
	 */
	MenuItem refreshItem;
	/**
	 * Holds the last non-blank URL seen by onPageStarted. Refresh reloads it, and
	 * showConnectionError compares against it to tell main-page failures from iframe or resource
	 * failures.
	 */
	private String currentUrl;

	private int pendingErrorCode = -1;
	/**
	 * When false, sms and smsto links go to launchUriIntent and unlisted schemes load normally.
	 * When true, that branch is skipped and unlisted schemes open a fallback URL in the browser.
	 */
	private boolean handleCustomSchemes = false;
	/**
	 * Set in onPageStarted and cleared in onPageFinished, so a menu created in the middle of a
	 * load can still show the indicator.
	 */
	private boolean loading = false;
	/**
	 * While false, onCreate leaves WebView geolocation off and the chrome client denies every
	 * location prompt at once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One switch for built-in zoom, zoom support, overview mode and wide viewport together.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Callback and origin are stored together while a permission request is in flight, and
	 * onRequestPermissionsResult clears both after answering.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	/**
	 * True between onResume and onPause; showConnectionError shows its dialog only while this is
	 * true.
	 */
	private boolean resumed;

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	public String[] getParentClassNamesArray() {
		// The parent class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Facebook70102_activity_title);
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Only resolve the theme while the field still holds the -1 marker.
		if (themeResId == -1) {
			themeResId = ThemeUtils.getThemeResId(this);
		}

		// Set custom activity title
		setToolbarTitle(R.string.Facebook70102_activity_title);

		// CookieSyncManager.getInstance is called later in onPause, onResume and onPageFinished,
		// so the instance is created here before any of those can run.
		CookieSyncManager.createInstance(this);

		this.webView = findViewById(R.id.webView1);

		this.webView.setWebChromeClient(new PageChromeClient());

		if (this.geolocationEnabled)
			this.webView.getSettings().setGeolocationEnabled(true);

		this.webView.setWebViewClient(new PageWebViewClient());
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		this.webView.getSettings().setLightTouchEnabled(true);

		// Needed for old pages that use WebSQL
		this.webView.getSettings().setDatabaseEnabled(true);
		// WebSQL files go under the app's own databases directory, built from the package name.
		this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");

		// Needed for new pages that use IndexedDB and other HTML5 features
		this.webView.getSettings().setDomStorageEnabled(true);

		// Lollipop mixed-content mode and third-party cookies
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			// Compatibility mode lets the WebView decide which insecure resources may load inside
			// a secure page, and third-party cookies are accepted for this view.
			this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
		}

		// Plugin state is only set on API levels after ECLAIR_MR1.
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1)
			this.webView.getSettings().setPluginState(android.webkit.WebSettings.PluginState.ON);

		// Zoom
		this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
		// Pinch zoom follows zoomEnabled, but the on-screen zoom buttons stay hidden.
		this.webView.getSettings().setDisplayZoomControls(false);
		this.webView.getSettings().setSupportZoom(this.zoomEnabled);
		this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
		this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);

		// A download is offered to any app that can view its URL and MIME type; if no app can, the
		// URL is opened in the browser instead.
		this.webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url,
				String userAgent,
				String contentDisposition,
				String mimetype,
				long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					Facebook70102.this.startActivity(i);
				} catch (android.content.ActivityNotFoundException e) {
					LinkUtils.openInBrowser(Facebook70102.this.webView.getContext(), url);
				}
			}
		});

		// The extra may be absent, in which case getStringExtra gives null, which is why both null
		// and empty are checked below.
		String navigationPage = "";
		Intent passedIntent = this.getIntent();
		if (passedIntent != null)
			navigationPage = passedIntent.getStringExtra("com.pribevia.radioapp.NAVIGATION_PAGE");

		if ((navigationPage != null) && (navigationPage.equals("") == false)) {
			// The extra is appended to the asset prefix with no separator, so it has to bring its
			// own leading slash.
			String url = "file:///android_asset/Facebook70102".concat(navigationPage);
			this.webView.loadUrl(url);
		} else {
			// Saved history is restored only when no navigation page was passed; on a first launch
			// the start URL comes from a string resource.
			if (savedInstanceState != null)
				this.webView.restoreState(savedInstanceState);
			else
				this.webView.loadUrl(this.getString(R.string.Facebook70102_webview_content));
		}

		// Requests a content ad of type NONE into the ad layout; onDelayedAdLoad makes the same
		// call again.
		AdLoader.loadContentAd(this,
			findViewById(R.id.contentAdLayout),
			AdSettings.ContentAdType.NONE);
	}

	// Save state
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The view may already be gone after a renderer crash, in which case there is no state to
		// save.
		if (this.webView != null)
			this.webView.saveState(outState);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only request code 1 with a stored callback and origin is handled here; every other
		// result goes to the superclass.
		if ((requestCode == 1) && (this.pendingGeoCallback != null) && (this.pendingGeoOrigin != null)) {
			boolean success = false;
			// An empty result array, such as from an interrupted request, leaves success false.
			// Otherwise a single denial fails the whole request: fine granted with coarse denied
			// gives false.
			if (grantResults.length > 0) {
				success = true;
				for (int result : grantResults)
					if (result != PackageManager.PERMISSION_GRANTED) {
						success = false;
						break;
					}
			}

			// callback.invoke(String origin, boolean allow, boolean retain)
			this.pendingGeoCallback.invoke(this.pendingGeoOrigin, success, false);

			// Clearing both fields stops a later result from answering the same callback twice.
			this.pendingGeoCallback = null;
			this.pendingGeoOrigin = null;
		} else
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	protected final void showLoading()
	{
		// Expanding the refresh item's action view is what shows the loading indicator.
		if (this.refreshItem != null)
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
	}

	// Go back instead of quitting
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{

		// Back steps through the WebView's history first and leaves the activity only when there
		// is no history or no view.
		if ((keyCode == android.view.KeyEvent.KEYCODE_BACK) && this.webView != null && this.webView.canGoBack()) {
			this.webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// Keep the refresh item for showLoading and onPageFinished, then re-show the indicator if
		// a load is already running.
		this.refreshItem = menu.findItem(R.id.refresh);
		// Update loading state if necessary
		if (this.loading)
			this.showLoading();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case R.id.refresh:
				if (this.webView != null) {

					// Loading currentUrl instead of calling reload means a refresh after the error
					// path replaced the page with about:blank goes back to the failed page.
					if (this.currentUrl != null)
						this.webView.loadUrl(this.currentUrl);
					else
						this.webView.reload();
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		// WebView.onPause is called by name through invokeWebViewMethod, so a missing method is
		// ignored quietly.
		super.onPause();

		// Notify WebView of the activity lifecycle
		this.invokeWebViewMethod("onPause");

		// Stop syncing cookies
		CookieSyncManager.getInstance().stopSync();

		// Note that we've paused
		this.resumed = false;
	}

	@Override
	public void onDestroy()  {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		// Resume mirrors onPause: the view, cookie syncing and the resumed flag are switched back
		// on.
		super.onResume();

		// Notify WebView of the activity lifecycle
		this.invokeWebViewMethod("onResume");

		// Start syncing cookies
		CookieSyncManager.getInstance().startSync();

		// Note that we've resumed
		this.resumed = true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	final class PageChromeClient extends WebChromeClient
	{
		// Grow the database quota for pages that use local storage
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota,
		                                    long estimatedDatabaseSize,
		                                    long totalQuota,
		                                    WebStorage.QuotaUpdater quotaUpdater) {
			// The passed quota is ignored and the new quota is twice the estimated size, so an
			// estimate of 5 MB becomes a quota of 10 MB.
			quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
		}

		/**
		 * A prompt is answered at once when geolocation is disabled or both permissions are
		 * already held. Otherwise the callback is stored and answered later, either by a dialog
		 * button or by onRequestPermissionsResult. The last argument to invoke is always false, so
		 * the WebView does not remember the decision.
		 */
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			// Grant geolocation permission if enabled
			if (Facebook70102.this.geolocationEnabled) {
				// Check for location permissions (fine and coarse)
				if ((android.support.v4.content.ContextCompat.checkSelfPermission(Facebook70102.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
					(android.support.v4.content.ContextCompat.checkSelfPermission(Facebook70102.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
					// We have permission to access location
					callback.invoke(origin, true, false);
				} else {
					// Store callback
					Facebook70102.this.pendingGeoCallback = callback;
					// From here on the answer arrives asynchronously, so the origin has to be kept
					// with the callback.
					Facebook70102.this.pendingGeoOrigin = origin;

					// Explain the request first if a rationale should be shown
					if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(Facebook70102.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
						android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(Facebook70102.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						DialogInterface.OnClickListener permissionPromptButtonClick =
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									switch (which) {
										case DialogInterface.BUTTON_POSITIVE:
											// OK starts the same request-code-1 request that
											// onRequestPermissionsResult listens for.
											android.support.v4.app.ActivityCompat.requestPermissions(Facebook70102.this, locationPermissions, 1);
											break;
										// Cancel denies the page straight away, without asking the
										// system at all.
										case DialogInterface.BUTTON_NEGATIVE:
											// callback.invoke(String origin, boolean allow, boolean retain)
											Facebook70102.this.pendingGeoCallback.invoke(Facebook70102.this.pendingGeoOrigin, false, false);
											break;
									}
								}
							};

						// Show a prompt explaining the request
						String permissionPromptText = Facebook70102.this.getString(R.string.location_permission_request);
						// Dismissing the dialog without pressing a button is also treated as a
						// denial.
						new android.support.v7.app.AlertDialog.Builder(Facebook70102.this)
							.setMessage(permissionPromptText)
							.setPositiveButton(android.R.string.ok, permissionPromptButtonClick)
							.setNegativeButton(android.R.string.cancel, permissionPromptButtonClick)
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									// callback.invoke(String origin, boolean allow, boolean retain)
									Facebook70102.this.pendingGeoCallback.invoke(Facebook70102.this.pendingGeoOrigin, false, false);
								} })
							.create()
							.show();
					} else  {
						// Otherwise, request the missing permissions
						android.support.v4.app.ActivityCompat.requestPermissions(Facebook70102.this, locationPermissions, 1);
					}
				}
			} else
				callback.invoke(origin, false, false);
		}
	}

	final class PageWebViewClient extends WebViewClient
	{
		/**
		 * Starts empty and is updated as links are handled; an about:blank load replays it.
		 */
		String lastLoadedUrl = "";

		/**
		 * The view is destroyed and the field set to null, so the other methods here see no view
		 * from then on.
		 */
		@Override
		// Return value indicates whether the crash has been handled or not.
		// If it's not then Android will kill all the processes belonging to the application.
		public boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail renderProcessGoneDetail) {
			if (Facebook70102.this.webView != null) {
				Facebook70102.this.webView.destroy();
				Facebook70102.this.webView = null;
			}
			return true;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		/**
		 * The error is handled only when the failing URL is the current page, so failures in
		 * iframes or resources are ignored. For the current page the view is blanked and, if the
		 * activity is in the foreground, a retry dialog is shown.
		 */
		private void showConnectionError(final WebView webKitView, final String url) {
			// It's possible to have multiple iframes, we need to make sure we handle the error for the main url, so compare urls
			if (Facebook70102.this.currentUrl != null && Facebook70102.this.currentUrl.equals(url)) {
				// Cancel current page request (in case webview is updating)
				webKitView.loadUrl("about:blank");

				// Show a connection retry dialog only if the activity is resumed
				if (Facebook70102.this.resumed && !Facebook70102.this.isFinishing()) {
					// Retry reloads currentUrl, which onPageStarted kept even though about:blank
					// was loaded just before.
					new android.support.v7.app.AlertDialog.Builder(Facebook70102.this)
						.setTitle("No Internet connection")
						.setMessage("Please check your connection and try again.")
						.setPositiveButton("Retry",
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int id)
								{
									// Load current URL if not null
									if (Facebook70102.this.currentUrl != null)
										webKitView.loadUrl(Facebook70102.this.currentUrl);
								}
							})
						.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int id)
								{
									dialog.dismiss();

								}
							})
						.create()
						.show();
				}
			}
		}

		/**
		 * Older callback that reports the failing URL as a string.
		 */
		@SuppressWarnings("deprecation")
		@Override
		public void onReceivedError(final WebView webKitView,
		                            int errorCode,
		                            String description,
		                            final String failingUrl) {
			// Show an error dialog
			showConnectionError(webKitView, failingUrl);
		}

		/**
		 * Newer callback; the failing URL comes from the request, so resource failures simply miss
		 * the currentUrl match.
		 */
		@TargetApi(android.os.Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(final WebView webKitView,
		                            WebResourceRequest request,
		                            WebResourceError error) {
			error.getErrorCode();

			// Show an error dialog
			showConnectionError(webKitView, request.getUrl().toString());
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		// Utility method to launch "external" applications via suitable
		// protocols (web, phone, mail, etc...)
		private boolean launchIntentWithFallback(String action,
		                                         Uri intentUri,
		                                         int noAppErrorMessageId) {
			// The target is recorded before the launch, so an about:blank load afterwards can
			// replay it even if the launch fails.
			this.lastLoadedUrl = intentUri.toString();
			try
			{
				// Perform context-specific action
				Intent contextIntent = new Intent(action, intentUri);
				Facebook70102.this.startActivity(contextIntent);

				return true;
			} catch (Exception e) {
				// Ignore initially
			}

			// App failed to launch intent, if an error code has been specified,
			// display an appropriate error message
			if (noAppErrorMessageId != 0) {
				// A message id of 0 means the failure is silent.
				Toast.makeText(Facebook70102.this.getApplicationContext(),
					noAppErrorMessageId,
					Toast.LENGTH_SHORT).show();
			}

			return false;
		}

		// Utility method to launch "external" applications via a URI protocol (web, phone, mail, etc...)
		private boolean launchUriIntent(Uri uri, String protocol) {

			// Save url, regardless of whether applications are available to handle it
			this.lastLoadedUrl = uri.toString();

			try {
				// Perform context-specific action
				Intent contextIntent = LinkUtils.createIntent(uri, protocol);
				// The intent is built by LinkUtils from the URI and its scheme; any exception
				// falls through to the toast below.
				Facebook70102.this.startActivity(contextIntent);

				return true;
			}
			catch (Exception e) {
				// Ignore initially
			}

			// Any exception indicates that we should notify the user that the app failed to load content
			Toast.makeText(Facebook70102.this.getApplicationContext(),
				R.string.no_app_found_to_open_url,
				Toast.LENGTH_SHORT).show();
			return false;
		}

		@SuppressLint("NewApi")
		private boolean handleUrlScheme(WebView view, Uri uri)
		{
			// A true result stops the WebView from loading the URL itself. App links are checked
			// first, then tel, sms or smsto (only while custom schemes are off), mailto, geo,
			// market and vnd.youtube, each handed to another app with its own options value. Next
			// come custom schemes when enabled, and last the default branch that lets ordinary
			// pages load.
			String scheme = uri.getScheme();
			String url = uri.toString();

			// Handle app links
			if (UriUtils.isAppLink(uri)) {
				// App links are always consumed, even when no app opens them; the user then gets a
				// toast naming the display URL.
				boolean urlHandled = LinkUtils.openAppLink(Facebook70102.this, uri);
				if (urlHandled == false) {
					Toast.makeText(Facebook70102.this.getApplicationContext(),
						Facebook70102.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)),
						Toast.LENGTH_SHORT).show();
				}
				this.lastLoadedUrl = uri.toString();

				return true;
			}
			else if ("tel".equals(scheme))
				launchIntentWithFallback(Intent.ACTION_DIAL,
					UriBuilder.withOptions(UriUtils.toDialUri(uri), 5432),
					R.string.dialer_not_available);
			else if (handleCustomSchemes == false &&
					 ("sms".equals(scheme) ||
					   "smsto".equals(scheme)))
				launchUriIntent(UriBuilder.withOptions(uri, 5432),
					scheme);
			else if ("mailto".equals(scheme))
				launchIntentWithFallback(Intent.ACTION_VIEW,
					UriBuilder.withOptions(uri, 5418),
					R.string.no_email_clients_configured);
			else if ("geo".equals(scheme))
				launchIntentWithFallback(Intent.ACTION_VIEW,
					UriBuilder.withOptions(uri, 5418),
					R.string.no_app_found_to_open_map_location);
			else if ("market".equals(scheme))
				launchIntentWithFallback(Intent.ACTION_VIEW,
					UriBuilder.withOptions(uri, 5432),
					R.string.no_app_found_to_open_market_link);
			else if ("vnd.youtube".equals(scheme))
				launchIntentWithFallback(Intent.ACTION_VIEW,
					UriBuilder.withOptions(uri, 5383),
					R.string.no_app_found_to_open_url);
			else if (Facebook70102.this.handleCustomSchemes) {
				// Unlisted schemes are not loaded here; a fallback URL derived from the URI is
				// opened in the browser instead.
				String fallbackUrl = null;
				Uri fallbackUri = null;
				try {
					// Skip URL if hidden
					if (UriUtils.isHidden(uri)) {
						// Hidden URIs are recorded and returned as false, so the WebView loads
						// them itself.
						this.lastLoadedUrl = url;

						return false;
					}

					// Get fallback url for given uri
					fallbackUri = UriBuilder.getFallbackUri(uri);
					// The fallback URL is recorded after the launch attempt, whether or not a
					// browser was found.
					fallbackUrl = fallbackUri.toString();

					// Launch fallback url
					try {
						// A missing browser only gives a toast; the branch still reports the URL
						// as handled.
						LinkUtils.openInBrowser(view.getContext(), fallbackUrl);
					} catch (android.content.ActivityNotFoundException anfe) {
						// Report failure
						Toast.makeText(Facebook70102.this.getApplicationContext(),
							R.string.no_app_found_to_open_url,
							Toast.LENGTH_SHORT).show();
					}

					this.lastLoadedUrl = fallbackUrl;
				} catch (Exception e) {
					// Report failure
					if (UriUtils.isHidden(uri)) {
						// The toast names the best URL known when the failure happened: the
						// formatted display URL for hidden URIs, the fallback when one was built,
						// and the original URI otherwise.
						Toast.makeText(Facebook70102.this.getApplicationContext(),
							Facebook70102.this.getString(R.string.failed_to_open_url, UriUtils.formatDisplayUrl(UriUtils.getDisplayUrl(uri))),
							Toast.LENGTH_SHORT).show();
						this.lastLoadedUrl = url;
					} else if (fallbackUri != null) {
						Toast.makeText(Facebook70102.this.getApplicationContext(),
							Facebook70102.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(fallbackUri)),
							Toast.LENGTH_SHORT).show();

						this.lastLoadedUrl = fallbackUrl;
					} else {
						Toast.makeText(Facebook70102.this.getApplicationContext(),
							Facebook70102.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)),
							Toast.LENGTH_SHORT).show();
						this.lastLoadedUrl = url;
					}
				}
			}
			else
			{
				// Check if we're loading about:blank via a loadData call
				if ("file:///android_asset/webkit/".equals(url)) {
					// Ignore but let load finish
					return false;
				}
				else if ("about:blank".equalsIgnoreCase(url)) {
					// Parse last loaded url
					Uri lastLoadedUri = Uri.parse(this.lastLoadedUrl);

					// Check if we should handle the uri manually
					boolean handleUri = false;
					if (lastLoadedUri != null) {
						// Get last uri scheme
						String lastUriScheme = lastLoadedUri.getScheme();

						// Check against handled schemes
						if ("andromo".equals(lastUriScheme))
							handleUri = true;
						else if ("tel".equals(lastUriScheme))
							handleUri = true;
						else if ("mailto".equals(lastUriScheme))
							handleUri = true;
						else if ("geo".equals(lastUriScheme))
							handleUri = true;
						else if ("market".equals(lastUriScheme))
							handleUri = true;
						else if ("vnd.youtube".equals(lastUriScheme))
							handleUri = true;
						else if ("sms".equals(lastUriScheme))
							handleUri = true;
						else if ("smsto".equals(lastUriScheme))
							handleUri = true;
					}

					// Use the appropriate uri handling method
					if (handleUri) {
						// The last URI has one of the listed schemes, so this call goes to an
						// external app and cannot end up back in the about:blank branch.
						handleUrlScheme(view, lastLoadedUri);
					}
					else
					{
						// Reload last url bypassing this trap
						view.loadUrl(this.lastLoadedUrl);
					}
				}
				else
				{
					// Assign current url
					this.lastLoadedUrl = url;

					// Don't override url load
					return false;
				}
			}

			// Override URL load
			return true;
		}

		// Handle shouldOverrideUrlLoading depending on Android version
		@SuppressWarnings("deprecation")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Null or empty URLs are consumed so the WebView never tries to load them.
			if ((url == null) || (url.equals("")))
			{
				this.lastLoadedUrl = url;

				return true;
			}
			else
			{
				Uri uri = Uri.parse(url);

				return handleUrlScheme(view, uri);
			}
		}

		@TargetApi(android.os.Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// Newer API entry; it takes the URI straight from the request and goes through the
			// same routing.
			return this.handleUrlScheme(view, request.getUrl());
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank never replaces currentUrl, so refresh and retry still target the real
			// page after an error blanked the view.
			if (url.equals("about:blank") == false) {
				// Assign as current url if different from about:blank
				Facebook70102.this.currentUrl = url;
			}

			// Show loading
			Facebook70102.this.loading = true;
			// The flag is set before showLoading so onCreateOptionsMenu can restore the indicator
			// if the menu appears later.
			Facebook70102.this.showLoading();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Hide loading
			Facebook70102.this.loading = false;
			// Collapsing the action view hides the loading indicator started in onPageStarted.
			if (Facebook70102.this.refreshItem != null)
				android.support.v4.view.MenuItemCompat.collapseActionView(Facebook70102.this.refreshItem);

			// Sync cookies
			CookieSyncManager.getInstance().sync();

			// Check if we're loading about:blank via a loadData call
			if (url.equals("about:blank")) {
				// Clear history
				view.clearHistory();
			}
		}
	}

	// Use reflection to call a WebView lifecycle method by name
	private void invokeWebViewMethod(String name)
	{
		// Looks up a public no-argument WebView method by name and calls it. A missing method or a
		// failed call is ignored, and nothing happens when the view is null.
		if (this.webView != null) {
			Class noparams[] = {};
			java.lang.reflect.Method m;
			try {
				m = android.webkit.WebView.class.getMethod(name, noparams);
				try {
					m.invoke(this.webView, (Object[]) null);
				} catch (IllegalAccessException ignored) {
				} catch (java.lang.reflect.InvocationTargetException ignored) {
			}
			} catch (NoSuchMethodException ignored) {
			}
		}
	}

	@Override
	public void onDelayedAdLoad() {
		// After the superclass's delayed ad work, the content ad request from onCreate is made
		// again.
		super.onDelayedAdLoad();

		// Initialize content ad if necessary
		AdLoader.loadContentAd(this,
			findViewById(R.id.contentAdLayout), AdSettings.ContentAdType.NONE);
	}
}

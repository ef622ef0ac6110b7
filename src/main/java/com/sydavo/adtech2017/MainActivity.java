/*
 * Shows a startup image for three seconds over a pull-to-refresh WebView. It loads either a
 * bundled start page or a saved base path and exposes a JsBridge to page scripts as AppBridge.
 * Link clicks are sorted by handleUri into in-place loads, the external browser, the dialer, mail,
 * or a BrowserActivity. Results for request codes 1 to 5 and from the barcode scanner are routed
 * back into the bridge. Notification extras from the launching intent are stored in onCreate and
 * replayed in onStart as a local broadcast, which the registered receiver turns into dialogs or
 * script calls.
 */
package com.sydavo.adtech2017;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sydavo.application.TopCropImageView;
import com.sydavo.webview.JsBridge;
import com.sydavo.webview.SwipeWebView;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public class MainActivity extends AppCompatActivity {
	final private static String TAG = MainActivity.class.getSimpleName();
	/**
	 * Public statics; BASE_URL is reassigned from preferences in loadStartPage. SITE and BC_SITE
	 * are the prefixes whose pages stay in the main WebView, and MAIN_PAGE is matched as a URL
	 * suffix in onPageFinished.
	 */
	public static String
		START_PAGE = "file:///android_asset/index.html",
		NO_INTERNET = "file:///android_asset/no-internet.html",
		HOST = "https://events.example",
		SITE = HOST + "/app/organizer/",
		MODEL = HOST + "/api/organizer/adtech2017/",
		MAIN_PAGE = "/main/",
		BASE_URL = "", BC_SITE = HOST + "/business-connect/adtech2017/";

	TopCropImageView mStart = null;
	ImageView mMask = null;
	SwipeRefreshLayout mSwipe = null;
	SwipeWebView mWebView = null;
	JsBridge jsBridge = null;
	IntentFilter filter = null;

	/**
	 * Created in onStart and released in onStop, so alert can only play it between those two
	 * calls.
	 */
	MediaPlayer mPlayer = null;
    /**
     * A pending deep link; onPageFinished uses it once and then clears it.
     */
    String visit_url = null;
    Bundle apsBundle = null;
    /**
     * True when the launch intent carried a notification whose dialog onStart still has to show;
     * cleared after one broadcast.
     */
    Boolean popup = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		// A second launch into an existing task closes at once, leaving the running instance in
		// place.
		if(!isTaskRoot()) { finish(); return; }

		mStart = findViewById(R.id.startup);
		(new Handler()).postDelayed(new Runnable() {
			@Override
			public void run() {
				// Hide the startup image
				mStart.setVisibility(View.GONE);
			}
		}, 3000);

		mMask = findViewById(R.id.mask);
		mSwipe = findViewById(R.id.swipe);
		mWebView = new SwipeWebView(this, mMask, mSwipe);
		FrameLayout frame = findViewById(R.id.frame);
		frame.addView(mWebView, 0);

        // The bridge and client are installed before the first load so the start page already sees
        // AppBridge.
        setupWebView();
		loadStartPage();

    	// The filter is built here but registered only in onStart.
    	filter = new IntentFilter();
    	filter.addAction("Sydavo:Alert Dialog");

        // An "action" extra marks a notification launch. A visit value containing
        // "messages;conversation=" is queued for onPageFinished with no dialog. Action "request"
        // with a visit value queues the URL and also shows a request dialog carrying the uID
        // extra. Any other action with a visit value becomes a "visit" dialog whose uID is the
        // visit URL itself.
        if (getIntent().getStringExtra("action") != null) {
            popup = true;
            apsBundle = new Bundle();
            apsBundle.putString("title", getIntent().getStringExtra("title"));
            apsBundle.putString("alert", getIntent().getStringExtra("alert"));
            apsBundle.putString("mID", getIntent().getStringExtra("mID"));
            String visit = getIntent().getStringExtra("visit");
            String action = getIntent().getStringExtra("action");

            if (visit != null) {
				if (visit.contains("messages;conversation=")) {
                    visit_url = visit;
                    popup = false;
                }
				else if (action.equals("request")) {
					visit_url = visit;
					apsBundle.putString("action", action);
					apsBundle.putString("uID", getIntent().getStringExtra("uID"));
				}
                else {
                    apsBundle.putString("action", "visit");
                    apsBundle.putString("uID", visit);
                }
            }
			else {
				apsBundle.putString("action", action);
				apsBundle.putString("uID", getIntent().getStringExtra("uID"));
			}
        }
	}

    // Escapes a value for use inside a single-quoted JavaScript string of a javascript: URL, which
    // the WebView percent-decodes before it runs it
    private static String escapeJs(String value) {
        if (value == null) return null;
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("%", "\\u0025");
    }

    // Builds a JavaScript numeric expression from a string value
    private static String jsNumber(String value) {
        if (value == null) return "null";
        // Example: "42" yields Number('42'); a non-numeric value gives NaN in the page, and null
        // gives the literal null.
        return "Number('" + escapeJs(value) + "')";
    }

    private void setupWebView() {
        jsBridge = new JsBridge(this, mWebView);
        // Registered as AppBridge, the name the script injected in onPageFinished calls.
        mWebView.addJavascriptInterface(jsBridge, "AppBridge");

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(@NonNull WebView view, String url) {
                return handleUri(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(@NonNull WebView view, @NonNull WebResourceRequest request) {
                return handleUri(view, request.getUrl().toString());
            }

			private boolean handleUri(@NonNull WebView view, @NonNull String url) {
                Log.e(TAG, "shouldOverrideUrlLoading");
                // In-place loads need a URL that does not end in .pdf and starts with SITE,
                // BC_SITE or file:. For example SITE + "x/doc.pdf" skips this branch and reaches
                // the last one.
                if (url.lastIndexOf(".pdf") != url.length() - 4 && (url.indexOf(SITE) == 0 || url.indexOf(BC_SITE) == 0 || url.indexOf("file:") == 0)) {
                    view.loadUrl(url);
                }
                else if (url.indexOf("browser:") == 0) {
                    view.stopLoading();
                    Intent inBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse("http" + url.substring(7)));
                    startActivity(inBrowser);
                }
                else if (url.indexOf("browsers:") == 0) {
                    view.stopLoading();
                    Intent inBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse("https" + url.substring(8)));
                    startActivity(inBrowser);
                }
                else if (url.indexOf("unsafe:browser:") == 0) {
                    view.stopLoading();
                    Intent inBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse("http" + url.substring(14)));
                    startActivity(inBrowser);
                }
                else if (url.indexOf("unsafe:browsers:") == 0) {
                    view.stopLoading();
                    Intent inBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse("https" + url.substring(15)));
                    startActivity(inBrowser);
                }
                else if (url.indexOf("tel:") == 0) {
                    // ACTION_DIAL only fills in the dialer; the user still has to start the call.
                    Intent makeCall = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startActivity(makeCall);
                }
                else if (url.indexOf("mailto:") == 0) {
                    Intent sendMail = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(sendMail);
                }
                else {
                    // Every other URL opens in BrowserActivity, with a .pdf URL first wrapped in a
                    // web viewer address. Request code 1 brings its goHome result back to
                    // onActivityResult.
                    if (url.lastIndexOf(".pdf") == url.length() - 4) {
                        url = "https://drive.google.com/viewer?url=" + url;
                    }
                    Intent newPage = new Intent(MainActivity.this, BrowserActivity.class);
                    newPage.putExtra("url", url);
                    startActivityForResult(newPage, 1);
                }
                // Returning true for every URL means the WebView never navigates on its own; even
                // in-place loads go through the explicit loadUrl above.
                return true;
            }

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                handleError(failingUrl);
			}

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame()) {
                    handleError(request.getUrl().toString());
                }
            }

            private void handleError(String failingUrl) {
                // The failing address is kept on the view before the offline page replaces it.
                mWebView.failingUrl = failingUrl;
                mWebView.loadUrl(NO_INTERNET);
            }

			@Override
			public void onPageFinished(WebView view, String address) {
                Log.e(TAG, "PageFinished: " + address);
				// Suffix test: for an address ending in /main/, indexOf equals length - 6, so the
				// page's device token and base URL are pushed to the bridge. The try/catch stops a
				// missing native object from raising a script error.
				if (address.indexOf(MAIN_PAGE) == address.length() - MAIN_PAGE.length()) {
                    Log.e(TAG, "PageFinished in MAIN_PAGE");
					mWebView.loadUrl("javascript:try{ AppBridge.setDeviceToken(native.deviceToken); AppBridge.setBaseURL(native.getBaseURL()); }catch(e){}");
				}
                // Cleared before loading so the deep link is followed only once. The redirect is
                // assigned to the page's onload handler rather than run at once.
                if (visit_url != null) {
                    String url = visit_url;
                    visit_url = null;
                    mWebView.loadUrl("javascript: window.onload = function() { window.location.href = '" + escapeJs(url) + "'; }");
                }
			}
		});
    }

    private void loadStartPage() {
	    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        BASE_URL = preferences.getString("BaseURL", "");
        // An empty saved BaseURL means no path has been stored, so the bundled start page is
        // shown; otherwise HOST plus the saved path is loaded.
        if (BASE_URL.isEmpty()) mWebView.loadUrl(START_PAGE);
        else {
            Log.e(TAG, HOST + BASE_URL);
            mWebView.loadUrl(HOST + BASE_URL);
        }
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Code 1 is BrowserActivity: goHome true reloads the start page, and false leaves the
		// current page.
		if (requestCode == 1 && data.getExtras().getBoolean("goHome")) {
			loadStartPage();
		}

		if (requestCode == 2 && resultCode == RESULT_OK) {
			Log.e(TAG, "requestCode: " + requestCode);
			// Code 2 with RESULT_OK: JsBridge.mOutputFile is wrapped in a content URI from this
			// FileProvider authority and passed to cropImageUri.
			Uri inputUri = FileProvider.getUriForFile(this, "com.sydavo.adtech2017", JsBridge.mOutputFile);
			jsBridge.cropImageUri(inputUri);
		}

		if (requestCode == 3) {
			Log.e(TAG, "requestCode: " + requestCode);
			// Copy data and save the file
			try (InputStream inputStream = getContentResolver().openInputStream(data.getData())) {
				if (inputStream != null) {
					try (FileOutputStream fileOutputStream = new FileOutputStream(JsBridge.mOutputFile)) {
						byte[] buf = new byte[1024];
						int len;
						while ((len = inputStream.read(buf)) != -1) {
							fileOutputStream.write(buf, 0, len);
						}
					}
				}
			}
			catch (Exception e) {
				// Nothing to crop: the pick was cancelled or the copy failed
				Log.e(TAG, e.getMessage());
				return;
			}
			Uri inputUri = FileProvider.getUriForFile(this, "com.sydavo.adtech2017", JsBridge.mOutputFile);
			jsBridge.cropImageUri(inputUri);
		}

		if (requestCode == 4) {
			try {
				BitmapFactory.Options optionsDecode = new BitmapFactory.Options();
				optionsDecode.inJustDecodeBounds = true;
				// The first pass only reads the dimensions, without allocating pixels.
				BitmapFactory.decodeFile(JsBridge.mOutputFile.getAbsolutePath(), optionsDecode);

				final int REQUIRED_WIDTH, REQUIRED_HEIGHT, WIDTH = optionsDecode.outWidth, HEIGHT = optionsDecode.outHeight;
				// Target size by image type: photos are 250 x 250, logos 250 wide and all others
				// 540 wide, with height keeping the aspect ratio. Example: a 1000 x 600 logo gives
				// 600 / (1000 / 250) = 150, so 250 x 150.
				switch (JsBridge.imageType) {
                    case "photo": {
                        REQUIRED_WIDTH = REQUIRED_HEIGHT = 250;
                        break;
                    }
                    case "logo": {
                        REQUIRED_WIDTH = 250;
                        REQUIRED_HEIGHT = (int) Math.round(HEIGHT / ((double) WIDTH / REQUIRED_WIDTH));
                        break;
                    }
                    default: {
                        REQUIRED_WIDTH = 540;
                        REQUIRED_HEIGHT = (int) Math.round(HEIGHT / ((double) WIDTH / REQUIRED_WIDTH));
                        break;
                    }
                }

				// Picks the largest power of two that keeps both halved dimensions above the
				// target. Example: 4000 x 3000 to 540 x 405 gives halves 2000 x 1500. Size 2
				// passes (750 > 405); at 4, 1500 / 4 = 375 fails, so the loop stops at 4 and
				// decodes about 1000 x 750.
				int SAMPLE_SIZE = 1;
				if (HEIGHT > REQUIRED_HEIGHT || WIDTH > REQUIRED_WIDTH) {
					final int halfHeight = HEIGHT / 2;
					final int halfWidth = WIDTH / 2;
					while (halfHeight / SAMPLE_SIZE > REQUIRED_HEIGHT && halfWidth / SAMPLE_SIZE > REQUIRED_WIDTH) {
						SAMPLE_SIZE *= 2;
					}
				}

				//Decode with inSampleSize
				optionsDecode.inSampleSize = SAMPLE_SIZE;
				optionsDecode.inJustDecodeBounds = false;
				Bitmap roughBitmap = BitmapFactory.decodeFile(JsBridge.mOutputFile.getAbsolutePath(), optionsDecode);

				//Resize
				Bitmap resizedBitmap = Bitmap.createScaledBitmap(roughBitmap, REQUIRED_WIDTH, REQUIRED_HEIGHT, false);
				if (roughBitmap != resizedBitmap) { roughBitmap.recycle(); }
				Log.e(TAG, "w=" + resizedBitmap.getWidth() + ", h=" + resizedBitmap.getHeight());

				//Create ByteArrayOutputStream
				ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
				resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteStream);

				// updatePhoto receives a JPEG at quality 100 as Base64; the DEFAULT flag inserts
				// line breaks in the text.
				String encoded = Base64.encodeToString(byteStream.toByteArray(), Base64.DEFAULT);
				byteStream.close(); resizedBitmap.recycle();
				jsBridge.updatePhoto(encoded);
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}
		}
		
		if (requestCode == 5) {
			ContentResolver contentResolver = getContentResolver();
			// Code 5: the first row of the picked contact gives the phone number. With no row, an
			// empty string is still passed to pickedContact.
			try (Cursor cursor = contentResolver.query(data.getData(), null, null, null, null)) {
				String number = "";
				if (cursor != null && cursor.moveToFirst()) {
					number = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
				}
				jsBridge.pickedContact(number);
			}
			catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}
		}
		
		// Checked for every request code; when the scanner library does not recognise the result
		// it returns null and the result goes to the superclass.
		IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
		if (scanResult != null) {
			// Null contents mean the scan was cancelled.
			if (scanResult.getContents() == null) {
				Toast.makeText(this, "Cancelled", Toast.LENGTH_LONG).show();
			}
			else {
				String codeContent = scanResult.getContents();
				Log.e(TAG, "codeContent: " + codeContent);
                jsBridge.updateScan(codeContent);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Handles the local action registered in onStart; extras carry action, title, alert, uID and
	 * mID.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
	    public void onReceive(Context context, Intent intent) {
	    	String action = intent.getAction();
	    	Bundle extras = intent.getExtras();
	    	if ("Sydavo:Alert Dialog".equals(action)) {
		    	final AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
                // A missing action becomes "", which matches no case, so nothing is shown.
                switch (extras.getString("action", "")) {
                    case "request":
						alert.setTitle(extras.getString("title"))
								.setMessage(extras.getString("alert"))
								.setCancelable(false);
						alert.setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface d, int id) {}
						});
						// Accept uses the negative slot and Dismiss the positive one. Only Accept
						// reaches the bridge, passing the uID.
						alert.setNegativeButton("Accept", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface d, int id) {
								jsBridge.accept(extras.getString("uID"));
							}
						});
						alert(alert);
                        break;
					case "visit":
						alert.setTitle(extras.getString("title"))
								.setMessage(extras.getString("alert"))
								.setCancelable(false);
						alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface d, int id) {}
						});
						alert.setNegativeButton("Visit", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface d, int id) {
								// For visit alerts uID holds a URL, set in onCreate from the visit
								// extra, and it is escaped before being put into the script.
								mWebView.loadUrl("javascript: window.location.href = '" + escapeJs(extras.getString("uID")) + "'");
							}
						});
						alert(alert);
						break;
                    case "message":
						// The last path segment of the current page decides. When it starts with
						// "messages", the page is told of the new message through coming_message
						// with no dialog; otherwise a plain alert is shown.
						String currentUrl = mWebView.getUrl(), strTail = currentUrl.substring(currentUrl.lastIndexOf("/") + 1);
						if (strTail.indexOf("messages") == 0) {
                            mWebView.loadUrl("javascript: native.coming_message(" + jsNumber(extras.getString("uID")) + ", " + jsNumber(extras.getString("mID")) + ");");
						}
						else {
							alert.setTitle(extras.getString("title"))
									.setMessage(extras.getString("alert"))
									.setCancelable(false);
							alert.setNeutralButton("OK", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface d, int id) {}
							});
							alert(alert);
						}
						break;
					// beacon and accept share one information dialog.
					case "beacon":
					case "accept":
						alert.setTitle(extras.getString("title"))
								.setMessage(extras.getString("alert"))
								.setCancelable(false);
						alert.setNeutralButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface d, int id) {}
						});
						alert(alert);
                        break;
				}
			}
	    }
	};

	@Override
	protected void onStart() {
		super.onStart();
		mPlayer = MediaPlayer.create(this, R.raw.pop);
    	LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
		// The stored notification is sent only after the receiver is registered, so the receiver
		// above handles it. popup is cleared first so a later restart does not repeat it.
		if (popup) {
			popup = false;
			Intent in = new Intent();
			in.setAction("Sydavo:Alert Dialog");
			in.putExtras(apsBundle);
			LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(in);
		}
	}
	    
    @Override
    protected void onStop() {
      	super.onStop();
      	LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		mPlayer.release();
    }

    /**
     * Each dialog is preceded by the pop sound and a vibration pattern. API 26 and later take a
     * VibrationEffect and older releases the raw pattern, both with repeat -1 so it plays once.
     */
    private void alert(AlertDialog.Builder alertDialog) {
		mPlayer.start();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Vibrator vibe = (Vibrator) getApplication().getSystemService(Context.VIBRATOR_SERVICE);
			vibe.vibrate(VibrationEffect.createWaveform(new long[]{0, 100, 200, 300}, -1));
		} else {
			Vibrator vibe = (Vibrator) getApplication().getSystemService(Context.VIBRATOR_SERVICE);
			vibe.vibrate(new long[]{0, 100, 200, 300}, -1);
		}
    	alertDialog.show();
	}
	    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back steps through history unless the previous entry is the bundled start page;
			// then, or with no history, the activity finishes. Example: after START_PAGE then a
			// SITE page, the previous entry is START_PAGE, so Back finishes instead of returning
			// to it.
			WebBackForwardList history = mWebView.copyBackForwardList();
			WebHistoryItem item = history.getItemAtIndex(history.getCurrentIndex() - 1);
			if (mWebView.canGoBack() && item != null && !START_PAGE.equals(item.getUrl())) mWebView.goBack();
			else finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Each code reruns the bridge action whose permission was requested, using arguments kept
		// in JsBridge statics.
		switch (requestCode) {
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					jsBridge.addContact(JsBridge.contactData); // permission was granted
				}
				else Toast.makeText(this, "Access denied. To allow, change the app\u2019s permissions in Settings.", Toast.LENGTH_LONG).show();
				break;
			}
			case 3: {
				// Code 3 requires both of two grants, read at index 0 and 1.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
					jsBridge.startCameraActivity(JsBridge.imageType); // permission was granted
				}
				else Toast.makeText(this, "Access denied. To allow, change the app\u2019s permissions in Settings.", Toast.LENGTH_LONG).show();
				break;
			}
			case 4: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					jsBridge.startCameraScan(JsBridge.scanType); // permission was granted
				}
				else Toast.makeText(this, "Access denied. To allow, change the app\u2019s permissions in Settings.", Toast.LENGTH_LONG).show();
				break;
			}
			case 5: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					jsBridge.pickContact(); // permission was granted
				}
				else Toast.makeText(this, "Access denied. To allow, change the app\u2019s permissions in Settings.", Toast.LENGTH_LONG).show();
				break;
			}
		}
	}
}

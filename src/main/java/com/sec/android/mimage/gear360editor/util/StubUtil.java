/*
 * Supports the app's self-update flow: init must run first, because it stores the context and sets
 * the APK download directory and file-name prefix that the context-based helpers read. checkUpdate
 * and getDownloadUrl turn device, SIM and build details into query parameters. They hand the URL,
 * a request type and a China flag to a StubRequest, and results come back through the listener.
 * downloadAPK passes the returned URL and signature to an ApkDownloader. checkUpdateApp limits how
 * often checks run, using a timestamp in shared preferences that saveLastDayUpdate refreshes. The
 * StubData predicates map server result codes to outcomes, and the other helpers install the APK,
 * verify its certificate, delete old downloads and cache a China server URL for a day.
 */
package com.sec.android.mimage.gear360editor.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.SemSystemProperties;
import android.os.StrictMode;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class StubUtil {
	
	public static final boolean USE_GALAXYAPPS_CLIENT_APP_FOR_INSTALL = true;
	
	/**
	 * Type code given to StubRequest.setType so the request knows which call it serves: 1 for the
	 * update check, 2 for the download URL.
	 */
	protected static final int REQUEST_UPDATE_CHECK = 1;
	
	protected static final int REQUEST_GET_DOWNLOAD_URL = 2;
	
	/**
	 * Request codes for startActivityForResult: 0 is used by installApkNormally and 1 by
	 * callGalaxyAppsClientAppUsingDeepLink, so a result handler can tell the two launches apart.
	 */
	public static final int REQUEST_APK_INSTALL_TO_PLATFORM = 0;
	
	public static final int REQUEST_APK_INSTALL_TO_GALAXYAPPS = 1;
	
	/**
	 * Set only by init, and dereferenced by every helper that needs a context, so calling those
	 * before init throws NullPointerException.
	 */
	private static Context applicationContext;
	
	public static final String API_URL_UPDATE_CHECK                 = "https://vas.samsungapps.com/stub/stubUpdateCheck.as";
	
	public static final String API_URL_GET_DOWNLOAD_URL             = "https://vas.samsungapps.com/stub/stubDownload.as";
	
	public final static String MCC_OF_CHINA                         = "460";
	
	public final static String API_URL_GET_CHINA_VAS_URL            = "https://cn-ms.samsungapps.com/getCNVasURL.as";
	
	public static File APK_DOWNLOAD_DIR;
	
	/**
	 * Package name plus an underscore; removeDownloadedApks deletes every file in APK_DOWNLOAD_DIR
	 * whose name starts with it, so for package "a.b" the file "a.b_1.apk" matches.
	 */
	public static String APK_FILE_PREFIX;
	
	public static String APK_FILE_SUFFIX;

	// 마지막 업데이트 시간을 저장하는 키값
	public static String PREF_LAST_DAY_UPDATE = "pref_last_day_update";

	/**
	 * Key for the first-run flag, stored in the same preferences file as the timestamp:
	 * checkUpdateApp writes "true" on its first call and "false" once a day has passed.
	 */
	public static String PREF_FIRST_TIME_RUN_APP = "pref_first_time_run_app";
	

	/**
	 * Stores the given context as it is, so whatever object is passed stays referenced by a static
	 * field for the life of the process.
	 */
	public static void init(Context context) {
		applicationContext = context;
		APK_DOWNLOAD_DIR = context.getFilesDir();
		Log.i("PE360_StubUtil", "APK_DOWNLOAD_DIR = " + APK_DOWNLOAD_DIR.getAbsolutePath());
		APK_FILE_PREFIX = applicationContext.getPackageName() + "_";
		APK_FILE_SUFFIX = ".apk";
	}

    /**
     * Check Self-Update.
     */
    public static void checkUpdate(StubListener listener) {
        // Parameters are read fresh from the device on each call; appId and callerId are both the
        // package name, and versionCode, mcc or mnc go out as empty strings when they cannot be
        // read.
        final Uri.Builder builder = Uri.parse(API_URL_UPDATE_CHECK).buildUpon();
        builder.appendQueryParameter("appId", getPackageName())
                .appendQueryParameter("callerId", getPackageName())
                .appendQueryParameter("versionCode", getVersionCode())
                .appendQueryParameter("deviceId", getDeviceId())
                .appendQueryParameter("mcc", getMcc())
                .appendQueryParameter("mnc", getMnc())
                .appendQueryParameter("csc", getCsc())
                .appendQueryParameter("sdkVer", getSdkVer())
                .appendQueryParameter("pd", getPd());
        
        StubRequest request = new StubRequest();
        request.setType(REQUEST_UPDATE_CHECK);
        request.setUrl(builder.toString());
        request.setListener(listener);
        request.setIsChina(isChina());
        // Calling run() directly runs it on the calling thread; this method returns nothing, so
        // the caller sees results only through the listener.
        request.run();
    }
    
    public static void getDownloadUrl(StubListener listener) {
    	// Unlike the update check, this request sends the hashed device identifier and the
    	// auto-update flag, and sends no versionCode.
    	final Uri.Builder builder = Uri.parse(API_URL_GET_DOWNLOAD_URL).buildUpon();
        builder.appendQueryParameter("appId", getPackageName())
                .appendQueryParameter("callerId", getPackageName())
                .appendQueryParameter("encImei", getEncImei())                
                .appendQueryParameter("deviceId", getDeviceId())
                .appendQueryParameter("mcc", getMcc())
                .appendQueryParameter("mnc", getMnc())
                .appendQueryParameter("csc", getCsc())
                .appendQueryParameter("sdkVer", getSdkVer())
                .appendQueryParameter("isAutoUpdate", getIsAutoUpdate())
                .appendQueryParameter("pd", getPd());
        
        StubRequest request = new StubRequest();
        request.setType(REQUEST_GET_DOWNLOAD_URL);
        request.setUrl(builder.toString());
        request.setIsChina(isChina());
        request.setListener(listener);
        request.run();
    }

    /**
     * Hands the server-provided URL and signature straight to a new ApkDownloader; nothing is
     * validated here.
     */
    public static void downloadAPK(String apkUrl, String signature, StubListener listener) {
    	// Download and install new APK
    	ApkDownloader apkDownloader = new ApkDownloader();
    	apkDownloader.setUrl(apkUrl);
    	apkDownloader.setSignature(signature);
    	apkDownloader.setListener(listener);
    	apkDownloader.run();
    }

	
	
	
	public static String getPackageName() {
		return applicationContext.getPackageName();
	}
	
	/**
	 * Returns versionCode as decimal text, or an empty string when the package lookup fails.
	 */
	public static String getVersionCode() {
		String version = "";
		try {
			PackageInfo pinfo = applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0);
			version = String.valueOf(pinfo.versionCode);
		} catch (PackageManager.NameNotFoundException ex) {
			log(ex);
		}
		return version;
	}

	
	public static String getVersionName() {
		String version = "";
		try {
			PackageInfo pinfo = applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0);
			// String.valueOf turns a null versionName into the text "null".
			version = String.valueOf(pinfo.versionName);
		} catch (PackageManager.NameNotFoundException ex) {
			log(ex);
		}
		return version;
	}
	
	public static String getDeviceId() {
		// Removes only the first "SAMSUNG-", so the model "SAMSUNG-SM-X" becomes "SM-X".
		return android.os.Build.MODEL.replaceFirst("SAMSUNG-", "");
	}
	
	public static String getMcc() {
		String mcc;
		TelephonyManager tm = (TelephonyManager) applicationContext.getSystemService(Context.TELEPHONY_SERVICE);
		String networkOperator = tm.getSimOperator();
		// The SIM operator string is MCC followed by MNC, and it must be longer than 3 characters,
		// so a bare 3-digit value gives an empty mcc; for "45005" this returns "450".
		if (networkOperator != null && networkOperator.length() > 3) {
			mcc = networkOperator.substring(0, 3);
		} else {
			mcc = "";
		}
		return mcc;
	}
	
	public static String getMnc() {
		String mnc;
		TelephonyManager tm = (TelephonyManager) applicationContext.getSystemService(Context.TELEPHONY_SERVICE);
		String networkOperator = tm.getSimOperator();
		// Everything after the first three characters is the MNC, so "45005" gives "05" with its
		// leading zero kept.
		if (networkOperator != null && networkOperator.length() > 3) {
			mnc = networkOperator.substring(3);
		} else {
			mnc = "";
		}
		return mnc;
	}

	/**
	 * Writes the current time in the same yyyyMMddkkmmss pattern that checkUpdateApp parses;
	 * commit() writes synchronously.
	 */
	public static void saveLastDayUpdate() {
		SharedPreferences shared = applicationContext.getSharedPreferences(PREF_LAST_DAY_UPDATE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = shared.edit();
		
		String strDate = new SimpleDateFormat("yyyyMMddkkmmss").format(new Date());
		
		editor.putString(PREF_LAST_DAY_UPDATE, strDate);
		editor.commit();
	}
	
	/**
	 * 마지막 업데이트 일자를 체크하여 한달 이상 업데이트 된적이 없으면 true를 반환한다.
	 * 처음 실행한 경우에는 하루가 지나면 true를 반환한다.
	 * @return true : 업데이트 체크 필요, false : 체크 불필요
	 */
	public static boolean checkUpdateApp() {
		
		// Stays true if parsing the stored timestamp throws, so a malformed value makes the caller
		// check.
		boolean result = true;
		SharedPreferences prefs = applicationContext.getSharedPreferences(PREF_LAST_DAY_UPDATE, Context.MODE_PRIVATE);
		String date = prefs.getString(PREF_LAST_DAY_UPDATE, "");
		
		// First call ever: stores now as the baseline and turns on the first-run flag, then
		// returns false, so no check happens at first launch.
		if(date == null || date.equals("") ) {
			
			SimpleDateFormat formatDate = new SimpleDateFormat("yyyyMMddkkmmss");
			String strDate = formatDate.format(new Date());
			
			SharedPreferences.Editor editor = prefs.edit();
			
			editor.putString(PREF_FIRST_TIME_RUN_APP, "true");
			editor.putString(PREF_LAST_DAY_UPDATE, strDate);
			editor.commit();
			
			result = false;
		} else {
			String isItFirst = prefs.getString(PREF_FIRST_TIME_RUN_APP, "");
			
			if(isItFirst.equals("true")) {
				try {
					SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddkkmmss");
					Date curDate;
					
					curDate = formatter.parse(date);
			        
			        Calendar cal = Calendar.getInstance();
			        cal.setTime(curDate);
			        // During the first-run period the window is one day: a timestamp saved at
			        // 10:00 makes this return true from 10:00 the next day.
			        cal.add(Calendar.DAY_OF_YEAR, 1);	// 하루뒤의 시간을 얻기 위해
			        
			 
			        Date newdate = cal.getTime();
			        
			        // 하루 뒤의 시간이 현재보다 이전이면 true를 반환
			        Date curDate2 = new Date();
			        if( newdate.after( curDate2 ) ) {
			        	// 하루뒤의 시간이 현재보다 미래이면 false를 반환
			        	result = false;
			        } else {
						result = true;
				        SharedPreferences.Editor editor = prefs.edit();
				        // Turns off the first-run flag, so later calls use the one-month window
				        // below.
				        editor.putString(PREF_FIRST_TIME_RUN_APP, "false");
				        editor.commit();
			        }
			        
				} catch (ParseException e) {
					e.printStackTrace();
				}
				
			} else {
				try {
					SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddkkmmss");
					Date curDate;
					
					curDate = formatter.parse(date);
			        
			        Calendar cal = Calendar.getInstance();
			        cal.setTime(curDate);
			        // Calendar clamps the day of month, so a timestamp on the 31st is compared
			        // against the last day of the following month.
			        cal.add(Calendar.MONTH, 1);	// 한달 뒤의 시간을 얻기 위해
			 
			        Date newdate = cal.getTime();
			        
			        // 한달 뒤의 시간이 현재보다 이전이면 true를 반환
			        Date curDate2 = new Date();
			        if( newdate.after( curDate2 ) ) {
			        	// 한달뒤의 시간이 현재보다 미래이면 false를 반환
			        	result = false;
			        } else {
						// This branch never rewrites the timestamp, so it keeps returning true
						// until saveLastDayUpdate stores a newer one.
						result = true;
			        }
			        
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}
		
		return result;
	}
	
	
	
	/**
	 * Returns "NONE" when the sales code is null or empty, and "FAIL" when reading it throws an
	 * Exception.
	 */
	public static String getCsc() {
		String csc;
		try {
			csc = SemSystemProperties.getSalesCode();
			if (csc == null || csc.isEmpty()) {
				csc = "NONE";
			}
		} catch (Exception ex) {
			csc = "FAIL";
		}
		return csc;
	}
	
	public static String getSdkVer() {
		return String.valueOf(Build.VERSION.SDK_INT);
	}
	
	/**
	 * Uses the telephony device ID, or ANDROID_ID when that is null or empty. It hashes the value
	 * with MD5 and Base64-encodes the digest without line breaks. Passing imei.length() as the
	 * byte count works because ISO-8859-1 encodes one byte per character. Any exception, including
	 * a null ID, gives an empty string.
	 */
	public static String getEncImei() {
    	String encImei;
		TelephonyManager tm = (TelephonyManager) applicationContext.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = tm.getDeviceId();
		if (imei == null || imei.isEmpty()) {
			imei = Settings.Secure.getString(applicationContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(imei.getBytes("iso-8859-1"), 0, imei.length());
			encImei = Base64.encodeToString(md.digest(), Base64.NO_WRAP);
		} catch (Exception ex) {
			log(ex);
			encImei = "";
		}
    	return encImei;
    }
	
	/**
	 * Sent as the constant "0" for the pd parameter.
	 */
	public static String getPd() {
		return "0";
	}

	public static String getIsAutoUpdate() {
		return "0";
	}
		
    /**
     * Reads the registered network operator, not the SIM operator that getMcc uses, and returns
     * true only when its first three characters equal MCC_OF_CHINA.
     */
    public static boolean isChina() {
		TelephonyManager tm = (TelephonyManager) applicationContext.getSystemService(Context.TELEPHONY_SERVICE);
		String networkOperator = tm.getNetworkOperator();
		boolean result = false;
		if (networkOperator != null && networkOperator.length() > 3) {
			result = MCC_OF_CHINA.equals(networkOperator.substring(0, 3));
		}
    	return result;
    }
    
    /**
     * Opens the store app's product page for this package through a deep link, marked with request
     * code 1.
     */
    public static void callGalaxyAppsClientAppUsingDeepLink(Activity activity) {
    	Intent intent = new Intent();
    	intent.setData(Uri.parse("samsungapps://ProductDetail/" + getPackageName()));
    	intent.putExtra("type", "cover");
    	intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES |
    			        Intent.FLAG_ACTIVITY_CLEAR_TOP | 
    			        Intent.FLAG_ACTIVITY_NEW_TASK);
    	activity.startActivityForResult(intent, REQUEST_APK_INSTALL_TO_GALAXYAPPS);
    }
    
    /**
     * Returns true only when the server string equals the first signer's certificate signature
     * written as signed decimal bytes with no separators; the bytes 0x30, 0x82 give "48-126". An
     * unreadable archive, a null server value or any exception gives false.
     */
    public static boolean validateApkSignature(String apkFilePath, String signatureFromServer) {
    	boolean result = false;
    	try {
			PackageManager packageManager = applicationContext.getPackageManager();
	    	PackageInfo apkPackageInfo = packageManager.getPackageArchiveInfo(
	    			apkFilePath, 
	    			PackageManager.GET_SIGNATURES);
	    	if (apkPackageInfo != null) {
		    	CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
		    	byte[] apkSignatureSourceByte = apkPackageInfo.signatures[0].toByteArray();
		    	X509Certificate signInfo = (X509Certificate) certificateFactory.generateCertificate(
		    			new ByteArrayInputStream(apkSignatureSourceByte));
		    	if (signInfo != null) {
			    	StringBuffer signatureBuffer = new StringBuffer();
			        for (byte signature : signInfo.getSignature()) {
			        	signatureBuffer.append(signature);
			        }
			        String signatureFromPackage = signatureBuffer.toString();
			        if (signatureFromServer.equals(signatureFromPackage)) {
			        	result = true;
			        }
		    	}
	    	}
    	} catch (Exception ex) {
    		log(ex);
    	}
        return result;
    }

	

	
    
    /**
     * Intentionally empty; silent install is not supported.
     */
    public static void installApkSilently(String apkFilePath) {
    	// 사일런트 설치는 지원하지 않음.
    }
    
    public static void installApkNormally(Activity activity, String apkFilePath) {
		Intent intent = new Intent(Intent.ACTION_VIEW);

		File file = new File(apkFilePath);
		Uri uri = Uri.fromFile(file);

		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);


		StrictMode.VmPolicy oldVmPolicy = null;
		if (Build.VERSION.SDK_INT >= 24) {
			oldVmPolicy = StrictMode.getVmPolicy();
			StrictMode.VmPolicy policy = new StrictMode.VmPolicy.Builder().penaltyLog().build();
			StrictMode.setVmPolicy(policy);
		}

		activity.startActivityForResult(intent, REQUEST_APK_INSTALL_TO_PLATFORM);

		if (oldVmPolicy != null) {
			StrictMode.setVmPolicy(oldVmPolicy);
		}
    }
	
    /**
     * listFiles returns null when the directory cannot be read, which the null check handles; a
     * failed delete is only logged.
     */
    public static void removeDownloadedApks() {
    	// 이전에 다운로드된 APK파일을 삭제한다.
    	File[] files = APK_DOWNLOAD_DIR.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return filename.startsWith(APK_FILE_PREFIX);
			}
    	});
    	if (files != null) {
	    	for (File file : files) {
	    		if (file.delete()) {
	    			log("remove apk success: " + file.getAbsolutePath());
	    		} else {
	    			log("remove apk fail: " + file.getAbsolutePath());
	    		}
	    	}
    	}
    }

    /**
     * Caches the URL in the "StubAPI" preferences for 24 * 60 * 60 * 1000 = 86,400,000 ms. The
     * finally block saves whatever was obtained, an empty string on failure, with a fresh
     * timestamp. Because an empty cached value forces a refetch, failures are retried on the next
     * call.
     */
    public static String getChinaVasURL() {
        String cnVasUrl = "";
        long cnVasTime = 0;
    	SharedPreferences pref = applicationContext.getSharedPreferences("StubAPI", Context.MODE_PRIVATE);
    	cnVasUrl = pref.getString("cnVasURL", "");
    	cnVasTime = pref.getLong("cnVasTime", 0);
    	if (cnVasUrl.equals("") || (System.currentTimeMillis() - cnVasTime) > (24 * 60 * 60 * 1000)) {
    		cnVasUrl = "";
	    	HttpURLConnection con = null;
	    	try {
	    		URL url = new URL(API_URL_GET_CHINA_VAS_URL);
	    		log(API_URL_GET_CHINA_VAS_URL);
	    		con = (HttpURLConnection)url.openConnection();
	    		con.setInstanceFollowRedirects(true);
	    		
	    		// The request and response headers are only logged; neither set affects the
	    		// result.
	    		Map<String, List<String>> requestHeaders = con.getRequestProperties();
	    		for (String key : requestHeaders.keySet()) {
	    			log(key + ": " + requestHeaders.get(key).get(0));
	    		}
	    		log("\n");
	    		
	        	// getHeaderFields makes the connection, and its null key holds the HTTP status
	        	// line, which is why null is handled separately.
	        	Map<String, List<String>> responseHeaders = con.getHeaderFields();
	    		for (String key : responseHeaders.keySet()) {
	    			if (key == null) {
	    				log(responseHeaders.get(key).get(0));
	    			} else {
		    			for (String value : responseHeaders.get(key)) {
		    				log(key + ": " + value);
		    			}
	    			}
	    		}
	    		log("\n");
	        	
	    		int status = con.getResponseCode();
	        	if (HttpURLConnection.HTTP_OK == status) {
	    			StringBuffer response = new StringBuffer();
	    			BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
	    			String line;
	    			while ((line = reader.readLine()) != null) {
	    				log(line);
	    				response.append(line);
	    			}
	    			reader.close();
	    			
	    			log("\n");
	    			
	    			// Scans the whole body and takes the text of each serverURL element, so if
	    			// several appear the last one wins; if none appear the URL stays empty.
	    			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
	    			XmlPullParser parser = factory.newPullParser();
	    			parser.setInput(new StringReader(response.toString()));
	    			int eventType = parser.getEventType();
	    			while (XmlPullParser.END_DOCUMENT != eventType) {
	    				switch (eventType) {
	    				case XmlPullParser.START_DOCUMENT:
	    					break;
	    				case XmlPullParser.START_TAG:
	    					String name = parser.getName();
	    					if (name.equals("serverURL")) {
	    						cnVasUrl = parser.nextText();
	    					}
	    					break;
	    				case XmlPullParser.END_TAG:
	    					break;
	    				}
	    				eventType = parser.next();
	    			}
	    		} else {
	    			// Any non-200 status is thrown so the catch logs it and the empty URL is
	    			// cached by finally.
	    			throw new IOException("status code " + status + " != " + HttpURLConnection.HTTP_OK);
	    		}
	    	} catch (Exception ex) {
	    		log(ex);
	    	} finally {
		    	SharedPreferences.Editor prefEditor = pref.edit();
		    	prefEditor.putString("cnVasURL", cnVasUrl);
		    	prefEditor.putLong("cnVasTime", System.currentTimeMillis());
		    	prefEditor.commit();
		    	log(cnVasUrl);
		    	if (con != null) {
		    		con.disconnect();
		    	}
	    	}
    	} else {
    		log(cnVasUrl);
    	}
    	return cnVasUrl;
    }
    
    
    /**
     * Update-check outcome: "0" means no matching application, "1" means no update is needed and
     * "2" means an update is available.
     */
    public static boolean isNoMatchingApplication(StubData stubData) {
        String resultCode = stubData.getResultCode();
        return "0".equals(resultCode);
    }
    
    public static boolean isUpdateNotNecessary(StubData stubData) {
        String resultCode = stubData.getResultCode();
        return "1".equals(resultCode);
    }
    
    public static boolean isUpdateAvailable(StubData stubData) {
    	String resultCode = stubData.getResultCode();
    	return "2".equals(resultCode);
    }
    
    /**
     * For download responses the same codes mean something else: "0" is not available and "1" is
     * available.
     */
    public static boolean isDownloadNotAvailable(StubData stubData) {
        String resultCode = stubData.getResultCode();
        return "0".equals(resultCode);
    }
    
    public static boolean isDownloadAvailable(StubData stubData) {
        String resultCode = stubData.getResultCode();
        return "1".equals(resultCode);
    }
    
    /**
     * True for any code other than "0", "1" or "2", including null.
     */
    public static boolean isError(StubData stubDate) {
        String resultCode = stubDate.getResultCode();
        return ! "0".equals(resultCode) && ! "1".equals(resultCode) && !"2".equals(resultCode) 
                && ! "0".equals(resultCode) && ! "1".equals(resultCode);
    }



    
    /**
     * Uses integer division, so 1,572,864 gives "1MB" and 1023 gives "1023Bytes"; null or
     * non-numeric input gives "Unknown size".
     */
    public static String formatSize(String contentSize) {
        long size;
        String sizeText = "Unknown size";
        try {
            size = Long.parseLong(contentSize);
            
            if (size >=  1024 * 1024) {
                sizeText = size / (1024 * 1024) + "MB";
            } else if (size >= 1024) {
                sizeText = size / 1024 + "KB";
            } else {
                sizeText = size + "Bytes";
            }
        } catch (NumberFormatException e) {}
        
        return sizeText;
    }

    
    
	/**
	 * Debug-level log under the tag "StubGuideSample".
	 */
	public static void log(String str) {
    	Log.d("StubGuideSample", str);
    }
    
    /**
     * Error-level log that includes the stack trace, under the same tag.
     */
    public static void log(Throwable th) {
    	Log.e("StubGuideSample", "StubGuideSample got exception", th);
    }
    
}

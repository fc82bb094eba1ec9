/*
 * Runs the start screen as a WebView. On creation it checks that mobile data or Wi-Fi is
 * connected, then loads the server's main page. The device's line number, the fixed course ID and
 * the stored registration date go into the query, each Base64-encoded. Page links pass through
 * hubWebViewClient: links on the configured host are loaded in the view, one custom prefix
 * launches a QR scan, and another decodes course and lecture IDs and opens PlayerActivity. A scan
 * result returns through onActivityResult, which opens the player the same way. The back key needs
 * two presses within two seconds to end the process, and a Handler message clears the first press.
 */
package com.galnenex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;
import java.util.Calendar;

public class MainActivity extends Activity {

	private WebView smartWebView = null;
	private String fixedFolder = "";		//웹서버 폴더명
	private String fixedCourseID = "";		//웹서버 courseID
	private String userPhone = "";			//기기 전화번호

	private String base64userPhone = "";	//기기 전화번호
	private String base64fixedCourseID = "";		//고정 courseID
	private String base64fixedPeriod = "";			//고정 기간
	private String base64regDate = "";

	/**
	 * Both the scan route and the player-link route overwrite these before opening PlayerActivity.
	 */
	private String searchcourseID = "";		
	private String searchlectureID = "";

	private String regDate = "";

	// 변수 선언
	private boolean mIsBackKeyPressed = false;		//Back-key 버튼 클릭여부(시간체크)
	private long mCurrTimeInMillis = 0;				//시간 변수
	private static final int MILLIS_IN_SEC = 1000; 	// 1초를 millisecond로 표시
	private static final int MSG_TIMER_EXPIRED = 1;	// Start Timer
	/**
	 * Multiplied by MILLIS_IN_SEC, this gives the 2000 ms window used by both the timer and the
	 * check in onKeyDown.
	 */
	private static final int BACKKEY_TIMEOUT = 2;	// backKey press wait Time -> 2sec

	/**
	 * Static and shared with hubWebViewClient, which shows it on each page start and hides it on
	 * each page finish.
	 */
	static private ProgressBar progress;

	/**
	 * Static, so these persist across instances. onCreate sets webHost and webDomain every time,
	 * but sets xmlRoot only when a network is present, and onActivityResult reads xmlRoot.
	 */
	static private String webHost = "";
	static private String webDomain = "";
	static private String xmlRoot = "";
	static private String xmlURL = "";
	static private String xmlParam = "";
	static private String qrURL = "";
	static private String qrParam = "";
	
	ArrayList<String> returnXML;
	int addApiResult = -1;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		// Must come before setContentView, because Android rejects window feature requests once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.activity_main);
		
		fixedFolder = getResources().getString(R.string.fixedFolder);		//웹서버 폴더명
		fixedCourseID = getResources().getString(R.string.fixedCourseID);	//웹서버 courseID
		regDate = getPreferences("regDate");
		
		webHost = getResources().getString(R.string.webHostNmae);
		webDomain = getResources().getString(R.string.webDomainNmae);

		//네트워크 체크 -------------------------------------------//
		//wifi 및 모바일 네트워크 정보를 가져온다.
		ConnectivityManager  manager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobileInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);	//모바일 통신이 없는 기기는 null
		NetworkInfo wifiInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// A network that is still connecting counts as usable, and a missing network type counts
		// as unavailable.
		boolean isMobileAvailable = mobileInfo != null && mobileInfo.isConnectedOrConnecting();
		boolean isWifiAvailable = wifiInfo != null && wifiInfo.isConnectedOrConnecting();

		//네트워크 비이용시, 다이얼로그 종료
		if (!isMobileAvailable && !isWifiAvailable) {
			// Without a network the WebView is never set up, and the only way on is the button,
			// which finishes the activity.
			AlertDialog.Builder networkAD = new AlertDialog.Builder(this);
			String title = "네트워크 연결 오류";
			String message = "네트워크 접속이 지연되고 있습니다.\n네트워크 상태를 확인 후에 다시 시도해주세요.";
			String buttonName = "확인";
			networkAD.setTitle(title);
			networkAD.setMessage(message);

			networkAD.setNeutralButton(buttonName, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			networkAD.show();     
		} else {
			progress = findViewById(R.id.progress);
			progress.setVisibility(View.INVISIBLE);

			smartWebView = findViewById(R.id.smartWebView);
			playWebView();

			//기기 전화번호를 가져온다.
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			userPhone = tm.getLine1Number();
			if (userPhone == null) userPhone = "";	//번호를 알 수 없는 기기

			//기기 전화번호를 인코딩 한다.
			base64userPhone = Base64Crypto.getBase64encode(userPhone);
			base64fixedCourseID = Base64Crypto.getBase64encode(fixedCourseID);
			base64regDate =  Base64Crypto.getBase64encode(regDate);

			//웹페이지 구분자 설정
			xmlRoot = "http://"+webHost +"." + webDomain+ "/" + fixedFolder;
			xmlURL = xmlRoot + "/smart_main.asp";
			xmlParam = "userNumber=" + base64userPhone +"&courseID=" + base64fixedCourseID + "&regPeriod=" + base64fixedPeriod + "&regDate=" + base64regDate;

			smartWebView.loadUrl(xmlURL +"?"+ xmlParam);		//URL에 기기번호 설정
			smartWebView.setWebViewClient(new hubWebViewClient());
		}
	}  

	//-----------------------------------------------------------------------------//
	//웹페이지 설정
	//-----------------------------------------------------------------------------//  
	public void playWebView() {

		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		WebSettings ws = smartWebView.getSettings();
		ws.setSaveFormData(true);							//Form 저장
		ws.setSavePassword(true);							//비밀번호 저장
		ws.setSupportZoom(false);							//웹 줌 설정
		ws.setBuiltInZoomControls(false);					//Zoom 컨트롤
		ws.setJavaScriptEnabled(true);						//자바스크립트 활성화
		ws.setLoadsImagesAutomatically(true);				//이미지 자동 로딩, 그림리소스
		ws.setCacheMode(WebSettings.LOAD_NO_CACHE);			//캐시 사용하지 않음
		ws.setUseWideViewPort(true);						//바른 랜다링을 위해서...
		ws.setBlockNetworkImage(false);						//이미지 다운로드 허용...false 설정
		ws.setJavaScriptCanOpenWindowsAutomatically(true); 	//실행창을 열어줌
		ws.setUserAgent(1);									//브라우저 정보...PC Size 설정
		ws.setSupportMultipleWindows(true);					//멀티 브라우저 설정
		ws.setPluginsEnabled(true);
		ws.setLoadWithOverviewMode(true);
	}

	//-----------------------------------------------------------------------------//
	//바코드 스캔후 결과 값 체크
	//-----------------------------------------------------------------------------// 
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// intent  QR치드 스캔후 결과값을 가져온다.
		IntentResult result =  IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		// The scanned text, used below as a ready-made query string.
		qrParam  = result.getContents();
	
		if(qrParam != null && qrParam != "null"){
			// For a scan of courseID=7&lectureID=3 this yields 7 and 3; unlike the player-link
			// route, no Base64 decoding is applied.
			qrURL = xmlRoot + "/smart_lecture.asp?" + qrParam;
			//파라미터 파싱 하기
			Uri uri = Uri.parse(qrURL);
			// A missing parameter gives null. PlayerActivity's empty check lets null through, so
			// that case ends in the course-mismatch toast.
			searchcourseID = uri.getQueryParameter("courseID");
			searchlectureID = uri.getQueryParameter("lectureID");

			//강의 재생
			Intent it = new Intent(MainActivity.this, PlayerActivity.class);
			it.putExtra("courseID", searchcourseID);
			it.putExtra("lectureID", searchlectureID);
			// If PlayerActivity is already in the task, it and everything above it are cleared,
			// and a new one starts with these IDs.
			it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(it);
		}
	}

	//-----------------------------------------------------------------------------//
	//웹클라이언트 설정
	//-----------------------------------------------------------------------------// 
	private class hubWebViewClient extends WebViewClient{
		/**
		 * Returns true for every URL, so the WebView never navigates on its own. Host links are
		 * loaded here explicitly, and URLs that match no prefix are ignored.
		 */
		public boolean shouldOverrideUrlLoading(WebView view,String url){

			if (url.startsWith("http://"+webHost)){				//Smart Level 1
				view.loadUrl(url);
			}else if(url.startsWith("m2mscan38cn")){			//QR코드 Scan
				// Opens the barcode scanner; its result arrives later in onActivityResult.
				IntentIntegrator.initiateScan(MainActivity.this);
			}else if(url.startsWith("m2msmartplayer38cn")){		//Full모드 플레이어 (내부 URL)- 인코딩 필요
				//파라미터 파싱 하기
				Uri uri = Uri.parse(url);
				searchcourseID = uri.getQueryParameter("courseID");
				searchlectureID = uri.getQueryParameter("lectureID");
				// Links from the page carry the IDs Base64-encoded, so they are decoded before
				// being handed to the player.
				searchcourseID = Base64Crypto.getBase64decode(searchcourseID);
				searchlectureID = Base64Crypto.getBase64decode(searchlectureID);
				//플레이어로 이동
				Intent it = new Intent(MainActivity.this, PlayerActivity.class);
				it.putExtra("courseID", searchcourseID);
				it.putExtra("lectureID", searchlectureID);
				it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(it);
			}
			return true;
		}
		
		public void onLoadResource(WebView view,String url) {
			super.onLoadResource(view, url);
			
		}//onLoadResource
	
		public void onPageStarted(WebView view,String url,Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			progress.setVisibility(View.VISIBLE);
		}
	
		public void onPageFinished(WebView view,String url) {
			super.onPageFinished(view, url);
			progress.setVisibility(View.GONE);
		}//onPageFinished
		
		public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) {
			
			// Not cancelable, so the user has to choose either ending the app or restarting this
			// screen.
			AlertDialog.Builder alert_confirm = new AlertDialog.Builder(MainActivity.this);
			alert_confirm
			.setMessage("네트워크가 연결되지 않았거나 원활하지 않습니다.\n네트워크 상태를 확인 후에 다시 시도해주세요.")
			.setCancelable(false)
			.setPositiveButton("종료", 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Sends the task to the back, finishes, then kills the whole process, so no
					// part of the app keeps running.
					moveTaskToBack(true); 
					finish();
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			})
			.setNegativeButton("재시작",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Relaunching the intent that started this activity runs onCreate again, which
					// repeats the network check and the first page load.
					Intent intent = getIntent();
					overridePendingTransition(0,0);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					finish();
					overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
					startActivity(intent);
				}
			});
			AlertDialog alert = alert_confirm.create();
			alert.show();
		} //onReceivedError
	} //WebViewClient

	//Key 처리
	public boolean onKeyDown(int keyCode, KeyEvent event){	
		// Returns true for every key code, so all keys are consumed here and only the back key
		// does anything.
		switch(keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// On the first press, records the time, shows a warning, and starts a 2 s timer that
			// clears the flag.
			if(mIsBackKeyPressed == false) {
				mIsBackKeyPressed = true;
				mCurrTimeInMillis = Calendar.getInstance().getTimeInMillis();
				Toast.makeText(this, "'뒤로' 버튼을 한번 더 누르면 종료됩니다..", Toast.LENGTH_SHORT).show();
				startTimer();
			} else {
				mIsBackKeyPressed = false;

				long currTimeInMillis = Calendar.getInstance().getTimeInMillis();
				// Exits only if this press comes within 2000 ms of the first. For example, a first
				// press at 10000 sets a limit of 12000, so a second press at 11500 exits.
				// Otherwise the flag is reset and the next press starts over.
				if (currTimeInMillis <= (mCurrTimeInMillis + MILLIS_IN_SEC * BACKKEY_TIMEOUT) ) {
					moveTaskToBack(true); 
					finish();
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			}
			break;
		}
		return true;
	}

	//*******************************************************************************//
	//Timer 
	//*******************************************************************************//
	// 지정된 시간동안 BackButton키를 받기 위해 Timer를 설정
	private void startTimer() {
		// Delivers MSG_TIMER_EXPIRED to mTimerHandler after 2000 ms, which ends the window for a
		// second press.
		mTimerHandler.sendEmptyMessageDelayed(MSG_TIMER_EXPIRED, MILLIS_IN_SEC * BACKKEY_TIMEOUT);
	}

	/**
	 * Created with the activity on the main thread, so it runs on the same thread as onKeyDown and
	 * needs no locking.
	 */
	private Handler mTimerHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_TIMER_EXPIRED:
				mIsBackKeyPressed = false;
				break;
			}
		}
	};

	//저장된 정보 불러오기
	private String getPreferences(String id) {
		// An absent key returns the empty-string default.
		SharedPreferences sf = getSharedPreferences("UserRegInfo", Activity.MODE_PRIVATE);
		return sf.getString(id, "");
	}


}

/*
 * Plays one lecture video, given a course ID and a lecture ID in the intent. onCreate checks the
 * IDs against the course ID from resources. A background thread then posts them Base64-encoded to
 * the server's path page, reads the reply and hands a result code to pHandler on the UI thread.
 * Code 0 stores the video path and calls playVideo; every other outcome shows a dialog that closes
 * the activity. The playback position and a playing flag live in static fields so onPause and
 * onResume can seek back, and a 500 ms polling task dismisses the loading dialog once playback
 * passes the saved position.
 */
package com.galnenex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

//-------------------------------------------
//강의 플레이어 담당
//-------------------------------------------
public class PlayerActivity extends Activity {
	private VideoView mainVideo = null;
	private AudioManager audio = null;

	private String fixedFolder = "";						//웹서버 폴더명
	private String fixedCourseID = "";						//웹서버 courseID
	private String courseID = "";
	private String lectureID = "";
	private String base64courseID = "";
	private String base64lectureID = "";

	private static String webHost = "";
	private static String webDomain = "";
	private static String xmlRoot = "";
	private static String xmlURL = "";
	private static String xmlParam = "";
	ArrayList<String> returnXML;
	int addApiResult = -1;
	/**
	 * Static; VideoPathThread sets it before posting message 0, and playVideo reads it on the UI
	 * thread.
	 */
	private static String vedioPath = null;
	private Handler handlerPlayer;
	private Runnable rPlayer;

	/**
	 * Static, so the saved position and the playing flag outlive this instance until onDestroy or
	 * the back key resets them.
	 */
	static private int stopPosition = 0;
	static private int startPosition = 0;
	static private boolean viedoState = false;

	private ProgressDialog pProgress;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.player_main);
		pProgress = ProgressDialog.show(this, "", "Loading...\nPlease Wait!");

		//파라미터 받기
		Intent i = getIntent();
		Bundle extras = i.getExtras();
		courseID = extras.getString("courseID");
		lectureID = extras.getString("lectureID");

		fixedFolder = getResources().getString(R.string.fixedFolder);		//웹서버 폴더명
		fixedCourseID = getResources().getString(R.string.fixedCourseID);	//웹서버 courseID
		webHost = getResources().getString(R.string.webHostNmae);
		webDomain = getResources().getString(R.string.webDomainNmae);

		//파라미터 체크하기
		if(!"".equals(courseID) && !"".equals(lectureID)){
			// Only the course ID from resources is accepted; any other ID shows a toast and closes
			// the activity.
			if(fixedCourseID.equals(courseID)){
				base64courseID = Base64Crypto.getBase64encode(courseID);
				base64lectureID = Base64Crypto.getBase64encode(lectureID);

				audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				mainVideo = findViewById(R.id.videoView);
				VideoPathThread thread = new VideoPathThread();
				// The network lookup runs off the UI thread, and its outcome comes back as a
				// message to pHandler.
				thread.start();	
			}else{
				Toast.makeText(this, "해당 과정과 일치하지 않습니다.\n확인 후에 다시 시도해주세요", Toast.LENGTH_SHORT).show();
				pProgress.dismiss();
				finish();
			}
		}else{
			AlertDialog.Builder ad = new AlertDialog.Builder(this);
			String title = "접근 오류";
			String message = "필요한 정보가 부족합니다.\n확인 후에 다시 시도해주세요.";
			String buttonName = "확인";
			ad.setTitle(title);
			ad.setMessage(message);
			ad.setNeutralButton(buttonName, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					pProgress.dismiss();
					finish();
				}
			});
			ad.show();  
		}
	}

	// 비디오 처리
	public void playVideo(){
		try {
			MediaController mediaController = new MediaController(this);
			mediaController.setAnchorView(mainVideo);
			mainVideo.setMediaController(mediaController);

			// Any exception thrown during this setup is caught below, which clears the playing
			// flag and closes the activity.
			mainVideo.setVideoURI(Uri.parse(vedioPath));
			mainVideo.requestFocus();

			//주기적으로 실행되는 이벤트.
			handlerPlayer = new Handler();
			// Every 500 ms while playing, checks whether the position has passed the saved one
			// and, if so, dismisses the loading dialog. After a resume at 30000 ms, the dialog
			// stays up until playback passes 30000.
			rPlayer = new Runnable() {            
				public void run() {
					//---------------------------------------

					if(viedoState){
						startPosition = mainVideo.getCurrentPosition();
						if(startPosition > stopPosition){
							pProgress.dismiss();
						}
					}

					//---------------------------------------                
					handlerPlayer.postDelayed(this, 500);    //반복간격지정..
				}
			};
			// Runs the first tick now. Each tick reposts itself, and only onDestroy removes it.
			rPlayer.run();

			//비디오가 로드되면 플레이
			mainVideo.setOnPreparedListener(new OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer arg0) {
					// Starts playback once the video is prepared and sets the flag that the
					// polling task and onResume depend on.
					if(mainVideo != null && !mainVideo.isPlaying() ) {
						mainVideo.start();

						viedoState = true;
					}
				}
			});

			//비디오가 완료되면 이벤트
			mainVideo.setOnCompletionListener(new OnCompletionListener(){
				@Override
				public void onCompletion(MediaPlayer arg0) {
					// Clearing the flag stops onResume from restarting playback; the polling task
					// keeps reposting.
					viedoState = false;					
				}
			});		

		}catch(Exception e) {
			pProgress.dismiss();
			viedoState = false;
			Toast.makeText(this, "Video Play Error :"+e.toString(), Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// mainVideo is set only when the course matched, so the error paths skip this.
		if (mainVideo == null) {
			return;
		}
		// The position is saved before pausing so onResume can seek back to it.
		stopPosition = mainVideo.getCurrentPosition();
		mainVideo.pause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mainVideo == null) {
			return;
		}

		mainVideo.seekTo(stopPosition);

		if(viedoState){
			// A fresh loading dialog covers the restart until the polling task sees the position
			// pass stopPosition.
			pProgress = ProgressDialog.show(this, "", "Loading...\nPlease Wait!");
			mainVideo.start();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the polling loop and resets the static state, so the next instance starts from
		// zero.
		if (handlerPlayer != null) handlerPlayer.removeCallbacks(rPlayer);
		stopPosition = 0;
		viedoState = false;
	}

	//Key 처리
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Returns true for every key, so the volume keys work only through the explicit calls
		// below.
		switch(keyCode) {
		case KeyEvent.KEYCODE_BACK:
			pProgress.dismiss();
			// Leaving with back resets the position, so the next lecture starts from the
			// beginning.
			stopPosition = 0;
			viedoState = false;
			finish();
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
			audio.adjustStreamVolume(AudioManager.STREAM_MUSIC,AudioManager.ADJUST_RAISE,AudioManager.FLAG_SHOW_UI);
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER,AudioManager.FLAG_SHOW_UI);
			break;
		}
		return true;
	}

	//강의 동영상 경로 조회
	class VideoPathThread extends Thread {
		public void run() {

			try {
				xmlRoot = "http://"+webHost +"." + webDomain + "/" + fixedFolder;
				xmlURL = xmlRoot + "/smart_path.asp";
				xmlParam = "courseID=" + base64courseID + "&lectureID=" + base64lectureID;

				URL url = new URL(xmlURL);
				URLConnection conn = url.openConnection();
				// Enabling output makes the HTTP request a POST, with the encoded IDs as the body.
				conn.setDoOutput(true);
				OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
				wr.write(xmlParam);
				wr.flush();
				wr.close();

				// The whole reply is read as UTF-8 lines and kept in returnXML for the tag
				// lookups.
				BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
				returnXML = new ArrayList<String>();

				while (true) {
					String temp = br.readLine();
					if (temp == null) {							
						break;
					} else	returnXML.add(temp);
				}
				br.close();

				// XML 파서
				String resultCode = WizSafeParser.xmlParser_String(returnXML, "<RESULT_CD>");
				// A code that is not a number throws here and ends in message 3, the same as a
				// network failure.
				addApiResult = Integer.parseInt(resultCode);

				// Codes map to messages: 0 plays the video, 1 means no lecture, and 2 or any other
				// code means no data.
				if (addApiResult == 0) {	//결과값이 모두 정상
					// The path is stored before the message is sent, so playVideo finds it.
					vedioPath = WizSafeParser.xmlParser_String(returnXML, "<vedioPath>");

					pHandler.sendEmptyMessage(0);					
				} else if(addApiResult == 1) {	//등록된 강의 없음
					pHandler.sendEmptyMessage(1);
				}else if(addApiResult == 2) {	//요청 데이터 없음
					pHandler.sendEmptyMessage(2);				
				}else{
					pHandler.sendEmptyMessage(2);
				}

			} catch (Exception e) {
				// Any failure, from connecting to parsing, shows the network error dialog.
				pHandler.sendEmptyMessage(3);
			}
		}
	};

	//핸들러
	Handler pHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Each outcome other than 0 shows a dialog whose button dismisses the loading dialog
			// and closes the activity.
			if (msg.what == 0) {
				playVideo();
			} else if (msg.what == 1) {
				AlertDialog.Builder ad = new AlertDialog.Builder(PlayerActivity.this);
				String title = "강의 오류";
				String message = "등록된 동영상 강의가 없습니다.\n확인 후에 다시 시도해주세요.";
				String buttonName = "확인";
				ad.setTitle(title);
				ad.setMessage(message);
				ad.setNeutralButton(buttonName, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						pProgress.dismiss();
						finish();
					}
				});
				ad.show();
			} else if (msg.what == 2) {
				AlertDialog.Builder ad = new AlertDialog.Builder(PlayerActivity.this);
				String title = "검색오류";
				String message = "요청하신 데이터가 존재하지 않습니다.\n확인 후에 다시 시도해주세요.";
				String buttonName = "확인";
				ad.setTitle(title);
				ad.setMessage(message);
				ad.setNeutralButton(buttonName, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						pProgress.dismiss();
						finish();
					}
				});
				ad.show();
			}else if (msg.what == 3) {
				AlertDialog.Builder ad = new AlertDialog.Builder(PlayerActivity.this);
				String title = "네트워크 오류";
				String message = "네트워크 접속이 지연되고 있습니다.\n네트워크 상태를 확인 후에 다시 시도해주세요.";
				String buttonName = "확인";
				ad.setTitle(title);
				ad.setMessage(message);
				ad.setNeutralButton(buttonName, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						pProgress.dismiss();
						finish();
					}
				});
				ad.show();
			}
		}
	};
}

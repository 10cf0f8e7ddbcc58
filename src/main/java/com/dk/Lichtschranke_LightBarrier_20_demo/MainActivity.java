/*
 * Turns the camera preview into a light barrier and pairs it with a countdown and stopwatch. While
 * previewing, each delivered frame has a few luma bytes sampled, and a value below the sensitivity
 * threshold counts as a walk-through. A CountDownTimer leads into a stopwatch thread that polls
 * the clock about every millisecond and records a lap when the frame callback or a UDP packet sets
 * foundAll. Two devices can be linked over UDP port 4444: one side sends a one-byte packet, and
 * the other waits in an AsyncTask to start or stop its timer. Most state lives in plain fields
 * shared by the UI thread, the camera callback, the stopwatch thread and the background tasks.
 */
package com.dk.Lichtschranke_LightBarrier_20_demo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Camera.PreviewCallback;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Implements SurfaceHolder.Callback only to register itself on the preview holder; the three
 * surface callbacks are empty, and the holder is handed to the camera in the start-preview click
 * handler.
 */
public class MainActivity extends Activity implements SurfaceHolder.Callback {

	static final int IP_ADDRESS_LENGTH = 32;

	// set false for demo
	boolean pro_version=false;

	boolean makesound=false;
	boolean noskip=true;
	boolean durchlauf=false;
	boolean previewing=false;
	/**
	 * running gates both the stopwatch loop in runStopUhr and lap recording in makePreviewFrame.
	 * It is written from the UI thread, the camera callback and the UDP tasks.
	 */
	boolean running=false,runningCd=false, randomcountdown=false,http=false,detected=false,cb_vertical01=true,cb_horizontal01=false;
	/**
	 * contdownAtFinishLine and countdownAtFinishLine are two separate fields. getWifiStatus sets
	 * the first, which the b_server handler reads. b_client_start sets the second, which
	 * makeOnFinish reads.
	 */
	boolean makeAuswertung=false,cb_zwischenstops_value=false,countdownAtFinishLine=false,sendPingToStart=false, stopLocal=true,contdownAtFinishLine=false,LSstop=false;
	/**
	 * cam0 picks which sampled pixel or pixels decide a detection (see the switch in
	 * makePreviewFrame). et_sound_value picks the sound in makeSound. tmpint is scratch shared by
	 * the fps counter, the visibility helpers and showTimes.
	 */
	int numbercams=-1,selectedcam=-1, pics_made=0,ymax=0,ymin=0,http_oft=3,cameraheight=0,camerawidth=0,tmpsec=0,tmpint=-1,anzahlphotos=0,druchschnitt=0, cam0=3, tmpi2=0, et_sound_value=1;
	/**
	 * sensiblity is a luma threshold on the 0 to 255 scale; a sample strictly below it counts as
	 * dark, so the default 40 detects a value of 39 but not 40.
	 */
	double randommin=5D,randommax=8D,sensiblity=40D;
	/**
	 * tmps is scratch text reused by many methods, among them calcDiff on the stopwatch thread,
	 * getWifiStatus, myRandom, savePhoto and readSettings, so its value depends on whichever ran
	 * last.
	 */
	public String tmps="",tmps2="",tmps_nurCalcDiff1="",tmps_nurCalcDiff2="", tmps_nurCalcDiff3="", httplink="", version="";
	/**
	 * DecimalFormat uses the default locale, so a decimal comma can appear; the callers replace it
	 * with a point or a colon before parsing or display.
	 */
	DecimalFormat formater=new DecimalFormat("#0.000");
	DecimalFormat formater2=new DecimalFormat("00");
	DecimalFormat formater3=new DecimalFormat("000");
	DecimalFormat formater5=new DecimalFormat("#00.00000");
	SurfaceView surfaceView;
	ScrollView scrollView1; 
	SurfaceHolder surfaceHolder;
	TextView textView1, textView5,tv_times, tv_run, tv_caminfo, tv_counter, tv_rmax0, tv_rmax01;
	TextView tv_serverip, tv_info, tv_rmin, tv_rmax, tv_finishAt, tv_url, tv_http_oft;
	EditText et_randommin,et_randommax, et_ipserver,et_5, et_sens, et_http_oft, et_url, et_cam0, et_sound;

	CheckBox cb_photo,cb_udp, cb_http, cb_countdown,cb_counter,cb_zwischenstops, cb_lichtschranke,cb_random,cb_horizontal,cb_vertical, cb_f_ls,cb_f_s;
	Button b_client, b_server,b_startClient ,b_startServer, b_startBoth, b_ping, b_ok, b_dismiss;
	String path,S;
	String[] splitResult;
	File file;
	Camera camera;
	Camera.Size csize;
	Camera.Parameters parameters;
	/**
	 * mCallbackBuffer is the single buffer handed to the camera; each frame fills it, and no new
	 * frame arrives until it is handed back with addCallbackBuffer.
	 */
	byte[] mCallbackBuffer, data;
	Calendar cal; 
	ImageView imageView1;
	RelativeLayout ll_start;
	YuvImage yuv_image;
	Rect rect; 
	int format, previewsize, h,w, u1,v1,y0, y1,y2,y2a,y3,y4,yh1,yh2, tmin, tmax,cformat;
	MediaPlayer mp_start, mp_Trumpet,mp_Speech;
	Date datestart,datestop;
	long timestart,timestop;
	FileInputStream fin;
	InputStreamReader PortLeser;
	BufferedReader br, Eingabe;
	FileOutputStream outStream;
	OutputStream fo;
	ServerSocket anschluss;
	Socket lauschen;
	Button buttonStartCameraPreview;
	SimpleDateFormat mdatestart, mdatefinal;
	double r1, dist;
	/**
	 * Byte offsets into a preview frame, computed once the preview size is known (see the
	 * start-preview handler).
	 */
	int campos_yv1, campos_yv2, campos_yh1, campos_yh2;
	byte[] data0;
	ByteArrayOutputStream output_stream;
	/**
	 * Holds settings.txt, the exported times and saved photos; onCreate creates it with mkdir,
	 * which makes only this last directory level.
	 */
	String pathFolder=Environment.getExternalStorageDirectory().getAbsolutePath() +"/App_Lichtschranke(Lightbarrier)_2.0";
	String settings="settings.txt";
	/**
	 * dataX is the one-byte ping sent by ClientOperation and makePing; dataE is the second byte
	 * makePing sends when intermediate stops are enabled.
	 */
	byte[] dataX="x".getBytes();
	byte[] dataE="E".getBytes();
	byte[] byt;
	InetAddress host = null;
	ConnectivityManager connManager;
	NetworkInfo mWifi;

	ServerOperation serverOperation;
	ClientOperation clientOperation;
	ServerOperationLS serverOperationLS;
	
	//udp
	DatagramSocket socketPing, socket, socketLS;
	DatagramPacket packetPing, packet;
	/**
	 * The same port is used to send pings and to bind the listening sockets of ServerOperation and
	 * ServerOperationLS.
	 */
	int port=4444;

	long before = 0L;
	/**
	 * loop keeps ServerOperation's receive loop going. firstfound lets only the first dark frame
	 * of a run count. foundAll hands a detection to calcDiff, which records the lap and clears it.
	 */
	boolean loop=true, format_supporded=false,wifi=false, network=false, firstfound=true, foundAll=false, tmpb=false;
	/**
	 * Received datagrams are cut to 5 bytes; only their arrival matters, not their content.
	 */
	byte[] dataReceive= new byte[5];
	byte[] dataSend = new byte[5];
	
	/**
	 * One shared Toast is reused with setText, so a new message replaces the one on screen instead
	 * of queueing behind it.
	 */
	Toast toast;

	//options
	Dialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);	

		//options toast
		toast= Toast.makeText(this, "Hallo", Toast.LENGTH_SHORT);
		// Every message through this toast appears at the top centre of the screen.
		toast.setGravity(Gravity.TOP  | Gravity.CENTER_HORIZONTAL, 0, 0);

		connManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		textView1 =(TextView) findViewById(R.id.xtv_randomcountdown);
		textView1.setText("xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
		textView1.setVisibility(View.GONE);
		tv_rmax0 =(TextView) findViewById(R.id.tv_rmax);
		tv_times =(TextView) findViewById(R.id.xtv_times);
		tv_serverip =(TextView) findViewById(R.id.xtextView4);
		et_5=(EditText) findViewById(R.id.et_5);
		tv_info =(TextView) findViewById(R.id.xtv_info);
		tv_info.setTextColor(Color.parseColor("#ababab"));
		tv_run =(TextView) findViewById(R.id.xtv_run);
		tv_run.setBackgroundColor(Color.parseColor("#e3e3e3"));
		// The hint holds the default text colour as a decimal string; it shows only while tv_run's
		// text is empty.
		tv_run.setHint(String.valueOf(tv_run.getTextColors().getDefaultColor()));
		tv_caminfo =(TextView) findViewById(R.id.xtv_caminfo);
		tv_caminfo.setText("");
		et_ipserver =(EditText) findViewById(R.id.xet_ipserver);
		imageView1 =(ImageView) findViewById(R.id.imageView1);
		buttonStartCameraPreview =(Button) findViewById(R.id.startcamerapreview);
		// The start-preview button stays hidden; performClick still runs its listener, and
		// b_server uses that to open the camera.
		buttonStartCameraPreview.setVisibility(View.GONE);
		Button buttonStopCameraPreview =(Button) findViewById(R.id.stopcamerapreview);
		buttonStopCameraPreview.setVisibility(View.GONE);
		b_client=(Button) findViewById(R.id.b_client);
		b_client.setText("Run Countdown");
		b_client.setBackgroundResource(R.drawable.btn_default_normal_holo_light);
		b_server=(Button) findViewById(R.id.xb_server);
		b_server.setBackgroundResource(R.drawable.btn_default_normal_holo_light);
		b_startClient=(Button) findViewById(R.id.b_startClient);
		b_startServer=(Button) findViewById(R.id.b_startServer);
		b_startBoth=(Button) findViewById(R.id.b_startBoth);
		b_ping=(Button) findViewById(R.id.b_ping); 
		b_ping.setEnabled(false);
		b_ping.setVisibility(View.GONE);
		textView5=(TextView) findViewById(R.id.xtextView5);
		tv_rmax01 =(TextView) findViewById(R.id.xtv_rmax1);
		tv_counter =(TextView) findViewById(R.id.tv_counter);
		tv_counter.setVisibility(View.GONE);
		// mp_start plays when the stopwatch starts; the other two players are chosen by makeSound.
		mp_start=MediaPlayer.create(getApplicationContext(), R.raw.schuss);
		mp_Trumpet=MediaPlayer.create(getApplicationContext(), R.raw.trumpet);
		mp_Speech=MediaPlayer.create(getApplicationContext(), R.raw.detected);

		getWindow().setFormat(PixelFormat.UNKNOWN); 

		surfaceView =(SurfaceView) findViewById(R.id.xsurfaceview);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		RelativeLayout rl1=(RelativeLayout)findViewById(R.id.rl1);
		rl1.setBackgroundColor(Color.parseColor("#ffffff"));
		ll_start=(RelativeLayout)findViewById(R.id.ll_start);
		surfaceView.getHolder().setFixedSize(rl1.getWidth(), rl1.getWidth());

		//options
		dialog = new Dialog(this);
		// The options dialog is built once and reused. Its views must be looked up here before
		// readSettings runs, because readSettings writes into them.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.activity_main2);

		cb_random=(CheckBox) dialog.findViewById(R.id.cb_random);
		tv_rmin = (TextView) dialog.findViewById(R.id.tv_rmin1);
		tv_rmax = (TextView) dialog.findViewById(R.id.tv_rmax1);
		et_randommin = (EditText) dialog.findViewById(R.id.et_randommin);
		et_randommax =(EditText) dialog.findViewById(R.id.et_randommax);
		et_sens =(EditText) dialog.findViewById(R.id.et_sens);
		cb_photo =(CheckBox) dialog.findViewById(R.id.cb_photo);
		cb_udp=(CheckBox) dialog.findViewById(R.id.cb_udp);

		cb_countdown=(CheckBox) dialog.findViewById(R.id.cb_countdown);
		cb_lichtschranke=(CheckBox) dialog.findViewById(R.id.cb_lichtschranke);
		
		cb_f_ls =(CheckBox) dialog.findViewById(R.id.cb_f_ls);
		cb_f_s =(CheckBox) dialog.findViewById(R.id.cb_f_s);
		tv_finishAt =(TextView) dialog.findViewById(R.id.tv_finishAt);
		
		cb_counter=(CheckBox) dialog.findViewById(R.id.cb_counter);
		b_ok=(Button) dialog.findViewById(R.id.b_ok);
		b_dismiss=(Button) dialog.findViewById(R.id.b_dismiss);
		cb_http=(CheckBox) dialog.findViewById(R.id.cb_http);
		et_url =(EditText) dialog.findViewById(R.id.et_url);
		et_url.setVisibility(View.GONE);
		tv_url =(TextView) dialog.findViewById(R.id.tv_url);
		tv_url.setVisibility(View.GONE);
		tv_http_oft =(TextView) dialog.findViewById(R.id.tv_http_oft);
		tv_http_oft.setVisibility(View.GONE);
		et_http_oft =(EditText) dialog.findViewById(R.id.et_http_oft);
		et_http_oft.setVisibility(View.GONE);
		cb_vertical =(CheckBox) dialog.findViewById(R.id.cb_vertical);
		cb_horizontal =(CheckBox) dialog.findViewById(R.id.cb_horizontal);

		et_cam0 =(EditText) dialog.findViewById(R.id.et_cam0);
		et_randommin.setVisibility(View.GONE);
		et_randommax.setVisibility(View.GONE);
		tv_rmin.setVisibility(View.GONE);
		tv_rmax.setVisibility(View.GONE);
		cb_zwischenstops=(CheckBox) dialog.findViewById(R.id.cb_zwischenstops);
		et_sound=(EditText) dialog.findViewById(R.id.et_sound);

		scrollView1=(ScrollView) findViewById(R.id.scrollView1);

		file= new File(pathFolder);
		if (!file.exists()){
			file.mkdir();
		}

		// Without pro_version the countdown is fixed at 0.3 seconds and its field cannot be
		// edited.
		if(pro_version==false)
		{
			countdown_start=0.3D;
			et_5.setText("0.3");
			et_5.setEnabled(false);
			et_5.setOnClickListener(null);
		}

		// The version name becomes the first line of settings.txt, and readSettings discards a
		// file whose first line does not contain it.
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
			version="v_error";
		}
		
		// Stored settings are only loaded with pro_version; saveSettings still writes them on
		// exit.
		if (pro_version==true)
		{
			readSettings();
		}

		// Both mode boxes re-evaluate which "finish at" options are shown.
		cb_lichtschranke.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
		{
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) 
			{	
				makeFinishAt();
			}
		});

		cb_countdown.setOnCheckedChangeListener(new OnCheckedChangeListener() 
		{
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) 
			{	
				makeFinishAt();
			}
		});

		cb_random.setOnCheckedChangeListener(new OnCheckedChangeListener() 
		{
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) 
			{
				if(isChecked){
					et_randommin.setVisibility(View.VISIBLE);
					et_randommax.setVisibility(View.VISIBLE);
					tv_rmin.setVisibility(View.VISIBLE);
					tv_rmax.setVisibility(View.VISIBLE);
				}else{
					et_randommin.setVisibility(View.GONE);
					et_randommax.setVisibility(View.GONE);
					tv_rmin.setVisibility(View.GONE);
					tv_rmax.setVisibility(View.GONE);
				}
			}
		});

		cb_http.setOnCheckedChangeListener(new OnCheckedChangeListener() 
		{
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) 
			{
				if(isChecked){
					et_url.setVisibility(View.VISIBLE);
					tv_url.setVisibility(View.VISIBLE);
					tv_http_oft.setVisibility(View.VISIBLE);
					et_http_oft.setVisibility(View.VISIBLE);
				}else{
					et_url.setVisibility(View.GONE);
					tv_url.setVisibility(View.GONE);
					tv_http_oft.setVisibility(View.GONE);
					et_http_oft.setVisibility(View.GONE);
				}
			}
		});

		// Returning false leaves the long click unconsumed, so the field's normal long-press
		// handling still runs after the toast.
		et_ipserver.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				toast.setText("Info: \n\nTo get current IP address see device setting.\nlocal device=127.0.0.1");
				toast.show();
				return false;
			}
		});

		// Cancelling with back or a tap outside goes through the dismiss button, so the remembered
		// values are restored.
		dialog.setOnCancelListener(new OnCancelListener() 
		{
			public void onCancel(DialogInterface dialog)
			{
				b_dismiss.performClick();
			}
		});
		
		b_ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The two pairs are mutually exclusive; on a conflict the dialog stays open and
				// nothing is saved.
				if(cb_countdown.isChecked()&& cb_lichtschranke.isChecked() )
					{
					toast.setText("Please set Type/Modus correctly. \nBoth options are not possible.");
					toast.show();
					}
				else if (cb_f_ls.isChecked()&& cb_f_s.isChecked()){
					toast.setText("Please set 'Finish Time at' correctly. \nBoth options are not possible.");
					toast.show();
				}
				else{
					ok_saveSettings();
					dialog.dismiss();
				}
			}
		});
		
		// restore the values remembered in the hints when the dialog was opened
		b_dismiss.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// The settings menu fills every hint before showing the dialog, so getHint is set
				// here. Boolean.valueOf yields true only for the text "true", ignoring case.
				cb_random.setChecked(Boolean.valueOf(cb_random.getHint().toString()));
				et_randommin.setText(et_randommin.getHint());
				et_randommax.setText(et_randommax.getHint());
				et_sens.setText(et_sens.getHint());
				cb_http.setChecked(Boolean.valueOf(cb_http.getHint().toString()));
				et_url.setText(et_url.getHint());
				et_http_oft.setText(et_http_oft.getHint());
				cb_horizontal.setChecked(Boolean.valueOf(cb_horizontal.getHint().toString()));
				cb_vertical.setChecked(Boolean.valueOf(cb_vertical.getHint().toString()));
				et_cam0.setText(et_cam0.getHint());
				cb_zwischenstops.setChecked(Boolean.valueOf(cb_zwischenstops.getHint().toString()));
				et_sound.setText(et_sound.getHint());
				cb_photo.setChecked(Boolean.valueOf(cb_photo.getHint().toString()));
				cb_udp.setChecked(Boolean.valueOf(cb_udp.getHint().toString()));

				// Restoring these boxes fires makeFinishAt, which may uncheck cb_f_ls and cb_f_s;
				// restoring those two afterwards keeps their remembered state.
				cb_countdown.setChecked(Boolean.valueOf(cb_countdown.getHint().toString()));
				cb_lichtschranke.setChecked(Boolean.valueOf( cb_lichtschranke.getHint().toString()));

				cb_f_ls.setChecked(Boolean.valueOf(cb_f_ls.getHint().toString()));
				cb_f_s.setChecked(Boolean.valueOf( cb_f_s.getHint().toString()));
				cb_counter.setChecked(Boolean.valueOf(cb_counter.getHint().toString()));

				dialog.dismiss();
			}
		});

		// Taking focus on touch pulls it away from an edit field; returning false lets the scroll
		// view still scroll.
		scrollView1.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.requestFocusFromTouch();
				return false;
			}
		});


		// The first click starts the light barrier and then swaps in a second listener that
		// toggles pause and resume. getWifiStatus returns tmpb, which it sets to false, so the
		// else branch always runs; the call is still needed for the flags it derives from the IP
		// and the finish options.
		b_server.setOnClickListener(new OnClickListener() 
		{
			public void onClick(final View view) {
				firstfound=true;
				tv_counter.setText("0");

				if (getWifiStatus()) {

					showAlertWifi();
				}
				else {
					
					if (wifi){
						new ClientOperation_tmp().execute("");
					}
					//Server operation
					
					if (contdownAtFinishLine)
					{
						// At the finish line with wifi, ServerOperationLS waits for the other
						// device's start packet and then starts the local stopwatch.
						try {
							serverOperationLS=new ServerOperationLS();
							serverOperationLS.execute("");

						} catch (Exception e) {
							toast.setText(""+e.toString());
							toast.show();
						}
					}
					
					b_server.setBackgroundResource(R.drawable.btn_default_pressed_holo_dark);

					// The start-preview handler only opens the camera while previewing is false,
					// so the flag is set after the click.
					buttonStartCameraPreview.performClick();
					previewing = true;
					// When the finish sends a ping to the start, detections count from now on
					// without a local countdown.
					if(sendPingToStart)
						running=true;
					b_server.setText("Running (Lichtschranke)");
					// Later clicks reach the listener below. Pausing keeps the camera open and
					// only clears previewing, so frames are handed straight back; resuming just
					// sets the flags again.
					b_server.setOnClickListener(null);

					b_server.setOnClickListener(new OnClickListener() 
					{
						public void onClick(View v) 
						{
							if (previewing==true) {

								running=false;
								b_server.setText("Pause (Lichtschranke)");
								previewing=false;
								b_server.setBackgroundResource(R.drawable.btn_default_normal_holo_light);
								if (contdownAtFinishLine)
								{
										// cancel alone does not end a blocking receive; closing
										// socketLS makes receive throw a SocketException, which
										// ends the task.
										serverOperationLS.cancel(true);
										if (socketLS!=null)
											socketLS.close();
								}
								b_client.setText("Run Countdown");
								setStartButton();

							} else {
								// Resetting firstfound lets a body already in front of the camera
								// count again after resume.
								firstfound=true;
								tv_counter.setText("0");
								if (getWifiStatus()) {
									showAlertWifi();
								}else {
									b_server.setText("Running (Lichtschranke)");
									previewing=true;
									if (sendPingToStart)
										running=true;
									b_server.setBackgroundResource(R.drawable.btn_default_pressed_holo_dark);
																	
									if(contdownAtFinishLine)
									{
									//Server operation
										try {
											serverOperationLS=new ServerOperationLS();
											serverOperationLS.execute("");

										} catch (Exception e) {
											toast.setText(""+e.toString());
											toast.show();
										}
									}
								}


							}
						} });


				}}});

		
		// While the stopwatch runs, a click clears running, which ends the stopwatch thread's
		// loop, and pauses the light barrier if it is previewing. Otherwise it starts a countdown.
		b_client.setOnClickListener(new OnClickListener() 
		{
			public void onClick(final View view) {
					
					if (running){
						running=false;
							
							if (previewing)
								b_server.performClick();
					
								setStartButton();
					}
					else{
					b_client_start();
			}
					
			}});
		
		// long click resets the displayed times
		tv_run.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
			// timesDouble and timesString are parallel lists, so both are cleared together.
			tv_run.setText("00:00:000");
			tv_times.setText("Times...");
			timesDouble.clear();
			timesString.clear();
				return false;
			}
		});
		
		// Sends one UDP ping to the address entered in et_ipserver; the button is hidden and
		// disabled at start.
		b_ping.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) 
			{
				if (getWifiStatus()) {
					showAlertWifi();
				}else {
					previewing=true;
					clientOperation=new ClientOperation();
					clientOperation.execute("");
				}
			}
		});

		//start camera preview
		buttonStartCameraPreview.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View view) {
				// Opens the camera only when no preview is running. With exactly one camera, index
				// 0 is opened; otherwise Camera.open() opens the first back-facing camera and
				// returns null if there is none, hence the null check below.
				if(!previewing)
				{
					numbercams=Camera.getNumberOfCameras();
					selectedcam=0;
					try{
						if (numbercams==1)
							camera=Camera.open(selectedcam);
						else
							camera = Camera.open();
					}catch (RuntimeException e)
					{
						toast.setText("No camera detected (" + String.valueOf(numbercams) + ").");
						toast.show();

						return;
					}
					if (camera!=null){
						Camera.Parameters parameters = camera.getParameters();
						parameters.setColorEffect(Camera.Parameters.EFFECT_MONO);

						// Whatever order the device reports, the last supported preview size is
						// used.
						List<Camera.Size> li=camera.getParameters().getSupportedPreviewSizes();
						parameters.setPreviewSize(li.get(li.size()-1).width, li.get(li.size()-1).height);

						// Fps ranges are given in frames per second times 1000, so 15000 is a
						// floor of 15 fps. The loop keeps the highest value found in any range,
						// minimum or maximum, for the log. The supported range with the highest
						// maximum, and of those the highest minimum, is requested: {30000,30000}
						// before {15000,30000}.
						int maxfps=15000;
						List<int[]> supportedPreviewFps = parameters.getSupportedPreviewFpsRange();
						int[] fpsRange=supportedPreviewFps.get(0);
						// log all supported preview fps ranges and keep the highest value
						Iterator<int[]> supportedPreviewFpsIterator = supportedPreviewFps.iterator();
						while(supportedPreviewFpsIterator.hasNext()) {  
						    int[] tmpRate = supportedPreviewFpsIterator.next();
						    StringBuffer sb = new StringBuffer();
						    sb.append("supportedPreviewRate: ");
						    for (int i = 0, l = tmpRate.length; i < l; i++) {
						        sb.append(tmpRate[i] + ", ");
						        if (maxfps <= tmpRate[i])
						        	maxfps=tmpRate[i];
						    }
						    if (tmpRate[1]>fpsRange[1] || (tmpRate[1]==fpsRange[1] && tmpRate[0]>fpsRange[0]))
						    	fpsRange=tmpRate;
						    Log.v("CameraTest", sb.toString());
						}
						Log.v("CameraTest MAX", String.valueOf(maxfps));
						parameters.setPreviewFpsRange(fpsRange[0], fpsRange[1]);
						camera.setParameters(parameters);
						// Display orientation turns only the on-screen preview; frame bytes keep
						// the sensor layout, so the offsets below refer to unrotated rows.
						camera.setDisplayOrientation(90);

						try {
							camera.setPreviewDisplay(surfaceHolder);
							csize=camera.getParameters().getPreviewSize();
							cformat=camera.getParameters().getPreviewFormat();
							// For NV21 the first width*height bytes are luma, one per pixel, row
							// by row; previewsize marks where chroma begins.
							previewsize=csize.height*csize.width;

							cameraheight=csize.height;
							camerawidth=csize.width;
							// For a 640x480 preview, campos_yv1 is 639, the last pixel of the
							// first row, and campos_yv2 is 319, the middle of that row.
							campos_yv1=camerawidth-1;
							campos_yv2=(camerawidth/2)-1;

							// For 640x480, campos_yh1 is 307200-640+5 = 306565, the sixth pixel of
							// the last row, and campos_yh2 is 153600-640+5 = 152965, the sixth
							// pixel of row 239.
							campos_yh1=(cameraheight*camerawidth)-camerawidth+5;
							campos_yh2=((cameraheight*camerawidth)/2)-camerawidth+5;

							camera.startPreview();
							previewing=true;

							parameters = camera.getParameters();
							format = parameters.getPreviewFormat();
							// format_supporded gates photo saving, and w and h are only set here.
							if (format==ImageFormat.NV21 || format==ImageFormat.YUY2 || format==ImageFormat.NV16 ){
								format_supporded=true;
								w=parameters.getPreviewSize().width;
								h=parameters.getPreviewSize().height;
							}

							Camera.Parameters cp = camera.getParameters();
							Log.d("TAG", "camera parameters: " + cp.flatten());
							tmps="00:00:000";
							tmps2="";

							// NV21 needs width*height*3/2 bytes; the factor 1.55 leaves a margin,
							// so 640x480 gives 476160 bytes against 460800.
							mCallbackBuffer = new byte[(int) (cameraheight*camerawidth*1.55)];
							camera.addCallbackBuffer(mCallbackBuffer); 
							// Camera callbacks arrive on the looper of the thread that opened the
							// camera, here the main thread, so makePreviewFrame may touch views
							// directly.
							camera.setPreviewCallbackWithBuffer(new PreviewCallback() {

								@Override
								public void onPreviewFrame(byte[] frame, Camera previewCamera) 
								{
									// While paused, the buffer is returned unread; without that no
									// further frames would be delivered.
									if(previewing)
									{
										makePreviewFrame(frame,previewCamera);
									}else{
										previewCamera.addCallbackBuffer(mCallbackBuffer);
									}

								}});

						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}});

		//end camera
		buttonStopCameraPreview.setOnClickListener(new OnClickListener() 
		{
			// Releases the camera only if it is open and previewing; clearing the reference lets
			// the start handler open it again.
			public void onClick(View v) {
				if (camera != null && previewing ) {
					camera.setPreviewCallback(null);
					camera.stopPreview();
					camera.release();
					camera = null;
					previewing = false;
				}
			}});

	}//onCreate end

	// Back ends the activity: the camera is released so that other apps can open it.
	@Override
	protected void onDestroy() {
		if (camera != null)
			camera.release();
		super.onDestroy();
	}

	/**
	 * The finish options only apply to one of the two modes; when neither is checked they are
	 * hidden and unchecked, so they cannot stay in effect unseen.
	 */
	protected void makeFinishAt() {
		if (this.cb_lichtschranke.isChecked()||this.cb_countdown.isChecked())
		{
				cb_f_ls.setVisibility(View.VISIBLE);
				cb_f_s.setVisibility(View.VISIBLE);
				tv_finishAt.setVisibility(View.VISIBLE);
		}else {
				cb_f_ls.setVisibility(View.GONE);
				cb_f_s.setVisibility(View.GONE);
				tv_finishAt.setVisibility(View.GONE);
				cb_f_ls.setChecked(false);
				cb_f_s.setChecked(false);
		}
	}

	/**
	 * Copies the dialog values into the working fields. Any NumberFormatException from the
	 * pro-only parses or from et_sens jumps to the toast, so fields after the failing parse keep
	 * their old values; an empty sensitivity field is such a case.
	 */
	protected void ok_saveSettings() {
		try{
			if(pro_version){
				randomcountdown=cb_random.isChecked();
				randommin=Double.parseDouble(et_randommin.getText().toString());
				randommax=Double.parseDouble(et_randommax.getText().toString());
				http=cb_http.isChecked();
				httplink=et_url.getText().toString();
				http_oft=Integer.parseInt(et_http_oft.getText().toString());
				if (cb_counter.isChecked())
					tv_counter.setVisibility(View.VISIBLE);
				else
					tv_counter.setVisibility(View.GONE);
			}

			sensiblity=Double.parseDouble(et_sens.getText().toString());
			cb_horizontal01=cb_horizontal.isChecked();
			cb_vertical01=cb_vertical.isChecked();
			// An empty or non-numeric entry gives 0, which falls to the default case in
			// makePreviewFrame and samples frame[0].
			if(et_cam0.getText().toString().trim().length()==0){
				cam0=0;
			}else{
				try{
					cam0=Integer.parseInt(et_cam0.getText().toString());
				}catch(NumberFormatException e){
					cam0=0;
				}
			}
			cb_zwischenstops_value=cb_zwischenstops.isChecked();

			// An empty or non-numeric entry gives 1, the trumpet.
			if(et_sound.getText().toString().length()==0){
				et_sound_value=1;
			}else{
				try{
					et_sound_value=Integer.parseInt(et_sound.getText().toString());
				}catch(NumberFormatException e){
					et_sound_value=1;
				}
			}

			// at least one orientation has to be selected
			boolean t1=(cb_horizontal01)?false:true;
			boolean t2=(cb_vertical01)?false:true;
			if ((t1&t2)!=false)
			{
				cb_vertical.setChecked(true);
				cb_vertical01=true;
			}

			// cb_countdown runs last, so imageView1 ends up with its result: GONE when
			// cb_countdown is checked, VISIBLE otherwise.
			cb_lichtschranke();
			cb_countdown();
			// Without intermediate stops, a detection stops the local stopwatch.
			stopLocal=(cb_zwischenstops_value)?false:true;
			// With wifi, a detection always pauses the light barrier; without wifi it pauses it
			// unless cb_f_ls is checked. wifi is the value from the last getWifiStatus call.
			LSstop=(wifi==true)?true:(cb_f_ls.isChecked())?false:true;


		}catch (NumberFormatException x){
			toast.setText("Problems saving!");
			toast.show();
		}

	}

	/**
	 * runningCd blocks a second start while a countdown is running; the timer's onFinish clears
	 * it.
	 */
	protected void b_client_start() {
		if(runningCd==false)
		{
		    runningCd=true;
			b_client.setBackgroundResource(R.drawable.btn_default_pressed_holo_dark);
			if (getWifiStatus()) {

				showAlertWifi();
			}			
			else {
				if(wifi==false && previewing==false)
				{
					// getWifiStatus has just set tmps to "Wifi: no" on this path, so the hint
					// follows that line in the toast.
					tmps+="\n\nHint/Tip:\n- Camera is in pause mode. \n- Die Kamera ist im Pause Modus.";
					toast.setText(tmps);
					toast.show();
				}

					// When the finish sends a ping to the start, ServerOperation waits here for
					// that packet to record the lap.
					if(sendPingToStart)
					{
						toast.setText("Wait for walk through detection...");
						toast.show();
						serverOperation=new ServerOperation();
						serverOperation.execute("");
						
					}
				
					toast.setText("Stopwatch started.");
					toast.show();
					
					tv_counter.setText("0");

					// A random countdown is drawn between the two limits, rounded to three
					// decimals, and shown in et_5; otherwise the text in et_5 is parsed as
					// seconds.
					if(randomcountdown)
					{
						countdown_start=myRandom(randommin, randommax);
						et_5.setText(String.valueOf(countdown_start));
					}
					else
					{
						countdown_start=Double.valueOf(et_5.getText().toString());
					}

					// Set only with wifi and cb_f_ls; makeOnFinish then pings the other device
					// instead of starting the local stopwatch.
					countdownAtFinishLine=(wifi==true)?(cb_f_ls.isChecked())?true:false:false;
						// Seconds become milliseconds, so 0.3 gives 300; the cast drops any
						// fraction.
						startCountdown((int) (countdown_start*1000));
					
			}
		}
		else
		{
			toast.setText("Still running !");
			toast.show();
		}
	}


	/**
	 * Reads five luma bytes of the frame, decides whether the selected sample or samples are dark,
	 * and on the first dark frame of a run while running marks a lap, plays a sound and optionally
	 * pings, saves a photo or posts over HTTP. It also updates the fps estimate and the info
	 * texts, then hands the buffer back.
	 */
	protected void makePreviewFrame(byte[] frame, Camera camera) {
		{
			data0=frame;
			// frame[0] is the first pixel of the first row. Java bytes are signed, so a luma of
			// 200 arrives as -56 and the additions below turn it back into 200.
			y1=frame[0];
			y2=frame[campos_yv1];
			y2a=frame[campos_yv2];
			yh1=frame[campos_yh1];
			yh2=frame[campos_yh2];

			// signed byte to brightness value
			if(y1<0)
				y1=y1+256;
			if(y2<0)
				y2=y2+256;
			if(y2a<0)
				y2a=y2a+256;
			if(yh1<0)
				yh1=yh1+256;
			if(yh2<0)
				yh2=yh2+256;

			// These two bytes lie just past the luma plane, at the start of the chroma data.
			u1=frame[previewsize+1];
			v1=frame[previewsize+2];
			r1=y1+1.4075*(v1-128); //rot

			// cam0 1 to 5 test yh1, yh2, y1, y2a or y2 alone; 10 tests any of the five; 11 yh1 or
			// yh2; 12 y1, y2a or y2; any other value tests y1. tmps2 always lists the values as
			// yh1/yh2/y1/y2a/y2, with "-" for the unused ones.
			switch (cam0) {
			case 1:
			{
				detected=(yh1<sensiblity);
				tmps2=String.valueOf(yh1);
				tmps2+="/-/-/-/-";

				detected=(yh1<sensiblity)?true:false;	
				break;
			}
			case 2:
			{
				detected=(yh2<sensiblity);
				
				tmps2=String.valueOf(yh2);
				tmps2="-/"+tmps2+"/-/-/-";
				
				detected=(yh2<sensiblity)?true:false;	
				break;
			}
			case 3:
			{
				detected=(y1<sensiblity);
				tmps2=String.valueOf(y1);
				tmps2="-/-/"+tmps2+"/-/-";
				detected=(y1<sensiblity)?true:false;	
				break;
			}
			case 4:
			{
				detected=(y2a<sensiblity);
				tmps2=String.valueOf(y2a);
				tmps2="-/-/-/"+tmps2+"/-";

				detected=(y2a<sensiblity)?true:false;	
				break;
			}
			case 5:
			{
				detected=(y2<sensiblity);
				tmps2=String.valueOf(y2);
				tmps2="-/-/-/-/"+tmps2+"";

				detected=(y2<sensiblity)?true:false;	
				break;
			}
			case 10://all
			{
				detected=(y1<sensiblity);
				detected=(y2<sensiblity)|detected;
				detected=(y2a<sensiblity)|detected;
				detected=(yh1<sensiblity)|detected;
				detected=(yh2<sensiblity)|detected;
				
				tmps2=String.valueOf(yh1)+"/"+String.valueOf(yh2)+"/"+String.valueOf(y1)+"/"+String.valueOf(y2a)+"/"+String.valueOf(y2)+"";
				
				break; 
			}
			case 11://hochkant
			{
				detected=(yh1<sensiblity) | (yh2<sensiblity);
				
				tmps2=String.valueOf(yh1)+"/"+String.valueOf(yh2)+"/"+String.valueOf(y1)+"/-/-"+"";
				
				break;
			}
			case 12://rechts rand
			{
				detected=(y1<sensiblity);
				detected=(y2<sensiblity)|detected;
				detected=(y2a<sensiblity)|detected;
				
				tmps2="-/-/"+String.valueOf(y1)+"/"+String.valueOf(y2a)+"/"+String.valueOf(y2)+"";
				
				break;
			}
			default:
			{
				detected=(y1<sensiblity);
				tmps2=String.valueOf(y1);
				tmps2="-/-/"+tmps2+"/-/-";
				detected=(y1<sensiblity)?true:false;	

				break;
			}
			}

			// With threshold 40, frame values 200, 30, 25, 200, 35 give a lap on the second and
			// fifth frames only: firstfound is cleared after the first dark frame and restored by
			// the next bright one.
			foundAll=(detected&firstfound&running);
			
			if (foundAll)
	   		{
			
				// The finish device tells the start device over UDP that a walk-through happened.
				if(sendPingToStart){
					new ClientOperation().execute("");
				}
				
				toast.setText("Walkthrough detected.");
				toast.show();
				// Without intermediate stops, the first detection ends the local stopwatch; with
				// them, each later detection adds another lap.
				if (stopLocal){
					running=false;
					
					// performClick runs b_server's pause branch, since after its first click that
					// button holds the toggle listener.
					if (LSstop) //locale sperre !
						b_server.performClick();
				
					setStartButton();
				}
	            makeSound();
	            
		        // The photo is written synchronously in MyPhotoAsyncTask's constructor; http_oft
		        // counts down by one per post and is shown in the toast.
		        if(pro_version)
		        {
		        	if(cb_photo.isChecked()){
		        		toast.setText("Make Photo...");
		        		toast.show(); 
		        		new MyPhotoAsyncTask(data0).execute();
		        	}
			        if(cb_http.isChecked())
			        {
						toast.setText("Http send. (tries open: "+String.valueOf(http_oft)+")");
						toast.show();
					 	System.out.println("http running ...");
					 	new MyAsyncTask_HTTP().execute(httplink);
					 	http_oft--;
			        }
		        }
                
                // The next lap can only come after a bright frame has set firstfound again.
                firstfound=false;
	        }
	        
	        if(!detected)
		        firstfound=true;
	        
			//counter fps
        	cal= Calendar.getInstance();
        	// anzahlphotos counts frames that share the same wall-clock second. On a new second
        	// the count is averaged with the old estimate in integer arithmetic: an estimate of 20
        	// and a count of 29 give 24.
        	tmpsec=cal.get(Calendar.SECOND);
        	if(tmpint==tmpsec)
        	{
        		anzahlphotos++;
        	}
        	else
        	{
        		// The frame that starts a new second resets the count to 0 without counting
        		// itself, so a second of 30 frames yields 29.
        		druchschnitt=(druchschnitt+anzahlphotos)/2;
        		anzahlphotos=0;
        	}
        	tmpint=tmpsec;
        				
        	tv_caminfo.setText("Brightness: "+ tmps2+" | Detection Interval: 0 to "+String.valueOf(sensiblity));
        		
        	tv_info.setText("Info:\n" + String.valueOf(frame.length) + "/H:"+ String.valueOf(csize.height) + "/W:" + String.valueOf(csize.width) + "/sel.cam:"+ String.valueOf(selectedcam) + "(#" +String.valueOf(numbercams)+")"+"/cformat:"+ String.valueOf(cformat)+ "/framerate: ~"+String.valueOf(druchschnitt)+ "/sens:"+ String.valueOf(sensiblity)+"/run?:"+ String.valueOf(running)+"/cam0:"+ String.valueOf(cam0)+"/wifi:"+ String.valueOf(wifi)+"/det.,f.found,f.All:"+ String.valueOf(detected)+","+ String.valueOf(firstfound)+","+ String.valueOf(foundAll)+"/sPtS:"+ String.valueOf(sendPingToStart)+"/LSstop:"+ String.valueOf(LSstop)+"\n\n\n___");
		}
        // Returning the buffer is what lets the next frame be delivered.
        camera.addCallbackBuffer(mCallbackBuffer);
    }	
	
	/**
	 * Resets the countdown button. When the finish pings the start, it also ends ServerOperation:
	 * loop=false stops further waits, and closing the socket breaks a blocking receive. Any
	 * exception, such as from a socket that was never opened, is ignored.
	 */
	private void setStartButton() {

		if (sendPingToStart) //careful serveroperation could be open !
		{
			try{
				loop=false;
				serverOperation.cancel(true);
			    socket.close();
			}catch(Exception e){
			}
		}
		
		b_client.setBackgroundResource(R.drawable.btn_default_normal_holo_light);
		b_client.setText("Run Countdown");	
	}

	/**
	 * 1 plays the trumpet, 2 the speech clip, and any other value, 0 included, stays silent.
	 */
	private void makeSound() {
	    if (et_sound_value==1)
	    	mp_Trumpet.start();
	    else if(et_sound_value==2)
			mp_Speech.start();
	}

	/**
	 * Sends one "x" to the address in et_ipserver on port 4444, and an "E" after it when
	 * intermediate stops are enabled; the socket is closed in finally whether or not sending
	 * failed.
	 */
	private void makePing() {
		
		if(cb_udp.isChecked())
        {
			
			toast.setText("UDP pinging...");
			toast.show();
			System.out.println("Client sends...UDP...");
				try{
					
			        host=InetAddress.getByName(et_ipserver.getText().toString());
				socketPing= new DatagramSocket();
		        packetPing = new DatagramPacket(dataX,dataX.length,host,port);
		        socketPing.send(packetPing);
		        
		        if(cb_zwischenstops_value){
		        	packetPing =new DatagramPacket(dataE,dataE.length,host,port);
	                socketPing.send(packetPing);
                }
				toast.setText("socketPing closed.");
				toast.show();
				
				}catch(Exception e)
			        {
			              System.out.println(e);
			              tmps=e.toString();
			    	}finally  {
			              if (socketPing!=null){
			            	  socketPing.close();
			            	  tmps+=", socketPing closed.";
			              }
			         }
		        
					
					toast.setText("b_ping: UDP finished");
					toast.show();
        }
	}

	/**
	 * The preview display is attached in the start-preview handler, so no surface event is handled
	 * here.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,int height) {
		
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflat = getMenuInflater();
		inflat.inflate(R.menu.list_menu, menu);
		
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Every branch returns false.
	 */
	@Override     
    public boolean onOptionsItemSelected(MenuItem item) {     
     	switch (item.getItemId()) {
     	    case R.id.settings:
     	    	// remember the current values in the hints so that dismiss can restore them
     	    	cb_random.setHint(String.valueOf(cb_random.isChecked()));
     	    	et_randommin.setHint(et_randommin.getText().toString());
     	    	et_randommax.setHint(et_randommax.getText().toString());
     	    	et_sens.setHint(et_sens.getText().toString());
     	    	cb_http.setHint(String.valueOf(cb_http.isChecked()));
     	    	et_url.setHint(et_url.getText().toString());
     	    	et_http_oft.setHint(et_http_oft.getText().toString());
     	    	cb_horizontal.setHint(String.valueOf(cb_horizontal.isChecked()));
     	    	cb_vertical.setHint(String.valueOf(cb_vertical.isChecked()));
     	    	et_cam0.setHint(et_cam0.getText().toString());
     	    	cb_zwischenstops.setHint(String.valueOf(cb_zwischenstops.isChecked()));
     	    	et_sound.setHint(et_sound.getText().toString());
     	    	cb_photo.setHint(String.valueOf(cb_photo.isChecked()));
     	    	cb_udp.setHint(String.valueOf(cb_udp.isChecked()));
     	    	cb_countdown.setHint(String.valueOf(cb_countdown.isChecked()));
     	    	cb_lichtschranke.setHint(String.valueOf(cb_lichtschranke.isChecked()));
     	    	
     	    	cb_f_ls.setHint(String.valueOf(cb_f_ls.isChecked()));
     	    	cb_f_s.setHint(String.valueOf(cb_f_s.isChecked()));
     	    	cb_counter.setHint(String.valueOf(cb_counter.isChecked()));
     	    	
     	    	dialog.show();
     	    	break;
     	    // Writes the visible times text to Lichtschranke.txt. createNewFile leaves an existing
     	    // file in place, and FileOutputStream then truncates it before writing.
     	    case R.id.export:
					file= new File(pathFolder+"/Lichtschranke.txt");
					try{
						file.createNewFile();
						if(file.exists()){
							fo= new FileOutputStream(file);
							tmps2=tv_times.getText().toString();
							fo.write(tmps2.getBytes());
							fo.close();
						}
						toast.setText("Data exported. \n\nLocation: "+ file.getPath());
						toast.show();
					}catch(IOException e){
						e.printStackTrace();
						toast.setText("Error exporting data.");
						toast.show();
					}
         		break;
     	    // Settings are saved first; System.exit then ends the whole process after finish.
     	    case R.id.exit:

     	    	saveSettings();

				this.finish();
				System.exit(0);
				break;
			default:
				break;
         }     
     	return false; 
    }  
	
	/**
	 * Writes 21 lines in a fixed order: "v" plus the version, then the dialog values, the
	 * countdown, the IP and the finish and counter boxes. readSettings reads them back in the same
	 * order, so the two must change together; cb_udp is not among them.
	 */
	private void saveSettings() {
		//save settings
		file= new File(pathFolder+"/"+settings);
		try{
			file.createNewFile();

			tmps="v" + version +"\n";
			tmps+=cb_random.isChecked()+"\n";
			tmps+=et_randommin.getText().toString()+"\n";
			tmps+=et_randommax.getText().toString()+"\n";
			tmps+=et_sens.getText().toString() +"\n";
			tmps+=cb_http.isChecked()+"\n";
			tmps+=et_url.getText().toString()+"\n";
			tmps+=et_http_oft.getText().toString() +"\n";
			tmps+=cb_horizontal.isChecked() +"\n";
			tmps+=cb_vertical.isChecked() +"\n";
			tmps+=et_cam0.getText().toString() +"\n";
			tmps+=cb_zwischenstops.isChecked() +"\n";
			tmps+=et_sound.getText().toString() +"\n";
			tmps+=cb_photo.isChecked() +"\n";
			tmps+=cb_countdown.isChecked() +"\n";
			tmps+=cb_lichtschranke.isChecked() +"\n";
			tmps+=et_5.getText().toString() +"\n";
			tmps+=et_ipserver.getText().toString()+"\n";
			tmps+=cb_f_ls.isChecked()+ "\n";
			tmps+=cb_f_s.isChecked()+ "\n";
			tmps+=cb_counter.isChecked()+ "\n";
			
			fo= new FileOutputStream(file);
			fo.write(tmps.getBytes());
			fo.close();
		}catch(IOException e){
			e.printStackTrace();
		}
	}
	
		/**
		 * Fills the dialog and main fields from settings.txt line by line, then applies them
		 * through ok_saveSettings. A missing trailing line reads as null, which unchecks a box or
		 * empties a field; only the countdown and IP keep their current text when their line is
		 * null or empty.
		 */
		private void readSettings() {
			tmps= pathFolder+"/"+settings;
			file=new File (tmps);
			if (file.exists()){
				try {
			br=new BufferedReader(new FileReader(tmps));
			// indexOf matches any line that contains the version: for version 2.0, "v2.0" matches
			// and "v1.9" deletes the file.
			tmps=br.readLine();
			// settings of another version are discarded
			if(tmps.indexOf(version)==-1){
				br.close();
				file.delete();

				toast.setText("Setting file not found.");
				toast.show();
		  	}else{
		  		tmps=br.readLine();
		  		cb_random.setChecked(Boolean.valueOf(tmps));
		  		tmps=br.readLine();
		  		et_randommin.setText(tmps);
		  		tmps=br.readLine();
			  	et_randommax.setText(tmps);
			  	tmps=br.readLine();
				et_sens.setText(tmps);
				tmps=br.readLine();
				cb_http.setChecked(Boolean.valueOf(tmps));
		  		tmps=br.readLine();
				et_url.setText(tmps);
				tmps=br.readLine();
				et_http_oft.setText(tmps);
				tmps=br.readLine();
				cb_horizontal.setChecked(Boolean.valueOf(tmps));
				tmps=br.readLine();
				cb_vertical.setChecked(Boolean.valueOf(tmps));
				tmps=br.readLine();
				et_cam0.setText(tmps);
				tmps=br.readLine();
				cb_zwischenstops.setChecked(Boolean.valueOf(tmps));
				tmps=br.readLine();
				et_sound.setText(tmps);
				tmps=br.readLine();
				cb_photo.setChecked(Boolean.valueOf(tmps));
				tmps=br.readLine();
				cb_countdown.setChecked(Boolean.valueOf(tmps));
				tmps=br.readLine();
				cb_lichtschranke.setChecked(Boolean.valueOf(tmps));
				
				tmps=br.readLine();
				if (tmps!=null)
					if(tmps.length()>0)
						et_5.setText(tmps);
				tmps=br.readLine();
				if (tmps!=null)
					if(tmps.length()>0)
						et_ipserver.setText(tmps);

				tmps=br.readLine();
				cb_f_ls.setChecked(Boolean.valueOf(tmps));
				tmps=br.readLine();
				cb_f_s.setChecked(Boolean.valueOf(tmps));
				tmps=br.readLine();
				cb_counter.setChecked(Boolean.valueOf(tmps));

				
				br.close();
				
				// Applying the values also sets the view visibility for the stored modes.
				ok_saveSettings();
			}
			
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				toast.setText("Code rS.0001: "+e.getMessage().toString() + "\n"+e.toString());
				toast.show();
			}catch (IOException e) {
				e.printStackTrace();
				toast.setText("Code rS.0002: "+e.getMessage().toString() + "\n"+e.toString());
				toast.show();
			}
		}
	}
	
		/**
		 * Waits at most 1000 ms. Java's isReachable may fall back to a TCP echo attempt when ICMP
		 * is not available. The result is also stored in network, and an exception leaves it
		 * false.
		 */
		private boolean isReachable(String ip) {
	
			network=false;
	     	
			try {	    				
	     		if  (InetAddress.getByName(ip).isReachable(1000)){
	     			network=true;
	     		}
	     		else{
	     			network=false;
	     		}
			}catch (UnknownHostException e)
			{
				e.printStackTrace();
				toast.setText("Error isReachable.UnknownHostException: "+e.toString());
				toast.show();
			}catch (IOException e)
			{
				e.printStackTrace();
				toast.setText("Error isReachable.IOException: "+e.toString());
				toast.show();
			}
	     	
			return network;
	  }
	
	/**
	 * Compresses the shared frame data0 to a JPEG at quality 100 on a new thread, when the preview
	 * format allows it. The file name comes from tmps with colons replaced, so "00:00:000" gives
	 * Image_00-00-000.jpg.
	 */
	public void  check_screenshot (){


		  new Thread(new Runnable() {
			public void run() {
				
				  toast.setText("Make photo...: " );
				  toast.show();
				  String path=pathFolder+"/Image_" + tmps.replace(":", "-")+".jpg";
				  toast.setText("Make photo...: "+path );
				  toast.show();
	
				if(format_supporded){
				toast.setText("Try making photo...:"+path);
				  toast.show();		
				yuv_image = new YuvImage(data0, format, w, h, null);
				rect = new Rect(0, 0, w, h);			            	
				output_stream = new ByteArrayOutputStream();
				yuv_image.compressToJpeg(rect, 100, output_stream);
				byt = output_stream.toByteArray();
					outStream = null;
					try {
						file=new File(path);
						outStream = new FileOutputStream(file);
						outStream.write(byt);
						outStream.close();
				        
				        toast.setText("Saved: "+path );
				        toast.show();
				        pics_made=pics_made+1;
				       
					} catch (FileNotFoundException e) {
						toast.setText("FileNotFoundException: "+path +"; "+ e.toString());
						toast.show();
							e.printStackTrace();
					} catch (IOException e) {
						toast.setText("IOException: "+e.toString() );
						toast.show();
						e.printStackTrace();
					}
				}else{
					toast.setText("Photo Format not supported."); 
			        toast.show();
			    }
			}
		  }).start();
		  }


	/**
	 * Shown after the stopwatch ends without pro_version; it cannot be cancelled with back, only
	 * closed with OK.
	 */
	private void showAlertDemo(){	  
		  tv_run.setText("(DEMO)");
	
		  AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		  alertDialogBuilder.setTitle("DEMO Version");
		  alertDialogBuilder.setMessage("DEMO Version. Try Pro Version.")
					.setCancelable(false)
					.setPositiveButton("OK",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
								dialog.cancel();
								
								}});
						
			// create alert dialog
			AlertDialog alertDialog = alertDialogBuilder.create();	
			// show it
			alertDialog.show();
	}
	
	/**
	 * A modal notice that also cannot be cancelled with back.
	 */
	private void showAlertWifi(){	  
		
		  AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		  alertDialogBuilder.setTitle("Wifi Info");
		  alertDialogBuilder.setMessage("You selected wifi IP is not reachable. Please verify you wifi connection and entered IP! \n\nDie wifi IP ist nicht erreichbar. Prüfen Sie die wifi Verbindung und eingegebene IP!")
					.setCancelable(false)
					.setPositiveButton("OK",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
								dialog.cancel();
								}});
			// create alert dialog
			AlertDialog alertDialog = alertDialogBuilder.create();	
			// show it
			alertDialog.show();
	    	
	}

	private class ClientOperation_tmp extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}
	}

	/**
	 * Posts one form field, myHttpData, to httplink on a background thread and toasts the outcome.
	 * The caller passes httplink itself as the parameter, so the URL is both the target and the
	 * field value.
	 */
	private class MyAsyncTask_HTTP extends AsyncTask<String, Integer, Double>{//variant url from textfield
		private String msg = "Url command sent.";
		@Override
		protected Double doInBackground(String... params) {
			System.out.println("http running 2...");
            postData(params[0]);
			return null;
		}
		
		@Override
		protected void onPostExecute(Double result){
			
	  		Toast.makeText(getApplicationContext(), msg,
			Toast.LENGTH_LONG).show();
		}
		
		
		@Override
		protected void onProgressUpdate(Integer... progress){
		}
		
		
        public void postData(String valueIWantToSend) {
                HttpClient httpclient = new DefaultHttpClient();
                // The target is the httplink field, not the parameter.
                HttpPost httppost = new HttpPost(httplink);
                try {
                    // Add your data
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                    nameValuePairs.add(new BasicNameValuePair("myHttpData", valueIWantToSend));
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                    // Execute HTTP Post Request
                    httpclient.execute(httppost);
                    
                } catch (ClientProtocolException e) {
                	msg = "ClientProtocolException: "+e.toString();
		    	 
                } catch (IOException e) {
                	msg = "IOException: "+e.toString();
                }
        }
    
		}
	
	  	    /**
	  	     * Saves the latest preview frame as a JPEG. The constructor argument is not stored;
	  	     * savePhoto reads the shared data0 field, which makePreviewFrame set to the same
	  	     * frame.
	  	     */
	  	    private class MyPhotoAsyncTask extends AsyncTask<byte[], Integer, Double> {

	  	    	// the photo is saved directly while constructing
	  	    	public MyPhotoAsyncTask(byte[] data){
	  	    		
	  	    		savePhoto();
	  	    	}
	  	    	
	  	    	@Override
	  	    	protected Double doInBackground(byte[]... params) {

	  				return null;
	  			}

	  	    	/**
	  	    	 * A call to execute() with no arguments resolves to this empty overload, not
	  	    	 * AsyncTask.execute(Params...), so doInBackground never runs and all the work
	  	    	 * happens in the constructor.
	  	    	 */
	  	    	public void execute() {
	  	    	}
	  	    	
	  	    	@Override
	  	    	protected void onPostExecute(Double result){
	  			} 
	  	    	
	  			@Override
	  			protected void onProgressUpdate(Integer... progress){
	  			}
	  	    
	  		    public void savePhoto() {
					// cal is the Calendar stored by the fps counter of an earlier frame; its epoch
					// milliseconds contain no colons, so the replace leaves the name unchanged.
					tmps=String.valueOf(cal.getTimeInMillis());
					path=pathFolder+"/Lichtschranke_" + tmps.replace(":", "-")+".jpg";

			    	 Toast.makeText(getApplicationContext(),"Start making photo...: "+path,Toast.LENGTH_LONG).show();
		    	 
					if(format_supporded){
					Toast.makeText(getApplicationContext(),"Try making photo...:"+path,Toast.LENGTH_LONG).show();
			    	 					
					yuv_image = new YuvImage(data0, format, w, h, null);
					rect = new Rect(0, 0, w, h);			            	
					output_stream = new ByteArrayOutputStream();
					yuv_image.compressToJpeg(rect, 100, output_stream);
					byt = output_stream.toByteArray();
					outStream = null;
						try {
							file=new File(path);
							outStream = new FileOutputStream(file);
							outStream.write(byt);
							outStream.close();
					        
					        Toast.makeText(getApplicationContext(),"Saved: "+path,Toast.LENGTH_LONG).show();

					        pics_made=pics_made+1;
					       
						} catch (FileNotFoundException e) {
								Toast.makeText(getApplicationContext(),"FileNotFoundException: "+path +"; "+ e.toString(),Toast.LENGTH_LONG).show();
								e.printStackTrace();
						} catch (IOException e) {
							Toast.makeText(getApplicationContext(),"IOException: "+e.toString(),Toast.LENGTH_LONG).show();
							toast.show();
							e.printStackTrace();
						}
					}else{
						Toast.makeText(getApplicationContext(),"Photo Format not supported.",Toast.LENGTH_LONG).show();
				    }
	  			}    
	  	    }
	  	
	/**
	 * Rebuilds the lap list from the parallel lists. Each line shows the lap number, the time and
	 * the gap to the previous lap, or "-" for the first; a Min/Max line naming the fastest and
	 * slowest lap goes on top. showTimes is only called right after a lap is added, so the lists
	 * are not empty.
	 */
	private void showTimes(){
		tv_times.setText("");
		tmax=0;
		tmin=0;
		tmps2="-";
		dist=0D;
		tmpint=timesString.size();
		
		for(int i=0;i<tmpint;i++)
		{
			// tmin and tmax hold indexes, both starting at lap 0.
			if (i>0){					
					if (timesDouble.get(i)<timesDouble.get(tmin))
						tmin = i;
					if (timesDouble.get(i)>timesDouble.get(tmax))
						tmax = i;
					
					// The times are minutes.ssmmm numbers: the difference is taken in
					// milliseconds and turned back into minutes.ssmmm.
					long distMs = toMillis(timesDouble.get(i))-toMillis(timesDouble.get(i - 1));
					// Laps 0.05123 and 1.02456 give 5123 and 62456 ms, a gap of 57333 ms, so dist
					// is 0 + 57333/100000 = 0.57333.
					dist = distMs/60000+(distMs%60000)/100000D;
					tmps2 = formater5.format(dist).toString().replace(",", ":");
					// The last three digits are split off as milliseconds: in a decimal-comma
					// locale 0.57333 formats as "00,57333" and becomes "00:57:333".
					tmps2=tmps2.substring(0, tmps2.length()-3)+":"+ tmps2.substring(tmps2.length()-3, tmps2.length());
			}
			tmps2=tv_times.getText()+String.valueOf(i+1)+": "+timesString.get(i).toString()+" ("+tmps2+")";
			tv_times.setText(tmps2+"\n");
		}
		
		tv_times.setText("Min: "+timesString.get(tmin).toString() + " - Max: " + timesString.get(tmax).toString()+"\n"+ tv_times.getText());
		tv_counter.setText(String.valueOf(tmpint));
	}
	
	/** A minutes.ssmmm time, as calcDiff builds it, in milliseconds: 1.23456 gives 83456. */
	private static long toMillis(double time){
		return Math.round(Math.floor(time)*60000+time%1*100000);
	}
	
	private boolean getWifiStatus(){
		
		tmpb=false;
		if(et_ipserver.getText().toString().trim().compareTo("127.0.0.1")!=0 && et_ipserver.getText().toString().trim().compareTo("")!=0  ){
			wifi=true;
			tmps="Wifi: yes";
			try{
				host=InetAddress.getByName(et_ipserver.getText().toString());
			
			} catch (java.net.UnknownHostException e) {

	            e.printStackTrace();
	     		tmps+=", E.Stack: "+ e.toString();
	         } catch (Exception e){
	 	            e.printStackTrace();
	 	     		tmps+=", E.Stack: "+ e.toString();
	 	      }
		}else{
			wifi=false;
			tmps="Wifi: no";
		}
		
		// The finish pings the start only with wifi and cb_f_s; the start listens for the finish
		// signal only with wifi and cb_f_ls.
		sendPingToStart=(wifi==true&&cb_f_s.isChecked());
		
		contdownAtFinishLine=(wifi==true)?(cb_f_ls.isChecked())?true:false:false;
		
		stopLocal=(cb_zwischenstops_value)?false:true;
		LSstop=(wifi==true)?true:(cb_f_ls.isChecked())?false:true;
		
		        toast.setText("Check Wifi Status: \n- "+tmps +"\n- IP: "+ et_ipserver.getText().toString().trim());
		        toast.show();
					
		return tmpb;
	  }
	
	private double myRandom(double low,double high){
		tmpd=Math.random() * (high - low) + low;
		tmps=formater.format(tmpd).toString().replace(",", ".");
		tmpd=Double.parseDouble(tmps);
		
		return tmpd;
	}
	
	/**
	 * Light-barrier mode hides the countdown and stopwatch views, and cb_countdown hides the camera
	 * views. Taken together, imageView1 is visible only when neither mode is checked. tmpint is
	 * shared with the fps counter and showTimes, so this call overwrites it.
	 */
	private void cb_lichtschranke(){
		tmpint=View.VISIBLE;
		if(cb_lichtschranke.isChecked())
			tmpint=View.GONE;

    	b_client.setVisibility(tmpint);
    	tv_rmax0.setVisibility(tmpint);
    	et_5.setVisibility(tmpint);
    	tv_rmax01.setVisibility(tmpint);
    	tv_run.setVisibility(tmpint);
    	tv_times.setVisibility(tmpint);
    	
    	if (cb_lichtschranke.isChecked()==false && cb_countdown.isChecked()==false)
    		imageView1.setVisibility(View.VISIBLE);
    	else
    		imageView1.setVisibility(tmpint);
		
			
	}
	
	/**
	 * Countdown mode hides the light-barrier button, the camera surface and the IP entry; like
	 * cb_lichtschranke it overwrites tmpint.
	 */
	private void cb_countdown(){
		
		tmpint=View.VISIBLE;
		if(cb_countdown.isChecked())
			tmpint=View.GONE;
		
		b_server.setVisibility(tmpint);
    	textView5.setVisibility(tmpint);
    	surfaceView.setVisibility(tmpint);  
    	tv_serverip.setVisibility(tmpint);
    	et_ipserver.setVisibility(tmpint);

    	if (cb_lichtschranke.isChecked()==false && cb_countdown.isChecked()==false)
    		imageView1.setVisibility(View.VISIBLE);
    	else
    		imageView1.setVisibility(tmpint);
		
	}

	/**
	 * Runs when the countdown ends. onTick has overwritten et_5, so the start value is put back
	 * and the laps are cleared. With countdownAtFinishLine the other device is pinged to start;
	 * otherwise the local stopwatch starts with the start sound.
	 */
	private void makeOnFinish() {
		et_5.setText(String.valueOf(countdown_start));
		b_client.setBackgroundResource(R.drawable.btn_default_normal_holo_light);
		timesString.clear();
		timesDouble.clear();
		tv_times.setText("Times...");
		if (countdownAtFinishLine==true){
			try {
				new ClientOperation().execute("");
				
			} catch (Exception e) {
				tmps="Error ClientOperation. "+e.toString();
			}
			toast.setText("Ping to LS send.");
			toast.show();
		}else{
			running=true;
			before = System.currentTimeMillis(); 
			mp_start.start();
			tmpi2=0;
			runStopUhr();
			b_client.setText("Stop !");
		}
	}


	/**
	 * Starts a thread that calls calcDiff about every millisecond while running is true and takes
	 * timestart on entry. When running turns false the loop ends, and without pro_version the demo
	 * notice is shown on the UI thread.
	 */
	private void runStopUhr(){
		
		new Thread(new Runnable() {
			public void run() {
				timestart= System.currentTimeMillis();
				
				 while(running){
					try {
						Thread.sleep(1);
						calcDiff();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				 }	
				
				 
				 runOnUiThread(new Runnable() {
						public void run() {
								if (pro_version==false){
									showAlertDemo();
									tv_run.setText("12:54:432 (DEMO)");
								}
						}});
				
			}
	}).start();
	}
	
	/**
	 * countdown and countdown_start are in seconds. tmpd is scratch shared by calcDiff on the
	 * stopwatch thread and myRandom.
	 */
	double countdown=0, countdown_start=0, tmpd=0;
	/**
	 * Entries at the same index in timesString and timesDouble describe the same lap, as display
	 * text and as a minutes.ssmmm number.
	 */
	ArrayList<String> timesString= new ArrayList<String>();
	ArrayList<Double> timesDouble= new ArrayList<Double>();
	/**
	 * Despite the name, sec is in milliseconds. Ticks come every 10 ms, and both callbacks run on
	 * the main thread, which created the timer.
	 */
	private void startCountdown(int sec){
		new CountDownTimer(sec, 10) {

			@Override
			public void onTick(long millisUntilFinished) {
				countdown=(double) millisUntilFinished/1000;
				et_5.setText(formater.format(countdown).toString().replace(",", "."));
			}

			@Override
			public void onFinish() {
				makeOnFinish();
				runningCd=false;
			}
		}.start();
	}
	
	/**
	 * Splits the time since timestart into minutes, seconds and milliseconds. The minutes wrap
	 * every hour because of the % 60.
	 */
	private void calcDiff(){
		timestop=System.currentTimeMillis();
 	  	long diff = timestop - timestart; 

 	  	// For 83456 ms: msec 456, seconds 23, minutes 1, so tmpd becomes 1.23456 and the display
 	  	// "01:23:456".
 	  	long diffmsec = diff % 1000;
 	  	long diffSeconds = diff / 1000 % 60;
 	  	long diffMinutes= diff / (60 * 1000) % 60;
 	  	
	  	tmps_nurCalcDiff1=String.valueOf(diffMinutes)+"."+formater2.format(diffSeconds).toString()+""+formater3.format(diffmsec).toString();
		tmpd=Double.parseDouble(tmps_nurCalcDiff1);
		
	  	tmps_nurCalcDiff2=formater2.format(diffMinutes).toString()+":"+formater2.format(diffSeconds).toString()+":"+formater3.format(diffmsec).toString();
	  	tmps_nurCalcDiff3=String.valueOf(diffmsec)+"|"+String.valueOf(diffSeconds)+"|"+String.valueOf(diffMinutes)+"|"+String.valueOf(timestart)+"|"+String.valueOf(timestop);
	  	tmps=tmps_nurCalcDiff2+"|"+String.valueOf(timestart)+"|"+String.valueOf(timestop)+"\n";
			
	  	// The runnable reads tmpd and tmps_nurCalcDiff2 when it runs, so a lap gets the values the
	  	// stopwatch thread wrote last; clearing foundAll makes each detection count once.
	  	runOnUiThread(new Runnable() {
			public void run() {
						tv_run.setText(tmps_nurCalcDiff2);
						if (foundAll){
							foundAll=false;
							if(pro_version){
								timesDouble.add(tmpd);
								timesString.add(tmps_nurCalcDiff2);
							}else{
								timesDouble.add(0D);
								timesString.add("1. 12:54:432 (DEMO)");
							}
							showTimes();
						}
			}});
	}
	
	/**
	 * Sends one "x" packet to host on port 4444 and toasts the outcome. host is the address
	 * getWifiStatus resolved last.
	 */
	private class ClientOperation extends AsyncTask<String, Void, String> {

		private Toast toast;

		private String msg = "";
		@Override
		protected String doInBackground(String... params) {
			try{
						socketPing= new DatagramSocket();
						//udp
						packetPing = new DatagramPacket(dataX,dataX.length,host,port);
	                    socketPing.send(packetPing);
	                    msg = "Ping send.";
			}catch(Exception e)
			        {
			              System.out.println(e);
			              tmps=e.toString();
			              msg = tmps;
			    	}finally  {
			              if (socketPing!=null)
			            	  socketPing.close();
			         }


			publishProgress();
			
			return null;
		}
		@Override
		protected void onPostExecute(String result) {
		}


		@Override
		protected void onPreExecute() {
				// This toast shadows the activity's shared one; it is created before the send and
				// updated in onProgressUpdate.
				toast= Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT);
		    	toast.setGravity(Gravity.TOP  | Gravity.CENTER_HORIZONTAL, 0, 0);
			}

			@Override
			protected void onProgressUpdate(Void... values) {
				toast.setText(msg);
				toast.show();
			}


	
	}//ClientOperation

	/**
	 * Binds port 4444 and waits for packets from the other device; each packet sets foundAll, so
	 * the next calcDiff records a lap. With stopLocal the first packet also stops the stopwatch,
	 * ends the loop and pauses the light barrier; without it packets keep adding laps until
	 * setStartButton closes the socket. Either way setStartButton then runs on the UI thread.
	 */
	private class ServerOperation extends AsyncTask<String, Void, String> {
		private Toast toast;

		private String msg = "";
		@Override
		protected String doInBackground(String... params) {
			// Server operation
			System.out.println("Server get started...");

			before=0;
			
			loop=true;
	
			try{
				
				msg= "UDP...";
				publishProgress();
				
				System.out.println("Accepting UDP...");
				

	            // If the port is already bound, the constructor throws and the catch below handles
	            // it.
	            socket=new DatagramSocket(port);
	            while(loop){
	            	
	            	msg="Waiting for UDP walkthrough...";
                    publishProgress();
                    
	            	packet = new DatagramPacket(dataReceive,dataReceive.length);
	            	socket.receive(packet);
	            	
                    // The lap is only recorded while running is true, since only then is calcDiff
                    // being called.
                    foundAll=true;
			          System.out.println(packet.getAddress()+" "+packet.getPort());
			        	  if(stopLocal){
			        		running=false;
				        		    	
				        		    		loop=false;

				        		    		runOnUiThread(new Runnable() {
				        		    			public void run() {
				        		    				if (previewing)
				        		    					b_server.performClick();
				        		    			}});
					  			}
			          }
	            
	            msg = "UDP finished";

				publishProgress();
	      		}catch(IOException e)
	      		{
	      			// Closing the socket from setStartButton lands here as a SocketException.
	      			e.printStackTrace();
	      			msg= e.getMessage().toString();
	      			publishProgress();
	      		
	      		}
				
				runOnUiThread(new Runnable() {
					public void run() {
						setStartButton();
					}});
				
				return null;
			}
			
			@Override
			protected void onPostExecute(String result) {
			}


		@Override
		protected void onPreExecute() {
			toast= Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.TOP  | Gravity.CENTER_HORIZONTAL, 0, 0);
		}
			
		@Override
		protected void onProgressUpdate(Void... values) {

			toast.setText(msg);
			toast.show();
		}

	}
	
	/**
	 * Waits for one start packet from the other device on port 4444, then sets running and starts
	 * the stopwatch thread, so the stopwatch begins on the signal instead of after a local
	 * countdown. Closing socketLS from the pause branch of b_server breaks the wait.
	 */
	private class ServerOperationLS extends AsyncTask<String, Void, String> {
		private Toast toast;

		private String msg = "";
		@Override
		protected String doInBackground(String... params) {
			// Server operation: waits for the start signal
			System.out.println("Server get started...");

			try{

				socketLS=new DatagramSocket(port);
				
				packet = new DatagramPacket(dataReceive,dataReceive.length);
	        	socketLS.receive(packet);
			    
				
				// runStopUhr starts its own thread, so calling it from this background thread is
				// fine.
				running=true;
				runStopUhr();
				runOnUiThread(new Runnable() {
        		    @Override
        		    public void run() {
        		    		b_client.setText("Stop !");
        		
        		  }
        		    });

	            msg = "Signal received.";

				publishProgress();
	            
	      		}catch(IOException e)
	      		{
	      			e.printStackTrace();
	      			msg= e.getMessage().toString();
	      			publishProgress();
	      		
	      		}
				// serverOperationLS refers to this task; cancelling it means onCancelled runs
				// instead of onPostExecute.
				serverOperationLS.cancel(true);
				if (socketLS!=null)
					socketLS.close();
				
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
			}


		@Override
		protected void onPreExecute() {
			
			toast= Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.TOP  | Gravity.CENTER_HORIZONTAL, 0, 0);
		}
			
		@Override
		protected void onProgressUpdate(Void... values) {

			toast.setText(msg);
			toast.show();
		}

	}
	
	

}

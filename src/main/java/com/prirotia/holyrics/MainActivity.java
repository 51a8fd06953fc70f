/*
 * Runs the main screen, which has a file button, a folder button and a server-IP label. The file
 * button opens the system content chooser and sends the picked URI through
 * MediaPlayerWSUtils.sendBytes. The folder button first shows a do-not-ask-again message, then
 * opens the same chooser, and the picked file's parent directory is sent instead. Both chooser
 * results arrive in onActivityResult, told apart by request code. Tapping the IP label opens a
 * dialog to change the server IP and refreshes the label afterwards, and pressing back asks for
 * confirmation before closing.
 */
package com.prirotia.holyrics;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.prirotia.holyrics.util.FileUtils;
import com.prirotia.holyrics.util.PopUpFactory;
import com.prirotia.holyrics.util.UDPClient;
import com.prirotia.holyrics.util.UtilsUI;
import com.prirotia.holyrics.webservice.MediaPlayerWSUtils;

import java.io.File;

public class MainActivity extends Activity implements View.OnClickListener {

	static {
		// Runs once when the class loads and permits everything in the thread policy, so
		// StrictMode flags no network or disk calls made on the main thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);
	}

	/**
	 * The two request codes only tell the file and folder chooser results apart in
	 * onActivityResult.
	 */
	private static final int REQUEST_FILE_CHOOSER = 1353;
	private static final int REQUEST_FOLDER_CHOOSER = 1355;

	private TextView textViewServerIP;
	private Button buttonFile;
	private Button buttonFolder;

	private static String ID;

	/**
	 * Reads ANDROID_ID on the first call and caches it for the process under a class-level lock,
	 * so later calls ignore their context.
	 */
	public static String getID(Context context) {
		synchronized (MainActivity.class) {
			if (ID == null) {
				ID = Settings.Secure.getString(context.getContentResolver(),
						Settings.Secure.ANDROID_ID);
			}
		}
		return ID;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {                
		super.onCreate(null);
		setVisible(false);
		setContentView(R.layout.activity_main);
		// Keeps the screen on while this activity's window is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		init();
	}

	private void init() {
		buttonFile = findViewById(R.id.buttonFile);
		buttonFolder = findViewById(R.id.buttonFolder);
		textViewServerIP = findViewById(R.id.textViewServerIP);
		buttonFile.setOnClickListener(this);
		buttonFolder.setOnClickListener(this);
		textViewServerIP.setOnClickListener(this);
		// Adds 7 pixels of extra spacing between lines, with a multiplier of 1.
		textViewServerIP.setLineSpacing(7, 1);
		updateServerIP();
	}

	@Override
	public void onBackPressed() {
		askCloseApp();
	}

	private void askCloseApp() {
		PopUpFactory.confirmYesNo(this, R.string.msg_ask_close_the_app, new AskCloseAppListener(this));
	}
	
	private void sendFileToPC(){
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("*/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		try {
			startActivityForResult(Intent.createChooser(intent, getString(R.string.msg_select_a_file)), REQUEST_FILE_CHOOSER);
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(MainActivity.this, R.string.msg_error_file_manager_not_found, Toast.LENGTH_SHORT).show();
		}					
	}
	
	private void sendFolderToPC(){
		// The chooser is opened from the Runnable given to the message helper, and it matches
		// sendFileToPC's except for the request code.
		PopUpFactory.EnumMsgDoNotAskAgain.SEND_FILE_OR_FOLDER_TO_PC.show(this, new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("*/*");				
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				try {
					startActivityForResult(Intent.createChooser(intent, getString(R.string.msg_select_a_file)), REQUEST_FOLDER_CHOOSER);
				} catch (ActivityNotFoundException ex) {
					Toast.makeText(MainActivity.this, R.string.msg_error_file_manager_not_found, Toast.LENGTH_SHORT).show();
				}	
			}
		});		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case REQUEST_FILE_CHOOSER:
				if (resultCode == RESULT_OK) {
					Uri uri = data.getData();
					if (uri == null) { // Nenhum arquivo selecionado.
						Toast.makeText(MainActivity.this, R.string.msg_item_not_found, Toast.LENGTH_SHORT).show();
						return;
					}					
					MediaPlayerWSUtils.sendBytes(this, uri, null, true);
				}
				break;
			case REQUEST_FOLDER_CHOOSER:
				if (resultCode == RESULT_OK) {
					Uri uri = data.getData();
					if (uri == null) { // Nenhum arquivo selecionado.
						Toast.makeText(MainActivity.this, R.string.msg_item_not_found, Toast.LENGTH_SHORT).show();
						return;
					}		
					// The content URI is turned into a filesystem path, and a null path is
					// reported as item not found.
					String path = FileUtils.toFilePath(this, uri);
					if (path == null) {
						Toast.makeText(MainActivity.this, R.string.msg_item_not_found, Toast.LENGTH_SHORT).show();
						return;
					}					
					// The parent of the picked file is what gets sent, so picking
					// /sdcard/Music/a.mp3 sends /sdcard/Music, and getAbsoluteFile lets a relative
					// path still yield a parent.
					File folder = new File(path).getAbsoluteFile().getParentFile();
					if(folder == null){
						Toast.makeText(MainActivity.this, R.string.msg_item_not_found, Toast.LENGTH_SHORT).show();
						return;
					}
					MediaPlayerWSUtils.sendBytes(this, folder);					
				}
				break;
		}
	}
		
	private void updateServerIP(){
		// The label text is built from the "IP" caption and the server IP string meant for
		// display.
		textViewServerIP.setText(UtilsUI.formatLayoutSettingsHTML("IP", UDPClient.getServerIPToDisplay(this)));
	}

	@Override
	public void onClick(View view) {
		// One listener serves all three views and dispatches by comparing view identity.
		if (view == buttonFile) {
			sendFileToPC();
		} else if (view == buttonFolder) {
			sendFolderToPC();
		} else if (view == textViewServerIP) {
			PopUpFactory.changeServerIP(this, new Runnable() {
				@Override
				public void run() {
					updateServerIP();
				}
			});
		}
	}
}

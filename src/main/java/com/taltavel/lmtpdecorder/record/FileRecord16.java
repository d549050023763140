/*
 * Runs one recording session. prepareWaveFile creates a .wav file with a header and opens an MP3
 * encoder on a matching .mp3 path, and encodeMp3 feeds samples to that encoder. finished closes
 * the wav stream, rewrites its header and then deletes the wav file. stopMp3 has to be called
 * separately to close the encoder, because finished only logs.
 */
package com.taltavel.lmtpdecorder.record;

import android.util.Log;

import com.example.lame.lame.JNIMp3eNCODE;
import com.taltavel.lmtpdecorder.help.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 录音文件录制
 *
 */
public class FileRecord16 {
	public static final String mWaveFileSuffix = ".wav";
	private WaveFileHeader16 mWaveFileHeader = null;
	private File path = Utils.getRecordFilePath();
	private String mFileName = null;
	
	File mWaveFile = null;
	private FileOutputStream mWaveFileOutputStream = null;
	private int dataLength = 0;
	
	public FileRecord16() {
		// Default name taken from the current time in milliseconds; prepareWaveFile uses its own
		// name argument instead.
		mFileName = String.valueOf(System.currentTimeMillis());
	}

	public void prepareWaveFile(File file, String name){
		dataLength = 0;
		synchronized (this) {
			try {
				
				Log.e(LAMETAG, "prepareWaveFile()... ");
				// A second call while a file is open keeps the current file and stream, even
				// though dataLength was already reset to 0.
				if(mWaveFile == null){
					mWaveFile = new File(file, name + mWaveFileSuffix);
					mWaveFileOutputStream = new FileOutputStream(mWaveFile, true);
					mWaveFileHeader = new WaveFileHeader16();
					mWaveFileHeader.writeFileHeader(mWaveFile);
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				mWaveFile = null; // the next prepare tries to create it again
			}
			if (mWaveFile != null) {
				prepareMp3();// 准备调用lame库
			}
		}
	}
	
	public void finished(){
		synchronized (this) {

			if(mWaveFileOutputStream != null) {
				try {
					mWaveFileOutputStream.close();
					mWaveFileOutputStream = null;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(mWaveFileHeader != null){
				mWaveFileHeader.setDataSize(dataLength);
				mWaveFileHeader.writeFileHeader(mWaveFile);
				mWaveFileHeader = null;
			}
			// The wav file only fixes the name and folder of the MP3, so it is deleted once the
			// header is rewritten.
			if(mWaveFile != null && mWaveFile.exists()){
				mWaveFile.delete();  // 不需要 生成wav文件，所以就删除
				mWaveFile = null;
			}

			if(mLamp != null){
				Log.e(LAMETAG, "stopMp3()... ");
			}
		}
	}
	
	
//	 ---------------------->  mp3
	
	  public String LAMETAG = "LAME_MAIN";
	  public JNIMp3eNCODE mLamp = null;
	  public void prepareMp3(){
		  Log.e(LAMETAG, "prepareMp3()... ");
		  if (mLamp == null) {
				mLamp = new JNIMp3eNCODE();
			}
		  if(mWaveFile != null){
			  String wavPath = mWaveFile.toString();
			  // Cuts at the last dot, so dir/123.wav becomes dir/123.mp3.
			  wavPath = wavPath.substring(0, wavPath.lastIndexOf("."));
			  wavPath = wavPath + ".mp3";
			  
			  mLamp.initMp3( wavPath);
		  }
	  }
	  
	  public void stopMp3(){
		  synchronized (this) {
			  if (mLamp != null) {
				  Log.e(LAMETAG, "stopMp3()... ");
				  mLamp.closeMp3();
			  }
		  }
	  }

	public void encodeMp3(short[] buffer, int offsetInShorts, int sizeInShorts){
		// mLamp is null until prepareMp3 has run, and only buffer and sizeInShorts reach the
		// encoder.
		mLamp.encode(buffer,sizeInShorts);
	}
	
}

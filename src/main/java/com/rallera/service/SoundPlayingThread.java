package com.rallera.service;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.rallera.R;
import com.rallera.Utils;

import java.io.IOException;

/**
 * Thread used to play sounds in a separate thread
 * 
 *
 */
public class SoundPlayingThread extends Thread{
	//tells thread to stop
	public static int SOUND_PLAYING_THREAD_CONST_TOQUIT=-1;
	//tells that data is going to be send to this thread for audio to be played
	public static int SOUND_PLAYING_THREAD_CONST_TOPLAY=0;
	//singleton to be used
	private static SoundPlayingThread soundPlayingThread=null;
	//the message handler for each thread
	public Handler mHandler;
	//context required for reproducing sounds
	Context context=null;
	
	/**
	 * Private constructor
	 * @param context the context to playing sounds
	 */
	private SoundPlayingThread(Context context){
		this.context=context;
	}
	
	/**
	 * Instantiates a new instance of SoundPlayingThread, replacing any existing one
	 * @return the generated SoundPlayingThread
	 */
	public static SoundPlayingThread getNewSoundPlayingThread(Context context){
		// Replaces the shared reference only. A previously created thread keeps running until it
		// receives a quit message.
		soundPlayingThread=null;
		soundPlayingThread=new SoundPlayingThread(context);
		return soundPlayingThread;
	}
	
	/**
	 * Get instance of SoundPlayingThread
	 * @return SoundPlayingThread instance
	 */
	public static SoundPlayingThread getSoundPlayingThread(Context context){
		// The context comes from whichever call created the current instance. Later calls ignore
		// their argument.
		if (soundPlayingThread==null){
			soundPlayingThread=new SoundPlayingThread(context);
		}
		return soundPlayingThread;
	}
	
	/**
	 * Get rid of instance of SoundPlayingThread
	 */
	public void destroySoundPlayingThread(){
    	// Clears the shared reference only. This thread's looper keeps running until a quit
    	// message arrives.
    	if (soundPlayingThread!=null){
    		soundPlayingThread=null;
    	}
	}

	/**
	 * Handle messages asking to play a speed or to quit
	 */
	public void run() {
		// prepare must come before the Handler is built, so the handler is bound to this thread's
		// looper. mHandler stays null until run reaches this point, so senders must wait for it.
		Looper.prepare();
		mHandler = new Handler() {
		    public void handleMessage(Message msg) {
				// A negative what, such as SOUND_PLAYING_THREAD_CONST_TOQUIT, stops the loop. Zero
				// expects obj to be a non-null Float speed. Any other value is ignored.
				if (msg.what<0){
					//just quit
					Looper.myLooper().quit();
				}else if (msg.what==SOUND_PLAYING_THREAD_CONST_TOPLAY){
					//retrieve the speed and play the sounds
					try {
						playSounds((Float)msg.obj);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
		    }
		};
		Looper.loop();
		// Reached only after a quit message has ended the loop.
		Log.d(SoundPlayingThread.class.getName(),"After Looper.loop()");
	}
	
	/**
	 * Given a number gives back a all required sounds including point for appropriate speech for that number
	 * The last values are saved for speed
	 * @param valueToConvert the value to convert to sound value
	 */
	private int[] convertNumberToSound(double valueToConvert){
		// Splits the value, rounded to two decimals, into an integer part and the decimals, e.g.
		// 12.25 gives 12 and 25, and 12.996 gives 13 and 0.
		long hundredths=Math.round(valueToConvert*100);
		int decimalValue=(int)(hundredths/100);
		int afterPointValue=(int)(hundredths%100);
		int[] decimalParts=Utils.number2TokenThousands(decimalValue);
		int[] singles=Utils.number2VoiceTokens(decimalParts[0], false);
		int[] thousands=Utils.number2VoiceTokens(decimalParts[1], false);
		int[] afterPoints=Utils.number2VoiceTokens(afterPointValue, true);
		// Slot 0 is km/h, 1-3 the decimals and point, 4-7 the lower three digits with hundred, 8
		// thousand, and 9-12 the thousands group. -1 marks a silent slot.
		int[] returnValue=new int[13];
		returnValue[0]=R.raw.kmh;
		returnValue[1]=(afterPoints[0]>=0)?Utils.converNumber2Voice(afterPoints[0]):-1;
		returnValue[2]=(afterPoints[1]>=0)?Utils.converNumber2Voice(afterPoints[1]):-1;
		returnValue[3]=((returnValue[1]<=0) && (returnValue[2]<=0))?-1:R.raw.point;
		returnValue[4]=(singles[0]>0)?Utils.converNumber2Voice(singles[0]):-1;
		returnValue[5]=(singles[1]>0)?Utils.converNumber2Voice(singles[1]*10):-1;
		returnValue[7]=(singles[2]>0)?Utils.converNumber2Voice(singles[2]):-1;
		// Hundred is said only when a hundreds digit is present. Slot 7 plays before 6, giving the
		// digit, then hundred.
		returnValue[6]=(returnValue[7]>0)?R.raw.hundred:-1;
		returnValue[9]=(thousands[0]!=0)?Utils.converNumber2Voice(thousands[0]):-1;
		returnValue[10]=(thousands[1]!=0)?Utils.converNumber2Voice(thousands[1]*10):-1;
		returnValue[12]=(thousands[2]!=0)?Utils.converNumber2Voice(thousands[2]):-1;
		returnValue[11]=(returnValue[12]>0)?R.raw.hundred:-1;
		// Slot 12 needs no check, since slot 11 is set whenever it is.
		returnValue[8]=((returnValue[9]<=0) && (returnValue[10]<=0) && (returnValue[11]<=0))?-1:R.raw.thousand;				
		return returnValue;
	}

	/**
	 * Converts the speed to sounds and plays them one after the other
	 * They will be played in reverse order of the array, so the thousands are spoken first
	 * and the kmh sign last
	 * @param lastSpeed the speed to be spoken
	 * @throws IOException 
	 */
	private void playSounds(float lastSpeed) throws IOException{
		int[] voices=convertNumberToSound((double)lastSpeed);
		//play in reverse order of the way they appear in array
		for (int indexVoices=12;indexVoices>=0;indexVoices--){
			if (voices[indexVoices]>0){
				MediaPlayer mP=MediaPlayer.create(context, voices[indexVoices]);
				if ((mP.isPlaying())) {
					mP.reset();
					mP.prepare();
				}
				mP.start();
				try {
					// Sleeping for the clip length keeps clips from overlapping. It also blocks
					// this thread, so further messages wait until the whole speed is spoken.
					Thread.sleep(mP.getDuration());
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				mP.release();
			}
		}
	}
}

/*
 * Plays a whistle when the phone is shaken. Accelerometer readings are turned into a filtered
 * change in overall acceleration, and a value above 2.0 starts the sound. A playing flag, cleared
 * one second later by a posted task, keeps a further shake from starting another whistle while it
 * is set.
 */
package com.sollanor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;

import com.sollanor.core.CabsActivity;

public class CabWhistle extends CabsActivity {
	private SensorManager mSensorManager;
	private float mAccel; 
	private float mAccelCurrent; 
	private float mAccelLast; 
	private boolean playing = false;
	private Handler stopHandler = new Handler();
	
	protected void onStart() {
		super.onStart();
	}
	
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		setContentView(R.layout.cab_whistle);

		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
		// The current and last magnitudes start at standard gravity, so a phone at rest causes no
		// jump on the first reading.
		mAccel = 0.00f;
		mAccelCurrent = SensorManager.STANDARD_GRAVITY;
		mAccelLast = SensorManager.STANDARD_GRAVITY;
	}
	
	protected void onResume() {
		super.onResume();
		mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
	}
	
	/**
	 * The listener is removed here and added again in onResume, so shakes are ignored while the
	 * screen is hidden.
	 */
	protected void onStop() {
		mSensorManager.unregisterListener(mSensorListener);
		super.onStop();
	}
	
	private final SensorEventListener mSensorListener = new SensorEventListener() {
		public void onSensorChanged(SensorEvent se) {
			  float x = se.values[0];
			  float y = se.values[1];
			  float z = se.values[2];
			  mAccelLast = mAccelCurrent;
			  // The previous magnitude is subtracted from the new one, and the difference is added
			  // to 90% of the old filtered value. A steady tilt decays away, while from rest a
			  // sudden change of 3 m/s² lifts mAccel to about 3, above the 2.0 threshold.
			  mAccelCurrent = (float)Math.sqrt(x*x + y*y + z*z);
			  float delta = mAccelCurrent - mAccelLast;
			  mAccel = mAccel * 0.9f + delta; // perform low-cut filter
			  
			  if ((mAccel>2.0f) && (!playing))
				  playSound();
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};
	
	
	private void playSound() {
		playing = true;
		MediaPlayer mp = MediaPlayer.create(getApplicationContext(), R.raw.whistle);
		// Each whistle has its own player, released once its sound has played.
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer player) {
				player.release();
			}
		});
		mp.start();
		stopHandler.postDelayed(mStopTask, 1000); // allow another whistle after 1 second.
	}

	protected Runnable mStopTask = new Runnable() {
		public void run() {
			playing = false;
		}
	};
	
}

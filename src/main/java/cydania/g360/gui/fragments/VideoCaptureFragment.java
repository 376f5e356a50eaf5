/*
 * Builds a full-screen preview surface with a record/stop button centered at the bottom. The
 * surface callbacks open the camera and start its preview. The button calls startRecording or
 * stopRecording depending on whether a recorder exists. The camera is unlocked before
 * MediaRecorder takes it and locked again after the recorder is released. release() runs from
 * surfaceDestroyed and onPause; it stops any running recording, then frees the camera. fail sets
 * the flag that hasError reads and shows the exception as a toast.
 */
package cydania.g360.gui.fragments;

import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import cydania.g360.logic.datahandler.FileDataHandler;

import java.io.File;

/**
 * Camera preview with one button that starts and stops a video recording into the video folder.
 * hasError tells whether no video was saved.
 */
public class VideoCaptureFragment extends Fragment implements SurfaceHolder.Callback {

	private Camera camera;
	private MediaRecorder recorder;
	private SurfaceHolder holder;
	private String savedVideoFilePath;
	/**
	 * Set by fail and cleared only when a recording starts successfully, so it outlives the path
	 * field.
	 */
	private boolean error;
	private Button button;

	public static VideoCaptureFragment newInstance() {
		return new VideoCaptureFragment();
	}

	public String getSavedVideoFilePath() {
		return savedVideoFilePath;
	}

	public boolean hasError() {
		// True after any failure since the last successful start, or before any recording: a stop
		// that throws keeps the path but makes this true.
		return error || savedVideoFilePath == null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout layout = new FrameLayout(getActivity());
		SurfaceView preview = new SurfaceView(getActivity());
		holder = preview.getHolder();
		// The camera is opened only once the surface exists, in surfaceCreated.
		holder.addCallback(this);
		layout.addView(preview);
		button = new Button(getActivity());
		button.setText("\u25CF");
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// recorder is set only between a successful start and the next stop, so it doubles
				// as the toggle state.
				if (recorder == null)
					startRecording();
				else
					stopRecording();
			}
		});
		layout.addView(button, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.BOTTOM | android.view.Gravity.CENTER_HORIZONTAL));
		return layout;
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		try {
			camera = Camera.open();
			camera.setPreviewDisplay(surfaceHolder);
			camera.startPreview();
		} catch (Exception e) {
			fail(e);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		release();
	}

	private void startRecording() {
		// Without an open camera, for example before surfaceCreated ran or after it failed, a tap
		// does nothing.
		if (camera == null)
			return;
		File dir = new File(FileDataHandler.getVideoFilesPath(getActivity()));
		dir.mkdirs();
		// Named by the current millis, so a tap at millis 1000 writes VID_1000.mp4.
		File file = new File(dir, "VID_" + System.currentTimeMillis() + ".mp4");
		try {
			// Unlocking hands the camera to MediaRecorder; it must be locked again once the
			// recorder is released.
			camera.unlock();
			recorder = new MediaRecorder();
			recorder.setCamera(camera);
			// MediaRecorder needs this order: sources, then the profile (format and encoders),
			// then output file and preview, then prepare and start.
			recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
			recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			recorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH));
			recorder.setOutputFile(file.getAbsolutePath());
			recorder.setPreviewDisplay(holder.getSurface());
			recorder.prepare();
			recorder.start();
			error = false;
			button.setText("\u25A0");
			// The path is stored only after start succeeded.
			savedVideoFilePath = file.getAbsolutePath();
		} catch (Exception e) {
			if (recorder != null) {
				recorder.release();
				recorder = null;
			}
			// Takes the camera back from the recorder after a failed start.
			camera.lock();
			savedVideoFilePath = null;
			fail(e);
		}
	}

	private void stopRecording() {
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			// stopped before any data was recorded: no usable file
			fail(e);
		}
		// Release and relock run even after a failed stop, so the next tap begins a fresh
		// recording.
		recorder.release();
		recorder = null;
		camera.lock();
		button.setText("\u25CF");
	}

	private void fail(Exception e) {
		error = true;
		// A detached fragment has no activity for the toast, but the flag is still set.
		if (getActivity() != null)
			Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_SHORT).show();
	}

	private void release() {
		// A running recording holds the unlocked camera, so it is stopped first.
		if (recorder != null)
			stopRecording();
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			// Nulled so a later release or tap skips the camera; only surfaceCreated opens it
			// again.
			camera = null;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		release();
	}
}

/*
 * Wraps one Android MediaPlayer for video playback and can draw into a SurfaceView while driving a
 * SeekBar and two time TextViews. play() resets the player, sets the source and prepares it
 * asynchronously. The prepared callback shows the duration, starts playback, may pause again
 * depending on a saved preference, and then calls the CacheCompleteListener. startPlayer()
 * schedules ProgressHandler, which polls the player every 100 ms to move the seek bar and the time
 * text. playerState records the last start, pause or stop made through this class, and the handler
 * reads it to decide whether to keep polling while nothing is playing.
 */
package com.quanotia.media;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

public class LiandiMedia {
	/**
	 * Holds one of the MediaState strings, or null until start, pause or stop runs, or until
	 * setPlayerState is called.
	 */
	private String playerState;
	private MediaPlayer mediaPlayer;
	private SurfaceView surfaceView;
	private SeekBar progressBar;
	
	private OnCompletionListener completionListener;
	private OnBufferingUpdateListener onBufferingUpdateListener;
	
	private TextView duration;
	private TextView currentPositionText;
	private ProgressHandler progressHandler;
	/**
	 * Makes the error toast appear at most once per play() call; play() clears it.
	 */
	private boolean isErrord = false;
	private Context context;
	
	
	
	/**
	 * The handler is created here, so the wrapper must be built on a thread that has a Looper; the
	 * handler's messages update views, so that is normally the UI thread.
	 */
	public LiandiMedia(Context context) {
		mediaPlayer = new MediaPlayer();
		progressHandler = new ProgressHandler();
		this.context = context;
		mediaPlayer.setOnInfoListener(new OnInfoListener() {
			@Override
			public boolean onInfo(MediaPlayer mp, int what, int extra) {
				// Polling is restarted only for this info code, and only when the duration text
				// and the seek bar are both set; returning false leaves the event otherwise
				// unhandled.
				if (what==MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING){
					if(duration != null){
						if(progressBar != null){
							progressHandler.sendEmptyMessageDelayed(0,100);
						}
					}
				}
				return false;
			}
		});
		
	}
	
	
	public LiandiMedia(final Context context,SurfaceView surfaceView,SeekBar progressBar) {
		this(context);
		this.surfaceView = surfaceView;
		this.progressBar = progressBar;
		if(surfaceView != null){
			final SurfaceHolder surfaceHolder = surfaceView.getHolder();
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			// Listeners are installed only when a SurfaceView is given, so the single-argument
			// constructor never starts playback automatically after preparing.
			mediaPlayer.setOnPreparedListener(new OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					// The context is cast to MPlayerActivity here, so any other Context fails
					// at this point. Both duration and completeListener must be set before prepare
					// finishes.
					duration.setText(dateformat(mediaPlayer.getDuration()));
					((MPlayerActivity)context).waitLoading = false;
					try {
						startPlayer();
						// Playback starts first and is then paused unless the boolean stored under
						// the user id plus "hide" is true; with no stored value the default false
						// pauses it.
						SharedPreferences sp=context.getSharedPreferences("jsjp_info",Context.MODE_PRIVATE);
						boolean isPush=sp.getBoolean(sp.getString("userId", "")+"hide", false);
						if(!isPush){
						pausePlayer();
						}
					} catch (Exception e) {
						e.printStackTrace();
						Log.i("播放类---", String.valueOf(e.getMessage()));
					}
					completeListener.complete(mediaPlayer);
				}
			});
			
			mediaPlayer.setOnErrorListener(new OnErrorListener() {
				
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					((MPlayerActivity)context).waitLoading = true;
					// Returning false lets MediaPlayer go on to call the completion listener after
					// an error.
					if(!isErrord){
						Toast.makeText(context, "没有此视频课件", 2000).show();
					}
					isErrord = true;
					return false;
				}
			});
			
			surfaceHolder.addCallback(new SurfaceHolder.Callback() {
				
				@Override
				public void surfaceDestroyed(SurfaceHolder holder) {
					
				}
				
				@Override
				public void surfaceCreated(SurfaceHolder holder) {
					Log.d("LiandiMedia", "surfaceCreate创建"+System.currentTimeMillis());
					// The display is bound only once the surface exists; surfaceDestroyed does
					// nothing, so the player keeps the old holder.
					mediaPlayer.setDisplay(holder);
				}
				
				@Override
				public void surfaceChanged(SurfaceHolder holder, int format, int width,
						int height) {
				}
			});
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			
			
			
		}	
	}
	public void setDuration(TextView duration) {
		this.duration = duration;
	}
	public String getPlayerState() {
		return playerState;
	}
	public void setPlayerState(String playerState) {
		this.playerState = playerState;
	}
	public void setCurrentposition(TextView currentposition) {
		this.currentPositionText = currentposition;
	}
	
	
	/**
	 * Sets the source without a reset, so this only works while the player is idle, as it is when
	 * fresh or after resetMedia().
	 */
	public void setData(String path) throws IllegalArgumentException, IllegalStateException, IOException{
		mediaPlayer.setDataSource(path);
	}
	
	public void setVideoView(SurfaceHolder surfaceHolder){
		mediaPlayer.setDisplay(surfaceHolder);
	}
	/**
	 * Before replacing it, the previous listener is fired once with the current player; the new
	 * one reaches the player only at the next play().
	 */
	public void setCompletionListener(final OnCompletionListener completionListener) {
		if(this.completionListener != null){
			this.completionListener.onCompletion(mediaPlayer);
		}
		this.completionListener = completionListener;
	}
	public void setBufferListener(final OnBufferingUpdateListener bufferListener){
		if(mediaPlayer != null){
			mediaPlayer.setOnBufferingUpdateListener(bufferListener);
		}
	}
	
	/**
	 * The player is released and this class never creates a new one, so the wrapper cannot play
	 * again after stop().
	 */
	public void stop(){
		playerState = MediaState.MEDIA_STOP;
		mediaPlayer.stop();
		mediaPlayer.release();
	}
	
	public boolean isPlaying(){
		return mediaPlayer.isPlaying();
	}
	
	public void pausePlayer(){
		mediaPlayer.pause();
		playerState = MediaState.MEDIA_PAUSE;
	}
	
	/**
	 * Always rewinds to the start, at 0 ms.
	 */
	public void seekToProgress(){
		mediaPlayer.seekTo(0);
	}
	
	@SuppressWarnings("resource")
	public void play(final String path) throws IllegalStateException, IOException{
		Log.d("LiandiMedia", "准备音乐的数据"+System.currentTimeMillis());
		isErrord = false;
		// reset() returns the player to the idle state, because setDataSource is only allowed
		// there.
		mediaPlayer.reset();
		mediaPlayer.setDataSource(path);
		
		if(completionListener != null){
			mediaPlayer.setOnCompletionListener(completionListener);
		}
		// Returns at once; playback starts later, in the prepared callback set by the
		// three-argument constructor.
		mediaPlayer.prepareAsync();
		
	}
	
	
	public void resetMedia(){
		mediaPlayer.reset();
	}
	
	/**
	 * Polling is scheduled only when a seek bar exists.
	 */
	public void startPlayer() throws Exception{
		mediaPlayer.start();
		playerState = MediaState.MEDIA_START;
		if(progressBar != null){
			progressHandler.sendEmptyMessageDelayed(0, 100);
		}
	}
	/**
	 * Splits milliseconds into hours, minutes and seconds; for example, 3725000 gives 1 h with
	 * 125000 ms left, then 2 min with 5000 ms left, then 5 s, so the result is "01:02:05". Zero or
	 * negative input gives "00:00:00".
	 */
	public String dateformat(long time){
		StringBuffer stringBuffer = new StringBuffer();
		String hour="00";
		String minute="00";
		String second = "00";
		if(time > 0){
			long tmepHour = time / (60*60*1000);
			hour = zeroFill(tmepHour);
			long tmepHourTemp = time % (60*60*1000);
			long tmepMinute = tmepHourTemp / (60*1000);
			minute = zeroFill(tmepMinute);
			long tmepMinuteTemp = tmepHourTemp % (60*1000);
			long tmepSecond = tmepMinuteTemp / 1000;
			second = zeroFill(tmepSecond);
		}
		stringBuffer.append(hour);
		stringBuffer.append(":");
		stringBuffer.append(minute);
		stringBuffer.append(":");
		stringBuffer.append(second);
		return stringBuffer.toString();
	}
	/**
	 * Pads to two digits and turns zero or negatives into "00"; values of 100 or more are not cut,
	 * so 100 hours prints "100".
	 */
	private String zeroFill(long time){
		String temp="00";
		if(time > 0){
			if(time < 10){
				temp = "0"+time;
			}else{
				temp = String.valueOf(time);
			}
		}
		return temp;
	}
	
	/**
	 * Percent from 0 to 100, e.g. 30000 of 120000 ms gives 25.
	 */
	public int getCurrentPosition() throws Exception {
		int current = 0;
		if(mediaPlayer != null){
			int position = mediaPlayer.getCurrentPosition();
			int duration = mediaPlayer.getDuration();
			// Both values are cast to float before dividing, because integer division would give 0
			// for every position before the end.
			current = (int) (((float)position / (float)duration) * 100);
		}
		return current;
	}
	public int getCurrentPositionInMill(){
		return mediaPlayer.getCurrentPosition();
	}
	
	/**
	 * Re-posts itself every 100 ms while playing; if currentPositionText was never set, the
	 * exception is caught and the loop ends.
	 */
	private class ProgressHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(progressBar != null && progressBar.getVisibility() == View.VISIBLE){
				try {
					if(mediaPlayer.isPlaying()){
						progressBar.setProgress(getCurrentPosition());
						currentPositionText.setText(dateformat(mediaPlayer.getCurrentPosition()));
						this.sendEmptyMessageDelayed(0,100);
					}else{
						// While paused, polling stops until startPlayer() schedules it again; in
						// any other non-playing state, such as buffering, it keeps polling until
						// the bar reaches 100.
						if(playerState.equals(MediaState.MEDIA_PAUSE)){
							
						}else{
							if(progressBar.getProgress()<100)
								this.sendEmptyMessageDelayed(0, 100);
						}
						
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public int getDuration(){
		return mediaPlayer.getDuration();
	}

	/**
	 * The argument is a position in milliseconds, passed straight to the player, not a percentage.
	 */
	public void seekTo(int progress){
		mediaPlayer.seekTo(progress);
	}
	/**
	 * Package-private, so only code in this package can implement it, even though the field below
	 * is public.
	 */
	interface CacheCompleteListener{
		void complete(MediaPlayer mp);
	}

	public CacheCompleteListener completeListener;
	public void setCacheCompleteListener(CacheCompleteListener completeListener){
		this.completeListener = completeListener;
	}
	
}

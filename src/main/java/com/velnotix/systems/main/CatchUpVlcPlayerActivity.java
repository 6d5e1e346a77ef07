/*
 * Plays one stream URL with LibVLC on a SurfaceView, with play/pause, 10-second seeks,
 * previous/next item, subtitle and audio track popups, and a prompt to resume a saved position.
 * onCreate reads the stream, subtitle, title, index and fallback duration from the Intent.
 * Depending on API level, onStart or onResume builds the player through initializePlayer, and
 * onStop or onPause tears it down through releasePlayer, which first stores the position in shared
 * preferences. The static lists in AppConstants decide whether the item is a series episode or a
 * movie; the episode list is checked first, and currentVideoIndex indexes whichever list is
 * non-empty. LibVLC events arrive in onEvent and drive the spinner, the controller bar and the
 * seek bar, and reaching the end moves to the next item.
 */
package com.velnotix.systems.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.util.Util;

import com.velnotix.systems.R;
import com.velnotix.systems.utils.AppConstants;
import com.velnotix.systems.utils.Utils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;

public class CatchUpVlcPlayerActivity extends Activity implements View.OnClickListener, IVLCVout.Callback,IVLCVout.OnNewVideoLayoutListener, MediaPlayer.EventListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Intent extra key for a duration in milliseconds that getDuration falls back to while LibVLC
     * reports a length below 1.
     */
    public static final String EXTRA_NAME_REQUESTEDDURATION_MS = "requestedDuration_ms";

    private static final String VIDEO_PLAYER_TAG = "VideoPlayerActivity";
    private static final String KEY_POSITION     = "position";
    /**
     * Shift in milliseconds applied by onForward and onReplay, so each press moves 10 seconds.
     */
    private static final int SEEK_OFFSET         = 10000;
    
    protected String streamUrl;
    protected String subTitleUrl;

    /**
     * Position in milliseconds used to seek after playback starts; it comes from the saved bundle,
     * from shared preferences when the stored id matches the current item, or is 0.
     */
    protected long playbackPosition;
    protected long requestedDuration_ms;

    /**
     * Index into EPISODE_ITEM_ARRAY_LIST when that list has items, otherwise into
     * DEMAND_ITEM_ARRAY_LIST; onPrev clamps it at 0 and onNext wraps it to 0.
     */
    protected int currentVideoIndex;

    /**
     * While false, onStart and onResume skip building the player so the resume dialog can choose
     * the start point; both dialog buttons set it back to true.
     */
    private boolean bIsPlayableFromStart;

    // Views
    private LinearLayout llController;
    private SurfaceView    mVideoSurface      = null;
    private FrameLayout    mVideoSurfaceFrame = null;
    private TextView       tvTitle, tvDuration;
    private ImageButton    btnPlay,btnForward,btnReplay,btnPrev,btnNext,btnClosedCaption,btnAudioTrack;
    protected ProgressBar progressBar;
    private SeekBar        vlcSeekbar;
    // MediaPlayer references
    private LibVLC      mLibVLC      = null;
    private MediaPlayer mMediaPlayer = null;

    // Layout
    private final Handler     mHandler               = new Handler();
    /**
     * Created in initializePlayer and removed and set to null in releasePlayer, so each new player
     * gets a fresh listener on the frame.
     */
    private View.OnLayoutChangeListener mOnLayoutChangeListener = null;
    /**
     * These six values are the last ones reported by onNewVideoLayout; while width or height is 0,
     * updateVideoSurfaces fills the screen and lets LibVLC scale the picture instead.
     */
    private int               mVideoHeight           = 0;
    private int               mVideoWidth            = 0;
    private int               mVideoVisibleHeight    = 0;
    private int               mVideoVisibleWidth     = 0;
    private int               mVideoSarNum           = 0;
    private int               mVideoSarDen           = 0;
    String videoTitle;
	/**
	 * Posted by onEncounteredError and cancelled in releasePlayer; the runnable releases the
	 * failed player before building a new one so only one LibVLC instance is alive.
	 */
	protected Handler reconnectHandler = new Handler();
	protected Runnable reconnectRunnable = () -> {
		releasePlayer();
		initializePlayer();
	};
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vlc_player);

		// A fresh start begins at 0; a recreated activity takes the position that
		// onSaveInstanceState stored.
		if (savedInstanceState == null){
			playbackPosition = 0;
		} else
			playbackPosition = savedInstanceState.getLong(KEY_POSITION);

		// Starts as true; only a stored position above 0 for the same item turns it off below.
		bIsPlayableFromStart = true;

		streamUrl = "";
		if (getIntent().hasExtra("streamUrl")) {
			streamUrl = getIntent().getStringExtra("streamUrl");
		}
		subTitleUrl = "";
		if (getIntent().hasExtra("subTitleUrl")) {
			subTitleUrl = getIntent().getStringExtra("subTitleUrl");
		}
		// Stays 0 when the extra is absent, and then getDuration returns 0 until LibVLC knows the
		// real length.
		requestedDuration_ms = getIntent().getLongExtra(EXTRA_NAME_REQUESTEDDURATION_MS, 0);
		videoTitle = "";
		if (getIntent().hasExtra("videoName")) {
			videoTitle = getIntent().getStringExtra("videoName");
		}
		currentVideoIndex = 0;
		if (getIntent().hasExtra("videoIndex")) {
			currentVideoIndex = getIntent().getIntExtra("videoIndex", 0);
		}
		// initControls must run first, because setEventListener and the focus request below use
		// the views it looks up.
		initControls();
		setEventListener();

		// The seek buttons are made invisible rather than gone, so the other buttons keep their
		// places.
		if(getIntent().getBooleanExtra("hideReplayAndForward", false)){
			if (btnReplay != null)
				btnReplay.setVisibility(View.INVISIBLE);
			if (btnForward != null)
				btnForward.setVisibility(View.INVISIBLE);
		}

		btnPlay.requestFocus();

		// The stored id is compared with the current item's id, so the shared
		// "last_playback_position" key is reused only for the same episode or movie; for example,
		// a stored "90000" sets playbackPosition to 90000 and shows the resume dialog instead of
		// playing at once.
		if (AppConstants.EPISODE_ITEM_ARRAY_LIST.size() > 0) {
			if (Utils.getSharePreferenceValue(this, "last_played_series_id", "").equals(AppConstants.EPISODE_ITEM_ARRAY_LIST.get(currentVideoIndex).id)) {
				playbackPosition = Long.parseLong(Utils.getSharePreferenceValue(this, "last_playback_position", "0"));
				if(playbackPosition > 0) {
					bIsPlayableFromStart = false;
					checkLastPlayedMovie();
				}
			}
		}
		else if (AppConstants.DEMAND_ITEM_ARRAY_LIST.size() > 0) {
			if (Utils.getSharePreferenceValue(this, "last_played_movies_id", "").equals(AppConstants.DEMAND_ITEM_ARRAY_LIST.get(currentVideoIndex).stream_id)) {
				playbackPosition = Long.parseLong(Utils.getSharePreferenceValue(this, "last_playback_position", "0"));
				if(playbackPosition > 0) {
					bIsPlayableFromStart = false;
					checkLastPlayedMovie();
				}
			}
		}
    }


    /**
     * LibVLC reports a length below 1 before the stream's length is known, so the Intent duration
     * is used then; with length -1 and a requested 5400000 the result is 5400000. It needs a live
     * mMediaPlayer.
     */
    private long getDuration(){
        long vlc_duration = mMediaPlayer.getLength();
        return vlc_duration < 1 ? requestedDuration_ms : vlc_duration;
    }

	/**
	 * Set by the first back press and cleared 2 seconds later, so only a second press inside that
	 * window leaves the activity.
	 */
	private boolean doubleBackToExitPressedOnce = false;

	@Override
	public void onBackPressed() {
		if (doubleBackToExitPressedOnce) {
			super.onBackPressed();
			return;
		}

		this.doubleBackToExitPressedOnce = true;
		Toast.makeText(this, getString(R.string.exit_back), Toast.LENGTH_SHORT).show();

		new Handler().postDelayed(() -> doubleBackToExitPressedOnce = false, 2000);
	}

	/**
	 * Above API 23 the player lives from onStart to onStop, so it stays up while the activity is
	 * visible but not focused.
	 */
	@Override
    public void onStart() {
        super.onStart();
        if (Build.VERSION.SDK_INT > 23) {
            if(streamUrl != null && !streamUrl.isEmpty() && bIsPlayableFromStart) {
                initializePlayer();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // At API level 23 and below this method creates the player, matching the release in
        // onPause.
        if (Build.VERSION.SDK_INT <= 23) {
            if(streamUrl != null && !streamUrl.isEmpty() && bIsPlayableFromStart) {
                initializePlayer();
            }
        }
    }
    /**
     * Releases at API 23 and below, matching the creation in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (Build.VERSION.SDK_INT <= 23) {
            releasePlayer();
        }
    }
    /**
     * Releases above API 23, matching the creation in onStart.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (Build.VERSION.SDK_INT > 23) {
            releasePlayer();
        }
    }


    /**
     * getPosition is a fraction from 0 to 1, so multiplying by the duration gives milliseconds;
     * 0.25 of 3600000 gives 900000. It writes the current item's id and the position, but stores 0
     * inside the last minute: with duration 3600000 and position 3570000 the gap of 30000 is not
     * above 60000, so 0 is saved and the next open skips the resume prompt.
     */
    protected void updateStartPosition() {
		if (mMediaPlayer == null) return;
		playbackPosition = (long) (mMediaPlayer.getPosition() * getDuration());

		if (AppConstants.EPISODE_ITEM_ARRAY_LIST.size() > 0) {
			Utils.setSharePreferenceValue(this, "last_played_series_id", AppConstants.EPISODE_ITEM_ARRAY_LIST.get(currentVideoIndex).id);
		}
		else if (AppConstants.DEMAND_ITEM_ARRAY_LIST.size() > 0) {
			Utils.setSharePreferenceValue(this, "last_played_movies_id", AppConstants.DEMAND_ITEM_ARRAY_LIST.get(currentVideoIndex).stream_id);
		}
		if (getDuration() - playbackPosition > 1 * 60 * 1000) // keep the position unless within the last minute
			Utils.setSharePreferenceValue(this, "last_playback_position", String.valueOf(playbackPosition));
		else
			Utils.setSharePreferenceValue(this, "last_playback_position", String.valueOf(0));

	}

    /**
     * Refreshes playbackPosition from the live player before saving it; with no player the earlier
     * value is kept.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        updateStartPosition();
        outState.putLong(KEY_POSITION, playbackPosition);
        super.onSaveInstanceState(outState);
    }

	/**
	 * Shows a dialog that cannot be dismissed, so playback starts only through one of its two
	 * buttons: OK resumes at the stored playbackPosition, and the other button resets it to 0
	 * first. It is called from onCreate, before onStart, while bIsPlayableFromStart is false, so
	 * the lifecycle methods do not start a second player.
	 */
	private void checkLastPlayedMovie() {

		final LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = layoutInflater.inflate(R.layout.skin_confirm_dialog, null, false);
		final Dialog dialog = new Dialog(this, R.style.Theme_CustomDialog);
		dialog.setContentView(view);

		TextView tvDescription = dialog.findViewById(R.id.tvDescription);
		tvDescription.setText(getString(R.string.play_continue));

		((TextView)dialog.findViewById(R.id.ID_BUTTON_OK)).setText(getString(R.string.yes));
		dialog.findViewById(R.id.ID_BUTTON_OK).setOnClickListener(v -> {

			bIsPlayableFromStart = true;
			initializePlayer();

			dialog.dismiss();
		});

		((TextView)dialog.findViewById(R.id.ID_BUTTON_CANCEL)).setText(getString(R.string.from_beginning));
		dialog.findViewById(R.id.ID_BUTTON_CANCEL).setOnClickListener(v -> {

			bIsPlayableFromStart = true;
			playbackPosition = 0;
			initializePlayer();

			dialog.dismiss();
		});

		dialog.setCancelable(false);
		dialog.show();
	}

    private void initControls(){

        mVideoSurface = findViewById(R.id.video_surface);
        mVideoSurfaceFrame = findViewById(R.id.video_surface_frame);
		vlcSeekbar = findViewById(R.id.vlc_seekbar);
        tvDuration = findViewById(R.id.tvDuration);
        llController = findViewById(R.id.llController);
        btnPlay = findViewById(R.id.btnPlay);
        btnReplay = findViewById(R.id.btnReplay);
        btnForward = findViewById(R.id.btnForward);
        btnPrev = findViewById(R.id.btnPrev);
        btnNext = findViewById(R.id.btnNext);
        btnClosedCaption = findViewById(R.id.btnClosedCaption);
        btnAudioTrack = findViewById(R.id.btnAudioTrack);
        tvTitle = findViewById(R.id.tvTitle);
        // videoTitle has already been read from the Intent by this point in onCreate, so the title
        // shows before playback starts.
        tvTitle.setText(videoTitle);
		progressBar = findViewById(R.id.progress_bar);
        vlcSeekbar.setOnSeekBarChangeListener(this);
    }
    protected void setEventListener(){
        btnPlay.setOnClickListener(this);
        btnForward.setOnClickListener(this);
        btnReplay.setOnClickListener(this);
        btnPrev.setOnClickListener(this);
        btnNext.setOnClickListener(this);
        btnClosedCaption.setOnClickListener(this);
        btnAudioTrack.setOnClickListener(this);
    }
    /**
     * Builds a new LibVLC and MediaPlayer each time it runs, so releasePlayer must run between
     * calls. The steps run in order: touch handling, marking the item as seen, engine options,
     * surface attachment, media, play, seek, layout listener.
     */
    protected void initializePlayer() {

        // A tap on the video frame toggles play and pause; returning false lets the touch continue
        // to other handlers.
        mVideoSurfaceFrame.setOnTouchListener((v, event) -> {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {

				if (btnPlay.isEnabled())
					onPlay();
			}
			return false;
		});

        // Adds the current id to the seen set only when it is not already there, and writes to
        // preferences only in that case, so repeated plays add no duplicates.
        if (AppConstants.EPISODE_ITEM_ARRAY_LIST.size() > 0) {
            if (!AppConstants.SERIES_EPISODE_EVER_SEEN.values.contains(AppConstants.EPISODE_ITEM_ARRAY_LIST.get(currentVideoIndex).id)) {
                AppConstants.SERIES_EPISODE_EVER_SEEN.values.add(AppConstants.EPISODE_ITEM_ARRAY_LIST.get(currentVideoIndex).id);
                Utils.setSharePreferenceValue(this, AppConstants.SERIES_EPISODE_EVER_SEEN);
            }
        }
		else if (AppConstants.DEMAND_ITEM_ARRAY_LIST.size() > 0) {
			if (!AppConstants.MOVIE_EVER_SEEN.values.contains(AppConstants.DEMAND_ITEM_ARRAY_LIST.get(currentVideoIndex).stream_id)) {
				AppConstants.MOVIE_EVER_SEEN.values.add(AppConstants.DEMAND_ITEM_ARRAY_LIST.get(currentVideoIndex).stream_id);
				Utils.setSharePreferenceValue(this, AppConstants.MOVIE_EVER_SEEN);
			}
		}

        tvTitle.setText(videoTitle);

        final ArrayList<String> args = new ArrayList<>();
		// The preferred subtitle size is stored in sp with a default of 12 and is converted to
		// pixels for the current display before going to the freetype option.
		int fontSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, Integer.parseInt(Utils.getSharePreferenceValue(this, "preferred_font_size", String.valueOf(12))), getResources().getDisplayMetrics());

		// Turns on verbose LibVLC logging and asks the HTTP input to reconnect when a stream
		// connection drops.
		args.add("-vvv");
		args.add("--http-reconnect");

		args.add(String.format("--freetype-fontsize=%d", fontSize));

		mLibVLC = new LibVLC(this, args);
		// A configured user agent is used for both the application name and the HTTP value;
		// otherwise the HTTP value is built from media3's Util.getUserAgent.
		if(Utils.securityInfo.userAgent != null && !Utils.securityInfo.userAgent.isEmpty()){
			mLibVLC.setUserAgent(Utils.securityInfo.userAgent, Utils.securityInfo.userAgent);
		}
		else {
			mLibVLC.setUserAgent(Utils.securityInfo.userAgent, String.format("--http-user-agent=%s", Util.getUserAgent(this, "mediaPlayerSample")));
		}

		mMediaPlayer = new MediaPlayer(mLibVLC);
		// The surface is attached and the callbacks are registered before the media is set and
		// played, so video output has a view to draw on from the start.
		final IVLCVout vout = mMediaPlayer.getVLCVout();
		vout.setVideoView(mVideoSurface);
		vout.attachViews(this);

		mMediaPlayer.getVLCVout().addCallback(this);
		mMediaPlayer.setEventListener(this);

		Media media = new Media(mLibVLC, Uri.parse(Utils.makeAvaiableUrl(streamUrl)));
		// Media option passed to LibVLC with the stream built from the URL helper.
		media.addOption(":fill-screen");
		mMediaPlayer.setMedia(media);

		// A subtitle track is added only when a subtitle URL is set; onCreate starts it as an
		// empty string.
		if(!subTitleUrl.isEmpty()){
			mMediaPlayer.addSlave(Media.Slave.Type.Subtitle, subTitleUrl, false);
		}
		mMediaPlayer.play();

		// Right after play the length is usually still unknown, so this seek uses the Intent
		// duration when there is one; 900000 of 3600000 gives position 0.25. onOpening repeats the
		// seek once the media opens.
		if (getDuration() > 0) {
			mMediaPlayer.setPosition((float) playbackPosition / (float) getDuration());
		}

		if (mOnLayoutChangeListener == null) {
            // Removing any pending runnable before posting it merges a burst of layout changes
            // into a single updateVideoSurfaces call.
            mOnLayoutChangeListener = new View.OnLayoutChangeListener() {
                private final Runnable mRunnable = () -> updateVideoSurfaces();

                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                        int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                        mHandler.removeCallbacks(mRunnable);
                        mHandler.post(mRunnable);
                    }
                }
            };
        }

        mVideoSurfaceFrame.addOnLayoutChangeListener(mOnLayoutChangeListener);
    }



	/**
	 * Saves the position first, while the player can still report it, and cancels any pending
	 * reconnect so a released player is not rebuilt. The teardown order is detach views, remove
	 * callback, stop, release player, then release LibVLC.
	 */
	protected void releasePlayer() {
        updateStartPosition();
        reconnectHandler.removeCallbacks(reconnectRunnable);

        if (mOnLayoutChangeListener != null) {
            mVideoSurfaceFrame.removeOnLayoutChangeListener(mOnLayoutChangeListener);
            mOnLayoutChangeListener = null;
        }
        // Returns here when initializePlayer has not run, as while the resume prompt is shown.
        if (mMediaPlayer == null) return;
        mMediaPlayer.getVLCVout().detachViews();
        mMediaPlayer.getVLCVout().removeCallback(this);
        mMediaPlayer.stop();
        mMediaPlayer.release();
        mLibVLC.release();
        mMediaPlayer = null;
    }
    @Override
    public void onClick(View v) {
       // Routes every button to its handler; each button registered in setEventListener has a case
       // here.
       switch (v.getId()){
           case R.id.btnPlay:
               onPlay();
               break;
           case R.id.btnForward:
               onForward();
               break;
           case R.id.btnReplay:
               onReplay();
               break;
           case R.id.btnPrev:
               onPrev();
               break;
           case R.id.btnNext:
               onNext();
               break;
           case R.id.btnClosedCaption:
               onCC();
               break;
           case R.id.btnAudioTrack:
               onAudioTrack();
               break;
       }
    }
    /**
     * Needs a live player because it calls isPlaying directly; when playing, onPauseVideo pauses
     * it.
     */
    protected void onPlay(){
        if(mMediaPlayer.isPlaying()){
            onPauseVideo();
        } else {
            onPlayVideo();
        }
    }
    /**
     * getTime is in milliseconds, and the target is capped at the duration; from 3595000 with
     * duration 3600000 the new time is 3600000. onPositionChanged then updates the label and seek
     * bar at once, without waiting for a LibVLC event.
     */
    protected void onForward(){
        long position = mMediaPlayer.getTime();
        long duration = getDuration();
        long resultPosition = Math.min((position + SEEK_OFFSET), duration);
        mMediaPlayer.setTime(resultPosition);
        onPositionChanged();
    }
    /**
     * Floors the target at 0; from 4000 the subtraction gives -6000, which becomes 0.
     */
    protected void onReplay(){
        long position = mMediaPlayer.getTime();
        long resultPosition = position - SEEK_OFFSET;
        if (resultPosition < 0){
            resultPosition = 0;
        }
        mMediaPlayer.setTime(resultPosition);
        onPositionChanged();
    }
    /**
     * Steps back one item and stops at index 0 without wrapping. For episodes the stream URL is
     * built from the stored server URL, user name and password, the episode id and the container
     * extension.
     */
    protected void onPrev(){
        String username = Utils.getSharePreferenceValue(this, "username", "");
        String password = Utils.getSharePreferenceValue(this, "password", "");
        final String server_url = Utils.getSharePreferenceValue(this, "server_url", getString(R.string.base_url));

        if (AppConstants.EPISODE_ITEM_ARRAY_LIST.size() > 0) {
            --currentVideoIndex;
        	if(currentVideoIndex < 0) currentVideoIndex = 0;
			streamUrl = server_url + "series/"+username+"/"+password+"/"+AppConstants.EPISODE_ITEM_ARRAY_LIST.get(currentVideoIndex).id+"."+AppConstants.EPISODE_ITEM_ARRAY_LIST.get(currentVideoIndex).container_extension;

			// Runs on a worker thread because Android does not allow network calls on the main
			// thread. With no direct source it opens the stream URL without following redirects
			// and takes the Location header as the real URL; on an exception the stack trace is
			// printed and url keeps its earlier value.
			new Thread(() -> {
				String url = AppConstants.EPISODE_ITEM_ARRAY_LIST.get(currentVideoIndex).direct_source;

				if(url.isEmpty()) {
					try {
						HttpURLConnection con = (HttpURLConnection) (new URL(streamUrl).openConnection());
						con.setInstanceFollowRedirects(false);

						URL json = new URL(con.getHeaderField("Location"));
						url = json.toString();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// The subtitle URL is the media URL with the container extension replaced by
				// "srt".
				subTitleUrl = url.replace(AppConstants.EPISODE_ITEM_ARRAY_LIST.get(currentVideoIndex).container_extension, "srt");

                // Player changes must happen on the UI thread: the old player is released, the
                // position is reset so the new item starts at 0, and a new player is built.
                runOnUiThread(() -> {
                    releasePlayer();
                    playbackPosition = 0;
                    videoTitle = AppConstants.EPISODE_ITEM_ARRAY_LIST.get(currentVideoIndex).title;
                    initializePlayer();
                });
            }).start();
        }
        else if (AppConstants.DEMAND_ITEM_ARRAY_LIST.size() > 0) {
            --currentVideoIndex;

            if(currentVideoIndex < 0) currentVideoIndex = 0;
			// A movie with a direct source plays it as is; only an empty source falls back to a
			// URL built like the episode one under "movie/".
			streamUrl = AppConstants.DEMAND_ITEM_ARRAY_LIST.get(currentVideoIndex).direct_source;
			if("".equals(streamUrl)) {
				streamUrl = server_url + "movie/" + username + "/" + password + "/" + AppConstants.DEMAND_ITEM_ARRAY_LIST.get(currentVideoIndex).stream_id + "." + AppConstants.DEMAND_ITEM_ARRAY_LIST.get(currentVideoIndex).container_extension;
			}

			new Thread(() -> {
				String url = AppConstants.DEMAND_ITEM_ARRAY_LIST.get(currentVideoIndex).direct_source;
				if(url.isEmpty()) {
					try {
						HttpURLConnection con = (HttpURLConnection) (new URL(streamUrl).openConnection());
						con.setInstanceFollowRedirects(false);

						URL json = new URL(con.getHeaderField("Location"));
						url = json.toString();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				subTitleUrl = url.replace(AppConstants.DEMAND_ITEM_ARRAY_LIST.get(currentVideoIndex).container_extension, "srt");
                runOnUiThread(() -> {
                    releasePlayer();
                    playbackPosition = 0;
                    videoTitle = AppConstants.DEMAND_ITEM_ARRAY_LIST.get(currentVideoIndex).name;
                    initializePlayer();
                });
            }).start();
        }
    }
    /**
     * Same flow as onPrev, except the index wraps: in a list of 5, stepping past index 4 goes back
     * to 0.
     */
    protected void onNext(){
        String username = Utils.getSharePreferenceValue(this, "username", "");
        String password = Utils.getSharePreferenceValue(this, "password", "");
        final String server_url = Utils.getSharePreferenceValue(this, "server_url", getString(R.string.base_url));
        if (AppConstants.EPISODE_ITEM_ARRAY_LIST.size() > 0) {
            ++currentVideoIndex;
            if(currentVideoIndex >= AppConstants.EPISODE_ITEM_ARRAY_LIST.size()) currentVideoIndex = 0;
			streamUrl = server_url + "series/" + username + "/" + password + "/" + AppConstants.EPISODE_ITEM_ARRAY_LIST.get(currentVideoIndex).id + "." + AppConstants.EPISODE_ITEM_ARRAY_LIST.get(currentVideoIndex).container_extension;

			new Thread(() -> {
				String url = AppConstants.EPISODE_ITEM_ARRAY_LIST.get(currentVideoIndex).direct_source;

				if(url.isEmpty()) {
					try {
						HttpURLConnection con = (HttpURLConnection) (new URL(streamUrl).openConnection());
						con.setInstanceFollowRedirects(false);

						URL json = new URL(con.getHeaderField("Location"));
						url = json.toString();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				subTitleUrl = url.replace(AppConstants.EPISODE_ITEM_ARRAY_LIST.get(currentVideoIndex).container_extension, "srt");

                runOnUiThread(() -> {
                    releasePlayer();
                    playbackPosition = 0;
                    videoTitle = AppConstants.EPISODE_ITEM_ARRAY_LIST.get(currentVideoIndex).title;
                    initializePlayer();
                });
            }).start();
        }
        else if (AppConstants.DEMAND_ITEM_ARRAY_LIST.size() > 0) {
            ++currentVideoIndex;
            if(currentVideoIndex >= AppConstants.DEMAND_ITEM_ARRAY_LIST.size()) currentVideoIndex = 0;
			streamUrl = AppConstants.DEMAND_ITEM_ARRAY_LIST.get(currentVideoIndex).direct_source;
			if("".equals(streamUrl)) {
				streamUrl = server_url + "movie/" + username + "/" + password + "/" + AppConstants.DEMAND_ITEM_ARRAY_LIST.get(currentVideoIndex).stream_id + "." + AppConstants.DEMAND_ITEM_ARRAY_LIST.get(currentVideoIndex).container_extension;
			}

			new Thread(() -> {
				String url = AppConstants.DEMAND_ITEM_ARRAY_LIST.get(currentVideoIndex).direct_source;
				if(url.isEmpty()) {
					try {
						HttpURLConnection con = (HttpURLConnection) (new URL(streamUrl).openConnection());
						con.setInstanceFollowRedirects(false);

						URL json = new URL(con.getHeaderField("Location"));
						url = json.toString();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				subTitleUrl = url.replace(AppConstants.DEMAND_ITEM_ARRAY_LIST.get(currentVideoIndex).container_extension, "srt");
                runOnUiThread(() -> {
                    releasePlayer();
                    playbackPosition = 0;
                    videoTitle = AppConstants.DEMAND_ITEM_ARRAY_LIST.get(currentVideoIndex).name;
                    initializePlayer();
                });
            }).start();
        }
    }

    /**
     * Lists the subtitle tracks in a popup anchored to the CC button and does nothing when there
     * is no player or at most one track. The chosen item is matched back to a track by
     * case-insensitive name, so with duplicate names the first one wins.
     */
    protected void onCC(){
        if (mMediaPlayer == null || mMediaPlayer.getSpuTracksCount() <= 1) {
            return;
        }
        final MediaPlayer.TrackDescription[] spuTracks = mMediaPlayer.getSpuTracks();
        PopupMenu popup = new PopupMenu(this,btnClosedCaption);

        for (MediaPlayer.TrackDescription track : spuTracks) {
            popup.getMenu().add(track.name);
        }
        popup.setOnMenuItemClickListener(item -> {
            int itemId = 0;
            for (MediaPlayer.TrackDescription track : spuTracks) {
                if (track.name.equalsIgnoreCase(item.getTitle().toString()))
                    break;
                ++itemId;
            }
            mMediaPlayer.setSpuTrack(spuTracks[itemId].id);
            return true;
        });
        popup.show();
    }
    /**
     * Same popup and name-matching flow as onCC, for audio tracks.
     */
    protected void onAudioTrack(){
        if (mMediaPlayer == null || mMediaPlayer.getAudioTracksCount() <= 1) {
            return;
        }
        final MediaPlayer.TrackDescription[] audioTracks = mMediaPlayer.getAudioTracks();
        PopupMenu popup = new PopupMenu(this,btnAudioTrack);

        for (MediaPlayer.TrackDescription track : audioTracks) {
            popup.getMenu().add(track.name);
        }
        popup.setOnMenuItemClickListener(item -> {
            int itemId = 0;
            for (MediaPlayer.TrackDescription track : audioTracks) {
                if (track.name.equalsIgnoreCase(item.getTitle().toString()))
                    break;
                ++itemId;
            }
            mMediaPlayer.setAudioTrack(audioTracks[itemId].id);
            return true;
        });
        popup.show();
    }
    protected void onPlayVideo(){
        if(mMediaPlayer != null){
            mMediaPlayer.play();
        }
    }
    /**
     * Toggles despite its name: it pauses a playing player and resumes a stopped or paused one.
     * onPlay, onProgressChanged and the D-pad centre key rely on this.
     */
    protected void onPauseVideo(){
        if(mMediaPlayer != null){
            if(mMediaPlayer.isPlaying()){
                mMediaPlayer.pause();
            } else {
                mMediaPlayer.play();
            }
        }
    }

    /**
     * Used when LibVLC places the video itself: it picks a scale that fills the display and may
     * crop. With a 1920x1080 display (1.78) and 1440x1080 video at 1:1 (1.33), the display is
     * wider, so scale = 1920 / 1440 = 1.33, which fills the width and crops the height.
     */
    private void changeMediaPlayerLayout(int displayW, int displayH) {
        final IMedia.VideoTrack vtrack = mMediaPlayer.getCurrentVideoTrack();
        if (vtrack == null)
            return;

        // These two orientations are rotated by 90 degrees, so the width and height are swapped
        // before the ratios are compared.
        final boolean videoSwapped = vtrack.orientation == IMedia.VideoTrack.Orientation.LeftBottom
                || vtrack.orientation == IMedia.VideoTrack.Orientation.RightTop;

        int videoWidth = vtrack.width;
        int videoHeight = vtrack.height;

        if (videoSwapped) {
            int swap = videoHeight;
            videoHeight = videoWidth;
            videoWidth = swap;
        }

        // apply the sample aspect ratio to the width
        float vw = vtrack.sarNum != vtrack.sarDen
                ? videoWidth * vtrack.sarNum / vtrack.sarDen : videoWidth;
        float vh = videoHeight;

        float scale;
        if (displayW / (float) displayH >= vw / vh) {
            scale = displayW / vw;
        } else {
            scale = displayH / vh;
        }

        // Clearing the forced aspect ratio lets the scale alone decide the picture size.
        mMediaPlayer.setScale(scale);
        mMediaPlayer.setAspectRatio(null);
    }


    /**
     * Sizes the SurfaceView to the decor view. A zero width or height means the window has not
     * been laid out yet, so it returns.
     */
    private void updateVideoSurfaces() {
        int sw = getWindow().getDecorView().getWidth();
        int sh = getWindow().getDecorView().getHeight();

        // sanity check
        if (sw * sh == 0) {
            Log.e(VIDEO_PLAYER_TAG, "Invalid surface size");
            return;
        }

        // Tells LibVLC the window size so its output matches the screen.
        mMediaPlayer.getVLCVout().setWindowSize(sw, sh);

        ViewGroup.LayoutParams lp = mVideoSurface.getLayoutParams();
        // No video layout has been reported yet, so both views fill the parent and
        // changeMediaPlayerLayout scales inside LibVLC.
        if (mVideoWidth * mVideoHeight == 0) {
            /* Case of OpenGL vouts: handles the placement of the video using MediaPlayer API */
            lp.width  = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            mVideoSurface.setLayoutParams(lp);
            lp = mVideoSurfaceFrame.getLayoutParams();
            lp.width  = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            mVideoSurfaceFrame.setLayoutParams(lp);
            changeMediaPlayerLayout(sw, sh);
            return;
        }

        // The surface still fills the parent, so LibVLC's own scaling is reset to 0 with no aspect
        // ratio and the view size does the fitting below.
        if (lp.width == lp.height && lp.width == ViewGroup.LayoutParams.MATCH_PARENT) {
            /* We handle the placement of the video using Android View LayoutParams */
            mMediaPlayer.setAspectRatio(null);
            mMediaPlayer.setScale(0);
        }

        double dw = sw, dh = sh;

        // always compute in landscape
        if (sw < sh) {
            // Swaps to landscape so the fit always compares the longer side with the video width.
            dw = sh;
            dh = sw;
        }

        // compute the aspect ratio
        double ar, vw;
        if (mVideoSarDen == mVideoSarNum) {
            /* No indication about the density, assuming 1:1 */
            ar = (double)mVideoVisibleWidth / (double)mVideoVisibleHeight;
        } else {
            /* Use the specified aspect ratio */
            vw = mVideoVisibleWidth * (double)mVideoSarNum / mVideoSarDen;
            // A non-square sample ratio stretches the visible width; 720 at 16:11 becomes about
            // 1047 wide.
            ar = vw / mVideoVisibleHeight;
        }

        // compute the display aspect ratio
        double dar = dw / dh;

        // fit the video inside the display
        if (dar >= ar)
            dw = dh * ar;
        else
            dh = dw / ar;

        // set display size
        lp.width  = (int) dw;
        // Fits inside the display: at 1920x1080 (1.78), a 4:3 video gets dw = 1080 * 1.333 = 1440,
        // while a 2.35 video keeps 1920 wide and gets dh of about 817.
        lp.height = (int) dh;
        mVideoSurface.setLayoutParams(lp);

        mVideoSurface.invalidate();
    }

    @Override
    public void onNewVideoLayout(IVLCVout vout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
        // Caches the reported sizes for updateVideoSurfaces, which reads these fields and not its
        // arguments.
        mVideoWidth = width;
        mVideoHeight = height;
        mVideoVisibleWidth = visibleWidth;
        mVideoVisibleHeight = visibleHeight;
        mVideoSarNum = sarNum;
        mVideoSarDen = sarDen;
        updateVideoSurfaces();
    }


    /**
     * Moves focus to the play button so a D-pad can use the bar as soon as it appears.
     */
    private void showController(){
        llController.setVisibility(View.VISIBLE);
        btnPlay.requestFocus();
    }
    private void hideController(){
        llController.setVisibility(View.GONE);
    }

    @Override
    public void onEvent(MediaPlayer.Event event) {
        // Routes each LibVLC event to one handler; types not listed here are ignored.
        switch (event.type) {
            case MediaPlayer.Event.MediaChanged:
                onMediaChanged();
                break;
            case MediaPlayer.Event.Opening:
                onOpening();
                break;
            case MediaPlayer.Event.Buffering:
                onBuffering();
                break;
            case MediaPlayer.Event.Playing:
                onPlaying();
                break;
            case MediaPlayer.Event.Paused:
                onPaused();
                break;
            case MediaPlayer.Event.Stopped:
                onStopped();
                break;
            case MediaPlayer.Event.EndReached:
                onEndReached();
                break;
            case MediaPlayer.Event.EncounteredError:
                onEncounteredError();
                break;
            case MediaPlayer.Event.TimeChanged:
                onTimeChanged();
                break;
            case MediaPlayer.Event.PositionChanged:
                onPositionChanged();
                break;
            case MediaPlayer.Event.PausableChanged:
                onPausableChanged();
                break;
            case MediaPlayer.Event.Vout:
                onVout();
                break;
            case MediaPlayer.Event.ESAdded:
                onESAdded();
                break;
            case MediaPlayer.Event.ESDeleted:
                onESDeleted();
                break;
        }

    }

	/**
	 * Shows the spinner; TimeChanged, PositionChanged and seek bar changes hide it again.
	 */
	private void onBuffering() {
		progressBar.setVisibility(View.VISIBLE);
	}

	/**
	 * Hides the spinner and schedules a full rebuild of the player 5 seconds later.
	 */
	private void onEncounteredError() {
		progressBar.setVisibility(View.GONE);

		// Retries after 5 seconds by releasing the failed player and building a new one.
		reconnectHandler.postDelayed(reconnectRunnable, 5 * 1000);

		Toast.makeText(this, "There is no found real media.", Toast.LENGTH_SHORT).show();
	}

    private void onMediaChanged() {

    }
    /**
     * Fills the seek bar and shows the full duration on both sides of the label, for example
     * "90:00 / 90:00" for 5400000 ms, and then moves on with onNext.
     */
    private void onEndReached() {
		if (mMediaPlayer != null && mMediaPlayer.getTime() != -1 && mMediaPlayer.getPosition() != -1) {
			long duration = getDuration();

			long position_duration = getDuration();
			String tmp_duration = String.format("%02d:%02d / %02d:%02d", (int) (position_duration / (1000*60)), (int) ((position_duration / 1000) % 60), (int) (duration / (1000*60)), (int) ((duration / 1000) % 60));

			vlcSeekbar.setProgress(100);
			tvDuration.setText(tmp_duration);
		}

        onNext();
    }
    private void onESAdded() {

    }
    private void onESDeleted() {

    }
    /**
     * Swaps the icon to pause and hides the controller one second later.
     */
    private void onPlaying() {
        btnPlay.setImageResource(R.drawable.player_pause);
        mHandler.postDelayed(this::hideController, 1000);
    }
    /**
     * Shows the play icon and the controller so the user can resume.
     */
    private void onPaused() {
        btnPlay.setImageResource(R.drawable.player_play);
        showController();
    }
    private void onVout() {

    }
    private void onPausableChanged() {

    }
    /**
     * Shows "MM:SS / HH:MM:SS"; position minutes are not split into hours. With duration 5400000
     * and position 0.5: hours = 1, total minutes (5400000 - 3600000) / 60000 = 30, position
     * 2700000 gives "45:00 / 01:30:00", and the seek bar gets 50 of 100.
     */
    private void onPositionChanged() {
		progressBar.setVisibility(View.GONE);
        if (mMediaPlayer != null && mMediaPlayer.getTime() != -1 && mMediaPlayer.getPosition() != -1) {
            final long duration = getDuration();
            final long position = (long) (duration * mMediaPlayer.getPosition());
            final int hours = (int) (duration / (1000*60*60));

            String tmp_position = String.format("%02d:%02d / %02d:%02d:%02d", (int) (position / (1000*60)), (int) ((position / 1000) % 60), hours, (int) ((duration - 3600000 * hours) / (1000*60)), (int) ((duration / 1000) % 60));
            vlcSeekbar.setProgress((int) (100 * mMediaPlayer.getPosition()));
			tvDuration.setText(tmp_position);
        }
    }
    /**
     * Used for the Stopped event and the stop key; it needs a live player and shows the play icon.
     */
    private void onStopped() {
        mMediaPlayer.stop();
        btnPlay.setImageResource(R.drawable.player_play);
    }
    private void onTimeChanged() {
		progressBar.setVisibility(View.GONE);
    }
    /**
     * Restores the saved position once the media opens, by fraction and by time, and does nothing
     * while no duration is known.
     */
    private void onOpening() {
        if(getDuration() > 0) {
			mMediaPlayer.setPosition((float) playbackPosition / (float) getDuration());
			mMediaPlayer.setTime(playbackPosition);
		}
    }

    @Override
    public void onSurfacesCreated(IVLCVout vlcVout) {

    }

    @Override
    public void onSurfacesDestroyed(IVLCVout vlcVout) {

    }

    /**
     * A user drag maps progress out of 100 to a fraction, so 40 seeks to 0.4. Any progress change
     * while the player is not playing, including ones set by onPositionChanged, calls
     * onPauseVideo, which starts playback.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if(fromUser && mMediaPlayer != null){
            mMediaPlayer.setPosition((float) progress / (float) 100);
        }

		if(mMediaPlayer != null && !mMediaPlayer.isPlaying()){
			onPauseVideo();
		}

        // Hides the spinner through a post, so it happens after the current seek bar callback
        // returns.
        mHandler.post(() -> progressBar.setVisibility(View.GONE));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Key events other than a press are consumed without action.
        if(event.getAction() != KeyEvent.ACTION_DOWN){
            return true;
        }

		Log.e("Keycode", String.valueOf(keyCode));
        switch (keyCode) {
			// Select shows the controller, toggles play, and schedules hiding after 10 seconds.
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
				showController();
				onPauseVideo();
				btnPlay.requestFocus();
				new Handler().postDelayed(this::hideController, 10000);
				return true;
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			case KeyEvent.KEYCODE_MEDIA_PLAY:
				onPlay();
				return true;
			case KeyEvent.KEYCODE_MEDIA_PAUSE:
				// Pauses only while playing, so this key never resumes playback.
				if(mMediaPlayer.isPlaying()) mMediaPlayer.pause();
				return true;
			// Next and previous media keys are consumed without changing the item.
			case KeyEvent.KEYCODE_MEDIA_NEXT:
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
				return true;
			case KeyEvent.KEYCODE_MEDIA_REWIND:
				onReplay();
				return true;
			case KeyEvent.KEYCODE_MEDIA_STOP:
				onStopped();
				return true;
			case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
				onForward();
				return true;
            // Left and right show the controller and focus the seek bar, then hide it after 10
            // seconds.
            case KeyEvent.KEYCODE_DPAD_RIGHT:
				showController();
				vlcSeekbar.requestFocus();
                new Handler().postDelayed(this::hideController, 10000);
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
				showController();
				vlcSeekbar.requestFocus();
                new Handler().postDelayed(this::hideController, 10000);
                return true;
            default:
                break;
        }
        // Keys not handled above, such as back, go to the default Activity handling.
        return super.onKeyDown(keyCode, event);
    }

}

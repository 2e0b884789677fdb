/*
 * Plays one video full screen, turning the screen to match the clip's shape and offering an
 * outside player when playback fails. setVideoUri must be called before onCreate, which builds the
 * SimpleVideoViewPort subclass, gives it the URI and starts it. Once the player is prepared,
 * adjustOrientation compares the video's width and height with the current orientation and stores
 * that orientation. onConfigurationChanged compares against the stored value to resize only after
 * a real rotation. Errors show a dialog once per page, and every button on it ends by finishing
 * the page.
 */
package cn.milalia.gui.activities.port;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.DisplayMetrics;

import cn.milalia.core.gui.BasePage;
import cn.milalia.gui.components.port.OnCloseListener;
import cn.milalia.gui.layouts.port.SimpleVideoViewPort;

import com.mob.tools.utils.R;

import java.util.List;

public class VideoPlayerPage extends BasePage implements MediaPlayer.OnErrorListener, OnCloseListener {
	private Uri videoUri;
	private SimpleVideoViewPort videoPort;
	private int orientation;
	/**
	 * Set after the first error dialog so that later player errors do not open more dialogs.
	 */
	private boolean errorShown;

	public void setVideoUri(Uri videoUri) {
		this.videoUri = videoUri;
	}

	public void onCreate() {
		super.onCreate();

		videoPort = new SimpleVideoViewPort(activity) {
			// Orientation is decided on prepare because the video's width and height are read from
			// the MediaPlayer at that point.
			public void onPrepared(MediaPlayer mp) {
				super.onPrepared(mp);
				adjustOrientation(mp);
			}
		};
		videoPort.setLooping(false);
		videoPort.init();
		videoPort.setOnCloseListener(this);
		videoPort.setOnErrorListener(this);
		activity.setContentView(videoPort);

		// The URI is read only here, so it must be set before onCreate runs.
		videoPort.setVideoUri(videoUri);
		videoPort.setScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
		videoPort.start();
	}

	public void adjustOrientation(MediaPlayer mp) {
		int[] size = new int[] { mp.getVideoWidth(), mp.getVideoHeight() };
		orientation = getOrientation();
		// A 1280x720 clip seen in portrait asks for landscape, and a 720x1280 clip in landscape
		// asks for portrait; square clips or clips already matching leave it unchanged.
		if (orientation == Configuration.ORIENTATION_PORTRAIT && size[0] > size[1]) {
			requestLandscapeOrientation();
		} else if (orientation == Configuration.ORIENTATION_LANDSCAPE && size[0] < size[1]) {
			requestPortraitOrientation();
		}
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// The view is refitted to the new display size only when the new orientation differs from
		// the one stored by adjustOrientation.
		if (orientation != newConfig.orientation) {
			DisplayMetrics dm = activity.getResources().getDisplayMetrics();
			videoPort.resize(dm.widthPixels, dm.heightPixels);
		}
	}

	public void onPause() {
		if (videoPort.isPlaying()) {
			videoPort.pause();
		}
		super.onPause();
	}

	public void onDestroy() {
		videoPort.release();
		super.onDestroy();
	}

	public void onClose(SimpleVideoViewPort v) {
		finish();
	}

	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (!errorShown) {
			// Looks for any activity that can show the URI as video/mp4; if one exists the user
			// may leave to it, otherwise only an OK dialog is offered.
			final Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(videoPort.getVideoUri(), "video/mp4");
			PackageManager pm = activity.getPackageManager();
			List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.GET_ACTIVITIES);
			if (list != null && list.size() > 0) {
				DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						// Only "yes" launches the external viewer; either button then finishes the
						// page.
						case DialogInterface.BUTTON_POSITIVE:
							activity.startActivity(intent);
							break;
						}

						finish();
					}
				};
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage(R.getStringRes(activity, "srec_faile_to_play_try_skip_out"));
				builder.setPositiveButton(R.getStringRes(activity, "srec_yes"), ocl);
				builder.setNegativeButton(R.getStringRes(activity, "srec_cancel"), ocl);
				// The dialog cannot be cancelled, so it closes only through a button, and each
				// button finishes the page.
				builder.setCancelable(false);
				builder.show();
			} else {
				DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				};
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage(R.getStringRes(activity, "srec_faile_to_play"));
				builder.setPositiveButton(R.getStringRes(activity, "srec_ok"), ocl);
				builder.setCancelable(false);
				builder.show();
			}

			errorShown = true;
		}
		// Returns true for every error, including repeats after the first dialog.
		return true;
	}

}

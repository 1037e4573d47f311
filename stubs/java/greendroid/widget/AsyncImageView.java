/*
 * Stand-in for the GreenDroid UI library's AsyncImageView (no registry serves the library).
 * An ImageView that loads its image over HTTP off the main thread and reports to its listener.
 */
package greendroid.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AsyncImageView extends ImageView {

	public interface OnImageViewLoadListener {
		void onLoadingStarted(AsyncImageView imageView);

		void onLoadingEnded(AsyncImageView imageView, Bitmap image);

		void onLoadingFailed(AsyncImageView imageView, Throwable throwable);
	}

	private static final Handler MAIN = new Handler(Looper.getMainLooper());

	private OnImageViewLoadListener listener;
	private String url;
	private boolean paused;
	private boolean pending;

	public AsyncImageView(Context context) {
		super(context);
	}

	public AsyncImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AsyncImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnImageViewLoadListener(OnImageViewLoadListener listener) {
		this.listener = listener;
	}

	/**
	 * Loads the image at url, at once or, while paused, when loading resumes. A null url shows no
	 * image and drops the load under way.
	 */
	public void setUrl(String url) {
		this.url = url;
		pending = url != null;
		if (url == null) {
			setImageDrawable(null);
		} else if (!paused) {
			load();
		}
	}

	/** While paused no load starts; a pending one starts when unpaused. */
	public void setPaused(boolean paused) {
		this.paused = paused;
		if (!paused && pending) {
			load();
		}
	}

	private void load() {
		pending = false;
		final String loading = url;
		if (listener != null) {
			listener.onLoadingStarted(this);
		}
		new Thread() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				Throwable error = null;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(loading).openConnection();
					conn.setConnectTimeout(10 * 1000);
					if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
						throw new IOException("HTTP " + conn.getResponseCode() + " for " + loading);
					}
					InputStream in = conn.getInputStream();
					bitmap = BitmapFactory.decodeStream(in);
					in.close();
					if (bitmap == null) {
						throw new IOException("Not an image: " + loading);
					}
				} catch (Throwable t) {
					error = t;
				}
				final Bitmap image = bitmap;
				final Throwable failure = error;
				MAIN.post(new Runnable() {
					@Override
					public void run() {
						// A newer setUrl (a reused list row) wins over this load
						if (!loading.equals(url)) {
							return;
						}
						if (image != null) {
							setImageBitmap(image);
							if (listener != null) {
								listener.onLoadingEnded(AsyncImageView.this, image);
							}
						} else if (listener != null) {
							listener.onLoadingFailed(AsyncImageView.this, failure);
						}
					}
				});
			}
		}.start();
	}
}

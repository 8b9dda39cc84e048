// Stand-in for the Mirage image loader (not served here): loads the image at a URL off the main
// thread and sets it on the ImageView on the main looper, faded in when asked.
package com.climate.mirage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Mirage {
    private static final ExecutorService loader = Executors.newFixedThreadPool(2);
    private static final Mirage instance = new Mirage();

    public static Mirage get(Context context) {
        return instance;
    }

    public Request load(String url) {
        return new Request(url);
    }

    public static class Request {
        private final String url;
        private ImageView view;
        private boolean fade;

        private Request(String url) {
            this.url = url;
        }

        public Request into(ImageView view) {
            this.view = view;
            return this;
        }

        public Request fade() {
            fade = true;
            return this;
        }

        public void go() {
            Handler main = new Handler(Looper.getMainLooper());
            // Each go downloads and decodes the image again, with no cache, unlike Mirage, which
            // keeps loaded images in memory and on disk.
            loader.execute(() -> {
                try (InputStream in = new URL(url).openStream()) {
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    main.post(() -> {
                        view.setImageBitmap(bitmap);
                        if (fade) {
                            view.setAlpha(0f);
                            view.animate().alpha(1f);
                        }
                    });
                } catch (Exception e) {
                    Log.w("Mirage", "Unable to load " + url, e);
                }
            });
        }
    }
}

package com.torbetia.alexandrov.library.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * Round user avatars: AvatarManager.with(context).f0r(nick).size(px).from(url).into(listener).
 * Each avatar is kept as a PNG per nick and size in the internal "avatar_cache" directory; the
 * listener is always called on the UI thread.
 */
public class AvatarManager {
    private static final String CACHE_DIR = "avatar_cache";

    /**
     * Created lazily by getInstance(), which is synchronized, so threads share one instance.
     */
    private static AvatarManager m_instance;

    /**
     * Picasso keeps targets only weakly, so running loads are held here until they end.
     */
    private final Set<Target> m_targets = new HashSet<>();

    public interface AvatarListener {
        void onAvatarCreated(Bitmap avatar);
        void onAvatarCreateFail();
    }

    synchronized public static AvatarManager getInstance() {
        if (m_instance == null) {
            m_instance = new AvatarManager();
        }

        return m_instance;
    }

    public static AvatarRequest with(Context context) {
        // AvatarRequest is an inner class, so every request uses the shared instance's target set.
        return getInstance().new AvatarRequest(context);
    }

    private AvatarManager() {
    }

    public void cleanCache() {
        FileManager.getInstance().cleanDirectory(getCacheDir());
    }

    private File getCacheDir() {
        // Always the internal location. The directory is created on each call, so cleanCache() may
        // remove it.
        File dir = FileManager.getInstance().getFile(CACHE_DIR, FileManager.Location.Internal);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        return dir;
    }

    /**
     * Scales the source to size x size, then paints it through a circle. The ARGB_8888 corners
     * stay transparent. With size 96, the circle has centre (48, 48) and radius 48.
     */
    private static Bitmap createRound(Bitmap source, int size) {
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Bitmap scaled = Bitmap.createScaledBitmap(source, size, size, true);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(scaled, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(result).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return result;
    }

    public class AvatarRequest {
        private String m_nick;
        private int m_size;
        private String m_url;

        AvatarRequest(Context context) {
        }

        public AvatarRequest f0r(String nick) {
            m_nick = nick;
            return this;
        }

        public AvatarRequest size(int size) {
            m_size = size;
            return this;
        }

        public AvatarRequest from(String url) {
            m_url = url;
            return this;
        }

        /**
         * Uses the cached avatar when there is one, otherwise loads the URL, rounds and caches it.
         */
        public void into(final AvatarListener listener) {
            final File file = getCacheFile();
            // The cached PNG is decoded off the UI thread. The listener is called in
            // onPostExecute, on the UI thread.
            if (file.exists()) {
                new AsyncTask<Void, Void, Bitmap>() {
                    @Override
                    protected Bitmap doInBackground(Void... params) {
                        return BitmapFactory.decodeFile(file.getPath());
                    }

                    @Override
                    protected void onPostExecute(Bitmap avatar) {
                        if (avatar != null) {
                            listener.onAvatarCreated(avatar);
                        } else {
                            // A cache file that does not decode is loaded again from the URL, and
                            // the new PNG overwrites it.
                            load(file, listener);
                        }
                    }
                }.execute();
            } else {
                load(file, listener);
            }
        }

        private void load(final File file, final AvatarListener listener) {
            // Without a URL or a positive size, no request is made and the call fails at once.
            if (TextUtils.isEmpty(m_url) || m_size <= 0) {
                listener.onAvatarCreateFail();
                return;
            }

            Target target = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    // Released before the work below, so this target is not kept in the set.
                    m_targets.remove(this);
                    final Bitmap avatar = createRound(bitmap, m_size);
                    // The PNG is written in the background, but the listener gets the avatar at
                    // once without waiting for the write.
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            try {
                                FileOutputStream stream = new FileOutputStream(file);
                                avatar.compress(Bitmap.CompressFormat.PNG, 100, stream);
                                stream.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                                // A failed write removes the file, so no partial PNG is left to be
                                // found by the next into().
                                file.delete();
                            }
                            return null;
                        }
                    }.execute();
                    listener.onAvatarCreated(avatar);
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                    m_targets.remove(this);
                    listener.onAvatarCreateFail();
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }
            };

            // Held before into(), so the target is already referenced when Picasso calls back.
            m_targets.add(target);
            Picasso.get()
                    .load(m_url)
                    .resize(m_size, m_size)
                    .centerCrop()
                    .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                    .into(target);
        }

        // e.g. nick "a/b" at 96 px gives "a-b_96.png".
        private File getCacheFile() {
            // A null nick becomes "null" through String.valueOf, so it gives "null_96.png" at 96
            // px.
            String name = String.valueOf(m_nick).replaceAll("[^\\p{L}\\p{N}._-]", "-");
            return new File(getCacheDir(), name + "_" + m_size + ".png");
        }
    }
}

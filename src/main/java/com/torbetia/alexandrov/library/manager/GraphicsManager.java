/*
 * Loads bitmaps from a URL or a local file through Picasso and delivers them to an ImageView or a
 * Picasso Target, with an optional JPEG disk cache and an optional blur. A caller builds a
 * LoadRequest through with(), and into() validates it and registers it in the shared request list.
 * When the view's size is not known yet, loading waits for the view's next layout change. load()
 * tries the disk cache first and otherwise starts Picasso, and results from both paths flow back
 * through processLoadedBitmap, which caches, blurs and delivers the bitmap, then drops the request
 * from the list. A newer request for the same ImageView cancels the older one, so a result the
 * older one receives after that is not delivered.
 */
package com.torbetia.alexandrov.library.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.torbetia.alexandrov.library.utils.ImageUtils;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

public class GraphicsManager {
    /**
     * When false, log() writes nothing, although callers still build their message strings.
     */
    private static final boolean LOG    = false;
    private static final String TAG     = "GM";

    /**
     * Any radius of zero or less, including this one, skips the blur step in processLoadedBitmap.
     */
    public static final int BLUR_RADIUS_NO = -1;
    public static final int BLUR_RADIUS_BOOK_PREVIEW = 25;
    public static final int BLUR_RADIUS_DEFAULT = 10;

    /**
     * Looked up through FileManager's default location, so the cache follows the external-memory
     * setting.
     */
    private static final String CACHE_DIR = "GM_cache";

    /**
     * JPEG quality passed to Bitmap.compress when writing cache files, on its 0 to 100 scale.
     */
    private static final int JPEG_QUALITY = 50;

    private static GraphicsManager m_instance;

    /**
     * Requests that are waiting for a view size or are loading; changed only in synchronized
     * methods, and each request removes itself once delivered or failed.
     */
    private List<LoadRequest> m_requests = new ArrayList<>();
    private File m_cacheDir;

    /**
     * One listener is shared by all views. It unregisters itself from the view on the first layout
     * change and passes the new size to onViewLayout, e.g. left 0 and right 320 give width 320.
     */
    private View.OnLayoutChangeListener m_layoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            v.removeOnLayoutChangeListener(this);
            onViewLayout(v, right - left, bottom - top);
        }
    };

    /**
     * Lazily creates the singleton under the class lock; the first call also resolves the cache
     * directory through FileManager.
     */
    synchronized public static GraphicsManager getInstance() {
        if (m_instance == null) {
            m_instance = new GraphicsManager();
        }

        return m_instance;
    }

    /**
     * The LoadRequest is an inner instance bound to the singleton, so into() registers it in this
     * manager's list.
     */
    public static LoadRequest with(Context context) {
        return getInstance().new LoadRequest(context);
    }

    /**
     * If the cache directory is missing and cannot be created, m_cacheDir stays null, and both
     * reading from and writing to the cache are skipped.
     */
    private GraphicsManager() {
        m_cacheDir = FileManager.getInstance().getFile(CACHE_DIR);
        if (!m_cacheDir.exists() && !m_cacheDir.mkdir()) {
            m_cacheDir = null;
        }
    }

    /**
     * Deletes every entry under the cache directory but keeps the directory itself.
     */
    public void cleanCache() {
        if (m_cacheDir != null) {
            FileManager.getInstance().cleanDirectory(m_cacheDir);
        }
    }

    private void load(final LoadRequest request) {
        // Setting Loading first keeps onViewLayout from starting this request again, and makes a
        // later request for the same view cancel it rather than remove it.
        request.setState(LoadRequestState.Loading);

        if (!loadFromCache(request)) {
            try {
                Picasso picasso = Picasso.get();
                RequestCreator creator;

                // A file source wins over a URL when both were set.
                if (request.file != null) {
                    log("=== load from file: " + request.getLogName());
                    creator = picasso.load(request.file);
                } else {
                    log("--- load from url: " + request.getLogName());
                    creator = picasso.load(request.url);
                }

                // Resizes only when both sides are positive. A side of Integer.MAX_VALUE with
                // CENTER_INSIDE fits the image within the other side; any other scale, including
                // null, crops to fill.
                if (request.width > 0 && request.height > 0) {
                    creator.resize(request.width, request.height);
                    if (request.scale == ImageView.ScaleType.CENTER_INSIDE) {
                        creator.centerInside();
                    } else {
                        creator.centerCrop();
                    }
                }

                // Picasso's memory cache is neither read nor written, so repeat loads rely on this
                // class's JPEG cache; the result arrives through the request's LoadTarget.
                creator.memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).into(request.getLoadTarget());
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                removeLoadRequest(request);
            }
        } else {
            log("### load from cache: " + request.getLogName());
        }
    }

    /**
     * Returns true once the decode of an existing cache file is scheduled, which tells load() not
     * to start Picasso. A decode that yields null is then reported through processLoadedBitmap as
     * a failed load.
     */
    private boolean loadFromCache(final LoadRequest request) {
        // Only a request that caches has a cache key
        if (m_cacheDir != null && request.cache) {
            final File file = new File(m_cacheDir, request.getCacheFileName() + ".jpg");
            if (file.exists()) {
                new AsyncTask<File, Void, Bitmap>() {
                    @Override
                    protected Bitmap doInBackground(File... params) {
                        Bitmap bitmap = null;

                        try {
                            bitmap = BitmapFactory.decodeFile(params[0].getPath());
                        } catch (IllegalArgumentException ex) {
                            log("!!! load error: " + request.getLogName());
                            ex.printStackTrace();
                        } catch (OutOfMemoryError ex) {
                            ex.printStackTrace();
                        }

                        return bitmap;
                    }

                    @Override
                    protected void onPostExecute(Bitmap bitmap) {
                        super.onPostExecute(bitmap);
                        request.processLoadedBitmap(bitmap, Picasso.LoadedFrom.DISK);
                    }
                }.execute(file);

                return true;
            }
        }

        return false;
    }

    /**
     * Writes only when no file exists under the key, so an existing cache entry is left as it is.
     */
    private void saveToCache(final LoadRequest request, final Bitmap bitmap) {
        if (m_cacheDir != null) {
            final File file = new File(m_cacheDir, request.getCacheFileName() + ".jpg");
            if (!file.exists()) {
                new AsyncTask<Bitmap, Void, File>() {
                    @Override
                    protected File doInBackground(Bitmap... params) {
                        try (FileOutputStream stream = new FileOutputStream(file)) {
                            // A bitmap that could not be compressed leaves no file behind either
                            if (!params[0].compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, stream))
                                file.delete();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            file.delete();
                        }

                        return file;
                    }

                    @Override
                    protected void onPostExecute(File file) {
                        super.onPostExecute(file);
                    }
                }.execute(bitmap);
            }
        }
    }

    /**
     * Takes only the first request for this view that is still in Init, sizes it from the new
     * bounds and starts it. A WRAP_CONTENT side becomes Integer.MAX_VALUE with CENTER_INSIDE, so
     * only the other side bounds the image.
     */
    synchronized private void onViewLayout(View view, int width, int height) {
        for (LoadRequest request : m_requests) {
            if (request.imageView == view && request.getState() == LoadRequestState.Init) {
                request.width = width;
                request.height = height;

                ViewGroup.LayoutParams params = view.getLayoutParams();

                if (params.width == ViewGroup.LayoutParams.WRAP_CONTENT) {
                    request.width = Integer.MAX_VALUE;
                    request.scale = ImageView.ScaleType.CENTER_INSIDE;
                } else if (params.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
                    request.height = Integer.MAX_VALUE;
                    request.scale = ImageView.ScaleType.CENTER_INSIDE;
                }

                load(request);
                break;
            }
        }
    }

    /**
     * A width or height below zero means unset: it is taken from a positive layout param, else
     * from the view's current size, which is 0 before layout. The request then either starts now
     * or waits for the layout listener.
     */
    synchronized private boolean addLoadRequest(LoadRequest request) {
        if (request.imageView != null) {
            // At most one earlier live request for the same view is cancelled. One still in Init
            // is also removed, because onViewLayout never starts a cancelled request and nothing
            // else would remove it. The break right after remove ends the loop before the changed
            // list is iterated further.
            for (LoadRequest r : m_requests) {
                if (request.imageView == r.imageView) {
                    final LoadRequestState state = r.getState();
                    if (state != LoadRequestState.Cancelled) {
                        if (state == LoadRequestState.Init) {
                            m_requests.remove(r);
                        }

                        r.setState(LoadRequestState.Cancelled);
                        break;
                    }
                }
            }
        }

        boolean b = m_requests.add(request);
        if (b) {
            log("load request added: " + request.getLogName() + "  count: " + String.valueOf(m_requests.size()));

            if (request.imageView != null) {
                ViewGroup.LayoutParams params = request.imageView.getLayoutParams();

                if (request.width < 0) {
                    request.width = params.width > 0 ? params.width : request.imageView.getWidth();
                }

                if (request.height < 0) {
                    request.height = params.height > 0 ? params.height : request.imageView.getHeight();
                }

                // Example: layout width 200 with a WRAP_CONTENT height gives height 0, which
                // becomes Integer.MAX_VALUE, and the load starts at once. A MATCH_PARENT height is
                // not positive and is not WRAP_CONTENT, so the request waits for layout instead.
                if (request.width > 0) {
                    if (request.height > 0) {
                        load(request);
                    } else if (params.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
                        request.imageView.addOnLayoutChangeListener(m_layoutChangeListener);
                    } else {
                        request.height = Integer.MAX_VALUE;
                        request.scale = ImageView.ScaleType.CENTER_INSIDE;
                        load(request);
                    }
                } else if (request.height > 0) {
                    if (params.width != ViewGroup.LayoutParams.WRAP_CONTENT) {
                        request.imageView.addOnLayoutChangeListener(m_layoutChangeListener);
                    } else {
                        request.width = Integer.MAX_VALUE;
                        request.scale = ImageView.ScaleType.CENTER_INSIDE;
                        load(request);
                    }
                }
                else if (params.width == ViewGroup.LayoutParams.WRAP_CONTENT &&
                        params.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
                    request.width = 0;
                    request.height = 0;
                    request.scale = null;
                    load(request);
                }
                else {
                    request.imageView.addOnLayoutChangeListener(m_layoutChangeListener);
                }
            } else {
                load(request);
            }
        }

        return b;
    }

    synchronized private void removeLoadRequest(LoadRequest request) {
        boolean b = m_requests.remove(request);
        if (b) {
            log("load request removed: " + request.getLogName() + "  count: " + String.valueOf(m_requests.size()));
        }
    }

    private void log(String text) {
        if (LOG) Log.d(TAG, text);
    }

    //------------------------------------------------------------
    // Enum
    //------------------------------------------------------------

    enum LoadRequestState {
        /**
         * Registered and possibly waiting for a view size; it is the only state that onViewLayout
         * will start.
         */
        Init,
        Loading,
        /**
         * Set when a newer request targets the same ImageView. The result is then not delivered,
         * though a caching request still writes it to disk.
         */
        Cancelled
    }

    //------------------------------------------------------------
    // LoadRequest class
    //------------------------------------------------------------

    public class LoadRequest {
        /**
         * Accessed through the synchronized getState and setState, because it is read and changed
         * from layout, load and cancel paths.
         */
        private LoadRequestState state = LoadRequestState.Init;

        String url;
        File   file;

        boolean cache;
        String cacheId;

        ImageView.ScaleType scale;
        private int blurRadius;

        private ImageView imageView;
        private Target target;

        /**
         * Negative means not given yet, 0 by 0 means source size, and Integer.MAX_VALUE on one
         * side means that side is unbounded.
         */
        int width;
        int height;

        /**
         * Created on first use by getLoadTarget and kept here, so one instance serves all Picasso
         * callbacks and stays referenced by the request.
         */
        LoadTarget loadTarget;

        Context context;

        LoadRequest(Context context) {
            this.url = null;
            this.file = null;
            this.cache = false;
            this.cacheId = null;
            this.scale = null;
            this.blurRadius = BLUR_RADIUS_NO;
            this.imageView = null;
            this.target = null;
            this.width = -1;
            this.height = -1;
            this.loadTarget = null;
            this.context = context;
        }

        @Override
        protected void finalize() throws Throwable {
            imageView = null;
            target = null;
            loadTarget = null;

            super.finalize();
        }

        public LoadRequest from(String url) {
            this.url = url;

            return this;
        }

        public LoadRequest from(File file) {
            this.file = file;

            return this;
        }

        public LoadRequest blur(int radius) {
            this.blurRadius = radius;

            return this;
        }

        public LoadRequest cache() {
            this.cache = true;

            return this;
        }

        public LoadRequest cacheId(String id) {
            this.cacheId = id;

            return this;
        }

        public LoadRequest fit(int width, int height) {
            this.width = width;
            this.height = height;

            return this;
        }

        /**
         * Lets a Target request take its size from the view and makes it cancel, and be cancelled
         * by, other requests for that view.
         */
        public LoadRequest fit(ImageView imageView) {
            this.imageView = imageView;

            return this;
        }

        public LoadRequest scale(ImageView.ScaleType scale) {
            this.scale = scale;

            return this;
        }

        /**
         * Throws InvalidParameterException from checkParameters before anything is registered when
         * no usable source is set.
         */
        public void into(Target target) throws InvalidParameterException {
            this.target = target;

            checkParameters();
            addLoadRequest(this);
        }

        public void into(ImageView imageView) throws InvalidParameterException {
            this.imageView = imageView;

            checkParameters();
            addLoadRequest(this);
        }

        synchronized LoadRequestState getState() {
            return state;
        }

        synchronized void setState(LoadRequestState state) {
            this.state = state;

            switch (state) {
                case Loading:
                    log("request loading: " + getLogName());
                    break;

                case Cancelled:
                    log("request cancelled: " + getLogName());
                    break;
            }
        }

        LoadTarget getLoadTarget() {
            if (this.loadTarget == null) {
                this.loadTarget = new LoadTarget();
            }

            return this.loadTarget;
        }

        /**
         * The URL if one is set, otherwise the file's URI string.
         */
        String getId() {
            return (url != null) ? url : Uri.fromFile(file).toString();
        }

        /**
         * Each listed character becomes '-', then the size is appended. For example, "a b/c" with
         * width Integer.MAX_VALUE and height 300 gives a-b-c_2147483647x300, while 0 by 0 gives
         * a-b-c_source.
         */
        String getCacheFileName() {
            String strId = cacheId;

            char[] chars = new char[] {'#', '%', '&', '{', '}', '\\', '<', '>', '*', '?', '/', ' ', '$', '!', '\'', '\"', ':', '@', '|'};
            for (char c : chars) {
                strId = strId.replace(c, '-');
            }

            if (width > 0 && height > 0) {
                strId += String.format("_%dx%d", width, height);
            } else {
                strId += "_source";
            }

            return strId;
        }

        String getLogName() {
            return cacheId + String.format(" - %dx%d", width, height);
        }

        private void checkParameters() throws InvalidParameterException {
            boolean from = false;

            // The check passes when a URL or a readable file is given, or when a cached load has a
            // cache id. A request with no source that does not cache under an id is rejected.
            if (url != null && !url.isEmpty()) {
                from = true;
            } else if (file != null && file.exists() && !file.isDirectory()) {
                from = true;
            } else if (cache && (cacheId != null && !cacheId.isEmpty())) {
                from = true;
            }

            if (!from) {
                throw new InvalidParameterException("Undefined 'from' parameter");
            }
        }

        /**
         * Handles both the cache and the Picasso paths. A non-null bitmap is cached first, even
         * for a cancelled request; it is then blurred off the main thread when blurRadius is
         * positive and delivered. A null bitmap is reported to a Target only while the request is
         * not cancelled. Each branch removes the request, either directly or through
         * deliverBitmap.
         */
        void processLoadedBitmap(Bitmap bitmap, Picasso.LoadedFrom from) {
            if (bitmap != null) {
                if (cache) {
                    saveToCache(this, bitmap);
                }

                if (getState() != LoadRequestState.Cancelled) {
                    if (blurRadius > 0) {
                        new AsyncTask<Void, Void, Bitmap>() {
                            @Override
                            protected Bitmap doInBackground(Void... voids) {
                                return ImageUtils.blur(context, bitmap, blurRadius);
                            }

                            @Override
                            protected void onPostExecute(Bitmap bitmap) {
                                super.onPostExecute(bitmap);
                                deliverBitmap(bitmap, from);
                            }
                        }.execute();
                    } else {
                        deliverBitmap(bitmap, from);
                    }
                } else {
                    removeLoadRequest(this);
                }
            } else {
                if (getState() != LoadRequestState.Cancelled) {
                    log("!!! load error: " + getLogName());

                    if (target != null) {
                        target.onBitmapFailed(null, null);
                    }
                }

                removeLoadRequest(this);
            }
        }

        /**
         * A Target takes precedence over the ImageView, so a request built with fit(ImageView) and
         * into(Target) never sets the view's image.
         */
        private void deliverBitmap(Bitmap bitmap, Picasso.LoadedFrom from) {
            switch (from) {
                case DISK:
                    log("... loaded from disk: " + getLogName());
                    break;

                case NETWORK:
                    log("... loaded from network: " + getLogName());
                    break;
            }

            if (target != null) {
                target.onBitmapLoaded(bitmap, from);
            } else {
                imageView.setImageBitmap(bitmap);
            }

            removeLoadRequest(this);
        }

        //------------------------------------------------------------
        // LoadTarget class
        //------------------------------------------------------------

        class LoadTarget implements Target {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                processLoadedBitmap(bitmap, from);
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                // The origin passed here has no effect, because processLoadedBitmap ignores it for
                // a null bitmap.
                processLoadedBitmap(null, (file != null) ? Picasso.LoadedFrom.DISK : Picasso.LoadedFrom.NETWORK);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                // Forwards Picasso's placeholder only to a caller's Target; ImageView requests get
                // no placeholder.
                if (target != null) {
                    target.onPrepareLoad(placeHolderDrawable);
                }
            }
        }
    }
}

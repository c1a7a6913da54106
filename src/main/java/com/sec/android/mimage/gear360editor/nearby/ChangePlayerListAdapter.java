/*
 * Shows playback devices in a list, one row per item, and loads remote device icons in the
 * background. getView draws a local-device row with a tinted default icon and the phone's name.
 * For a nearby device it looks up the icon in a static cache; on a miss it shows the default icon
 * and starts NearbyIconDownloader. The downloader fills the cache and messages a handler on the
 * main looper, which calls notifyDataSetChanged so that getView runs again and finds the bitmap.
 * The cache is shared by every adapter and is emptied through clearIconCache.
 */
package com.sec.android.mimage.gear360editor.nearby;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.sec.android.mimage.gear360editor.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ChangePlayerListAdapter extends ArrayAdapter<ChangePlayerItem> {
    private static final String TAG = "PE360DIT_"
            + ChangePlayerListAdapter.class.getSimpleName();

    private static class ViewHolder {
        ImageView mIconView;
        TextView mDescription;
        TextView mPlayerName;
        CheckedTextView mPlayerCheck;
    }

    /**
     * Bound to the main looper so notifyDataSetChanged runs on the UI thread, even though the
     * download task sends its message from a worker thread.
     */
    private Handler mDataChangedHandler;
    /**
     * Keyed by the icon URI string. It is written from background tasks and read on the main
     * thread, so the map locks each access.
     */
    public static Map<String, Bitmap> sIconCache;

    static {
        sIconCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
    }

    public ChangePlayerListAdapter(Context c, int resourceId) {
        super(c, resourceId);
        initDataChangedHandler();
    }

    private void initDataChangedHandler() {
        mDataChangedHandler = new Handler(getContext().getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Each row is inflated once and its child views are kept in a ViewHolder tag, so recycled
        // rows skip the findViewById lookups.
        if (convertView == null) {
            try {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.change_player_list_item, null);

                holder = new ViewHolder();
                holder.mIconView = (ImageView) convertView.findViewById(R.id.change_player_icon);
                holder.mDescription = (TextView) convertView.findViewById(R.id.change_player_description);
                holder.mPlayerName = (TextView) convertView.findViewById(R.id.change_player_name);
                holder.mPlayerCheck = (CheckedTextView) convertView.findViewById(R.id.change_player_check);

                convertView.setTag(holder);
            } catch (InflateException inflate) {
                inflate.printStackTrace();
                // A failed inflation yields a null row instead of an exception.
                return null;
            }
        } else {
            holder = (ViewHolder) convertView.getTag();

            // A recycled row that lacks any of the four child views is also returned as null.
            if (holder.mIconView == null || holder.mDescription == null || holder.mPlayerName == null
                    || holder.mPlayerCheck == null) {
                return null;
            }
        }

        final ChangePlayerItem item = getItem(position);
        final int DEFAULT_IMAGE = R.drawable.nearby_unknown_device;

        if (item.getDeviceType() == ChangePlayerItem.TYPE_MY_DEVICE) {
            Drawable drawable = getContext().getResources().getDrawable(DEFAULT_IMAGE);
            drawable.setTint(getContext().getResources().getColor(R.color.change_player_device_icon_color));
            holder.mIconView.setBackground(drawable);

            // The name the user set in system settings is preferred; when it is unset, the
            // hardware model name is shown.
            String telDeviceName = Settings.System.getString(getContext().getContentResolver(), "device_name");
            if (telDeviceName == null) {
                telDeviceName = android.os.Build.MODEL;
            }
            holder.mDescription.setText(telDeviceName);
        } else if (item.getDeviceType() == ChangePlayerItem.TYPE_NEARBY_DEVICE) {
            Bitmap iconBitmap;
            // A null icon URI gives a null key. The synchronized HashMap accepts it and returns
            // null, so the default icon shows, and the task started below returns without making
            // any request.
            String iconKey = item.getIconUri() == null ? null : item.getIconUri().toString();
            iconBitmap = sIconCache.get(iconKey);
            if (iconBitmap == null) {
                Drawable drawable = getContext().getResources().getDrawable(DEFAULT_IMAGE);
                drawable.setTint(getContext().getResources().getColor(R.color.change_player_device_icon_color));
                holder.mIconView.setBackground(drawable);
                new NearbyIconDownloader(item.getIconUri()).execute(mDataChangedHandler);
            } else {
                holder.mIconView.setBackground(new BitmapDrawable(getContext().getResources(), iconBitmap));
            }

            holder.mDescription.setText(R.string.via_home_network);
        }

        holder.mPlayerName.setText(item.getDeviceName());
        // The first row is always drawn checked; the dialog adds the playing device first when
        // there is one.
        if (position == 0) {
            holder.mPlayerCheck.setChecked(true);
        } else {
            holder.mPlayerCheck.setChecked(false);
        }

        // The description set above stays visible only for the current play device, and then its
        // text is replaced with the connected label; on every other row it is hidden.
        if (item.getIsCurrentPlayDevice()) {
            holder.mDescription.setVisibility(View.VISIBLE);
            holder.mDescription.setText(R.string.device_connected);
            holder.mPlayerName.setTextColor(getContext().getResources().getColor(R.color.change_player_connect_device_color));
        } else {
            holder.mPlayerName.setTextColor(getContext().getResources().getColor(R.color.common_list_title));
            holder.mDescription.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Takes the handler to notify as its execute argument and uses only the first one passed; the
     * result is always null.
     */
    public static class NearbyIconDownloader extends AsyncTask<Handler, Uri, Object> {
        private Uri mUri;

        public NearbyIconDownloader(Uri uri) {
            mUri = uri;
        }

        @Override
        protected Object doInBackground(Handler... values) {
            InputStream inStream = null;
            HttpURLConnection urlConn = null;

            if (mUri != null) {
                try {
                    // The URI is opened as an HTTP URL, and the bitmap is cached under the same
                    // string the adapter looks up.
                    URL url = new URL(mUri.toString());
                    urlConn = (HttpURLConnection) url.openConnection();

                    if (urlConn != null) {
                        inStream = new BufferedInputStream(urlConn.getInputStream());
                        if (inStream != null) {
                            // decodeStream returns null for data it cannot decode; then nothing is
                            // cached and the list is not redrawn, so the row keeps the default icon.
                            Bitmap iconBitmap = BitmapFactory.decodeStream(inStream);
                            if (iconBitmap != null) {
                                sIconCache.put(mUri.toString(), iconBitmap);
                                Message.obtain(values[0]).sendToTarget();
                            }
                        }
                    }
                } catch (IOException e) {
                    // on failure the default icon stays in place
                } finally {
                    // The stream and the connection are released on every path, and errors while
                    // closing them are ignored.
                    try {
                        if (inStream != null) {
                            inStream.close();
                        }

                        if (urlConn != null) {
                            urlConn.disconnect();
                        }
                    } catch (Exception e) {
                    }
                }
            }
            return null;
        }
    }

    /**
     * The map is static, so this empties it for every adapter instance; the dialog calls it on
     * dismiss.
     */
    public void clearIconCache() {
        sIconCache.clear();
    }
}

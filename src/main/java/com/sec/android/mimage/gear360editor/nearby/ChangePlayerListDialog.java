/*
 * Shows a dialog that lets the user move playback of one file to another device. The constructor
 * creates a NearbyClient, registers itself as the client's listener and fills the list; each
 * onDeviceChanged call rebuilds the list the same way. A click maps the row back to its
 * ChangePlayerItem, and handleChangePlayer either disconnects or asks the client to play the file
 * on the chosen device. A handler shows the progress spinner while a scan runs and, ten seconds
 * after the last start, hides it and shows the empty view if the list is still empty.
 */
package com.sec.android.mimage.gear360editor.nearby;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.sec.android.mimage.gear360editor.R;

import java.util.ArrayList;

public class ChangePlayerListDialog implements OnDeviceChangedListener {
    protected static final String TAG = "PE360DIT_" + ChangePlayerListDialog.class.getSimpleName();

    private Context mContext = null;
    private NearbyClient mNearbyClient = null;

    private ProgressBar mProgressBar;
    private ListView mListView;
    private View mEmptyListView;
    private AlertDialog mDialog;
    private ChangePlayerListAdapter mListAdapter;

    private String mFilePath;

    /**
     * Set by refreshListAdapter when the client reports a playing device; read when the dialog is
     * shown and when the positive button is clicked.
     */
    private boolean mIsCurrentDevice = false;

    private static final int SCAN_DLNA_DISPLAY_FINISH = 4;
    private static final int SCAN_DLNA_DISPLAY_START = 3;
    private static final int SCAN_DLNA_DISPLAY_AUTO_SCAN_START = 5;
    private static final long SCAN_WIFI_DISPLAY_AUTO_SCAN_TIMEOUT = 1000 * 5;
    private static final long SCAN_WIFI_DISPLAY_REFRESH_TIMEOUT = 1000 * 10;

    private static final int SEARCH_DLNA_ALLSHARE_CAST = 0;
    private static final int SEARCH_ONLY_DLNA = 1;
    private static final int UNALBE_SEARCH_ALLSHARE_CAST = 2;
    /**
     * Decides in initDialog which dialog is built and in refreshListAdapter whether the scan timer
     * starts.
     */
    private int mSearchMode = SEARCH_ONLY_DLNA;

    /**
     * Created without a looper, so it runs on the looper of the thread that constructs the dialog.
     */
    private Handler mScanDlnaOnlyDisplayHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case SCAN_DLNA_DISPLAY_START:
            case SCAN_DLNA_DISPLAY_AUTO_SCAN_START:
                mProgressBar.setVisibility(View.VISIBLE);
                // Dropping pending FINISH messages makes each start restart the ten-second window:
                // starts at 0 s and 4 s leave one FINISH, at 14 s.
                removeMessages(SCAN_DLNA_DISPLAY_FINISH);
                if (msg.what == SCAN_DLNA_DISPLAY_START) {
                    removeMessages(SCAN_DLNA_DISPLAY_AUTO_SCAN_START);
                }

                // An auto-scan start hides the empty view while the list is still empty, so the
                // empty text does not show during the scan.
                if (msg.what == SCAN_DLNA_DISPLAY_AUTO_SCAN_START
                        && mListAdapter.getCount() <= 0 && mEmptyListView != null) {
                    mEmptyListView.setVisibility(View.GONE);
                }

                mScanDlnaOnlyDisplayHandler.sendMessageDelayed(
                        mScanDlnaOnlyDisplayHandler.obtainMessage(SCAN_DLNA_DISPLAY_FINISH),
                        SCAN_WIFI_DISPLAY_REFRESH_TIMEOUT);
                break;

            case SCAN_DLNA_DISPLAY_FINISH:
                mProgressBar.setVisibility(View.INVISIBLE);
                // When the window ends, the empty view shows only if no device was added
                // meanwhile.
                if (mListAdapter.getCount() <= 0) {
                    if (mEmptyListView != null) {
                        mEmptyListView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (mEmptyListView != null) {
                        mEmptyListView.setVisibility(View.GONE);
                    }
                }
                break;
            }
        }
    };

    private AdapterView.OnItemClickListener mChangePlayerItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Header views take the first list positions, so the adapter index is the position
            // minus the header count; with one header, position 2 is adapter item 1.
            int preCount = mListView.getHeaderViewsCount();
            if (preCount > 0) {
                // if click head item of list, do nothing
                if (position >= preCount) {
                    mDialog.dismiss();
                }

                if (position < preCount + 1) {
                    return;
                }
            } else {
                mDialog.dismiss();
            }

            ChangePlayerItem changePlayerItem = mListAdapter.getItem(position - preCount);
            handleChangePlayer(changePlayerItem);
        }
    };

    public ChangePlayerListDialog(Context context, String path) {
        mContext = context;
        mFilePath = path;

        mNearbyClient = new NearbyClient(mContext);
        mNearbyClient.setOnDeviceChangedListener(this);

        initDialog();
        refreshListAdapter();
    }

    private void initDialog() {
        LayoutInflater inflater = LayoutInflater.from(mContext);

        View layout = inflater.inflate(R.layout.change_player_list_header, null);
        mProgressBar = (ProgressBar) layout.findViewById(R.id.progress_spinner);

        View window = inflater.inflate(R.layout.allshare_device_list, null);
        View allshare_player = window.findViewById(R.id.allshare_player_list_layout);

        mListAdapter = new ChangePlayerListAdapter(mContext, R.layout.change_player_list_item);
        mListView = (ListView) window.findViewById(android.R.id.list);
        mEmptyListView = window.findViewById(android.R.id.empty);
        mEmptyListView.setVisibility(View.GONE);

        mListView.setOnItemClickListener(mChangePlayerItemClickListener);
        mListView.setAdapter(mListAdapter);

        // In UNALBE_SEARCH_ALLSHARE_CAST mode the dialog carries only a message and an OK button;
        // otherwise it holds the device list with a disconnect button and a cancel button.
        if (mSearchMode == UNALBE_SEARCH_ALLSHARE_CAST) {
            mDialog = new AlertDialog.Builder(mContext,
                    android.R.style.Theme_DeviceDefault_Light_Dialog).setTitle(
                    R.string.allshare_unable_scan_device).setMessage(
                    R.string.allshare_unable_scan_device_while_group_play).setNegativeButton(
                    android.R.string.ok, null).create();
        } else {
            mDialog = new AlertDialog.Builder(mContext,
                    android.R.style.Theme_DeviceDefault_Light_Dialog).setTitle(R.string.select_device)
                    .setView(allshare_player).setPositiveButton(R.string.device_disconnect, null)
                    .setNegativeButton(R.string.cancel, null).create();
        }

        mDialog.setCanceledOnTouchOutside(true);
        // The header layout with the progress spinner replaces the title, so the scan handler
        // toggles a view inside the title area.
        mDialog.setCustomTitle(layout);

        mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The disconnect button's visibility is decided once per show, from the state at
                // that moment.
                Button positiveButton = mDialog
                        .getButton(DialogInterface.BUTTON_POSITIVE);
                if (mIsCurrentDevice) {
                    positiveButton.setVisibility(View.VISIBLE);
                } else {
                    positiveButton.setVisibility(View.GONE);
                }

                // Replacing the button's click listener after the dialog is shown stops
                // AlertDialog from dismissing on its own. The listener therefore disconnects only
                // while something is playing, then closes the dialog itself.
                mDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (mIsCurrentDevice && mNearbyClient.isOnPlaying()) {
                                    mNearbyClient.disconnectWithPlayDevice();
                                }
                                dismiss();
                            }
                        });

            }
        });

        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Because the shared cache is emptied here, icons are downloaded again the next
                // time the list is shown.
                mListAdapter.clearIconCache();
            }
        });

        mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consumes a long press of the menu key; every other key gets default handling.
                if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    public void show() {
        if (!mDialog.isShowing()) {
            mDialog.show();
        }
    }

    public void dismiss() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    /**
     * TYPE_MY_DEVICE ends playback on the remote device, TYPE_NEARBY_DEVICE hands the device ID
     * and file path to the client, and TYPE_WFD_DEVICE does nothing.
     */
    private void handleChangePlayer(ChangePlayerItem playerItem) {
        int type = playerItem.getDeviceType();

        switch (type) {
        case ChangePlayerItem.TYPE_MY_DEVICE:
            mNearbyClient.disconnectWithPlayDevice();
            break;

        case ChangePlayerItem.TYPE_NEARBY_DEVICE:
            if (mNearbyClient != null) {
                mNearbyClient.changePlayer(mContext, playerItem.getDeviceID(), mFilePath);
            }
            break;

        case ChangePlayerItem.TYPE_WFD_DEVICE:
            break;
        }
    }

    public void refreshListAdapter() {
        if (mEmptyListView != null) {
            mEmptyListView.setVisibility(View.GONE);
        }

        if (mSearchMode == SEARCH_ONLY_DLNA) {
            mScanDlnaOnlyDisplayHandler.sendEmptyMessage(SCAN_DLNA_DISPLAY_START);
        }

        // The list is rebuilt from scratch on every call, so repeated device-change callbacks do
        // not duplicate entries already shown.
        mListAdapter.clear();

        mIsCurrentDevice = false;
        ChangePlayerItem item = null;
        // The playing device goes in first so it lands at row 0, which the adapter draws checked.
        item = mNearbyClient.getOnPlayingPlayer();
        if (item != null) {
            mIsCurrentDevice = true;
            mListAdapter.add(item);
            mListAdapter.notifyDataSetChanged();
        }

        // The client is asked to refresh before its display device list is read and appended after
        // the playing entry.
        mNearbyClient.refresh();

        ArrayList<ChangePlayerItem> list = mNearbyClient.getDisplayDeviceList();
        mListAdapter.addAll(list);
        mListAdapter.notifyDataSetChanged();

        int count = mListAdapter.getCount();
        for (int i = 0; i < count; i++) {
        }
    }

    @Override
    public void onDeviceChanged() {
        refreshListAdapter();
    }

}

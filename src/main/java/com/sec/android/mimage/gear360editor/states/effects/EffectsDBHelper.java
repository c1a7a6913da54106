/*
 * Keeps a saved, ordered list of effect entries in step with the device's filter content provider
 * and with an optional downloadable CPU filter package. Each entry is a two-element JSON array of
 * [id, enabled], and the whole list is stored as one string in SharedPreferences. The constructor
 * starts a background thread that builds the list on first run (createInitialDB) or prunes and
 * extends it (validateDB). That thread then registers a package broadcast receiver and, when a
 * SemFilterManager is given, a filter-change callback. loadDB turns the stored list into
 * Effects.EffectItem objects, and the receiver and callbacks edit the list and notify the
 * EffectsDBListener until onDestroy unregisters them. loadDB, validateDB and createInitialDB are
 * synchronized on this object, so a loadDB call waits while the startup thread is building or
 * validating.
 */
package com.sec.android.mimage.gear360editor.states.effects;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.samsung.android.camera.filter.SemFilter;
import com.samsung.android.camera.filter.SemFilterManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class EffectsDBHelper {
    /**
     * Name of the SharedPreferences file that holds both the effect list and the CPU-download
     * flag.
     */
    public static final String PREF = "effects_pref";
    /**
     * Preference key whose value is a JSON array of [id, enabled] pairs, for example
     * [[1,true],[4098,true]]; loadDB walks it in this stored order.
     */
    public static final String EFFECTS_INFO = "effects_info";
    private static final String TAG = "PE360_EffectsDBHelper";
    /**
     * Provider path watched by mFilterDBObserver; changes beneath it report a full reload.
     */
    private static final Uri BASE_URI = Uri.parse("content://com.samsung.android.provider.filterprovider/packages");
    private static final Uri BASE_URI_FILTERS = Uri.parse("content://com.samsung.android.provider.filterprovider/filters");
    /**
     * Provider queried by loadDB, validateDB and createInitialDB; rows are matched by their _id
     * column, and loadDB also reads name, vendor, title_id and package_name.
     */
    private static final Uri FILTER_URI = Uri.parse("content://com.samsung.android.provider.filterprovider/filters");
    /**
     * Milliseconds used both as the minimum gap between accepted language changes and as the wait
     * before reporting one.
     */
    private static final long GPU_DELAY_LANG = 1000;
    private final static String AUTHORITY = "com.samsung.android.provider.filterprovider/packages";
    private final static String AUTHORITY_FILTERS = "com.samsung.android.provider.filterprovider/filters";
    private final static String FILTER_AUTHORITY = "com.samsung.android.provider.filterprovider/filters";
    /**
     * Preference flag telling whether the downloadable CPU ids were last treated as present;
     * validateDB compares it with the installed package to notice a change since it was written.
     */
    private static final String HAS_CPU_DOWNLOAD = "cpu_download";
    /**
     * Package whose presence enables the downloadable CPU ids; also matched against package
     * broadcast data.
     */
    public static final String DOWNLOADED_CPU_FILTERS = "com.sec.android.mimage.photoretouching.downloadCPUfilters";

    /**
     * Created on the startup thread, so it is still null, and onDestroy skips it, if onDestroy
     * runs first.
     */
    private CPUDownloadObserver mCpuEffectReceiver = null;
    private Context mContext;
    private SharedPreferences mPref;
    private ContentObserver mFilterDBObserver;
    private ContentObserver mFilterDBObserverForLanguage;
    private EffectsDBListener mListener;
    /**
     * Number of provider rows seen by the last validateDB on a GPU-capable device; stays 0 without
     * GPU support or when the provider returns no rows.
     */
    private int mGPUCount = 0;
    /**
     * Time of the last accepted language change, read and written only by the language observer.
     */
    private long mGPULangTime = 0;

    private SemFilterManager mSemFilterManager;
    private List<SemFilter> mSemFilterList;

    public EffectsDBHelper(Context context, EffectsDBListener listener, SemFilterManager semFilterManager, List<SemFilter> semFilterList) {
        mContext = context;
        mPref = mContext.getSharedPreferences(PREF, 0);
        mListener = listener;

        mSemFilterManager = semFilterManager;
        mSemFilterList = semFilterList;

        // Startup work runs off the calling thread because it queries the provider, scans
        // installed packages and commits preferences synchronously.
        new Thread() {
            public void run() {
                // A missing key means first run, so the list is built from scratch; otherwise the
                // stored list is pruned and extended.
                if (!mPref.contains(EFFECTS_INFO)) {
                    createInitialDB();
                } else {
                    validateDB();
                }
                // The package receiver is registered only after the list has been built or
                // validated.
                initCPUDownloadObserver();
                // The filter callback is optional; without a manager, list changes are reported
                // only by the package receiver.
                if(mSemFilterManager != null) {
                    registerFilterObserver(mSemFilterManager, mSemFilterList);
                }
            }
        }.start();
    }

    /**
     * onDBUpdate receives true for filter-side changes and false for CPU package installs or
     * removals; onGPULanguageUpdate follows a callback reason of 2 or a debounced language change.
     */
    public interface EffectsDBListener {
        public void onDBUpdate(boolean reload);

        public void onGPULanguageUpdate();
    }

    /**
     * Converts stored entries into effect items in stored order, dropping disabled entries and any
     * id of 6; returns an empty list when nothing is stored.
     */
    public synchronized ArrayList<Effects.EffectItem> loadDB() {
        Uri uri = FILTER_URI;
        Cursor cursor = mContext.getContentResolver().query(uri, null, null, null, null, null);
        ArrayList<Effects.EffectItem> list = new ArrayList<Effects.EffectItem>();
        String data = mPref.getString(EFFECTS_INFO, null);

        if (data != null) {
            try {
                JSONArray items = new JSONArray(data);
                int size = items.length();
                for (int i = 0; i < size; i++) {
                    JSONArray item = items.getJSONArray(i);
                    int id = item.getInt(0);

                    if (id == 6) continue;

                    boolean enable = item.getBoolean(1);

                    if (enable) {
                        // Ids up to and including 4097 become GPU items, and larger ids become CPU
                        // items.
                        if (id <= 4097) {
                            Effects.GpuItem gpuItem = new Effects.GpuItem(id);

                            // Linear search of the provider rows for the matching _id. referenceId
                            // keeps the cursor position, so skipped rows with id 6 still count: a
                            // match at position 3, with id 6 at position 1, gives referenceId 3.
                            // If no row matches, the item keeps only its id.
                            for (int j = 0, s = cursor.getCount(); j < s; j++) {
                                cursor.moveToPosition(j);
                                if (cursor.getInt(cursor.getColumnIndex("_id")) == 6) continue;
                                if (cursor.getInt(cursor.getColumnIndex("_id")) == id) {
                                    gpuItem.referenceId = j;
                                    gpuItem.name = cursor.getString(cursor.getColumnIndex("name"));
                                    gpuItem.vendorName = cursor.getString(cursor.getColumnIndex("vendor"));
                                    gpuItem.titleId = cursor.getInt(cursor.getColumnIndex("title_id"));
                                    gpuItem.package_name = cursor.getString(cursor.getColumnIndex("package_name"));
                                    break;
                                }
                            }
                            list.add(gpuItem);
                        } else {
                            list.add(new Effects.CpuItem(id));
                        }
                    }
                }
            } catch (JSONException e) {
                // Unparsable data is cleared, rebuilt by createInitialDB and read again. The
                // nested call re-enters this synchronized method on the same thread, which Java's
                // reentrant monitor allows, and its result replaces the partial list.
                e.printStackTrace();

                SharedPreferences.Editor edit = mPref.edit();
                edit.putString(EFFECTS_INFO, null);
                edit.commit();

                createInitialDB();

                list = loadDB();
            }
        }
        // The outer cursor is closed here, after any nested reload has returned.
        if (cursor != null) {
            cursor.close();
        }
        return list;
    }

    /**
     * Brings the stored list in line with the filters the device offers now; the list itself
     * changes only when one is already stored.
     */
    public synchronized void validateDB() {
        int id;
        // Without GPU support, only ids found in the preload or download CPU tables survive.
        if (!isGPUFilterSupported(mContext)) {
            //only cpu local filters will exist
            String data = mPref.getString(EFFECTS_INFO, null);
            if (data != null) {
                try {
                    JSONArray json = new JSONArray(data);
                    int size = json.length();
                    // Iterating from the end lets json.remove(i) drop an entry without shifting
                    // indexes still to be visited; for [a,b,c], removing index 2 leaves a and b at
                    // 0 and 1.
                    for (int i = size - 1; i >= 0; i--) {
                        JSONArray jsonItem = json.getJSONArray(i);
                        id = jsonItem.getInt(0);
                        boolean isContain = false;
                        for (int j = 0; j < Effects.EffectConstants.sCPUDownload.length; j++) {
                            if (Effects.EffectConstants.sCPUDownload[j] == id) {
                                isContain = true;
                            }
                        }
                        for (int j = 0; j < Effects.EffectConstants.sCPUPreload.length; j++) {
                            if (Effects.EffectConstants.sCPUPreload[j] == id) {
                                isContain = true;
                            }
                        }
                        if (!isContain) {
                            json.remove(i);
                        }
                    }

                    SharedPreferences.Editor edit = mPref.edit();
                    edit.putString(EFFECTS_INFO, json.toString());
                    edit.commit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // The flag is compared with the real package state. Newly present download ids are
            // re-added after any old copies are removed, and download ids whose package has gone
            // are dropped.
            boolean cpuDownload = isCPUDownloadedPackageExisted(mContext); //detects downloaded cpu effects package
            boolean cpuDownloadFromPref = mPref.getBoolean(HAS_CPU_DOWNLOAD, false);
            if (cpuDownload && !cpuDownloadFromPref) {
                SharedPreferences.Editor edit = mPref.edit();
                edit.putBoolean(HAS_CPU_DOWNLOAD, true);
                edit.commit();
                removeCpuDownload();
                addCpuDownload();
            } else if (!cpuDownload && cpuDownloadFromPref) {
                SharedPreferences.Editor edit = mPref.edit();
                edit.putBoolean(HAS_CPU_DOWNLOAD, false);
                edit.commit();
                removeCpuDownload();
            }
            String data = mPref.getString(EFFECTS_INFO, null);
            // Collects every stored GPU id, even ones about to be pruned, so the append pass below
            // adds only provider rows that were never stored.
            ArrayList<Integer> storedGpuIds = new ArrayList<Integer>();
            if (data != null) {
                try {
                    JSONArray json = new JSONArray(data);
                    int size = json.length();
                    for (int i = size - 1; i >= 0; i--) {
                        JSONArray jsonItem = json.getJSONArray(i);
                        id = jsonItem.getInt(0);
                        // A GPU entry is kept only while the provider still has a row with that
                        // _id, and an id of 6 is removed even when present; the provider is
                        // queried once per GPU entry.
                        if (id < 4097) {//gpu
                            storedGpuIds.add(id);
                            //if gpu filter get deleted
                            boolean isContain = false;
                            Cursor cursor = mContext.getContentResolver().query(FILTER_URI, null, null, null, null, null);
                            for (int j = 0; j < cursor.getCount(); j++) {
                                cursor.moveToPosition(j);
                                if (cursor.getInt(cursor.getColumnIndex("_id")) == id) {
                                    isContain = true;
                                }
                            }
                            cursor.close();
                            if (!isContain) {
                                json.remove(i);
                            } else if (id == 6) {
                                json.remove(i);
                            }
                        } else if (id >= 4097) {//cpu
                            boolean isContain = false;
                            for (int j = 0; j < Effects.EffectConstants.sCPUPreload.length; j++) {
                                if (Effects.EffectConstants.sCPUPreload[j] == id) {
                                    isContain = true;
                                }
                            }
                            for (int j = 0; j < Effects.EffectConstants.sCPUDownload.length; j++) {
                                if (Effects.EffectConstants.sCPUDownload[j] == id) {
                                    isContain = true;
                                }
                            }
                            if (!isContain) {
                                json.remove(i);
                            }
                        }
                    }
                    // Provider rows not yet stored are appended at the end as enabled, so existing
                    // entries keep their order; stored GPU ids {1,2} and provider ids {1,2,5}
                    // append [5,true].
                    Cursor c = mContext.getContentResolver().query(FILTER_URI, null, null, null, null, null);

                    if (c != null) {
                        if (c.moveToFirst()) {
                            mGPUCount = c.getCount();
                            do {
                                // contains receives a boxed Integer here and matches by value.
                                if (!storedGpuIds.contains(c.getInt(c.getColumnIndex("_id"))) && c.getInt(c.getColumnIndex("_id")) != 6) {
                                    JSONArray item = new JSONArray();
                                    item.put(c.getInt(c.getColumnIndex("_id")));//value
                                    item.put(true);//enable
                                    json.put(item);
                                }
                            } while (c.moveToNext());
                        }
                        c.close();
                    }
                    SharedPreferences.Editor edit = mPref.edit();
                    edit.putString(EFFECTS_INFO, json.toString());
                    edit.commit();
                } catch (Exception e) {
                    // Any exception in this pass leaves the stored list as it was, since the list
                    // is written only at the end.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds the first list, all entries enabled. With GPU support it holds the preload GPU rows
     * in getGpuPreloadOrder order, then the CPU preloads, then the remaining provider rows;
     * without it, the CPU order list.
     */
    private synchronized void createInitialDB() {
        Uri uri = FILTER_URI;
        JSONArray json = new JSONArray();
        Cursor cursor = mContext.getContentResolver().query(uri, null, null, null, null, null);

        if (isGPUFilterSupported(mContext)) {
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                for (int j = 0; j < Effects.EffectConstants.getGpuPreloadCount(); j++) {
                    // getGpuPreloadOrder holds cursor positions, not ids, and positions past the
                    // end fail moveToPosition and are skipped; an order of {2,0,1} stores the rows
                    // at positions 2, 0 and 1.
                    if (cursor.moveToPosition(Effects.EffectConstants.getGpuPreloadOrder()[j])) {
                        JSONArray item = new JSONArray();
                        int id = cursor.getInt(cursor.getColumnIndex("_id"));
                        if(id != 6) {
                            item.put(id); //id
                            item.put(true); //enable
                            json.put(item);
                        }
                    }
                }
            }

            for (int i = 0; i < Effects.EffectConstants.sCPUPreload.length; i++) {
                JSONArray item = new JSONArray();
                item.put(Effects.EffectConstants.sCPUPreload[i]);//value
                item.put(true);//enable
                json.put(item);
            }

            // Rows from position getGpuPreloadCount to the end follow the CPU preloads; with a
            // count of 3 and 5 rows, positions 3 and 4 are added.
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToPosition(Effects.EffectConstants.getGpuPreloadCount())) {
                do {
                    JSONArray item = new JSONArray();
                    item.put(cursor.getInt(cursor.getColumnIndex("_id")));//value
                    item.put(true);//enable
                    json.put(item);
                } while (cursor.moveToNext());
            }
        } else {
            for (int i = 0; i < Effects.EffectConstants.getListCpuOrder().size(); i++) {
                JSONArray item = new JSONArray();
                item.put(Effects.EffectConstants.getListCpuOrder().get(i));//value
                item.put(true);//enable
                json.put(item);
            }
        }

        if (cursor != null) {
            cursor.close();
        }

        SharedPreferences.Editor edit = mPref.edit();
        edit.putString(EFFECTS_INFO, json.toString());
        // Seeds the flag that the next validateDB compares against the installed package state.
        edit.putBoolean(HAS_CPU_DOWNLOAD, isCPUDownloadedPackageExisted(mContext) || !isGPUFilterSupported(mContext));
        edit.commit();
    }

    /**
     * Reflects only the last validateDB, so it reads 0 until the startup thread has run one with
     * GPU support.
     */
    public int getGPUCount() {
        return mGPUCount;
    }

    /**
     * True only when the app shares the platform signature and the device also reports the system
     * feature; the feature is checked only after the signature matches.
     */
    public static boolean isGPUFilterSupported(Context ctx) {
        boolean supported = false;
        if (isPlatformKey(ctx)) {
            PackageManager pm = ctx.getPackageManager();
            if (null != pm) {
                supported = pm.hasSystemFeature("com.sec.android.secimaging");
            }
        }
        return supported;
    }

    public static boolean isPlatformKey(Context context) {
        boolean is_same = false;
        String SYSTEM_PACKAGE_NAME = "android";

        /**========================================================================**
         ** Verify Signature
         **------------------------------------------------------------------------*/
        // If package is not installed on device, PackageManager will throw NameNotFoundException
        // error.
        PackageManager mPackageManager = context.getPackageManager();
        try {
            // Compares the first signature of this app with that of the "android" system package,
            // so the result is true only for apps signed with the platform key.
            PackageInfo targetPkgInfo = mPackageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            PackageInfo systemPkgInfo = mPackageManager.getPackageInfo(SYSTEM_PACKAGE_NAME, PackageManager.GET_SIGNATURES);

            if (targetPkgInfo != null && targetPkgInfo.signatures != null) {
                is_same = systemPkgInfo.signatures[0].equals(targetPkgInfo.signatures[0]);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // mPackageManager.getPackageInfo(String, int) will throw Exception when there is no package installed
        }

        return is_same;
    }

    public static boolean isCPUDownloadedPackageExisted(Context context) {
        // Without GPU filter support the CPU download is treated as present
        boolean result = true;
        // With GPU support, scans the installed applications for an exact package-name match with
        // DOWNLOADED_CPU_FILTERS.
        if (isGPUFilterSupported(context)) {
            result = false;
            PackageManager pm = context.getPackageManager();
            if (null != pm) {
                List<ApplicationInfo> packages = pm.getInstalledApplications(0);
                for (ApplicationInfo packageInfo : packages) {
                    if (packageInfo.packageName.equals(DOWNLOADED_CPU_FILTERS)) {
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Listens for every package add or remove; the "package" data scheme is needed because these
     * broadcasts carry a package: URI, and onReceive narrows them to the download package.
     */
    private void initCPUDownloadObserver() {
        mCpuEffectReceiver = new CPUDownloadObserver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addDataScheme("package");
        mContext.registerReceiver(mCpuEffectReceiver, filter);
    }

    public void registerFilterObserver(SemFilterManager semFilterManager, List<SemFilter> semFilterList) {
        // The callback runs on the main looper; reason 2 requests a language refresh, and every
        // other reason requests a full reload.
        semFilterManager.setFilterCallback(new SemFilterManager.SemFilterManagerCallback() {
            @Override
            public void onFilterChanged(int reason) {
                if(reason == 2) {
                    EffectsDBHelper.this.mListener.onGPULanguageUpdate();
                }
                else {
                    EffectsDBHelper.this.mListener.onDBUpdate(true);
                }
            }
        }, new Handler(mContext.getMainLooper()));
    }

    private class CPUDownloadObserver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcast data has the form package:<name>, so only events for the download package
            // pass, compared without regard to case.
            if (intent != null && intent.getDataString() != null && intent.getDataString().equalsIgnoreCase("package:" + DOWNLOADED_CPU_FILTERS)) {
                if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
                    // On removal the flag is cleared and the download ids are dropped before
                    // listeners are told to update with false.
                    SharedPreferences.Editor edit = mPref.edit();
                    edit.putBoolean(HAS_CPU_DOWNLOAD, false);
                    edit.commit();
                    removeCpuDownload();
                    if(mListener != null) mListener.onDBUpdate(false);
                } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
                    SharedPreferences.Editor edit = mPref.edit();
                    edit.putBoolean(HAS_CPU_DOWNLOAD, true);
                    edit.commit();
                    // Removing before adding means a repeated add broadcast, such as one for a
                    // package update, does not duplicate the download ids.
                    removeCpuDownload();
                    addCpuDownload();
                    if(mListener != null) mListener.onDBUpdate(false);
                }
            }
        }
    }

    /**
     * Registers two provider observers on the main looper: changes to packages request a full
     * reload, and changes to filters request a debounced language refresh.
     */
    private void initGPUFilterObservers() {
        mFilterDBObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            public void onChange(boolean selfChange) {
                mListener.onDBUpdate(true);
            }
        };

        mContext.getContentResolver().registerContentObserver(BASE_URI, true, mFilterDBObserver);

        mFilterDBObserverForLanguage = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                // Changes arriving within 1000 ms of the last accepted one are dropped; changes at
                // 0 ms and 400 ms give one callback, and another at 1200 ms gives a second.
                if (System.currentTimeMillis() - mGPULangTime > GPU_DELAY_LANG) { //avoid calling twice
                    mGPULangTime = System.currentTimeMillis();
                    // The callback fires on this background thread after the sleep, not on the
                    // main looper; an interrupt only cuts the wait short.
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(GPU_DELAY_LANG);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            mListener.onGPULanguageUpdate();
                        }
                    }.start();
                }
            }
        };
        mContext.getContentResolver().registerContentObserver(BASE_URI_FILTERS, true, mFilterDBObserverForLanguage);
    }

    /**
     * Each listener is unregistered only if its field was set; the two content observers are set
     * only by initGPUFilterObservers.
     */
    public void onDestroy() {
        if (mCpuEffectReceiver != null) {
            mContext.unregisterReceiver(mCpuEffectReceiver);
        }
        if (mFilterDBObserver != null) {
            mContext.getContentResolver().unregisterContentObserver(mFilterDBObserver);
        }
        if (mFilterDBObserverForLanguage != null) {
            mContext.getContentResolver().unregisterContentObserver(mFilterDBObserverForLanguage);
        }
    }

    /**
     * Removes every entry whose id is in the download table, scanning backwards so removals do not
     * shift unvisited indexes. It does nothing when no list is stored, and any failure reaches the
     * caller as a NullPointerException.
     */
    private void removeCpuDownload() {
        String data = mPref.getString(EFFECTS_INFO, null);
        if (data != null) {
            try {
                JSONArray json = new JSONArray(data);
                int size = json.length();
                for (int i = size - 1; i >= 0; i--) {
                    JSONArray jsonItem = json.getJSONArray(i);

                    int id = jsonItem.getInt(0);

                    for (int j = 0; j < Effects.EffectConstants.sCPUDownload.length; j++) {
                        if (id == Effects.EffectConstants.sCPUDownload[j]) {
                            json.remove(i);
                            break;
                        }
                    }
                }
                SharedPreferences.Editor edit = mPref.edit();
                edit.putString(EFFECTS_INFO, json.toString());
                edit.commit();
            }catch (Exception e) {
                e.printStackTrace();
                throw new NullPointerException();
            }
        }
    }

    /**
     * Appends every download id as an enabled entry at the end, after any existing entries;
     * callers remove old copies first, and a parse failure leaves the stored list untouched.
     */
    private void addCpuDownload() {
        String data = mPref.getString(EFFECTS_INFO, null);
        if (data != null) {
            try {
                JSONArray json = new JSONArray(data);
                for (int i = 0; i < Effects.EffectConstants.sCPUDownload.length; i++) {
                    JSONArray item = new JSONArray();
                    item.put(Effects.EffectConstants.sCPUDownload[i]);//value
                    item.put(true);//enable
                    json.put(item);
                }
                SharedPreferences.Editor edit = mPref.edit();
                edit.putString(EFFECTS_INFO, json.toString());
                edit.commit();
            }
            catch (Exception e) { }
        }
    }

}

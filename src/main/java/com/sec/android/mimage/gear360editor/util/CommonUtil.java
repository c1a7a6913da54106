/*
 * Builds a non-cancelable dialog that explains which permissions the app needs. The message has
 * the app name set in a medium-weight font. The dialog also shows the label and icon of the
 * system's storage permission group, which it looks up through the PackageManager. The context
 * supplies resources and services, and the activity supplies the parent view for inflation.
 */
package com.sec.android.mimage.gear360editor.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.TypefaceSpan;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sec.android.mimage.gear360editor.R;

import java.util.List;

public class CommonUtil {

    private static final String TAG = "PE360_CommonUtil";

    private Context mContext;
    private Activity mActivity;

    /**
     * The context is used for resources and the PackageManager. The activity is used only to find
     * the layout root during inflation.
     */
    public CommonUtil(Context c, Activity a) {
        mContext = c;
        mActivity = a;
    }

    /**
     * Reads a drawable from another package's resources. It returns null on any failure, such as
     * the package not being found.
     */
    public static Drawable loadDrawable(PackageManager pm, String pkgName, int resId) {
        try {
            Resources pkgRes = pm.getResourcesForApplication(pkgName);
            return pkgRes.getDrawable(resId, null);
        } catch (Exception e) {
            return null;
        }
    }

    @SuppressWarnings("deprecation")
    public AlertDialog.Builder populateDialogue() {
        // The themed wrapper is used only for the inflater, so the dialog layout gets the light
        // DeviceDefault dialog styling.
        ContextThemeWrapper ct = new ContextThemeWrapper(mContext,android.R.style.Theme_DeviceDefault_Light_Dialog);
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        LayoutInflater inflater = (LayoutInflater) ct.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.runtime_permission_custom_dialogue, (ViewGroup) mActivity.findViewById(R.id.layout_root));

        TextView runtimeText = (TextView) layout.findViewById(R.id.runtime_permission_string);
        String currentString = mContext.getResources().getString(R.string.unable_to_open_ps_tap_settings_go_to_application_info_permissions_then_allow_the_following_permissions_and_try_again);
        String appName = mContext.getResources().getString(R.string.app_name);
        // If the string lacks a placeholder it is shown unchanged with no styling.
        if((currentString != null) && (appName != null)) {
            if(currentString.contains("%s")) {
                // The index is taken before replacement, which is correct because the text before
                // the first "%s" does not move. For example, "%s" at index 15 with an app name of
                // length 10 makes the span cover 15 to 25. Only the first occurrence gets the
                // span, even though replace substitutes every occurrence.
                int index1 = currentString.indexOf("%s");
                int length = appName.length();
                String newString = currentString.replace("%s",appName);
                SpannableStringBuilder sb = new SpannableStringBuilder(newString);
                TypefaceSpan mediumSpan = new TypefaceSpan("sans-serif-medium");
                sb.setSpan(mediumSpan,index1, index1+length, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                runtimeText.setText(sb);
            } else {
                runtimeText.setText(currentString);
            }
        }

        final ImageView image = (ImageView) layout.findViewById(R.id.storage_icon);
        final TextView textview = (TextView) layout.findViewById(R.id.storage_text);
        // Null when no storage group is found, in which case the icon and text views keep their
        // layout defaults.
        final StorageIconInfo storageInfo = getIconForStorage();
        if(storageInfo != null) {
            textview.setText(storageInfo.label.toString());
            image.setImageDrawable(storageInfo.icon);
        }
        builder.setView(layout);
        // The user must pick a button; back or an outside tap does not dismiss it.
        builder.setCancelable(false);
        return builder;
    }

    /**
     * Walks every permission group on the device until the platform STORAGE group is found. It
     * returns null if the PackageManager is null or no group matches.
     */
    private StorageIconInfo getIconForStorage() {
        PackageManager packageManager = mContext.getPackageManager();
        StorageIconInfo storageIconInfo = null;
        if(packageManager!=null){
            List<PermissionGroupInfo> permGroups = packageManager.getAllPermissionGroups(0);
            for(PermissionGroupInfo permGroup : permGroups){
                // The label and icon are loaded for each group before the name check, not only for
                // the matching one.
                CharSequence label = loadItemInfoLabel(permGroup);
                Drawable icon = loadItemInfoIcon(permGroup);
                if (permGroup.name.equals(Manifest.permission_group.STORAGE)) {
                    storageIconInfo = new StorageIconInfo(icon, label);
                    break;
                }
            }
        }
        return storageIconInfo;
    }

    private CharSequence loadItemInfoLabel(PackageItemInfo itemInfo) {
        CharSequence label = itemInfo.loadLabel(mContext.getPackageManager());
        // Falls back to the raw group name when no label can be loaded.
        return label != null ? label : itemInfo.name;
    }

    private Drawable loadItemInfoIcon(PackageItemInfo itemInfo) {
        // An icon value of 0 means the group declares no icon resource. Otherwise the drawable is
        // read from the package that declares the group.
        if (itemInfo.icon > 0&&mContext.getPackageManager() != null)
            return loadDrawable(mContext.getPackageManager(), itemInfo.packageName, itemInfo.icon);
        else
            return null;
    }

    /**
     * Holds the storage group's icon and label together so one lookup fills both the image and the
     * text view.
     */
    class StorageIconInfo {
        Drawable icon;
        CharSequence label;
        StorageIconInfo(Drawable icon, CharSequence label) {
            this.icon = icon;
            this.label = label;
        }
    }
}

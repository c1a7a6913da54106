/*
 * Keeps a tree of links over a 360 image and moves the spherical view through it. The root item is
 * the source file. Each image link's JPEG is embedded in its parent's file under a key "img<N>",
 * with JSON metadata alongside it. Clicking an image link zooms the view in while a handler thread
 * decodes that link's preview. When the animation ends, the view is reset with the decoded pixels
 * and the link becomes current; going back reverses this. Adding, deleting or editing a link
 * rewrites the current file and then re-embeds each ancestor file into its parent up to the root.
 * The decode thread and the animation callbacks share the preview fields by locking this instance.
 */
package com.sec.android.mimage.gear360editor.link;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.samsung.android.media.SemExtendedFormat;
import com.sec.android.mimage.gear360editor.core.AppManager;
import com.sec.android.mimage.gear360editor.core.DecodeTask;
import com.sec.android.mimage.gear360editor.core.DecodeTask.DecodeObject;
import com.sec.android.mimage.gear360editor.core.ImageData;
import com.sec.android.mimage.gear360editor.link.LinkUtil.LinkItem;
import com.sec.android.mimage.gear360editor.ui.SphericalView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class LinkManager {
    private static final String TAG = "PE360_" + LinkManager.class.getSimpleName();

    /**
     * Passed as the first argument to every DecodeTask.decode call for previews; it equals
     * 4194304.
     */
    public static final int MAX_PREVIEW_SIZE = 1024 * 1024 * 4;
    /**
     * Data type passed to SemExtendedFormat.addData whenever a link's JPEG file is embedded into
     * its parent's file.
     */
    private static final int DataType_IMG_JPEG = 1;
    private static final int DataType_IMAGE_UTC_DATA = 0x0A01;

    private static final int MSG_DECODE_PREVIEW = 0;

    private Context mContext;
    private SphericalView mSphericalView;
    private AppManager mAppManager;
    private ImageData mImageData;
    private HandlerThread mPreviewHandlerThread;
    private Handler mPreviewHandler;
    private LinkItem mCurrLink;
    private LinkItem mRootLink;


    /**
     * ARGB pixels of the last non-root preview decoded. They are written on the preview thread and
     * read in animation-end callbacks, always while holding the lock on this instance, together
     * with mPrevWidth and mPrevHeight.
     */
    private int[] mPrevBuffer;

    private int mPrevWidth;
    private int mPrevHeight;
    private String mOutputFilePath;
    private boolean mOriginalReset = false;
	private String mFilePath;
/**
 * All fields are assigned before setInput, because setInput starts a thread that reads mAppManager
 * and builds the root link from the source path.
 */
public LinkManager(Context context, AppManager appManager, SphericalView sphericalView, String sourcefile, ImageData imageData) {
		mContext = context;
		mAppManager = appManager;
		mSphericalView = sphericalView;
		mSphericalView.setLinkManager(this);
		mImageData = imageData;
		setInput(sourcefile);
	}

	/**
	 * The path must be stored before initHandlers, which copies mFilePath into the new root.
	 * Calling this again replaces the decode thread and resets navigation to a fresh root.
	 */
	protected void setInput(String reviewFilePath) {
		mFilePath = reviewFilePath;
		LinkUtil.init();
		initHandlers();
	}

    private void initHandlers() {
        Log.i("link_debug", "LinkManager::initHandlers **********************************");
        // quitSafely lets messages already queued on the old looper finish before the replacement
        // thread starts.
        if (mPreviewHandlerThread != null)
            mPreviewHandlerThread.quitSafely();

        mPreviewHandlerThread = new HandlerThread("viewer_preview");
        mPreviewHandlerThread.start();
        mPreviewHandler = new Handler(mPreviewHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case MSG_DECODE_PREVIEW: {
                        // Decoding holds the instance lock, so an animation-end callback waiting
                        // for it sees a matching buffer, width and height rather than a
                        // half-updated set.
                        synchronized (LinkManager.this) {
                            Log.i("link_debug", "decoding started..");
                            LinkItem linkItem = (LinkItem)msg.obj;
                            DecodeObject decodeobj = null;
                            try {
                                // A non-root link with no file of its own reads its JPEG bytes
                                // from the parent's file, under the key in extras[0]. The root,
                                // and any link with a file path, decodes straight from that file.
                                if(linkItem != mRootLink && linkItem.getFilePath() == null){
                                	Log.i("link_debug", "extras is : "+linkItem.getExtras()[0]);
                                	byte[] jpgData = SemExtendedFormat.getData(new File(linkItem.getParent().getFilePath()), linkItem.getExtras()[0]);
                                	decodeobj =  DecodeTask.decode(MAX_PREVIEW_SIZE, jpgData, false);
                                }else{
                                	decodeobj = DecodeTask.decode(MAX_PREVIEW_SIZE, linkItem.getFilePath(), false);
                                }
								if(decodeobj != null) {
								    linkItem.setBitmap(decodeobj.bmp);
								}
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            // If decoding fails or throws IOException, decodeobj stays null and
                            // the previous preview buffer and size are kept.
                            if (decodeobj != null) {
                                mPrevBuffer = decodeobj.argb;

                                mPrevWidth = decodeobj.width;
                                mPrevHeight = decodeobj.height;
                            }
                            Log.i("link_debug", "decoding finished..");
                        }
                    }
                }

            }
        };

        // A new root is built on every call and made current, so any earlier navigation state is
        // dropped.
        mRootLink = new LinkItem(0, null, null);
        mCurrLink = mRootLink;
        mRootLink.setFilePath(mFilePath);
        // Link parsing and the wait below run off the caller's thread, so the caller is not
        // blocked on file reads.
        new Thread(){
            public void run() {
                parseLinks(mRootLink);

                //======wait for historyManager to be initialized and then set root =======
                long time = System.currentTimeMillis();
                // Polls every 50 ms for up to 2000 ms, about 40 checks, for the first undo-all
                // event. If it never appears, or the app is exiting, the root is not attached to
                // the history.
                while(System.currentTimeMillis() - time < 2000 && mAppManager.getHistoryManager().getUndoAllEvent(0) == null){
                    try {
                        sleep(50); // wait for history manager
                    } catch (InterruptedException e) {e.printStackTrace();}
                }
                if(mAppManager.getHistoryManager().getUndoAllEvent(0) != null && !mAppManager.isExiting()){
                    mAppManager.getHistoryManager().getUndoAllEvent(0).setLinkInfo(mRootLink);
                }
            };
        }.start();
    }

    /**
     * Only swaps the root and makes it current; it neither parses links nor redraws the link
     * overlay.
     */
    public void setRootLink(LinkItem rootLink) {
        mRootLink = rootLink;
        mCurrLink = mRootLink;
    }

    /**
     * Links are parsed once and then cached on the item. The overlay is redrawn only when the item
     * is already current, so for a newly clicked link the redraw happens in its animation-end
     * callback instead.
     */
    private void parseLinks(final LinkItem linkItem) {
        if(linkItem.getLinks() == null)
            LinkUtil.parseLinks(linkItem);

        if(linkItem == mCurrLink){
            mSphericalView.createDebugBuffer(linkItem.getLinks());
            // showing currlink on GLView
        }
        Log.i("link_debug", "child link count: " + (linkItem.getLinks() == null ? 0 : linkItem.getLinks().size()));
    }

    public boolean isRoot() {
        return mCurrLink == mRootLink;
    }

    /**
     * Hit-testing uses the click position stored in the view, not the clickXY argument. Returns
     * true only when a child of the current link was hit.
     */
    public boolean onClick(final float[] clickXY) {
        boolean bLinkItemClicked = false;
        if (mCurrLink != null) {
            final LinkItem linkItem = mSphericalView.getClickedLink(mCurrLink.getLinks(), mSphericalView.getClickXY());
            if (linkItem != null) {
                Log.i("link_debug", "Clicked outside Link...");
                handleLinkClick(linkItem);
                bLinkItemClicked = true;
            }
        }
        return bLinkItemClicked;
    }

    public void onLongClick(final float[] clickXY) {
        if (mCurrLink != null) {
            // Unlike onClick, the long-click path hit-tests with the coordinates it is given.
            final LinkItem linkItem = mSphericalView.getClickedLink(mCurrLink.getLinks(), clickXY);
            if (linkItem != null) {
                handleLinkEdit(linkItem);
            }
        }
    }

    /**
     * Dispatches on the link type. For an image link, the zoom animation, the parse and the queued
     * decode all start together, and the view switches levels only in onAnimationEnd. Types 2, 3
     * and 5 read their target from extras[0]. Every case casts mContext to Activity, so the
     * context must be an Activity.
     */
    private void handleLinkClick(final LinkItem linkItem) {
        Log.i("link_debug", "link type is " + linkItem.getType());
        switch (linkItem.getType()) {
            case 1: // image link
                if (mAppManager.getBottomManager().isMenuShown()) {
                    mAppManager.getBottomManager().hideMenu();
                }

                mSphericalView.zoomToLink(linkItem, new AnimatorListener() {
                    @Override
                    public void onAnimationCancel(Animator arg0) {
                    }

                    @Override
                    public void onAnimationEnd(Animator arg0) {
                        synchronized (LinkManager.this) {
                            Log.i("link_debug", "reset rotation: " + linkItem.rotationX + "," + linkItem.rotationY);
                            // The view is reset to the child's pixels and to its stored rotation
                            // and zVal before mCurrLink moves down a level.
                            mSphericalView.resetAll(mPrevBuffer, mPrevWidth, mPrevHeight, linkItem.rotationX, linkItem.rotationY, linkItem.zVal);
                            // set all variables for next level link
                            mCurrLink = linkItem;

                            mSphericalView.anim3(mCurrLink, mCurrLink.zVal, 0);
                            // showing currlink on GLView
                            mSphericalView.createDebugBuffer(mCurrLink.getLinks());
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animator arg0) {
                    }

                    @Override
                    public void onAnimationStart(Animator arg0) {
                    }
                });
                parseLinks(linkItem);
                Message msg = Message.obtain(mPreviewHandler, MSG_DECODE_PREVIEW);
                msg.obj = linkItem;
                mPreviewHandler.sendMessage(msg);
                break;

            case 2: // phone link
                Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + linkItem.getExtras()[0]));
                ((Activity) mContext).startActivity(callIntent);
                break;

            case 3: // url link
                Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + linkItem.getExtras()[0]));
                ((Activity) mContext).startActivity(webIntent);

                break;
            case 4: // email link
                // The recipient, subject and body are fixed values, not taken from the link's
                // extras.
                Intent emailIntent = new Intent(Intent.ACTION_SEND);

                emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                emailIntent.setType("vnd.android.cursor.item/email");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"test@mail.example"});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "test mail");
                emailIntent.putExtra(Intent.EXTRA_TEXT, "Regards,\nPE team");
                ((Activity) mContext).startActivity(Intent.createChooser(emailIntent, "Send mail using..."));
                break;

            case 5: // sms link
                Uri uri = Uri.parse("smsto:" + linkItem.getExtras()[0]);
                Intent it = new Intent(Intent.ACTION_SENDTO, uri);
                it.putExtra("sms_body", "Hello..");
                ((Activity) mContext).startActivity(it);

                break;
        }
    }

    /**
     * The back animation runs first; its end callback restores the parent's saved pose (rX, rY,
     * scale, transx, transy). A root parent takes its pixels from mImageData's preview, and any
     * other parent takes them from mPrevBuffer, filled by the decode queued below.
     */
    private void handleBackClick(final LinkItem linkItem) {
        mSphericalView.handleBackClick2(this, linkItem, new AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator arg0) {
            }

            @Override
            public void onAnimationEnd(Animator arg0) {
                synchronized (LinkManager.this) {
                    Log.i("link_debug", "rX, rY read: " + linkItem.getParent().rX + "," + linkItem.getParent().rY);
                    if (linkItem.getParent() == mRootLink) {
                        mSphericalView.resetAll(mImageData.getPreviewBuffer(), mImageData.getPreviewWidth(),
                                mImageData.getPreviewHeight(), linkItem.getParent().rX, linkItem.getParent().rY, 0,
                                linkItem.getParent().scale,
                                linkItem.getParent().transx, linkItem.getParent().transy);
                    } else {
                        mSphericalView.resetAll(mPrevBuffer, mPrevWidth, mPrevHeight, linkItem.getParent().rX, linkItem.getParent().rY, 0,
                                linkItem.getParent().scale,
                                linkItem.getParent().transx, linkItem.getParent().transy);

                    }
                    // currlink becomes parent
                    mCurrLink = linkItem.getParent();

                    mSphericalView.anim6(mCurrLink, mCurrLink.scale, 1, mCurrLink.transx, 0, mCurrLink.transy, 0, 0, mCurrLink.z);
                    // showing currlink items on GLview
                    mSphericalView.createDebugBuffer(mCurrLink.getLinks());

                }
            }

            @Override
            public void onAnimationRepeat(Animator arg0) {
            }

            @Override
            public void onAnimationStart(Animator arg0) {

            }
        });
        // Only non-root parents are decoded, since the root's pixels already live in mImageData.
        if (linkItem.getParent() != mRootLink) {
            Message msg = Message.obtain(mPreviewHandler, MSG_DECODE_PREVIEW);
            msg.arg1 = 0;
            msg.obj = linkItem.getParent();
            Log.i("link_debug", "sending root: " + (msg.obj == mRootLink));
            mPreviewHandler.sendMessage(msg);
        }
    }

    private void handleLinkEdit(LinkItem linkItem) {
        Log.i("link_debug", "handleLinkEdit...");
        float[] geometry = linkItem.getGeometry();
        float toRx = geometry[0];
        float toRy = geometry[1];
        // The target rotation is the first two geometry values; the completion runnable does
        // nothing.
        mSphericalView.zoomToCenter(new Runnable() {
            @Override
            public void run() {
            }
        }, toRx, toRy);
    }

    /**
     * Returns false at the root, where the current link has no parent, so the caller can handle
     * back itself.
     */
    public boolean onBackPressed() {
        Log.i("link_debug", "LinkManager :: onBackPressed");
        if (mCurrLink != null && mCurrLink.getParent() != null) {
            handleBackClick(mCurrLink);

            return true;
        } else {
            Log.i("link_debug", "returning false..");
            return false;
        }
    }

    public boolean isOriginalReset() {
        return mOriginalReset;
    }

    /**
     * Stops the decode looper after queued messages finish; the link-parsing thread is not stopped
     * here.
     */
    public void onDestroy() {
        if(mPreviewHandlerThread != null)
            mPreviewHandlerThread.quitSafely();
    }

    public LinkItem getCurrLink() {
        return mCurrLink;
    }

    /**
     * Probes keys img0, img1 and so on until one is free. For example, with img0 and img1 present,
     * the new JPEG is stored as img2. extras[0] must already be an array slot that can take the
     * key.
     */
    public void addLink(LinkItem linkItem) {
        mCurrLink.addLink(linkItem);
        // find the first unused image key in the sef
        int imIdx = 0;
        try {
            while(SemExtendedFormat.hasData(new File(mCurrLink.getFilePath()), "img"+imIdx)) {
                imIdx++;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            SemExtendedFormat.addData(new File(mCurrLink.getFilePath()), "img"+imIdx, new File(linkItem.getFilePath()),
                    DataType_IMG_JPEG, 1);

            linkItem.getExtras()[0] = "img" + imIdx;
            LinkUtil.addJsonMeta(mCurrLink.getFilePath(), linkItem);
            
            // Each ancestor's file is re-embedded into its parent under that ancestor's key. For
            // root → A → B with B current, B's file is embedded into A's and then A's into the
            // root, so the root holds the updated chain. This relies on every parent chain
            // reaching mRootLink.
            LinkItem link = mCurrLink;
            while(link != mRootLink){
            	SemExtendedFormat.addData(new File(link.getParent().getFilePath()), link.getExtras()[0],
                        new File(link.getFilePath()), DataType_IMG_JPEG, 1);
            	link = link.getParent();
            }
        }catch (IOException e) {
            e.printStackTrace();
        }
        doMediaScan();
        mSphericalView.createDebugBuffer(mCurrLink.getLinks());
    }

    /**
     * Removes the link from the list, its embedded data by key and its JSON metadata, then
     * propagates up as addLink does. Keys are not renumbered, so the gap left is the lowest free
     * key addLink will reuse.
     */
    public void deleteLink(LinkItem linkToEdit) {
        mCurrLink.getLinks().remove(linkToEdit);

        String key = linkToEdit.getExtras()[0];
        try {
            SemExtendedFormat.deleteData(new File(mCurrLink.getFilePath()), key);
        }catch (IOException e) {
            e.printStackTrace();
        }
        LinkUtil.deleteJsonMeta(mCurrLink.getFilePath(), linkToEdit);
        
        // re-embed the updated image data into each parent up to the root
        LinkItem link = mCurrLink;
        
        try{
        	while(link != mRootLink){
        		SemExtendedFormat.addData(new File(link.getParent().getFilePath()), link.getExtras()[0],
                    new File(link.getFilePath()), DataType_IMG_JPEG, 1);
        		link = link.getParent();
            }
        }catch (IOException ie) {
    	    ie.printStackTrace();
    	}

        doMediaScan();
        
        mSphericalView.createDebugBuffer(mCurrLink.getLinks());
    }

    /**
     * The metadata is replaced by deleting and re-adding it. Only the ancestors' embedded copies
     * are refreshed afterwards.
     */
    public void editLink(LinkItem linkToEdit, float[] geometry, float rotX, float rotY, float z) {
        linkToEdit.update(geometry, rotX, rotY, z);
        // replace the link's json metadata and re-embed the image data up to the root
        LinkUtil.deleteJsonMeta(mCurrLink.getFilePath(), linkToEdit);
        LinkUtil.addJsonMeta(mCurrLink.getFilePath(), linkToEdit);
        LinkItem link = mCurrLink;
        try{
        	while(link != mRootLink){
        		SemExtendedFormat.addData(new File(link.getParent().getFilePath()), link.getExtras()[0],
                    new File(link.getFilePath()), DataType_IMG_JPEG, 1);
                link = link.getParent();
            }
        }catch (IOException ie) {
            ie.printStackTrace();
        }
        doMediaScan();
        mSphericalView.createDebugBuffer(mCurrLink.getLinks());
    }

    // save to sef
    public void saveLinkImage(String outputFilePath) {
        mOutputFilePath = outputFilePath;

        // Saving starts at the root, which writes into mOutputFilePath instead of its own file
        // path.
        saveLinkImage(mRootLink);
    }

    /**
     * Recursive save. The "metadata" entry is cleared, then JSON is re-added for every child. Only
     * type 1 children get embedded data, renumbered img0, img1, … in list order. Each such child
     * is saved before it is embedded, so the embedded copy already carries its own links. Its
     * extras are rewritten before addJsonMeta so the JSON records the new key. Any exception ends
     * the save silently and can leave a file partly rewritten.
     */
    public void saveLinkImage(LinkItem linkItem) {
        try {
            String filePath = linkItem.getFilePath();
            if (mRootLink == linkItem) {
                filePath = mOutputFilePath;
            }

            SemExtendedFormat.deleteData(new File(filePath), "metadata");
            ArrayList<LinkItem> childLinks = linkItem.getLinks();
            int imIdx = 0;
            if (childLinks != null) {
                for (LinkItem link : childLinks) {
                    if (link.getType() == 1) {
                        String sefKey = "img" + imIdx;
                        imIdx++;
                        saveLinkImage(link);
                        SemExtendedFormat.addData(new File(filePath), sefKey, new File(link.getFilePath()),
                                DataType_IMG_JPEG, 1);
                        link.setExtras(new String[] {sefKey, "" + link.rotationX,
                                "" + link.rotationY, "" + link.zVal});
                    }
                    LinkUtil.addJsonMeta(filePath, link);
                }
            }

        } catch (Exception e) {
        }
    }

    /**
     * Broadcasts a media scan of the source path mFilePath, not of mOutputFilePath.
     */
    private void doMediaScan(){
        File file = new File(mFilePath);
        Uri uri = Uri.fromFile(file);
        Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
        mSphericalView.getContext().sendBroadcast(scanFileIntent);
    }

    public LinkItem getRootLink() {
        return mRootLink;
    }


}

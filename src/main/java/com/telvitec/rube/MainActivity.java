package com.telvitec.rube;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Pair;
import android.view.Window;
import android.view.WindowManager;

import com.telvitec.rube.coop.ConnectionManager;
import com.telvitec.rube.book.AppState;
import com.telvitec.rube.book.BookManager;
import com.telvitec.rube.insert.ImageInsertDialog;
import com.telvitec.rube.insert.ImageLoadDialog;
import com.telvitec.rube.insert.InsertTextTool;
import com.telvitec.rube.shortcuts.ScreenshotActivity;
import com.telvitec.rube.util.EventBus;
import com.telvitec.rube.view.CanvasView;
import com.telvitec.rube.view.ToolBarView;

import java.io.File;

/**
* The main drawing activity that hosts the canvas and the tool bar.
*/

public class MainActivity extends Activity implements EventBus.Listener {
    /**
     * Request codes for onActivityResult. They must stay distinct.
     */
    private static final int REQUEST_IMPORT_IMAGE=1;
    private static final int REQUEST_CAM_IMAGE=2;
    private static final int REQUEST_SCREENSHOT=3;

    private FullscreenController fullscreenController;

    /** The floating tool bar. */
    private ToolBarView toolBar;

    /** The drawing canvas. */
    private CanvasView canvas;

    private void handleIntent(Intent i) {
        // Ignore import intents while connected.
        if (!ConnectionManager.isActive()) {
            // Both imports open on a fresh page. SEND reads the extra stream, and INSERT reads the
            // data URI and auto-fits the image.
            if (Intent.ACTION_SEND.equals(i.getAction())) {
                Uri im=i.getParcelableExtra(Intent.EXTRA_STREAM);
                if (im!=null) {
                    // Remove the stream from the intent so it is not handled again.
                    i.removeExtra(Intent.EXTRA_STREAM);

                    // Add a new page and clear the history.
                    BookManager.addPage();
                    // History is cleared so undo cannot reach back into the previous page.
                    CanvasView.history.clear();

                    EventBus.post(5,null);

                    ImageLoadDialog dialog=new ImageLoadDialog(this,false,im,canvas);
                    dialog.show();
                }
            } else if (Intent.ACTION_INSERT.equals(i.getAction())) {
                Uri im=i.getData();
                if (im!=null) {
                    // Remove the data from the intent so it is not handled again.
                    i.setData(null);

                    BookManager.addPage();
                    CanvasView.history.clear();
                    EventBus.post(5,null);
                    ImageLoadDialog dialog=new ImageLoadDialog(this,true,im,canvas);
                    dialog.enableAutoFit().show();
                }
            }
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onEvent(int event,Object data) {
        switch (event) {
        case 9:
            // Event 9 must carry a Pair of a menu item id and a frame, or this cast fails.
            Pair<Integer,Messages.Frame> p=(Pair<Integer,Messages.Frame>) data;
            switch (p.first) {
            case R.id.text:
                InsertTextTool textTool=new InsertTextTool(canvas);
                textTool.show();
                break;
            case R.id.emoji:
                ImageInsertDialog insertDialog=new ImageInsertDialog(canvas,p.second);
                insertDialog.show();
                break;
            case R.id.image:
                startActivityForResult(new Intent(
                        Intent.ACTION_GET_CONTENT).setType("image/*"),REQUEST_IMPORT_IMAGE);
                break;
            case R.id.camera:
                // Let the camera write into the cache file through the document provider.
                Uri outUri=DocumentsContract
                        .buildDocumentUri("com.telvitec.rube.storageprovider.documents",
                                AppState.getCacheFile(true).getAbsolutePath());

                Intent intent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                        .putExtra(MediaStore.EXTRA_OUTPUT,outUri)
                        .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                startActivityForResult(intent,REQUEST_CAM_IMAGE);
                break;
            }
            break;
        case 11:
            // Launch the activity that will take the screenshot.
            startActivityForResult(new Intent(this,ScreenshotActivity.class),REQUEST_SCREENSHOT);
            break;
        }
    }

    @Override
    protected void onActivityResult(int request,int result,Intent data) {
        // If we're finishing, ignore the result.
        if (isFinishing()) return;

        // Only RESULT_OK is handled; cancelled or failed results are dropped.
        switch (result) {
        case Activity.RESULT_OK:
            switch (request) {
            case REQUEST_IMPORT_IMAGE:
                // Make sure we actually got an image from the intent.
                final Uri uri=data.getData();
                if (uri!=null) {
                    ImageLoadDialog dialog=new ImageLoadDialog(this,false,uri,canvas);
                    dialog.show();
                }
                break;
            case REQUEST_CAM_IMAGE:
                // Use the returned uri, or fall back to the cache file the camera wrote to.
                Uri image=null;
                // The camera may return no data when EXTRA_OUTPUT was given, so the cache file is
                // the fallback. If neither exists, nothing is loaded.
                if (data!=null) image=data.getData();
                if (image==null) {
                    File file=AppState.getCacheFile(false);
                    if (file.exists()) {
                        image=Uri.fromFile(file);
                    }
                }
                if (image!=null) {
                    ImageLoadDialog dialog=new ImageLoadDialog(this,true,image,canvas);
                    dialog.show();
                }

                break;
            case REQUEST_SCREENSHOT:
                // Screenshot should be taken by now, so finish this activity.
                finish();
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The toolbar might have an active view, and if so,
        // hide it and don't do default back behavior.
        if (toolBar.onBackPressed()) return;
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        Window window=getWindow();
        WindowManager.LayoutParams params=window.getAttributes();

        // Rotation crossfades instead of rotating the canvas.
        params.rotationAnimation=WindowManager.LayoutParams.ROTATION_ANIMATION_CROSSFADE;
        window.setAttributes(params);

        canvas=findViewById(R.id.canvas);
        canvas.setFlipper(findViewById(R.id.page_flipper));
        toolBar=findViewById(R.id.tool_bar);
        toolBar.setContentScroller(findViewById(R.id.content_scroller));

        // Listens for events 9 and 11 until onDestroy.
        EventBus.register(this,9,11);

        // Handle import intent if we were launched that way.
        handleIntent(getIntent());

        fullscreenController=new FullscreenController(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.unregister(this);
        if (fullscreenController!=null) {
            fullscreenController.unregister();
            fullscreenController=null;
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later intents go through the same import handling.
        handleIntent(intent);
    }
}

/*
 * Shows a full-screen back-camera preview under a dimmed square viewfinder with a title and close
 * bar, and looks for a QR code in the live frames. The camera is opened from surfaceCreated or
 * from onResume once the surface is valid, and released on pause, surface destruction and destroy.
 * The preview callback sends at most one frame at a time to a single worker thread, which decodes
 * it with ZXing. Unless the genericQr extra is set, the text must also pass parseVehicleQr. The
 * first accepted text is returned as RESULT_OK, while a camera failure returns RESULT_CANCELED
 * with an error message.
 */
package com.example.onehealth.emergency

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.ImageFormat
import android.graphics.Paint
import android.graphics.Typeface
import android.hardware.Camera
import android.os.Bundle
import android.os.SystemClock
import android.view.Gravity
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer

import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class VehicleQrScannerActivity : Activity(), SurfaceHolder.Callback {
    /**
     * True while a frame is on the worker; it is claimed by compareAndSet in the preview callback
     * and cleared in the worker's finally block.
     */
    private val decoding=AtomicBoolean(false)
    private val worker=Executors.newSingleThreadExecutor()
    private var camera:Camera?=null
    /**
     * Elapsed realtime of the last frame sent for decoding, used to space out decode attempts.
     */
    private var lastFrame=0L
    private lateinit var preview:SurfaceView
    /**
     * When true, any decoded QR text is accepted without checking it against the vehicle
     * credential format.
     */
    private var generic=false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root=FrameLayout(this)
        preview=SurfaceView(this).also{it.holder.addCallback(this)}
        root.addView(preview,FrameLayout.LayoutParams(-1,-1))
        // Dims everything outside the square scan area and marks its corners
        root.addView(object:View(this){
            override fun onDraw(canvas:Canvas){
                super.onDraw(canvas)
                val width=width.toFloat()
                val height=height.toFloat()
                // The scan square is 72% of the view width and centred, e.g. width 1080 gives side
                // 777.6 and left 151.2.
                val side=width*.72f
                val left=(width-side)/2f
                val top=(height-side)/2f
                val overlay=Paint(Paint.ANTI_ALIAS_FLAG).apply{color=0x88102B33.toInt()}
                // Four rectangles (above, below, left, right) cover everything except the square,
                // leaving it undimmed.
                canvas.drawRect(0f,0f,width,top,overlay)
                canvas.drawRect(0f,top+side,width,height,overlay)
                canvas.drawRect(0f,top,left,top+side,overlay)
                canvas.drawRect(left+side,top,width,top+side,overlay)
                val marker=Paint(Paint.ANTI_ALIAS_FLAG).apply{
                    color=0xFF00C9AA.toInt()
                    strokeWidth=5f*resources.displayMetrics.density
                    strokeCap=Paint.Cap.ROUND
                }
                // Each corner mark is 12% of the side long, drawn inward: positive from the
                // left/top edge, negative from the right/bottom edge.
                val cut=side*.12f
                listOf(left,left+side).forEach{x->listOf(top,top+side).forEach{y->
                    canvas.drawLine(x,y,x+if(x==left)cut else -cut,y,marker)
                    canvas.drawLine(x,y,x,y+if(y==top)cut else -cut,marker)
                }}
            }
        },FrameLayout.LayoutParams(-1,-1))
        // A stored language of "my" switches the default texts to Burmese, and the intent extras
        // below take precedence over both.
        val burmese=getSharedPreferences("onehealth_local",Context.MODE_PRIVATE)
            .getString("language","en")=="my"
        generic=intent.getBooleanExtra("genericQr",false)
        val instruction=intent.getStringExtra("scanInstruction")
            ?:if(burmese)"ယာဉ်ဝင်ရန် QR ကို ကင်မရာရှေ့တွင် ထားပါ။"
            else "Point the camera at your vehicle login QR"
        val title=intent.getStringExtra("scanTitle")
            ?:if(burmese)"QR ဖတ်ပြီး ဝင်ရန်" else "Scan vehicle QR"
        root.addView(TextView(this).apply{text=instruction;textSize=18f;setTextColor(0xFFFFFFFF.toInt());setBackgroundColor(0xCC123E4A.toInt());setPadding(24,28,24,28);gravity=Gravity.CENTER},FrameLayout.LayoutParams(-1,-2,Gravity.BOTTOM))
        root.addView(LinearLayout(this).apply{
            orientation=LinearLayout.HORIZONTAL
            gravity=Gravity.CENTER_VERTICAL
            setPadding(24,16,24,16)
            addView(TextView(this@VehicleQrScannerActivity).apply{text=title;textSize=22f;setTextColor(0xFFFFFFFF.toInt());typeface=Typeface.DEFAULT_BOLD},LinearLayout.LayoutParams(0,-2,1f))
            addView(Button(this@VehicleQrScannerActivity).apply{
                text=if(burmese)"ပိတ်ရန်" else "Close"
                setOnClickListener{finish()}
                contentDescription=text
            })
        },FrameLayout.LayoutParams(-1,-2,Gravity.TOP).apply{topMargin=(40f*resources.displayMetrics.density).toInt()})
        setContentView(root)
    }
    override fun surfaceCreated(holder:SurfaceHolder){startCamera(holder)}
    override fun surfaceChanged(holder:SurfaceHolder,format:Int,width:Int,height:Int){}

    @Suppress("DEPRECATION")
    private fun startCamera(holder:SurfaceHolder){
        // surfaceCreated and onResume can both call this, so an already-open camera is kept.
        if(camera!=null)return
        try{
            val opened=Camera.open()
            camera=opened
            val parameters=opened.parameters
            if(parameters.supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
                parameters.focusMode=Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
            // Picks the largest preview size by area among those at most 1280 wide, and keeps the
            // default size if none qualify.
            parameters.supportedPreviewSizes.filter{it.width<=1280}.maxByOrNull{it.width*it.height}?.let{parameters.setPreviewSize(it.width,it.height)}
            // NV21 stores the luminance plane first, which is the part PlanarYUVLuminanceSource
            // reads.
            parameters.previewFormat=ImageFormat.NV21
            opened.parameters=parameters
            val cameraInfo=Camera.CameraInfo()
            Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK,cameraInfo)
            val deviceRotation=when(windowManager.defaultDisplay.rotation){
                android.view.Surface.ROTATION_90->90
                android.view.Surface.ROTATION_180->180
                android.view.Surface.ROTATION_270->270
                else->0
            }
            // Matches the preview to the screen: a sensor at 90 gives 90 when upright and
            // (90-270+360)%360 = 180 at ROTATION_270.
            opened.setDisplayOrientation((cameraInfo.orientation-deviceRotation+360)%360)
            opened.setPreviewDisplay(holder)
            opened.setPreviewCallback { data, source ->
                // Decode at most one frame every 350 ms, and only one at a time
                val now=SystemClock.elapsedRealtime()
                if(now-lastFrame<350||!decoding.compareAndSet(false,true))return@setPreviewCallback
                lastFrame=now
                val size=source.parameters.previewSize
                // The worker decodes its own copy, so it does not depend on the callback's buffer
                // after the callback returns.
                val copy=data.copyOf()
                worker.execute{
                    try{
                        val result=MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(PlanarYUVLuminanceSource(copy,size.width,size.height,0,0,size.width,size.height,false))),mapOf(DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),DecodeHintType.TRY_HARDER to true))
                        // A non-vehicle QR throws here and lands in the catch, so scanning
                        // continues with later frames.
                        if(!generic)parseVehicleQr(result.text)
                        runOnUiThread{
                            // The isFinishing check stops a second decoded frame from setting a
                            // result again after the first one has closed the activity.
                            if(!isFinishing){setResult(RESULT_OK,Intent().putExtra("vehicleQr",result.text).putExtra("qr",result.text));finish()}
                        }
                    }catch(_:Exception){
                        // Frames without a usable QR are skipped
                    }finally{
                        decoding.set(false)
                    }
                }
            }
            opened.startPreview()
        }catch(_:Exception){
            // A failure to open or configure the camera ends the scan with this message in the
            // error extra.
            setResult(RESULT_CANCELED,Intent().putExtra("error","Could not open camera. Choose a QR image instead."))
            finish()
        }
    }
    /**
     * Teardown errors are swallowed, and camera is nulled so startCamera can open it again.
     */
    private fun releaseCamera(){camera?.run{runCatching{setPreviewCallback(null);stopPreview();release()}};camera=null}
    override fun surfaceDestroyed(holder:SurfaceHolder){releaseCamera()}
    /**
     * If the surface is not ready yet, surfaceCreated starts the camera instead.
     */
    override fun onResume(){super.onResume();if(::preview.isInitialized&&preview.holder.surface.isValid)startCamera(preview.holder)}
    override fun onPause(){releaseCamera();super.onPause()}
    /**
     * Stops the worker, interrupting any decode still running.
     */
    override fun onDestroy(){releaseCamera();worker.shutdownNow();super.onDestroy()}
}

/*
 * Keeps a list of bitmaps and shows one at a time with a "current/total" counter. The user can add
 * photos from the camera, page through them and delete them, and one image can be exported as
 * uppercase hex of its JPEG bytes. Camera results reach this view through a listener registered on
 * the hosting form, while AddImage decodes images from hex or Base64 text. imageList and
 * selectedIndex are the shared state. Every handler that changes the list also updates the index,
 * tvIndex and the visibility of ivInfo, btnAdd and btnDel, so the empty state shows only ivInfo
 * and a filled state shows the image with the add and delete buttons. The hosting context must be
 * an Activity, and for the camera path also a BtAltForm, because the handlers cast it.
 */
package com.obvatia.BitekTools

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.support.v7.app.AlertDialog
import android.util.AttributeSet
import android.util.Base64
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.obvatia.bitekmobil.BtAltFormEventListener
import com.obvatia.bitekmobil.BtMesEventListener
import com.obvatia.bitekmobil.R
import com.obvatia.bitekmobil.Sor
import com.obvatia.bitekmobil.StrHexMi
import com.obvatia.bitekmobil.appContext
import com.obvatia.bitekmobil.hexStringToByteArray

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class BtDocument : LinearLayout {

    private  var  btnBack : ImageView ?= null
    private  var  btnNext: ImageView ?= null

    var ivInfo : ImageView ?= null
    private var btImage: BtImage ?= null
    private var tvIndex: TextView ?= null
    var btnAdd: ImageView ?= null
    var btnDel: ImageView ?= null
    /**
     * Filled from the btName styled attribute in init, or left empty when the attribute is absent.
     */
    var btName= ""
    /**
     * Position of the shown image. tvIndex shows it one-based, so index 0 of 3 appears as "1/3";
     * it is kept at 0 while the list is empty.
     */
    var selectedIndex = 0

    /**
     * Request code sent with the capture intent; the result listener ignores any result whose
     * requestCode differs.
     */
    val CAMERA_REQUEST_CODE: Int = 1
    /**
     * Set only by createImageFile. setScaledBitmap reads it, so calling that first throws
     * UninitializedPropertyAccessException.
     */
    lateinit var imageFilePath: String
    private var imageSize : Int=0

    /**
     * Holds every displayed image in insertion order; selectedIndex indexes into it.
     */
    val imageList= ArrayList<Bitmap>()

    constructor(context: Context) : super(context) {
        init(context, null, 0)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        init(context, attrs, defStyle)
    }

    /**
     * Inflates the layout with this view as parent, then reads btName. The TypedArray is recycled
     * in finally so it is released even if reading throws.
     */
    private fun init(context: Context, attrs: AttributeSet?, defStyle: Int) {

        inflate(context, R.layout.btdocument, this)
        val a = context.obtainStyledAttributes(attrs, R.styleable.BtDocument, defStyle, 0)
        try{

            btName=a.getString(R.styleable.BtDocument_btName) ?: ""

        }catch (e : Exception){

        }finally {
            a.recycle()
        }
        Setup()

    }


    /**
     * Looks up the child views by id and wires their click handlers. Every later access uses ?.,
     * so a missing id leaves that control inert instead of throwing.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        ivInfo = findViewById(R.id.ivInfo) as ImageView?
        btImage = findViewById(R.id.btImage) as BtImage?
        btnBack = findViewById(R.id.btnBack) as ImageView?
        btnNext = findViewById(R.id.btnNext) as ImageView?
        tvIndex = findViewById(R.id.tvIndex) as TextView?
        btnAdd  = findViewById(R.id.btnAdd) as ImageView?
        btnDel  = findViewById(R.id.btnDel) as ImageView?

        tvIndex?.text="0/0"
        // Starts a camera capture into a fresh temp file and registers a listener that turns the
        // result into a new last image.
        btnAdd?.setOnClickListener {
            val optionsMenu = arrayOf<CharSequence>(
                "Kamerayı Aç",
                "Galeriden Seç"
            )

            val pictureActionIntent: Intent?


            val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
            // Capture files go to the SampleCariResim folder at the external storage root, created
            // on first use.
            var path="${Environment.getExternalStorageDirectory()}/SampleCariResim"
            val direct = File(path)
            if (!direct.exists()) {
                direct.mkdirs()
            }

            // createTempFile adds a unique suffix to the timestamp prefix, so two taps in the same
            // second still get different files.
            var imageFile: File = File.createTempFile(timeStamp, ".jpg", direct)


            pictureActionIntent = Intent(
                MediaStore.ACTION_IMAGE_CAPTURE
            )

            // Launches only when some app handles ACTION_IMAGE_CAPTURE; otherwise the empty temp
            // file is removed at once.
            if (pictureActionIntent.resolveActivity((context as Activity).getPackageManager()) != null) {
                val fileProviderAuthority = (context as Activity).getPackageName() + ".fileprovider"

                // The camera app writes to this content URI, so the full-size photo lands in
                // imageFile rather than in the result Intent.
                val photoURI = FileProvider.getUriForFile(
                    appContext!!, appContext!!.applicationContext.packageName + ".my.package.name.provider", imageFile
                )

                pictureActionIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                (context as Activity).startActivityForResult(
                    pictureActionIntent,
                    CAMERA_REQUEST_CODE
                )
            } else {
                imageFile.delete()
            }


            // The listener captures imageFile in its closure, so the result handler reads the same
            // file the camera was told to fill. A later tap registers a new listener on the form.
            var onBtAltFormEventListener = object : BtAltFormEventListener {
                override fun ActivityResult(
                    requestCode: Int,
                    resultCode: Int,
                    data: Intent?
                ) {

                    if (requestCode == CAMERA_REQUEST_CODE) {


                        // A cancelled or failed capture leaves no file behind.
                        if (resultCode != Activity.RESULT_OK && imageFile.exists())
                            imageFile.delete()

                        if (resultCode == Activity.RESULT_OK) {
                            val photo: String = "photo :${imageFile.absolutePath}"
                            println(photo)

                            // EXIF orientation must be read before the file is deleted below.
                            // UNDEFINED, or any value other than the three rotations, leaves the
                            // bitmap unturned.
                            val ei = ExifInterface(imageFile.absolutePath)
                            val orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                                ExifInterface.ORIENTATION_UNDEFINED)
                            var bitmap: Bitmap = BitmapFactory.decodeFile(imageFile.absolutePath)
                            when (orientation) {
                                ExifInterface.ORIENTATION_ROTATE_90 -> {
                                    bitmap = rotateImage(bitmap, 90f)

                                }
                                ExifInterface.ORIENTATION_ROTATE_180 ->{
                                    bitmap = rotateImage(bitmap, 180f)

                                }

                                ExifInterface.ORIENTATION_ROTATE_270 ->{

                                    bitmap = rotateImage(bitmap, 270f)
                                }
                            }
                            // The file is removed once decoded; from here on only the in-memory
                            // bitmap exists.
                            val file = File(imageFile.absolutePath);
                            if (file.exists())
                                file.delete();




                            // Integer division scales each side to a quarter. For example, a
                            // 4000x3000 photo rotated by 90 becomes 3000x4000 and is stored as
                            // 750x1000.
                            var b=Bitmap.createScaledBitmap(bitmap, bitmap.width/4, bitmap.height/4, false)

                            imageList.add(b)
                            btImage?.setImage(b)
                            btImage?.btVisible = true

                            // The new image is appended and shown, so the counter reads n/n and
                            // selectedIndex points at the last entry.
                            tvIndex?.text="${imageList.size}/${imageList.size}"
                            selectedIndex=imageList.size-1
                            ivInfo?.visibility= View.GONE
                            btnAdd?.visibility= View.VISIBLE
                            btnDel?.visibility= View.VISIBLE





                        }
                    }
                }




            }
            (context as BtAltForm).setBtAltFormEventListener(onBtAltFormEventListener as BtAltFormEventListener)



        }

        // Same capture flow as btnAdd, reached from the placeholder shown while the list is empty.
        ivInfo?.setOnClickListener {





            val optionsMenu = arrayOf<CharSequence>(
                "Kamerayı Aç",
                "Galeriden Seç"
            )

            val pictureActionIntent: Intent?


            val alertDialog=AlertDialog.Builder(context)
            val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
            var path="${Environment.getExternalStorageDirectory()}/SampleCariResim"
            val direct = File(path)
            if (!direct.exists()) {
                direct.mkdirs()
            }

            var imageFile: File = File.createTempFile(timeStamp, ".jpg", direct)


            pictureActionIntent = Intent(
                MediaStore.ACTION_IMAGE_CAPTURE
            )

            if (pictureActionIntent.resolveActivity((context as Activity).getPackageManager()) != null) {
                val fileProviderAuthority = (context as Activity).getPackageName() + ".fileprovider"

                val photoURI = FileProvider.getUriForFile(
                    appContext!!, appContext!!.applicationContext.packageName + ".my.package.name.provider", imageFile
                )

                pictureActionIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                (context as Activity).startActivityForResult(
                    pictureActionIntent,
                    CAMERA_REQUEST_CODE
                )
            } else {
                imageFile.delete()
            }


            var onBtAltFormEventListener = object : BtAltFormEventListener {
                override fun ActivityResult(
                    requestCode: Int,
                    resultCode: Int,
                    data: Intent?
                ) {

                    if (requestCode == CAMERA_REQUEST_CODE) {


                        if (resultCode != Activity.RESULT_OK && imageFile.exists())
                            imageFile.delete()

                        if (resultCode == Activity.RESULT_OK) {
                            val photo: String = "photo :${imageFile.absolutePath}"
                            println(photo)

                            val ei = ExifInterface(imageFile.absolutePath)
                            val orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                                ExifInterface.ORIENTATION_UNDEFINED)
                            var bitmap: Bitmap = BitmapFactory.decodeFile(imageFile.absolutePath)
                            when (orientation) {
                                ExifInterface.ORIENTATION_ROTATE_90 -> {
                                    bitmap = rotateImage(bitmap, 90f)

                                }
                                ExifInterface.ORIENTATION_ROTATE_180 ->{
                                    bitmap = rotateImage(bitmap, 180f)

                                }

                                ExifInterface.ORIENTATION_ROTATE_270 ->{

                                    bitmap = rotateImage(bitmap, 270f)
                                }
                            }
                            val file = File(imageFile.absolutePath);
                            if (file.exists())
                                file.delete();



                            var b=Bitmap.createScaledBitmap(bitmap, bitmap.width/4, bitmap.height/4, false)

                            imageList.add(b)
                            btImage?.setImage(b)
                            btImage?.btVisible = true

                            tvIndex?.text="${imageList.size}/${imageList.size}"
                            selectedIndex=imageList.size-1
                            ivInfo?.visibility= View.GONE
                            btnAdd?.visibility= View.VISIBLE
                            btnDel?.visibility= View.VISIBLE





                        }
                    }
                }




            }
            (context as BtAltForm).setBtAltFormEventListener(onBtAltFormEventListener as BtAltFormEventListener)






        }


        // Removal happens only inside BtMesEvetClick of the listener passed to Sor, and only when
        // the list is not empty.
        btnDel?.setOnClickListener {
                if(!imageList.isNullOrEmpty()) {
                    Sor("Onay", "Resim Silinecek Emin Misiniz?", null, object : BtMesEventListener {
                        override fun BtMesEvetClick() {
                            imageList.removeAt(selectedIndex)
                            if (imageList.isNullOrEmpty()) {
                                selectedIndex = 0
                                tvIndex?.text = "0/0"
                                btImage?.btVisible = false
                                ivInfo?.visibility = View.VISIBLE
                                btnAdd?.visibility = View.INVISIBLE
                                btnDel?.visibility = View.INVISIBLE

                            } else {

                                // When the last entry was removed, the index steps back one:
                                // deleting index 2 of 3 leaves index 1 and the text "2/2".
                                // Otherwise the following image moves into the same index.
                                if (selectedIndex >= imageList.size)
                                    selectedIndex -= 1
                                tvIndex?.text = "${selectedIndex + 1}/${imageList.size}"
                                btImage?.setImage(imageList.get(selectedIndex))
                            }


                        }
                    })

                }
            }


        // Steps forward only while another image follows; at the last one the tap does nothing.
        btnNext?.setOnClickListener {
            if(selectedIndex<imageList.size-1) {
                selectedIndex++
                tvIndex?.text = "${selectedIndex+1}/${imageList.size}"
                btImage?.setImage(imageList.get(selectedIndex))
            }
        }

        // Steps back only above index 0, so the index never goes negative.
        btnBack?.setOnClickListener {
            if(selectedIndex>0){
                selectedIndex--
                tvIndex?.text = "${selectedIndex+1}/${imageList.size}"
                btImage?.setImage(imageList.get(selectedIndex))
            }
        }
    }


    /**
     * Rotates about the origin and lets createBitmap translate the result into view. For 90 or 270
     * degrees, width and height swap; filtering smooths the resampling.
     */
    fun rotateImage(source: Bitmap, angle: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(angle)
        return Bitmap.createBitmap(
            source, 0, 0, source.width, source.height,
            matrix, true
        )
    }


    /**
     * Returns the image at index (by default the current one) as JPEG bytes written as two
     * uppercase hex digits per byte. Returns "" when index is outside the list, including when the
     * list is empty.
     */
    fun SQLText(index:Int=selectedIndex) : String{
        if(index in 0..imageList.size-1) {
            val stream = ByteArrayOutputStream()
            val image = Bitmap.createScaledBitmap(
                imageList[index],
                imageList[index].width,
                imageList[index].height,
                false
            )
            // Quality 80 JPEG. The resulting string is twice the byte count, e.g. 50,000 bytes
            // become 100,000 characters.
            image.compress(Bitmap.CompressFormat.JPEG, 80, stream)

            val bytelar = stream.toByteArray()

            var corList: MutableList<CoroutineScope> = Collections.synchronizedList(ArrayList<CoroutineScope>())
            var kontrol = false
            println("heigt ${image.height}")
            println("width ${image.width}")
            val threadSayisi: Int = 30
            // Slice length per coroutine. With 1000 bytes, artis is 33, so coroutine 0 covers
            // 0..32 and the last one, index 29, covers 957..999 and takes the remainder. With
            // fewer than 30 bytes, artis is 0 and only the last coroutine encodes anything.
            val artis = bytelar.size / threadSayisi
            val stBuilderList = ArrayList<StringBuilder>()
            val stBuilder: StringBuilder = StringBuilder(bytelar.size)
            try {

                try {

                    // Each coroutine hex-encodes its own slice of the bytes
                    runBlocking {
                        for (i in 0..(threadSayisi - 1)) {
                            println("heigt ${i}")
                            val stBuilder2: StringBuilder =
                                StringBuilder(bytelar.size / threadSayisi)
                            // Each coroutine appends only to its own builder at position i, so the
                            // slices can be joined in order afterwards without interleaving.
                            stBuilderList.add(stBuilder2)
                            val job = GlobalScope.launch {
                                // Each coroutine registers its scope before encoding; the wait
                                // loop below uses this list to know when all 30 have started.
                                corList.add(this)
                                val baslangic = i * artis
                                val bitis = if (i != threadSayisi - 1) ((i + 1) * artis) else bytelar.size
                                for (x in baslangic..(bitis - 1)) {
                                    stBuilderList[i].append(String.format("%02X", bytelar[x]))
                                }
                            }
                            job.invokeOnCompletion {
                                println("invokeOnCompletion $i")
                                job.cancel()
                                println("cancel $i")
                            }
                            delay(10)
                        }
                        println("runblocking çıkış")
                        // Waits first until all 30 coroutines have registered, then until none is
                        // still active, before joining the builders in slice order.
                        while (corList.size != threadSayisi) {
                            delay(50)

                        }
                        println("corList.size ${corList.size}")
                        while (true) {
                            var durum = corList.any { it.isActive }
                            if (!durum) {
                                break
                            } else {
                                delay(50)
                            }

                        }
                        stBuilderList.forEach {
                            stBuilder.append(it)
                        }
                        kontrol = true
                    }

                    while (kontrol == false) {
                        Thread.sleep(50)
                    }
                    return stBuilder.toString()
                }
                catch (e: Exception) {
                    println("hatalog ${e.message}")

                    // If the parallel path throws, the whole array is encoded sequentially, giving
                    // the same text; a second failure yields "".
                    try {
                        val stBuilderHata = StringBuilder()
                        for (bt in bytelar) {
                            stBuilderHata.append(String.format("%02X", bt))
                        }
                        return stBuilderHata.toString()
                    }
                    catch (e2: Exception) {
                        println("hatalog2 ${e2.message}")
                        return ""
                    }

                }


            } finally {

            }
        }
        return ""
    }


    fun ImageCount(): Int {
        return imageList.size;
    }

    /**
     * True when there are no images; NotIsNull returns the opposite.
     */
    fun IsNull(): Boolean {
        return imageList.isNullOrEmpty()
    }


    fun NotIsNull(): Boolean {
        return IsNull()==false
    }

    /**
     * Decodes one image from text and appends it on the UI thread; an empty string is ignored.
     * When StrHexMi accepts the text, it is converted with hexStringToByteArray; otherwise it is
     * read as Base64.
     */
    fun AddImage(imgStr: String = "") {
        if(imgStr.length > 0) {

            if(StrHexMi(imgStr)) {
                (context as Activity).runOnUiThread {


                    val hexStringByte = imgStr.hexStringToByteArray();
                    val b = BitmapFactory.decodeByteArray(hexStringByte, 0, hexStringByte.size)
                    imageList.add(b)

                    // Only the first image takes the view out of its empty state and is displayed.
                    // Later ones are appended without changing the shown image or selectedIndex.
                    if(imageList.size == 1) {
                        btImage?.setImage(b)
                        btImage?.btVisible = true
                        selectedIndex=imageList.size-1
                        ivInfo?.visibility= View.GONE
                        btnAdd?.visibility= View.VISIBLE
                        btnDel?.visibility= View.VISIBLE
                    }


                    // The counter is set to position 1 with the new total, e.g. "1/3" after the
                    // third call.
                    tvIndex?.text="1/${imageList.size}"

                }
            }

            else {
                (context as Activity).runOnUiThread {

                    // Flag 0 is Base64.DEFAULT.
                    val decodedBytes = Base64.decode(imgStr, 0)
                    val b = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size)
                    imageList.add(b)


                    if(imageList.size == 1) {
                        btImage?.setImage(b)
                        btImage?.btVisible = true
                        selectedIndex=imageList.size-1
                        ivInfo?.visibility= View.GONE
                        btnAdd?.visibility= View.VISIBLE
                        btnDel?.visibility= View.VISIBLE
                    }


                    tvIndex?.text="1/${imageList.size}"

                }
            }

        }
    }


    /**
     * Returns to the empty state: the list is emptied, the index becomes 0, the placeholder shows,
     * add and delete are hidden and the counter reads "0/0".
     */
    fun Clear() {
        imageList.clear()
        selectedIndex = 0;
        ivInfo?.visibility= View.VISIBLE
        btnAdd?.visibility= View.INVISIBLE
        btnDel?.visibility= View.INVISIBLE

        btImage?.btVisible = false
        tvIndex?.text="0/0"
    }



    /**
     * Creates an empty .jpg in the app's external Pictures directory and stores its path in
     * imageFilePath for setScaledBitmap.
     */
    @Throws(IOException::class)
    fun createImageFile() : File {
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "JPEG_${timeStamp}_"
        val storageDir = (context as Activity).getExternalFilesDir(Environment.DIRECTORY_PICTURES)

        if(!storageDir.exists())
            storageDir.mkdirs()

        val image = File.createTempFile(
            imageFileName, /* prefix */
            ".jpg", /* suffix */
            storageDir /* directory */
        )

        imageFilePath = image.absolutePath

        return image
    }

    // imageFilePath 의 사진을 적절한 사이즈로 줄여서 읽는 함수
    fun setScaledBitmap() : Bitmap {
        // The first decode reads only the dimensions; the second decodes the pixels with a sample
        // size derived from them.
        val bmOptions = BitmapFactory.Options()
        bmOptions.inJustDecodeBounds = true
        BitmapFactory.decodeFile(imageFilePath, bmOptions)

        val photoW = bmOptions.outWidth
        val photoH = bmOptions.outHeight
        // Integer ratio to a 600x900 target, taking the smaller of the two. For 3000x4000 this
        // gives min(5, 4) = 4, so the decoder returns about 750x1000. A photo narrower than 600
        // gives 0, which the decoder treats as 1, so it loads at full size.
        val scaleFactor = Math.min(
            photoW / 600,
            photoH / 900
        )

        bmOptions.inJustDecodeBounds = false
        bmOptions.inSampleSize = scaleFactor

        return BitmapFactory.decodeFile(imageFilePath, bmOptions)
    }



    private fun Setup() {

    }

}

/*
 * Runs a feedback screen where the user types text, attaches up to three images from the album or
 * camera, and sends everything as one multipart form request. imageList is the shared state: it
 * holds the chosen LocalMedia items and, while fewer than maxCount are chosen, a trailing
 * placeholder item whose compressPath is "1", which the adapter draws as the add tile. Tapping
 * that tile opens a bottom dialog, which goes through permission checks to PictureSelector.
 * onActivityResult then swaps the placeholder for the picked items and adds it back if room
 * remains. The submit button validates the input, then submit builds the form from imageList and
 * the text field and posts it.
 */
package com.elrivia.app.mine

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.ToastUtils
import com.caltezo.AppManager
import com.caltezo.BaseActivity
import com.caltezo.dialog.BottomSlideDialog
import com.caltezo.network.network.HttpReslut
import com.caltezo.network.network.HttpUtils
import com.caltezo.network.network.ResultCallBack
import com.caltezo.network.network.RetrofitUtils
import com.caltezo.network.recyclerview.MultiLayoutRecyclerAdapter
import com.caltezo.network.recyclerview.MultiLayoutViewHolder
import com.caltezo.utils.clickWithTrigger
import com.caltezo.view.BackTitleBarView
import com.bumptech.glide.Glide
import com.elrivia.app.R
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import java.io.File

/**
 * @ClassName FeedbackActivity
 * @Description 意见反馈
 */
class FeedbackActivity : BaseActivity() {
    //放图片的列表
    private var imageAdapter: MultiLayoutRecyclerAdapter<LocalMedia>? = null

    /**
     * 是否达到最大照片数
     */
    private var isMax = false

    /**
     * Option labels for the bottom dialog opened from the add tile; they are passed to
     * BottomSlideDialog, and the index its callback reports picks the action.
     */
    internal val reportArr = arrayOf("从手机相册选择", "拍照")

    /**
     * 上传图片的列表
     */
    private var imageList = ArrayList<LocalMedia>()

    /**
     * 上传图片的最大数量
     */
    private var maxCount = 3

    /**
     * Sets the title bar, makes its back image close this screen through AppManager, and builds
     * the image strip.
     */
    override fun initView() {
        findViewById<BackTitleBarView>(R.id.btbv)
            .setBarTitle("意见反馈")
            .backImg.clickWithTrigger { AppManager.getAppManager().finishActivity(this@FeedbackActivity) }
        initImageAdapter()
    }


    /**
     * 初始化图片适配器
     */
    private fun initImageAdapter() {
        // Seeds the list with the placeholder when it is empty, so the strip starts with one add
        // tile; the checks in onClickListener, openAlbum and onActivityResult rely on the
        // placeholder being the last element.
        if (imageList.isEmpty()) {
            val localMedia = LocalMedia()
            localMedia.compressPath = "1"
            imageList.add(localMedia)
        }
        // A horizontal layout keeps the chosen images and the add tile in one row.
        val manager = LinearLayoutManager(this)
        manager.orientation = LinearLayoutManager.HORIZONTAL
        findViewById<RecyclerView>(R.id.rvImage).layoutManager = manager

        // The adapter reads imageList itself, so changes made in onActivityResult appear once
        // notifyDataSetChanged is called.
        imageAdapter = object : MultiLayoutRecyclerAdapter<LocalMedia>(
            R.layout.item_image,
            this,
            imageList
        ) {
            override fun onBindBodyView(
                holder: MultiLayoutViewHolder,
                data: LocalMedia,
                realPosition: Int
            ) {
                val url = data.getCompressPath()
                // The path "1" marks the placeholder, which gets the upload icon instead of a file
                // load.
                if ("1" == url) {
                    Glide.with(this@FeedbackActivity).load(R.mipmap.icon_updata_image)
                        .into(
                            holder.getView(R.id.ivImage) as ImageView
                        )
                } else {
                    // Real items are loaded from their compressed path on disk.
                    Glide.with(this@FeedbackActivity).load(File(url))
                        .into(holder.getView(R.id.ivImage) as ImageView)
                }
                (holder.getView(R.id.ivImage) as ImageView).setOnClickListener(object :
                    View.OnClickListener {
                    override fun onClick(view: View) {
                        // Only the placeholder reacts to taps; tapping an image that is already
                        // chosen does nothing.
                        if ("1" == data.getCompressPath()) {
                            BottomSlideDialog(
                                this@FeedbackActivity,
                                false,
                                null,
                                reportArr,
                                object : BottomSlideDialog.DialogOnitem {
                                    override fun onItemClickListener(i: Int) {
                                        // Index -1 starts the album flow and 0 starts the camera
                                        // flow; how these indexes map to reportArr entries is
                                        // decided inside BottomSlideDialog.
                                        when (i) {
                                            -1 -> {
                                                selectPhoto()
                                            }
                                            0 -> {
                                                takePhoto()
                                            }
                                        }
                                    }
                                })
                        }
                    }
                })

            }
        }
        findViewById<RecyclerView>(R.id.rvImage).adapter = imageAdapter
    }

    /**
     * Request codes for permission prompts; onRequestPermissionsResult uses them to tell which
     * flow to resume.
     */
    private val PHOTO_REQUEST_CAREMA = 1//拍照
    private val SELECT_PHOTO = 2//从手机选择

    /**
     * Only CAMERA is checked here; if it is missing, storage and camera permissions are requested
     * together, and onRequestPermissionsResult resumes openCamera once they are granted.
     */
    internal fun takePhoto() {
        if (ContextCompat.checkSelfPermission(
                this@FeedbackActivity,
                Manifest.permission.CAMERA
            )
            != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this@FeedbackActivity,
                arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA
                ), PHOTO_REQUEST_CAREMA
            )
        } else {
            openCamera()
        }
    }

    /**
     * Checks CAMERA again because this is also reached from the permission callback; if it is
     * still missing, it asks for camera alone and returns without opening anything.
     */
    private fun openCamera() {// 进入相机 调取第三方
        if (ContextCompat.checkSelfPermission(
                this@FeedbackActivity,
                Manifest.permission.CAMERA
            )
            != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this@FeedbackActivity,
                arrayOf(Manifest.permission.CAMERA), PHOTO_REQUEST_CAREMA
            )
            return
        }
        val pictureMode: Int = PictureMimeType.ofImage()
        val selec = PictureSelector
            .create(this@FeedbackActivity)
            .openCamera(pictureMode)
        // Camera shots are compressed and saved as png with gif disabled; the result comes back to
        // onActivityResult under CHOOSE_REQUEST.
        selec.compress(true)
        selec.minimumCompressSize(500)
        selec.isCamera(false)
        selec.imageFormat(".png")
        selec.isGif(false)
        selec.forResult(PictureConfig.CHOOSE_REQUEST)
    }

    /**
     * Needs both storage read and write; if either is missing, both are requested under
     * SELECT_PHOTO, otherwise the album opens at once.
     */
    internal fun selectPhoto() {
        if (ContextCompat.checkSelfPermission(
                this@FeedbackActivity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            != PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(
                this@FeedbackActivity,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
            != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this@FeedbackActivity,
                arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ), SELECT_PHOTO
            )
        } else {
            openAlbum()
        }
    }

    override fun onClickListener() {
        super.onClickListener()
        // The checks run in order, and the first one that fails shows a toast and returns without
        // sending anything.
        findViewById<TextView>(R.id.tvSubmit).clickWithTrigger {
            // A size of 1 means only the placeholder is present, so no image was chosen; with one
            // real image the list holds two items.
            if(imageList.size==1){
                ToastUtils.showShort("请选择图片")
                return@clickWithTrigger
            }
            val content = findViewById<EditText>(R.id.etContent).text.toString()
            // Only an empty string stops here; the length is not checked.
            if (content.isEmpty()) {
                ToastUtils.showShort("请输入反馈内容，1-500")
                return@clickWithTrigger
            }
            submit()
        }
    }

    private fun submit() {
        // The FORM type makes this a multipart/form-data body that carries all files and text
        // fields in one request.
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
        for (localMedia in imageList) {
            // The placeholder stays on screen (a failed submit keeps the add tile) but is never
            // sent as a file.
            if ("1" == localMedia.getCompressPath()) continue
            //选择图片路径
            val path: String = localMedia.getCompressPath()
            val file = File(path)
            val body: RequestBody = RequestBody.create("image/*".toMediaTypeOrNull(), file)
            // Every image uses the same part name "file", so the images go out as repeated parts
            // in list order.
            builder.addFormDataPart("file", file.name, body)
        }
        // The feedback text is sent under the field name "context", and userId is read from the
        // default SPUtils store and posted as it is.
        builder.addFormDataPart("context", findViewById<EditText>(R.id.etContent).text.toString())
        builder.addFormDataPart("userId", SPUtils.getInstance().getString("userId"))
        val observable = RetrofitUtils.getInstance().suggestions(builder.build())
        HttpUtils.initUtils().method(observable, object : ResultCallBack<HttpReslut<Any>>() {
                override fun returnBody(result: HttpReslut<Any>) {
                    // Success is judged by the string code "200" in the body. On success the
                    // screen closes; otherwise the server's msg is shown and the chosen images
                    // stay.
                    if ("200" == result.code) {
                        ToastUtils.showShort("谢谢您的宝贵意见！")
                        AppManager.getAppManager().finishActivity(this@FeedbackActivity)
                    }else{
                        ToastUtils.showShort(result.msg)
                    }
                }

            }, true)
    }

    /**
     * 打开相册
     */
    private fun openAlbum() {// 进入相册 调取第三方
        val pictureMode: Int = PictureMimeType.ofImage()
        val selec = PictureSelector
            .create(this@FeedbackActivity)
            .openGallery(pictureMode)
        // When the list is full, nothing more may be picked. Otherwise the cap is the room left,
        // not counting the placeholder: with two images chosen the list has three items, so 3 - (3
        // - 1) = 1 more.
        if (isMax) {
            selec.maxSelectNum(0)
        } else {
            selec.maxSelectNum(maxCount - (imageList.size - 1))
        }
        // The gallery shows three columns and has no camera entry; picks are compressed, saved as
        // png, and gifs are excluded.
        selec.imageSpanCount(3)
        selec.compress(true)
        selec.minimumCompressSize(500)
        selec.isCamera(false)
        selec.imageFormat(".png")
        selec.isGif(false)
        selec.forResult(PictureConfig.CHOOSE_REQUEST)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A null Intent leaves the list untouched.
        if (null == data) {
            return
        }
        // Camera and album both return with the same request code, so one branch handles both.
        if (resultCode == RESULT_OK && requestCode == PictureConfig.CHOOSE_REQUEST) {
            // obtainMultipleResult returns the picked or shot items; the trailing placeholder is
            // dropped before they are appended, so it can be added back at the end.
            val selectList = PictureSelector.obtainMultipleResult(data)
            //移除加号图片
            imageList.remove(imageList.get(imageList.size - 1))
            imageList.addAll(selectList)
            // The placeholder comes back only while there is room. Example: picking one image from
            // empty gives size 1 < 3, so the tile returns and the size becomes 2; picking two more
            // gives size 3, isMax becomes true and the tile disappears, which blocks further
            // adding.
            if (imageList.size < maxCount) {
                isMax = false
                val localMedia = LocalMedia()
                localMedia.compressPath = "1"
                imageList.add(localMedia)
            } else {
                isMax = true
            }
            // A full refresh is used because items were both removed and added.
            imageAdapter?.notifyDataSetChanged()
        }
    }


    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first entry of grantResults is checked; if camera permission is denied, nothing
        // is shown.
        if (requestCode == PHOTO_REQUEST_CAREMA) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCamera()
            }
        } else if (requestCode == SELECT_PHOTO) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // If the album permission is denied, a toast asks the user to enable permissions.
                openAlbum()
            } else {
                ToastUtils.showShort("请开启权限！")
            }
        }
    }

    /**
     * Supplies this screen's layout resource to BaseActivity.
     */
    override fun layoutId(): Int = R.layout.activity_feedback

}

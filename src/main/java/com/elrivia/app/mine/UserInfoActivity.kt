/*
 * Shows and edits the signed-in user's profile. On start it fetches the profile by the phone
 * number stored in SPUtils and fills the name, sex, birthday, phone and avatar views. Each row
 * opens its own editor: a photo source sheet, a text popup for name or sex, or a date picker for
 * birthday. Every editor ends in editUser, which posts only the filled fields plus the stored
 * phone as a multipart form. The photo paths pass a permission check first, and a pending request
 * resumes in onRequestPermissionsResult while the picker result arrives in onActivityResult. Views
 * change only after the server answers "200".
 */
package com.elrivia.app.mine

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.ToastUtils
import com.bumptech.glide.Glide
import com.caltezo.AppManager
import com.caltezo.BaseActivity
import com.caltezo.bean.UserInfo
import com.caltezo.dialog.BottomSlideDialog
import com.caltezo.dialog.EditNameView
import com.caltezo.network.network.HttpReslut
import com.caltezo.network.network.HttpUtils
import com.caltezo.network.network.ResultCallBack
import com.caltezo.network.network.RetrofitUtils
import com.caltezo.utils.TimePickerUtils
import com.caltezo.utils.clickWithTrigger
import com.caltezo.view.BackTitleBarView
import com.caltezo.view.CircleImageView
import com.elrivia.app.R
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.lxj.xpopup.XPopup

import io.reactivex.Observable

import java.io.File

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody

class UserInfoActivity : BaseActivity() {
    /**
     * Request codes for permission requests; they must differ so onRequestPermissionsResult can
     * tell whether to reopen the camera or the album.
     */
    private val PHOTO_REQUEST_CAREMA = 0x001 //请求相机

    private val SELECT_PHOTO = 0x002

    @SuppressLint("SetTextI18n")
    override fun initView() {
        findViewById<BackTitleBarView>(R.id.btbv).setBarTitle("个人资料").backImg.clickWithTrigger {
            AppManager.getAppManager().finishActivity(this)
        }
        // Profile is loaded once here; later edits update the views locally instead of refetching.
        userInfo()
    }

    override fun onClickListener() {
        super.onClickListener()
        findViewById<RelativeLayout>(R.id.rlHead).clickWithTrigger {
            // The dialog reports the chosen item as an index; 0 runs the camera path, -1 the album
            // path, and any other index does nothing.
            BottomSlideDialog(this, false, null, reportArr, object : BottomSlideDialog.DialogOnitem {
                override fun onItemClickListener(index: Int) {
                    when (index) {
                        0 -> takePhoto()
                        -1 -> selectPhoto()
                    }
                }
            })
        }
        findViewById<RelativeLayout>(R.id.rlName).clickWithTrigger {
            // The current name is handed to the popup; showEdit treats any text other than the sex
            // marker as a name edit.
            showEdit(findViewById<TextView>(R.id.tvUserName).text.toString())
        }
        findViewById<RelativeLayout>(R.id.rlSex).clickWithTrigger {
            // This literal is the marker that showEdit compares against to route the confirmed
            // text to the sex field instead of the nickname.
            showEdit("修改性别")
        }
        findViewById<RelativeLayout>(R.id.rlBirthday).clickWithTrigger {
            TimePickerUtils.initUtils()
                .showStartDate(this, "选择生日", object : TimePickerUtils.OnSelectItemListener {
                    override fun onSelectItem(date: String) {
                        // Only birthday is filled; the empty strings are dropped by editUser's
                        // isNullOrEmpty checks, so nickname and sex are not sent.
                        editUser(null, "", date, "")
                    }
                })
        }
    }

    private fun showEdit(str: String) {
        val editNameView = EditNameView(this, str, object : EditNameView.OnConfirmListener {
            override fun onConfirm(key: String) {
                // Example: opened from rlName with "Tom" and confirmed as "Ann", the key goes out
                // as nickName; opened from rlSex, the key goes out as sex.
                if ("修改性别" != str) {
                    editUser(null, key, "", "")
                } else {
                    editUser(null, "", "", key)
                }
            }
        })
        XPopup.Builder(this)
            .asCustom(editNameView)
            .show()
    }

    fun selectPhoto() {
        // Both storage permissions must already be granted; otherwise both are requested under
        // SELECT_PHOTO and the album opens later from onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            openAlbum()
        } else {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ), SELECT_PHOTO
            )
        }
    }

    private fun openAlbum() {
        // Picks one image with compression on (minimum compress size 200); the result comes back
        // to onActivityResult under PictureConfig.CHOOSE_REQUEST.
        PictureSelector.create(this)
            .openGallery(PictureMimeType.ofImage())
            .maxSelectNum(1)
            .imageSpanCount(3)
            .compress(true)
            .minimumCompressSize(200)
            .isCamera(false)
            .imageFormat(".png")// 保存图片格式后缀
            .isGif(false)
            .forResult(PictureConfig.CHOOSE_REQUEST)
    }

    fun takePhoto() {
        // Only the camera permission is checked here, though storage permissions are requested
        // alongside it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED
        ) { //检测相机权限
            ActivityCompat.requestPermissions(
                this, arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA
                ), PHOTO_REQUEST_CAREMA
            )

        } else {
            openCamera()
        }
    }

    private fun openCamera() {
        // Checked again because onRequestPermissionsResult calls this after reading only
        // grantResults[0], which for takePhoto's three-permission request is the write-storage
        // result; if the camera is still missing, it is asked for alone under the same code, which
        // leads back here.
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.CAMERA),
                PHOTO_REQUEST_CAREMA
            )
            return
        }

        // Camera capture shares CHOOSE_REQUEST with the album, so onActivityResult handles both
        // sources the same way.
        PictureSelector.create(this)
            .openCamera(PictureMimeType.ofImage())
            .compress(true)
            .isCamera(false)
            .minimumCompressSize(200)
            .imageFormat(".png")// 拍照保存图片格式后缀
            .isGif(false)
            .forResult(PictureConfig.CHOOSE_REQUEST)
    }

    /**
     * Labels shown in the photo source sheet opened from rlHead.
     */
    val reportArr = arrayOf(
        "从手机相册选择",
        "拍照"
    )

    override fun onRequestPermissionsResult(
        requestCode:
        Int, permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PHOTO_REQUEST_CAREMA) {
            // Only the first result is examined; an empty array, as from an interrupted request,
            // counts as denial and shows the toast.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCamera()
            } else {
                ToastUtils.showShort("请开启权限！")
            }
        } else if (requestCode == SELECT_PHOTO) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openAlbum()
            } else {
                ToastUtils.showShort("请开启权限！")
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker returns no Intent, so nothing is uploaded.
        if (data == null) { // 如果没有图片或视频选择，不执行以下内容
            return
        }
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                PictureConfig.CHOOSE_REQUEST -> {
                    // 图片选择
                    val selectList = PictureSelector.obtainMultipleResult(data)
                    if (!selectList.isNullOrEmpty()) {
                        // compressPath is used because compress(true) is set in both pickers; only
                        // the first selection is taken, matching maxSelectNum(1).
                        val compressPath = selectList[0].compressPath
                        editUser(File(compressPath), "", "", "")
                    }
                }
            }
        }
    }

    fun editUser(file: File?, nickName: String?, birthday: String?, sex: String?) {
        // Parts are added only when present, so editUser(null, "", date, "") sends just birthday
        // and phone.
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
        file?.let {
            builder.addFormDataPart("file", it.name, RequestBody.create("image/*".toMediaTypeOrNull(), it))
        }
        if (!nickName.isNullOrEmpty()) builder.addFormDataPart("nickName", nickName.toString())
        if (!birthday.isNullOrEmpty()) builder.addFormDataPart("birthday", birthday.toString())
        if (!sex.isNullOrEmpty()) builder.addFormDataPart("sex", sex.toString())
        // The phone is sent on every call as the user key, the same SPUtils entry userInfo queries
        // with.
        val phone = SPUtils.getInstance().getString("phone")
        builder.addFormDataPart("phone", phone)
        val observable: Observable<HttpReslut<Any>> =
            RetrofitUtils.getInstance().modifyInformation(builder.build())
        HttpUtils.initUtils()
            .method(observable, object : ResultCallBack<HttpReslut<Any>>() {
                override fun returnBody(result: HttpReslut<Any>) {
                    // The code is compared as a string; on success the views take the values just
                    // sent, so the screen mirrors the server without another fetch.
                    if (result.code == "200") {
                        file?.let {
                            Glide.with(this@UserInfoActivity)
                                .load(file)
                                .into(findViewById<CircleImageView>(R.id.civHead))
                        }
                        if (!nickName.isNullOrEmpty()) {
                            findViewById<TextView>(R.id.tvUserName).text = nickName
                        }
                        if (!birthday.isNullOrEmpty()) {
                            findViewById<TextView>(R.id.tvBirthday).text = birthday
                        }
                        if (!sex.isNullOrEmpty()) {
                            findViewById<TextView>(R.id.tvSex).text = sex
                        }

                    } else {
                        // On failure the server message is shown and no view changes.
                        ToastUtils.showShort(result.msg)
                    }
                }
            })
    }

    @SuppressLint("SetTextI18n")
    private fun userInfo() {
        val userInfo: Observable<HttpReslut<UserInfo>> =
            RetrofitUtils.getInstance().searchDetailedByPhone(SPUtils.getInstance().getString("phone"))
        HttpUtils.initUtils().method(userInfo, object : ResultCallBack<HttpReslut<UserInfo>>() {
            override fun returnBody(result: HttpReslut<UserInfo>) {
                if (result.code == "200") {
                    val data = result.data
                    // sex, birthday and phone go through toString, while nickname falls back to
                    // placeholder text when null.
                    findViewById<TextView>(R.id.tvSex).text = data.sex.toString()
                    findViewById<TextView>(R.id.tvBirthday).text = data.birthday.toString()
                    findViewById<TextView>(R.id.tvUserName).text = data.nickName ?: "暂无昵称"
                    findViewById<TextView>(R.id.tvConName).text = data.phone.toString()
                    val avatar = data.avatar
                    if (!avatar.isNullOrEmpty()) {
                        // An avatar value containing "http" is loaded as a full address; anything
                        // else is treated as a relative path and prefixed with the fixed server
                        // address before loading.
                        if (avatar.contains("http")) {
                            Glide.with(this@UserInfoActivity)
                                .load(avatar.toString())
                                .into(findViewById<CircleImageView>(R.id.civHead))
                        } else {
                            // 相对路径需拼接服务器地址
                            Glide.with(this@UserInfoActivity)
                                .load("https://api.example/" + data.avatar)
                                .into(findViewById<CircleImageView>(R.id.civHead))
                        }

                    }
                } else {
                    // A non-"200" answer leaves the views with their layout defaults and shows the
                    // server message.
                    ToastUtils.showShort(result.msg)
                }
            }
        }, true)
    }

    override fun layoutId(): Int = R.layout.activity_userinfo
}

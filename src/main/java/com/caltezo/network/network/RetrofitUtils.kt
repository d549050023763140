/*
 * Declares the server's endpoints and keeps one Retrofit service for them. getInstance reads the
 * base URL from BaseApp on every call and builds a new client and service only when that URL
 * differs from the cached one, so a changed URL takes effect on the next call. Each endpoint
 * returns a cold RxJava Observable: nothing is sent until it is subscribed, as HttpUtils.method
 * does, and each subscription sends the request again. Gson parses answers into the HttpReslut
 * envelope. A non-2xx status arrives as an HttpException error, which RxSubscriber wraps as an
 * ApiException carrying that status.
 */
package com.caltezo.network.network

import com.caltezo.bean.*
import io.reactivex.Observable
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.*

/**
 * The server's endpoints. Each path is the method name under BaseApp's base URL. Reads are GET with
 * query parameters, writes are POST forms; weixinPhone, fileUpload and payStauts post JSON, and
 * modifyInformation and suggestions post the caller's multipart body. accessToken goes to WeChat.
 */
object RetrofitUtils {
    // The base URL the cached api was built for. It starts empty, so the first call with a
    // non-empty URL always builds.
    private var url = ""
    // Assigned only in getInstance together with url; reading it before any build throws
    // UninitializedPropertyAccessException.
    private lateinit var api: Api

    /** The service for the current base URL; rebuilt when that URL changes. */
    fun getInstance(): Api {
        // Read on every call, so setting the app.server.url system property or calling setBase_url
        // later switches servers without restarting.
        val base = BaseApp.initBaseApp().getBase_url()
        if (base != url) {
            // Retrofit rejects a base URL whose path does not end in "/". The relative paths below
            // resolve under it: base ".../api/" plus "login" gives ".../api/login".
            api = Retrofit.Builder().baseUrl(base).client(OkHttpClient())
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build().create(Api::class.java)
            // Set only after build returns, so a URL that Retrofit rejects is tried again on the
            // next call.
            url = base
        }
        return api
    }

    // Retrofit implements this interface at run time from the annotations. Each Java method is
    // parsed on its own, so the two login overloads are both allowed.
    interface Api {
        // account
        @FormUrlEncoded @POST("sendCode")
        fun sendCode(@Field("phone") phone: String): Observable<HttpReslut<Any>>

        /** SMS-code login. */
        @FormUrlEncoded @POST("login")
        fun login(@Field("phone") phone: String, @Field("code") code: String): Observable<HttpReslut<Login>>

        /** Account/password login (isCode is false). */
        @FormUrlEncoded @POST("login")
        fun login(@Field("phone") phone: String, @Field("password") password: String, @Field("isCode") isCode: Boolean): Observable<HttpReslut<Login>>

        /**
         * Form fields are URL-encoded by Retrofit, so the phone and password values need no
         * escaping by the caller.
         */
        @FormUrlEncoded @POST("forget")
        fun forget(@Field("phone") phone: String, @Field("password") password: String, @Field("code") code: String): Observable<HttpReslut<Any>>

        /** Full WeChat OAuth URL. */
        @GET
        fun accessToken(@Url url: String): Observable<HttpReslut<Any>>

        /**
         * The answer is typed Login, the same type the login calls return.
         */
        @FormUrlEncoded @POST("isBindWX")
        fun isBindWX(@Field("openid") openid: String, @Field("unionid") unionid: String): Observable<HttpReslut<Login>>

        /**
         * Gson writes the map as one JSON object whose keys become field names. Values are typed
         * Any?, so numbers stay JSON numbers and strings stay strings.
         */
        @POST("weixinPhone")
        fun weixinPhone(@Body map: HashMap<String, Any?>): Observable<HttpReslut<Login>>

        // user profile
        @GET("searchDetailedByPhone")
        fun searchDetailedByPhone(@Query("phone") phone: String): Observable<HttpReslut<UserInfo>>

        /**
         * The MultipartBody is sent unchanged with its own multipart content type and boundary, so
         * the caller builds every part.
         */
        @POST("modifyInformation")
        fun modifyInformation(@Body body: MultipartBody): Observable<HttpReslut<Any>>

        /**
         * The parameter date is sent under the form name preproductionTime; the server sees only
         * the field name.
         */
        @FormUrlEncoded @POST("residentState")
        fun residentState(@Field("phone") phone: String, @Field("preproductionTime") date: String): Observable<HttpReslut<Any>>

        /**
         * Query values are URL-encoded and appended to the path, e.g. userId 7 gives
         * consumption?userId=7.
         */
        @GET("consumption")
        fun consumption(@Query("userId") userId: String): Observable<HttpReslut<List<Order>>>

        @GET("consultationRecord")
        fun consultationRecord(@Query("userId") userId: String): Observable<HttpReslut<List<Doctor>>>

        @GET("attentionToDoctors")
        fun attentionToDoctors(@Query("userId") userId: String): Observable<HttpReslut<List<Doctor>>>

        @FormUrlEncoded @POST("cancelConcerns")
        fun cancelConcerns(@Field("userId") userId: String, @Field("doctorId") doctorId: String): Observable<HttpReslut<Any>>

        @FormUrlEncoded @POST("concerns")
        fun concerns(@Field("userId") userId: String, @Field("doctorId") doctorId: String): Observable<HttpReslut<Any>>

        @GET("systemMsg")
        fun systemMsg(): Observable<HttpReslut<List<Message>>>

        @GET("version")
        fun version(): Observable<HttpReslut<Message>>

        @GET("aboutMy")
        fun aboutMy(): Observable<HttpReslut<About>>

        @GET("privacyAgreement")
        fun privacyAgreement(): Observable<HttpReslut<String>>

        @GET("UserAgreement")
        fun UserAgreement(): Observable<HttpReslut<String>>

        @POST("suggestions")
        fun suggestions(@Body body: MultipartBody): Observable<HttpReslut<Any>>

        // doctors, consultations, payment
        @GET("famousDoctor")
        fun famousDoctor(@Query("userId") userId: String): Observable<HttpReslut<List<Doctor>>>

        /**
         * Query parameters follow the parameter order: userId 7, pageSize 10, page 1 gives
         * doctorList?userId=7&pageSize=10&page=1.
         */
        @GET("doctorList")
        fun doctorList(@Query("userId") userId: String, @Query("pageSize") pageSize: String, @Query("page") page: String): Observable<HttpReslut<List<Doctor>>>

        @GET("recentConsultation")
        fun recentConsultation(@Query("userId") userId: String): Observable<HttpReslut<List<Doctor>>>

        @GET("searchDoctor")
        fun searchDoctor(@Query("doctorId") doctorId: String, @Query("userId") userId: String): Observable<HttpReslut<Doctor>>

        @GET("orderStatus")
        fun orderStatus(@Query("doctorId") doctorId: String, @Query("userId") userId: String): Observable<HttpReslut<OrderStatus>>

        /**
         * All five fields are strings, so orderAmount goes out exactly as the caller formatted it.
         */
        @FormUrlEncoded @POST("thePayee")
        fun thePayee(@Field("orderAmount") orderAmount: String, @Field("doctorId") doctorId: String, @Field("userId") userId: String,
                     @Field("payType") payType: String, @Field("orderId") orderId: String): Observable<HttpReslut<OrderBean>>

        /** JSON {"orderNumber": ...}. */
        @POST("payStauts")
        fun payStauts(@Body body: RequestBody): Observable<HttpReslut<OrderStatus>>

        @FormUrlEncoded @POST("stop")
        fun stop(@Field("userIdIm") userIdIm: String, @Field("doctorIdIm") doctorIdIm: String, @Field("type") type: String): Observable<HttpReslut<Any>>

        @GET("queryConsultCode")
        fun queryConsultCode(): Observable<HttpReslut<List<Doctor>>>

        // devices and recordings
        @FormUrlEncoded @POST("bindDev")
        fun bindDev(@Field("consultCode") consultCode: String, @Field("equipmentName") equipmentName: String,
                    @Field("mac") mac: String, @Field("userId") userId: String): Observable<HttpReslut<Any>>

        @GET("devList")
        fun devList(@Query("userId") userId: String): Observable<HttpReslut<List<Dev>>>

        @GET("devHistory")
        fun devHistory(@Query("userEquipmentId") userEquipmentId: String, @Query("phone") phone: String): Observable<HttpReslut<DevHistory>>

        @GET("qnToekn")
        fun qnToekn(@Query("phone") phone: String, @Query("userEquipmentId") userEquipmentId: String): Observable<HttpReslut<QNToken>>

        /**
         * Gson writes the map as one JSON object of string values.
         */
        @POST("fileUpload")
        fun fileUpload(@Body map: HashMap<String, String>): Observable<HttpReslut<Any>>

        // doctor side
        @GET("doctorsInfo")
        fun doctorsInfo(@Query("userId") userId: String): Observable<HttpReslut<Doctor>>

        @GET("doctorOrder")
        fun doctorOrder(@Query("userId") userId: String, @Query("type") type: String): Observable<HttpReslut<List<Doctor>>>

        @GET("shouru")
        fun shouru(@Query("userId") userId: String): Observable<HttpReslut<List<DoctorOrder>>>

        @GET("tixian")
        fun tixian(@Query("userId") userId: String): Observable<HttpReslut<List<DoctorOrder>>>

        // channel agent side
        @GET("dlsData")
        fun dlsData(@Query("agentId") agentId: String): Observable<HttpReslut<ChannelBean>>

        /**
         * Typed MutableList, so the caller can add or remove items in the parsed list in place.
         */
        @GET("tysb")
        fun tysb(@Query("agentId") agentId: String): Observable<HttpReslut<MutableList<ChannelDevice>>>

        @GET("dlsSB")
        fun dlsSB(@Query("agentId") agentId: String): Observable<HttpReslut<MutableList<ChannelDevice>>>

        @GET("tysbInfo")
        fun tysbInfo(@Query("id") id: String): Observable<HttpReslut<ChannelDevice>>

        @GET("dlsSBInfo")
        fun dlsSBInfo(@Query("sbid") sbid: String): Observable<HttpReslut<MutableList<ChannelDevice>>>

        /**
         * data is declared nullable here, so the answer may carry no list and callers must handle
         * null.
         */
        @GET("srInfo")
        fun srInfo(@Query("agentId") agentId: String): Observable<HttpReslut<List<ChannelOrder>?>>

        @GET("txList")
        fun txList(@Query("agentId") agentId: String): Observable<HttpReslut<List<ChannelOrder>?>>
    }
}

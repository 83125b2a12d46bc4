/*
 * Each method is a Retrofit endpoint that only builds a Call. Nothing is sent until the caller
 * runs it, and execute() blocks, so callers run it off the UI thread. The defaults are Kotlin
 * default arguments, evaluated on each call from Kotlin; Java callers get no defaults and must
 * pass every field. The nested Rel classes extend BaseRel, whose status and errorMsg callers
 * check; ChangePasswordActivity and AccountTest treat status 1 as success.
 */
package com.jalrevia.lu.service

import com.google.gson.annotations.SerializedName
import com.jalrevia.lu.LuApp
import com.jalrevia.lu.util.sid
import com.jalrevia.lu.util.uid
import com.jalrevia.lu.util.uif
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * The app's backend. Calls that act for the logged-in user take the stored session (sid, uid) as
 * default values, read when the call is made, so callers pass only what the screen supplies.
 */
interface LuService {

    /**
     * Sends no session, so it works logged out. The code it triggers is what register,
     * resetPassword and modifyMobile take as code.
     */
    @FormUrlEncoded
    @POST("user/sendSmCode")
    fun sendSmCode(@Field("mobile") mobile: String): Call<BaseRel>

    /**
     * invite_code is non-null. An empty string is still sent as an empty field rather than left
     * out.
     */
    @FormUrlEncoded
    @POST("user/register")
    fun register(@Field("mobile") mobile: String,
                 @Field("password") password: String,
                 @Field("code") code: String,
                 @Field("invite_code") inviteCode: String): Call<RegisterRel>

    /**
     * Takes no session. AccountTest reads the body status, expecting 1 for a password the server
     * accepts.
     */
    @FormUrlEncoded
    @POST("user/login")
    fun login(@Field("mobile") mobile: String, @Field("password") password: String): Call<LoginRel>

    /**
     * The order is mobile, code, password, unlike register's mobile, password, code, so positional
     * callers must follow each signature.
     */
    @FormUrlEncoded
    @POST("user/resetPassword")
    fun resetPassword(@Field("mobile") mobile: String,
                      @Field("code") code: String,
                      @Field("password") password: String): Call<BaseRel>

    /**
     * The defaults come after the required fields, so a two-argument call works. With no stored
     * session both sid and uid become empty strings and the request is still sent; AccountTest
     * expects the server to refuse it.
     */
    @FormUrlEncoded
    @POST("user/changePassword")
    fun changePassword(@Field("old_password") oldPassword: String,
                       @Field("password") password: String,
                       @Field("sid") sid: String = LuApp.appContext.sid ?: "",
                       @Field("uid") uid: String = LuApp.appContext.uid ?: ""): Call<BaseRel>

    /**
     * Unlike changePassword, sid and uid have no defaults here, so callers pass the session
     * themselves and must handle it being absent. The same holds for loginOut, getUserInfo,
     * uploadTx and humanVerify.
     */
    @FormUrlEncoded
    @POST("user/modifyMobile")
    fun modifyMobile(@Field("sid") sid: String,
                     @Field("uid") uid: String,
                     @Field("mobile") mobile: String,
                     @Field("code") code: String): Call<BaseRel>

    @FormUrlEncoded
    @POST("user/loginOut")
    fun loginOut(@Field("sid") sid: String, @Field("uid") uid: String): Call<BaseRel>

    /**
     * AccountTest reads the result's userInfo.mobile to confirm a mobile change.
     */
    @FormUrlEncoded
    @POST("user/getUserInfo")
    fun getUserInfo(@Field("sid") sid: String, @Field("uid") uid: String): Call<UserInfoRel>

    /**
     * logo goes as a plain form string, not as a multipart part.
     */
    @FormUrlEncoded
    @POST("user/uploadTx")
    fun uploadTx(@Field("sid") sid: String,
                 @Field("uid") uid: String,
                 @Field("logo") logo: String): Call<BaseRel>

    /**
     * The defaulted fields come first, so callers must name address and every field after it.
     * mobile defaults to the cached user info's mobile, or an empty string when none is cached.
     */
    @FormUrlEncoded
    @POST("user/baseInfoEdit")
    fun baseInfoEdit(@Field("sid") sid: String = LuApp.appContext.sid ?: "",
                     @Field("uid") uid: String = LuApp.appContext.uid ?: "",
                     @Field("mobile") mobile: String = LuApp.appContext.uif?.mobile ?: "",
                     @Field("address") address: String,
                     @Field("mail") mail: String,
                     @Field("lxr") lxr: String,
                     @Field("lxr_tel") lxr_tel: String,
                     @Field("zmf") zmf: String,
                     @Field("dwmc") dwmc: String,
                     @Field("dwdh") dwdh: String,
                     @Field("rzbm") rzbm: String,
                     @Field("gznx") gznx: String): Call<BaseRel>

    /**
     * Same layout as baseInfoEdit: the three defaulted fields first, then named arguments for the
     * rest.
     */
    @FormUrlEncoded
    @POST("user/newBaseInfoEdit")
    fun newBaseInfoEdit(@Field("sid") sid: String = LuApp.appContext.sid ?: "",
                        @Field("uid") uid: String = LuApp.appContext.uid ?: "",
                        @Field("mobile") mobile: String = LuApp.appContext.uif?.mobile ?: "",
                        @Field("name") name: String,
                        @Field("idcard") idCard: String,
                        @Field("wzd") wzd: String,
                        @Field("ps") ps: String,
                        @Field("bps") bps: String,
                        @Field("ln") ln: String,
                        @Field("sj") sj: String,
                        @Field("sr") sr: String,
                        @Field("dz") dz: String,
                        @Field("fs") fs: String,
                        @Field("wx") wx: String,
                        @Field("qq") qq: String,
                        @Field("dh") dh: String,
                        @Field("yh") yh: String): Call<BaseRel>

    /**
     * Sends no fields and no session, so it can be called before login; indexBanner below is the
     * same.
     */
    @POST("index/broadcastList")
    fun broadcastList(): Call<XlbRel>

    @POST("index/indexBanner")
    fun indexBanner(): Call<BannerRel>

    /**
     * model is the only value the caller supplies; the session fills the rest.
     */
    @FormUrlEncoded
    @POST("assessment/assessment")
    fun assessment(@Field("model") model: String,
                   @Field("sid") sid: String = LuApp.appContext.sid ?: "",
                   @Field("uid") uid: String = LuApp.appContext.uid ?: ""): Call<AssessmentRel>

    /**
     * [parse] maps each category id to its chosen option ids, joined by commas.
     */
    @FormUrlEncoded
    @POST("assessment/mobileTesting")
    fun mobileTesting(@FieldMap parse: Map<String, String>,
                      @Field("serial_number") serialNumber: String,
                      @Field("sid") sid: String = LuApp.appContext.sid ?: "",
                      @Field("uid") uid: String = LuApp.appContext.uid ?: ""): Call<MobileTestingRel>

    /**
     * Only the session is sent. The answer's menus list holds integers.
     */
    @FormUrlEncoded
    @POST("order/riskManagement")
    fun riskManagement(@Field("sid") sid: String = LuApp.appContext.sid ?: "",
                       @Field("uid") uid: String = LuApp.appContext.uid ?: ""): Call<RiskManagementRel>

    @FormUrlEncoded
    @POST("order/NoticeAuth")
    fun NoticeAuth(@Field("type") type: String,
                   @Field("sid") sid: String = LuApp.appContext.sid ?: "",
                   @Field("uid") uid: String = LuApp.appContext.uid ?: ""): Call<BaseRel>

    /**
     * Defaults come first, so callers use named arguments. race, address and birthday may be null,
     * and Retrofit leaves a null field out of the form.
     */
    @FormUrlEncoded
    @POST("auth/UploadIdPhotoFront")
    fun UploadIdPhotoFront(@Field("sid") sid: String = LuApp.appContext.sid ?: "",
                           @Field("uid") uid: String = LuApp.appContext.uid ?: "",
                           @Field("name") name: String,
                           @Field("gender") gender: String,
                           @Field("race") race: String?,
                           @Field("address") address: String?,
                           @Field("birthday") birthday: String?,
                           @Field("id_card_number") idCardNum: String,
                           @Field("photo") photo: String): Call<BaseRel>

    /**
     * Same layout as the front upload: the session defaults first, then named fields.
     */
    @FormUrlEncoded
    @POST("auth/UploadIdPhotoBack")
    fun UploadIdPhotoBack(@Field("sid") sid: String = LuApp.appContext.sid ?: "",
                          @Field("uid") uid: String = LuApp.appContext.uid ?: "",
                          @Field("valid_date") validDate: String,
                          @Field("issued_by") issued: String,
                          @Field("photo") photo: String): Call<BaseRel>

    /**
     * The face photo; name, id number and confidence go only where a compare was made, and a null
     * field is left out of the form.
     */
    @FormUrlEncoded
    @POST("auth/UploadIdPhotoMe")
    fun UploadIdPhotoMe(@Field("name") name: String?,
                        @Field("id_card_number") idCardNum: String?,
                        @Field("confidence") confidence: String?,
                        @Field("photo") photo: String,
                        @Field("type") type: Int,
                        @Field("sid") sid: String = LuApp.appContext.sid ?: "",
                        @Field("uid") uid: String = LuApp.appContext.uid ?: ""): Call<BaseRel>

    @FormUrlEncoded
    @POST("auth/saveBankCard")
    fun saveBankCard(@Field("card") card: String,
                     @Field("card_name") cardName: String,
                     @Field("sid") sid: String = LuApp.appContext.sid ?: "",
                     @Field("uid") uid: String = LuApp.appContext.uid ?: ""): Call<BaseRel>

    /**
     * confidence is sent as its string form, so 0.93f goes as "0.93".
     */
    @FormUrlEncoded
    @POST("auth/humanVerify")
    fun humanVerify(@Field("sid") sid: String,
                    @Field("uid") uid: String,
                    @Field("idcode") idcode: String,
                    @Field("face") face: String,
                    @Field("front") front: String,
                    @Field("back") back: String,
                    @Field("confidence") confidence: Float,
                    @Field("name") name: String,
                    @Field("id_card_number") idCardNum: String,
                    @Field("address") address: String,
                    @Field("birthday") birthday: String,
                    @Field("race") race: String): Call<BaseRel>

    /**
     * The answer's data.list holds the ReclycleItem rows that ReclycleAdapter displays.
     */
    @FormUrlEncoded
    @POST("order/MyRecovery")
    fun MyRecovery(@Field("sid") sid: String = LuApp.appContext.sid ?: "",
                   @Field("uid") uid: String = LuApp.appContext.uid ?: ""): Call<RecoveryRel>

    @FormUrlEncoded
    @POST("order/CancelOrder")
    fun CancelOrder(@Field("order_id") orderId: String,
                    @Field("sid") sid: String = LuApp.appContext.sid ?: "",
                    @Field("uid") uid: String = LuApp.appContext.uid ?: ""): Call<BaseRel>

    @FormUrlEncoded
    @POST("order/getQianyueContent")
    fun getQianyueContent(@Field("sid") sid: String = LuApp.appContext.sid ?: "",
                          @Field("uid") uid: String = LuApp.appContext.uid ?: ""): Call<QianyueRel>

    /**
     * Sends only the session; getQianyueContent above does the same and returns its text in
     * QianyueRel.content.
     */
    @FormUrlEncoded
    @POST("order/saveQianyue")
    fun saveQianyue(@Field("sid") sid: String = LuApp.appContext.sid ?: "",
                    @Field("uid") uid: String = LuApp.appContext.uid ?: ""): Call<BaseRel>

    /**
     * msgList is null when the key is absent, so readers must treat null as empty.
     */
    data class XlbData(@SerializedName("msg_list") val msgList: List<String>?)

    /**
     * Gson fills fields by their JSON names without running this constructor, so the arguments
     * passed to BaseRel only matter when a Rel is built in code. The same holds for each Rel
     * below.
     */
    data class XlbRel(var s_status: Int, var s_errorMsg: String,
                      @SerializedName("data") val data: XlbData?) : BaseRel(s_status, s_errorMsg)

    /**
     * Gson sets fields directly, so these non-null Strings can still be null at runtime when the
     * JSON lacks a key.
     */
    data class MobileTestingData(
            @SerializedName("mobile_buy_back_msg") val mobile_buy_back_msg: String,
            @SerializedName("mobile_rent_msg") val mobile_rent_msg: String,
            @SerializedName("price") val price: String)

    data class MobileTestingRel(var s_status: Int, var s_errorMsg: String,
                                @SerializedName("data") val data: MobileTestingData?) : BaseRel(s_status, s_errorMsg)

    data class RiskManagementData(@SerializedName("menus") val menus: ArrayList<Int>)

    data class RiskManagementRel(var s_status: Int, var s_errorMsg: String,
                                 @SerializedName("data") val data: RiskManagementData?) : BaseRel(s_status, s_errorMsg)

    /**
     * ViewHolder shows loan_money, addtime and status_name. The JSON key app_status is read into
     * appStatus.
     */
    data class ReclycleItem(
            @SerializedName("order_id") val order_id: String,
            @SerializedName("loan_money") val loan_money: String,
            @SerializedName("addtime") val addtime: String,
            @SerializedName("status_name") val status_name: String,
            @SerializedName("app_status") val appStatus: String)

    /**
     * list is nullable, so an absent list must be handled as no rows.
     */
    data class RecoveryData(@SerializedName("list") val list: List<ReclycleItem>?)

    data class RecoveryRel(var s_status: Int, var s_errorMsg: String,
                           @SerializedName("data") val data: RecoveryData?) : BaseRel(s_status, s_errorMsg)

    /**
     * content sits at the top level of the JSON, not under data as in the other Rels.
     */
    data class QianyueRel(var s_status: Int, var s_errorMsg: String,
                          @SerializedName("content") val content: String?) : BaseRel(s_status, s_errorMsg)
}

/*
 * Declares Retrofit calls that post form-encoded base64 images to the face-compare and ID-card OCR
 * paths, typed to return FPRel and ICORel.
 */
package com.jalrevia.lu.service

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface FPPService {

    /**
     * api_key and api_secret default to the companion constants, so callers may pass only the two
     * images.
     */
    @FormUrlEncoded
    @POST(FACE_COMPARE)
    fun faceCompare(@Field("image_base64_1")image_base64_1:String,
                    @Field("image_base64_2")image_base64_2:String,
                    @Field("api_key")api_key:String= API_KEY,
                    @Field("api_secret")api_secret:String= API_SECRET):Call<FPRel>

    /**
     * legality defaults to 1 unless the caller passes another value.
     */
    @FormUrlEncoded
    @POST(OCR_ID_CARD)
    fun idCardOcr(@Field("image_base64") image_base64:String,
                  @Field("legality")legality:Int=1,
                  @Field("api_key")api_key: String=API_KEY,
                  @Field("api_secret")api_secret: String= API_SECRET
    ):Call<ICORel>

    companion object {
        const val OCR_ID_CARD="/cardpp/v1/ocridcard"
        const val FACE_COMPARE="/facepp/v3/compare"
        const val BASE_URL="https://api-cn.faceplusplus.com"
        const val API_KEY="YOUR_API_KEY"
        const val API_SECRET="YOUR_API_SECRET"
    }




}

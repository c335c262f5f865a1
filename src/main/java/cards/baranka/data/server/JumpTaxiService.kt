/*
 * Declares HTTP endpoints as a Retrofit service interface: Retrofit generates the implementation,
 * and each method describes one request by its verb, relative path and parameters. Most methods
 * identify the caller with phone and deviceId, and many also send customerId; these travel as form
 * fields, as query parameters, or not at all, depending on the method. Several paths are served by
 * more than one method, differing in encoding or response type, and Kotlin overload resolution
 * picks among them by argument types and count. Each returned Call does nothing until executed or
 * enqueued, and it runs only once, so a retry needs clone().
 */
package cards.baranka.data.server

import cards.baranka.data.dataModels.ApiResponse
import cards.baranka.data.dataModels.ApiResponse2
import cards.baranka.data.dataModels.ApiResponseClientCards
import cards.baranka.data.dataModels.ApiResponseClientInfo
import cards.baranka.data.dataModels.ApiResponseContractData
import cards.baranka.data.dataModels.ApiResponseCreateClientCheck
import cards.baranka.data.dataModels.ApiResponseGetAppPages
import cards.baranka.data.dataModels.ApiResponseGetClientCheck
import cards.baranka.data.dataModels.ApiResponseGetClientParks
import cards.baranka.data.dataModels.ApiResponseGetContacts
import cards.baranka.data.dataModels.ApiResponseGetContactsUrl
import cards.baranka.data.dataModels.ApiResponseGetCountries
import cards.baranka.data.dataModels.ApiResponseGetPaymentTypes
import cards.baranka.data.dataModels.ApiResponseGetProviderCategories
import cards.baranka.data.dataModels.ApiResponseGetProviders
import cards.baranka.data.dataModels.ApiResponseGetRegistrationFields
import cards.baranka.data.dataModels.ApiResponseGetRequisites
import cards.baranka.data.dataModels.ApiResponseInfoUrl
import cards.baranka.data.dataModels.ApiResponseNews
import cards.baranka.data.dataModels.ApiResponseOffer
import cards.baranka.data.dataModels.ApiResponseReferralHistoryByPeriod
import cards.baranka.data.dataModels.ApiResponseReferralInfo
import cards.baranka.data.dataModels.ApiResponseReferralPeriods
import cards.baranka.data.dataModels.ApiResponseRegistration
import cards.baranka.data.dataModels.ApiResponseRegistrationGetAutoReg
import cards.baranka.data.dataModels.ApiResponseTicket
import cards.baranka.data.dataModels.ApiResponseTransactions
import cards.baranka.data.dataModels.ApiResponseWidgets
import cards.baranka.data.dataModels.CardBalanceRes
import cards.baranka.data.dataModels.ClientChecks
import cards.baranka.data.dataModels.ClientTicketsRest
import cards.baranka.data.dataModels.TicketDescription
import cards.baranka.data.dataModels.UserRegister
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

/**
 * Retrofit requires the base URL to end with "/"; the paths here have no leading slash, so each
 * one is resolved relative to that base URL.
 */
interface JumpTaxiService {

    @POST("getBContactsUrl")
    fun getContactsUrl(): Call<ApiResponseGetContactsUrl>

    @POST("getBInformationUrl")
    fun getInformationUrl(): Call<ApiResponseInfoUrl>

    /**
     * Sends no parameters at all, unlike getTicketDescription, which carries phone, deviceId and
     * customerId in the query string.
     */
    @GET("getBClientChecks")
    fun getBClientChecks(): Call<ClientChecks>

    @GET("getBTicketDescription")
    fun getTicketDescription(
        @Query("phone") phone: String,
        @Query("deviceId") deviceId: String,
        @Query("customerId") customerId: String
    ): Call<TicketDescription>

    @GET("getBClientTickets")
    fun getClientTickets(): Call<ClientTicketsRest>


    @POST("getBClientParks")
    fun getClientParks(
        @Query("phone") phone: String,
        @Query("deviceId") deviceId: String,
        @Query("autoReg") autoReg: String,
    ): Call<ApiResponseGetClientParks>

    @FormUrlEncoded
    @POST("removeBClientCheck")
    fun removeBClientCheck(
        @Field("phone") phone: String,
        @Field("deviceId") deviceId: String,
        @Field("customerId") customerId: String,
        @Field("checkId") checkId: String,
    ): Call<ApiResponse>

    /**
     * Non-String fields are sent as text, so an amount of 150 goes as "amount=150";
     * createBClientCheck takes amount as a String, so its formatting is left to the caller.
     */
    @FormUrlEncoded
    @POST("fillInBCard")
    fun createFillTicket(
        @Field("phone") phone: String,
        @Field("deviceId") deviceId: String,
        @Field("cardId") cardId: String,
        @Field("amount") amount: Int,
        @Field("fromCardId") fromCardId: String,
        @Field("customerId") customerId: String
    ): Call<ApiResponse>

    @FormUrlEncoded
    @POST("createBClientCheck")
    fun createBClientCheck(
        @Field("phone") phone: String,
        @Field("deviceId") deviceId: String,
        @Field("customerId") customerId: String,
        @Field("cardId") cardId: String,
        @Field("amount") amount: String,
        @Field("clientPhone") clientPhone: String,
    ): Call<ApiResponseCreateClientCheck>

    @FormUrlEncoded
    @POST("getBClientCheck")
    fun getBClientCheck(
        @Field("phone") phone: String,
        @Field("deviceId") deviceId: String,
        @Field("customerId") customerId: String,
        @Field("checkId") checkId: String,
    ): Call<ApiResponseGetClientCheck>

    /**
     * Unless a registered converter supplies a string conversion, Retrofit sends a JSONArray field
     * as its toString() output, which is compact JSON text that is then URL-encoded into the form
     * body.
     */
    @FormUrlEncoded
    @POST("validateBRegistration")
    fun validateRegistration(@Field("fields") fields: JSONArray): Call<ApiResponse>

    /**
     * phone and deviceId go in the query, fields as a part named "fields" whose media type comes
     * from the caller's RequestBody, and each file part is added as given; a null list adds no
     * parts. processBRegistration posts the same request but decodes the reply as
     * ApiResponseRegistrationGetAutoReg.
     */
    @Multipart
    @POST("processBRegistration")
    fun processRegistration(
        @Query("phone") phone: String,
        @Query("deviceId") deviceId: String,
        @Part("fields") fields: RequestBody,
        @Part files: List<MultipartBody.Part>? = null
    ): Call<ApiResponseRegistration>

    /**
     * This shares its path with the overload below. This one posts an empty body with customerId
     * in the query, and the other also form-encodes fields.
     */
    @POST("getBRegistrationData")
    fun getRegistrationFields(@Query("customerId") customerId: String): Call<ApiResponseGetRegistrationFields>

    /**
     * Another empty-body POST with no parameters.
     */
    @POST("getBRegistrationOffer")
    fun getRegistrationOffer(): Call<ApiResponseOffer>

    @FormUrlEncoded
    @POST("getBRegistrationData")
    fun getRegistrationFields(
        @Query("customerId") customerId: String,
        @Field("fields") fields: JSONArray
    ): Call<ApiResponseGetRegistrationFields>

    /**
     * Form-encoded, with fields sent as JSON text next to phone and deviceId.
     */
    @FormUrlEncoded
    @POST("validateBContract")
    fun validateContract(
        @Field("fields") fields: JSONArray,
        @Field("phone") phone: String,
        @Field("deviceId") deviceId: String
    ): Call<ApiResponse>

    /**
     * Four methods post to processBContract and differ in how fields travels: here it is a
     * multipart part, which requires a registered converter able to turn a JSONArray into a
     * RequestBody, or Retrofit throws when the method is first used. A call with four arguments
     * resolves to the form-encoded JSONArray overload, because Kotlin prefers a candidate that
     * does not rely on default arguments, so this one is reached only when files is passed
     * explicitly.
     */
    @Multipart
    @POST("processBContract")
    fun processContract(
        @Query("phone") phone: String,
        @Query("deviceId") deviceId: String,
        @Query("customerId") customerId: String,
        @Part("fields") fields: JSONArray,
        @Part files: List<MultipartBody.Part>? = null
    ): Call<ApiResponse>

    /**
     * Form-encoded variant that sends the JSONArray as its JSON text in the body, with phone,
     * deviceId and customerId as fields rather than in the query.
     */
    @FormUrlEncoded
    @POST("processBContract")
    fun processContract(
        @Field("phone") phone: String,
        @Field("deviceId") deviceId: String,
        @Field("customerId") customerId: String,
        @Field("fields") fields: JSONArray
    ): Call<ApiResponse>

    /**
     * fields is URL-encoded into the query string here, so files is the only body part; it must be
     * non-null and non-empty, because OkHttp refuses to build a multipart body with no parts. As
     * with the JSONArray pair, a four-argument call picks the form-encoded String overload
     * instead.
     */
    @Multipart
    @POST("processBContract")
    fun processContract(
        @Query("phone") phone: String,
        @Query("deviceId") deviceId: String,
        @Query("customerId") customerId: String,
        @Query("fields") fields: String,
        @Part files: List<MultipartBody.Part>? = null
    ): Call<ApiResponse>


    /**
     * Same path and parameters as processRegistration; only the response type used to decode the
     * reply differs.
     */
    @Multipart
    @POST("processBRegistration")
    fun processBRegistration(
        @Query("phone") phone: String,
        @Query("deviceId") deviceId: String,
        @Part("fields") fields: RequestBody,
        @Part files: List<MultipartBody.Part>? = null
    ): Call<ApiResponseRegistrationGetAutoReg>

    /**
     * Form-encoded variant for callers that already hold fields as a String, which is sent
     * unchanged.
     */
    @FormUrlEncoded
    @POST("processBContract")
    fun processContract(
        @Field("phone") phone: String,
        @Field("deviceId") deviceId: String,
        @Field("customerId") customerId: String,
        @Field("fields") fields: String
    ): Call<ApiResponse>

    @FormUrlEncoded
    @POST("GetBClientInfo")
    fun getClientInfo(
        @Field("phone") phone: String,
        @Field("deviceId") deviceId: String,
        @Field("customerId") customerId: String
    ): Call<ApiResponseClientInfo>

    /**
     * offsetDays and limitDays go as decimal text in the form body.
     */
    @FormUrlEncoded
    @POST("GetBClientTransactions")
    fun getTransactions(
        @Field("phone") phone: String,
        @Field("deviceId") deviceId: String,
        @Field("cardId") cardId: String,
        @Field("offsetDays") offsetDays: Int,
        @Field("limitDays") limitDays: Int,
        @Field("customerId") customerId: String
    ): Call<ApiResponseTransactions>

    @GET("updatebalanceclient")
    fun updateCardBalance(
        @Query("cardId") cardId: String
    ): Call<CardBalanceRes>

    /**
     * The wire name is bCategoryId even though the Kotlin parameter is categoryId. Doubles are
     * sent through toString(), so 55.7558 goes as "55.7558", but 0.0001 goes as "1.0E-4".
     */
    @FormUrlEncoded
    @POST("getBProviders")
    fun getProviders(
        @Field("phone") phone: String,
        @Field("deviceId") deviceId: String,
        @Field("latitude") latitude: Double,
        @Field("longitude") longitude: Double,
        @Field("bCategoryId") categoryId: Int,
        @Field("offset") offset: Int,
        @Field("limit") limit: Int,
        @Field("customerId") customerId: String
    ): Call<ApiResponseGetProviders>

    @POST("getCountries")
    fun getCountries(): Call<ApiResponseGetCountries>

    /**
     * Sends only phone and deviceId, with no customerId.
     */
    @FormUrlEncoded
    @POST("getCustomerContacts")
    fun getCustomerContacts(
        @Field("phone") phone: String,
        @Field("deviceId") deviceId: String
    ): Call<ApiResponseGetContacts>

    @FormUrlEncoded
    @POST("getBCategories")
    fun getProviderCategories(
        @Field("phone") phone: String,
        @Field("deviceId") deviceId: String,
        @Field("latitude") latitude: Double,
        @Field("longitude") longitude: Double,
        @Field("customerId") customerId: String
    ): Call<ApiResponseGetProviderCategories>

    @FormUrlEncoded
    @POST("getBDriverPaymentTypes")
    fun getPaymentTypes(
        @Field("phone") phone: String,
        @Field("deviceId") deviceId: String,
        @Field("customerId") customerId: String
    ): Call<ApiResponseGetPaymentTypes>

    @FormUrlEncoded
    @POST("getBDriverRequisites")
    fun getRequisites(
        @Field("phone") phone: String,
        @Field("deviceId") deviceId: String,
        @Field("customerId") customerId: String
    ): Call<ApiResponseGetRequisites>

    @FormUrlEncoded
    @POST("registerClientPushToken")
    fun registerClientPushToken(
        @Field("phone") phone: String,
        @Field("deviceId") deviceId: String,
        @Field("customerId") customerId: String,
        @Field("token") token: String
    ): Call<ApiResponse>

    @FormUrlEncoded
    @POST("getBContractData")
    fun getContractData(
        @Field("phone") phone: String,
        @Field("deviceId") deviceId: String,
        @Field("customerId") customerId: String
    ): Call<ApiResponseContractData>

    /**
     * Sends the code with phone and deviceId, with no customerId.
     */
    @FormUrlEncoded
    @POST("userConfirm")
    fun userConfirm(
        @Field("phone") phone: String,
        @Field("deviceId") deviceId: String,
        @Field("code") code: String
    ): Call<ApiResponse>

    @FormUrlEncoded
    @POST("userLogout")
    fun userLogout(
        @Field("phone") phone: String,
        @Field("deviceId") deviceId: String,
        @Field("customerId") customerId: String
    ): Call<ApiResponse>

    /**
     * Two overloads share this path; a two-argument call picks this one and omits checkClient from
     * the form entirely rather than sending a default value.
     */
    @FormUrlEncoded
    @POST("userRegister")
    fun userRegister(
        @Field("phone") phone: String,
        @Field("deviceId") deviceId: String
    ): Call<UserRegister>

    /**
     * The three-argument form adds checkClient as an integer field, for example "checkClient=1".
     */
    @FormUrlEncoded
    @POST("userRegister")
    fun userRegister(
        @Field("phone") phone: String,
        @Field("deviceId") deviceId: String,
        @Field("checkClient")
        checkClient: Int,
    ): Call<UserRegister>

    /**
     * additional is a JSONObject, sent as its JSON text in a single form field, and isDefault goes
     * as an integer.
     */
    @FormUrlEncoded
    @POST("addBDriverRequisite")
    fun addRequisite(
        @Field("phone") phone: String,
        @Field("deviceId") deviceId: String,
        @Field("customerId") customerId: String,
        @Field("paymentTypeId") paymentTypeId: String,
        @Field("accountNumber") accountNumber: String,
        @Field("additional") additional: JSONObject,
        @Field("isDefault") isDefault: Int
    ): Call<ApiResponse>

    /**
     * Same fields as addRequisite, plus reqId to select the requisite to change.
     */
    @FormUrlEncoded
    @POST("updateBDriverRequisite")
    fun updateRequisite(
        @Field("phone") phone: String,
        @Field("deviceId") deviceId: String,
        @Field("customerId") customerId: String,
        @Field("reqId") reqId: String,
        @Field("paymentTypeId") paymentTypeId: String,
        @Field("accountNumber") accountNumber: String,
        @Field("additional") additional: JSONObject,
        @Field("isDefault") isDefault: Int
    ): Call<ApiResponse>

    @FormUrlEncoded
    @POST("removeBDriverRequisite")
    fun removeRequisite(
        @Field("phone") phone: String,
        @Field("deviceId") deviceId: String,
        @Field("customerId") customerId: String,
        @Field("reqId") reqId: String
    ): Call<ApiResponse>

    /**
     * Sends only stateId in the query string.
     */
    @GET("updateBDriverState")
    fun updateDriverState(
        @Query("stateId") stateId: Int
    ): Call<ApiResponse>

    /**
     * Coordinates are Strings here, unlike the Double coordinates of getProviders, so the caller
     * controls their exact text.
     */
    @GET("updateBDriverGps")
    fun updateGpsData(
        @Query("latitude") latitude: String,
        @Query("longitude") longitude: String
    ): Call<ApiResponse>

    /**
     * orderId is a Long in the query, and the reply decodes as ApiResponse2 rather than
     * ApiResponse.
     */
    @GET("updateClientOrderState")
    fun updateClientOrderState(
        @Query("orderId") orderId: Long,
        @Query("stateId") stateId: Int
    ): Call<ApiResponse2>

    @FormUrlEncoded
    @POST("getBDriverBalances")
    fun getBDriverBalances(
        @Field("phone") phone: String,
        @Field("deviceId") deviceId: String,
        @Field("customerId") customerId: String
    ): Call<ApiResponseClientCards>

    @FormUrlEncoded
    @POST("getBStartWidgets")
    fun getBStartWidgets(
        @Field("phone") phone: String,
        @Field("deviceId") deviceId: String,
        @Field("customerId") customerId: String
    ): Call<ApiResponseWidgets>

    @FormUrlEncoded
    @POST("getBNews")
    fun getNews(
        @Field("phone") phone: String,
        @Field("deviceId") deviceId: String,
        @Field("customerId") customerId: String
    ): Call<ApiResponseNews>

    /**
     * type and cardId go as text and amount as a decimal integer.
     */
    @FormUrlEncoded
    @POST("CreateBTicket")
    fun createBTicket(
        @Field("phone") phone: String,
        @Field("deviceId") deviceId: String,
        @Field("type") type: String,
        @Field("cardId") cardId: String,
        @Field("amount") amount: Int,
        @Field("customerId") customerId: String
    ): Call<ApiResponseTicket>

    @FormUrlEncoded
    @POST("allowBJumper")
    fun allowBJumper(
        @Field("phone") phone: String,
        @Field("deviceId") deviceId: String,
        @Field("customerId") customerId: String
    ): Call<ApiResponse>

    @GET("getAppPages")
    fun getAppPages(
        @Query("phone") phone: String,
        @Query("deviceId") deviceId: String,
        @Query("customerId") customerId: String
    ): Call<ApiResponseGetAppPages>

    @GET("getReferralPeriods")
    fun getReferralPeriods(
        @Query("phone") phone: String,
        @Query("deviceId") deviceId: String,
        @Query("customerId") customerId: String
    ): Call<ApiResponseReferralPeriods>

    /**
     * fromDate and toDate are passed unchanged as query text, so their format is set entirely by
     * the caller.
     */
    @GET("getReferralHistoryByPeriod")
    fun getReferralHistoryByPeriod(
        @Query("phone") phone: String,
        @Query("deviceId") deviceId: String,
        @Query("customerId") customerId: String,
        @Query("fromDate") fromDate: String,
        @Query("toDate") toDate: String,
    ): Call<ApiResponseReferralHistoryByPeriod>

    /**
     * A form POST, unlike the two referral GETs above, which send the same identity values in the
     * query string.
     */
    @FormUrlEncoded
    @POST("getReferralInfo")
    fun getReferralInfo(
        @Field("phone") phone: String,
        @Field("deviceId") deviceId: String,
        @Field("customerId") customerId: String
    ): Call<ApiResponseReferralInfo>
}

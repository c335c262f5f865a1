/*
 * Static client for the taxi back end's JSON HTTP API, built on Retrofit and OkHttp. Initialize
 * builds one OkHttpClient, one Retrofit and one JumpTaxiService proxy and keeps them in static
 * fields; every request method uses that service, so Initialize must run first. Most methods read
 * the phone, device id and customer id from the UserInfo singleton when they are called, build a
 * Call and enqueue it. Each reply is then sorted into one of the callback's outcomes: Success or
 * success with the payload, fail with a message, or error with a Throwable when no usable HTTP
 * response arrived. The fail message is the server's error text, a fixed Russian message, or an
 * empty string, depending on the method and the case.
 */
package cards.baranka.data.server;

import android.util.Log;

import androidx.annotation.NonNull;

import cards.baranka.BuildConfig;
import cards.baranka.data.callbacks.ICallbackAddRequisite;
import cards.baranka.data.callbacks.ICallbackBase;
import cards.baranka.data.callbacks.ICallbackClientCards;
import cards.baranka.data.callbacks.ICallbackClientInfo;
import cards.baranka.data.callbacks.ICallbackContacts;
import cards.baranka.data.callbacks.ICallbackContractData;
import cards.baranka.data.callbacks.ICallbackCountries;
import cards.baranka.data.callbacks.ICallbackCreateClientCheck;
import cards.baranka.data.callbacks.ICallbackCreateFillTicket;
import cards.baranka.data.callbacks.ICallbackGetAppPages;
import cards.baranka.data.callbacks.ICallbackGetClientCheck;
import cards.baranka.data.callbacks.ICallbackGetContactsUrl;
import cards.baranka.data.callbacks.ICallbackInfoUrl;
import cards.baranka.data.callbacks.ICallbackNews;
import cards.baranka.data.callbacks.ICallbackParks;
import cards.baranka.data.callbacks.ICallbackPaymentTypes;
import cards.baranka.data.callbacks.ICallbackProviderCategories;
import cards.baranka.data.callbacks.ICallbackProviders;
import cards.baranka.data.callbacks.ICallbackReferralHistoryByPeriod;
import cards.baranka.data.callbacks.ICallbackReferralInfo;
import cards.baranka.data.callbacks.ICallbackReferralPeriods;
import cards.baranka.data.callbacks.ICallbackRegistrationFields;
import cards.baranka.data.callbacks.ICallbackRegistrationGetAutoReg;
import cards.baranka.data.callbacks.ICallbackRegistrationOffer;
import cards.baranka.data.callbacks.ICallbackRegistrationSuccess;
import cards.baranka.data.callbacks.ICallbackRemoveClientCheck;
import cards.baranka.data.callbacks.ICallbackRequisites;
import cards.baranka.data.callbacks.ICallbackTicket;
import cards.baranka.data.callbacks.ICallbackTicketDescription;
import cards.baranka.data.callbacks.ICallbackTransactions;
import cards.baranka.data.callbacks.ICallbackUserRegister;
import cards.baranka.data.callbacks.ICallbackUserRegisterWithAuth;
import cards.baranka.data.callbacks.ICallbackValidateRegistration;
import cards.baranka.data.callbacks.ICallbackWidgets;
import cards.baranka.data.dataModels.ApiResponse;
import cards.baranka.data.dataModels.ApiResponseClientCards;
import cards.baranka.data.dataModels.ApiResponseClientInfo;
import cards.baranka.data.dataModels.ApiResponseContractData;
import cards.baranka.data.dataModels.ApiResponseCreateClientCheck;
import cards.baranka.data.dataModels.ApiResponseGetAppPages;
import cards.baranka.data.dataModels.ApiResponseGetClientCheck;
import cards.baranka.data.dataModels.ApiResponseGetClientParks;
import cards.baranka.data.dataModels.ApiResponseGetContacts;
import cards.baranka.data.dataModels.ApiResponseGetContactsUrl;
import cards.baranka.data.dataModels.ApiResponseGetCountries;
import cards.baranka.data.dataModels.ApiResponseGetPaymentTypes;
import cards.baranka.data.dataModels.ApiResponseGetProviderCategories;
import cards.baranka.data.dataModels.ApiResponseGetProviders;
import cards.baranka.data.dataModels.ApiResponseGetRegistrationFields;
import cards.baranka.data.dataModels.ApiResponseGetRequisites;
import cards.baranka.data.dataModels.ApiResponseInfoUrl;
import cards.baranka.data.dataModels.ApiResponseNews;
import cards.baranka.data.dataModels.ApiResponseOffer;
import cards.baranka.data.dataModels.ApiResponseReferralHistoryByPeriod;
import cards.baranka.data.dataModels.ApiResponseReferralInfo;
import cards.baranka.data.dataModels.ApiResponseReferralPeriods;
import cards.baranka.data.dataModels.ApiResponseRegistration;
import cards.baranka.data.dataModels.ApiResponseRegistrationGetAutoReg;
import cards.baranka.data.dataModels.ApiResponseTicket;
import cards.baranka.data.dataModels.ApiResponseTransactions;
import cards.baranka.data.dataModels.ApiResponseWidgets;
import cards.baranka.data.dataModels.ClientPark;
import cards.baranka.data.dataModels.TicketDescription;
import cards.baranka.data.dataModels.UserRegister;
import cards.baranka.data.downloader.DownloadImageTask;
import cards.baranka.data.local.UserInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Every member is static, so the whole app shares one client, one Retrofit instance and one
 * service proxy through these fields.
 */
public class TaxiApi {

    /**
     * Set to true only at the end of Initialize, after every builder step has returned. A later
     * call to Initialize then logs a warning and returns, keeping the existing client and service.
     * Nothing in this class sets it back to false.
     */
    private static boolean isInitialized = false;
    /**
     * Assigned only by Initialize. It holds the base URL and the Gson converter that turn service
     * calls into HTTP requests and JSON bodies into the ApiResponse model classes.
     */
    private static Retrofit retrofit;
    /**
     * Assigned inside the Retrofit builder chain in Initialize, so it is the very client Retrofit
     * sends requests through. getClient returns this field, which is null until Initialize has
     * run.
     */
    private static OkHttpClient client;
    /**
     * Retrofit's generated proxy for JumpTaxiService. Every request method below dereferences it
     * at once, so any of them called before Initialize throws NullPointerException on the caller's
     * thread, before anything is enqueued.
     */
    private static JumpTaxiService service;

    /**
     * Base URL for every service path, taken from the build configuration, so debug and release
     * builds can point at different servers. Retrofit's baseUrl throws IllegalArgumentException if
     * the URL's path does not end in "/".
     */
    private static final String API_URL = BuildConfig.API_URL;
    /**
     * Added as the apiKey query parameter to every request that passes through the client built in
     * Initialize.
     */
    private static final String API_KEY = "YOUR_API_KEY";
    /**
     * Public, so other code can read the protocol version. The interceptor sends it as the v query
     * parameter on every request, for example v=1.35.
     */
    public static final String API_VERSION = "1.35";


    /**
     * Builds the shared HTTP stack once. Call it before any request method. A repeated call does
     * no harm, because the isInitialized check makes every call after the first a logged no-op.
     */
    public static void Initialize() {

        // Without this guard a second call would replace client, retrofit and service while
        // earlier calls still run on the old ones.
        if (isInitialized) {
            Log.w("TaxiApi", "Taxi service already initialized");
            return;
        }

        // Connect, read and write each get a 60-second limit. A read timeout counts the gap
        // between incoming bytes, not the whole response. When a limit is hit, the call ends in
        // onFailure, and the callback's error receives the timeout exception.
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS);

        // The interceptor writes through Android's log by default, so in a debug build request and
        // response bodies, phone numbers and device ids among them, show up in logcat.
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // A debug build logs the headers and full bodies of every request and response that pass
        // through this interceptor; a release build logs none of them.
        logging.setLevel(BuildConfig.DEBUG ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);

        // Add logging before the api key is appended, so the key never reaches the log
        httpClient.addInterceptor(logging);

        // Runs after the logging interceptor for each request. It rebuilds the URL with two extra
        // query parameters. addQueryParameter appends rather than replaces, so a URL that already
        // has apiKey or v ends up with both values.
        httpClient.addInterceptor(chain -> {
            Request original = chain.request();
            HttpUrl originalHttpUrl = original.url();

            // Worked example: a request to base/countries?x=1 leaves this step as
            // base/countries?x=1&apiKey=<API_KEY>&v=1.35. The parameters are appended in this
            // order, after any the service method set.
            HttpUrl url = originalHttpUrl.newBuilder()
                    .addQueryParameter("apiKey", API_KEY)
                    .addQueryParameter("v", API_VERSION)
                    .build();

            // newBuilder copies the method, headers and body of the original request, so only the
            // URL changes. Multipart uploads and form bodies pass through untouched.
            Request.Builder requestBuilder = original.newBuilder()
                    .url(url);

            Request request = requestBuilder.build();
            return chain.proceed(request);
        });

        // The assignment client = httpClient.build() inside the argument list stores the built
        // client in the static field and hands the same instance to Retrofit. The Gson converter
        // maps JSON keys onto the model fields, and JSON keys the models lack are left out.
        retrofit = new Retrofit.Builder()
                .baseUrl(API_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .client(client = httpClient.build())
                .build();

        // create returns a dynamic proxy. Every later call on service only builds a Call object,
        // and nothing goes over the network until enqueue.
        service = retrofit.create(JumpTaxiService.class);

        // Placed last so that an exception thrown above, for example by baseUrl on a bad URL,
        // leaves the flag false and a later Initialize can try again.
        isInitialized = true;
    }


    /**
     * The client Initialize built (timeouts, logging, apiKey and v), for the repositories' service.
     */
    public static OkHttpClient getClient() {
        // Returns null if Initialize has not run yet. Requests made through this client also get
        // the timeouts, logging and the apiKey and v parameters.
        return client;
    }

    /**
     * Needs no phone, device id or customer id, so it can run before the user is known, for
     * example on the first screens.
     */
    public static void getCountries(final ICallbackCountries onCallback) {
        // Building the Call sends nothing yet. The request starts with enqueue, and its outcome
        // comes back through the anonymous Callback.
        Call<ApiResponseGetCountries> callResponse = service.getCountries();

        // enqueue runs the request on OkHttp's dispatcher threads. With no callback executor set
        // in Initialize, Retrofit on Android delivers onResponse and onFailure on the main thread.
        callResponse.enqueue(new Callback<ApiResponseGetCountries>() {

            // Retrofit calls onResponse for any HTTP status it receives, not only for 2xx. The
            // checks below sort out the rest.
            @Override
            public void onResponse(@NotNull Call<ApiResponseGetCountries> call, @NotNull Response<ApiResponseGetCountries> response) {
                // body() is null when the status is outside 200–299, and also when the converter
                // has nothing to return. So a 404 or 500 reaches the fail branch, not error.
                ApiResponseGetCountries responsePayload = response.body();
                // Success needs a body, a true result and a non-null countries list. Trace: result
                // false with countries present gives fail with the server's error text. Result
                // true with countries missing, or no body at all, gives fail with the fixed
                // empty-list message.
                if ((responsePayload != null) && (responsePayload.getResult()) && (responsePayload.getCountries() != null))
                    onCallback.Success(responsePayload.getCountries());
                else
                    onCallback.fail(((responsePayload == null) || (responsePayload.getCountries() == null)) ? "Список стран пуст" : responsePayload.getError());
            }

            // Called when the connection fails or times out, when the call is cancelled, and when
            // Gson cannot parse the body. Malformed JSON therefore reaches error, not fail.
            @Override
            public void onFailure(@NotNull Call<ApiResponseGetCountries> call, @NotNull Throwable t) {
                // The Throwable goes to the callback unchanged. This class neither retries nor
                // logs it.
                onCallback.error(t);
            }
        });
    }

    /**
     * phone and deviceId are passed through as given, and no customer id is sent.
     */
    public static void getClientParks(String phone, String deviceId, Boolean autoReg, final ICallbackParks onCallback) {
        // autoReg is unboxed here, so a null Boolean throws before any request is built. It
        // is sent as the string "1" or "0".
        Call<ApiResponseGetClientParks> callResponse = service.getClientParks(phone, deviceId, autoReg ? "1" : "0");

        // All outcomes go to the ICallbackParks callback, on the same threading as the other
        // requests.
        callResponse.enqueue(new Callback<ApiResponseGetClientParks>() {

            @Override
            public void onResponse(@NotNull Call<ApiResponseGetClientParks> call, @NotNull Response<ApiResponseGetClientParks> response) {
                // A non-2xx status or an empty body leaves this null, and the method ends in fail
                // with an empty message.
                ApiResponseGetClientParks responsePayload = response.body();
                // The later reads of the response field and of getError depend on this null check.
                if (responsePayload != null) {
                    // The list comes straight from the public response field that Gson fills. It
                    // is null when the JSON has no such key.
                    List<ClientPark> parks = responsePayload.response;
                    // Trace: result true with a list, even an empty one, gives Success. A missing
                    // list gives the fixed empty-parks message, whatever the result flag says.
                    // Result false with a list gives the server's error text.
                    if ((responsePayload.getResult()) && (parks != null))
                        onCallback.Success(parks);
                    else
                        onCallback.fail(parks == null ? "Список парков пуст" : responsePayload.getError());
                } else
                    onCallback.fail("");
            }

            @Override
            public void onFailure(@NotNull Call<ApiResponseGetClientParks> call, @NotNull Throwable t) {
                onCallback.error(t);
            }
        });
    }

    /**
     * registrationType 0 selects the service overload without a type argument. Any other value,
     * negative ones included, is sent as it is.
     */
    public static void userRegister(String phone, String deviceId, final ICallbackUserRegisterWithAuth onCallback, int registrationType) {
        Call<UserRegister> callResponse;

        // With 0 the type is left out of the request entirely rather than sent as 0, so the server
        // never sees an explicit zero.
        if (registrationType == 0)
            callResponse = service.userRegister(phone, deviceId);
        else
            callResponse = service.userRegister(phone, deviceId, registrationType);


        // This callback type has two error methods: one takes the server's error text and error
        // type, the other a Throwable.
        callResponse.enqueue(new Callback<UserRegister>() {

            @Override
            public void onResponse(@NotNull Call<UserRegister> call, @NotNull Response<UserRegister> response) {
                // As elsewhere, a non-2xx status leaves the body null, and the method reports fail
                // with an empty message.
                UserRegister responsePayload = response.body();
                // Body present: the result flag decides between the Success path and the error
                // overload that takes two arguments.
                if (responsePayload != null) {
                    // Result true with a missing response object calls no callback at all.
                    if (responsePayload.getResult()) {
                        // Checked before getNeedSmsVerification, which is read twice below.
                        if (responsePayload.getResponse() != null) {
                            // Success gets a boolean. Trace: needSmsVerification 1 gives true. 0,
                            // any other number, or a missing field gives false. The null check
                            // comes first because the comparison with 1 unboxes the value.
                            onCallback.Success((responsePayload.getResponse().getNeedSmsVerification() != null) && (responsePayload.getResponse().getNeedSmsVerification() == 1));
                        }
                    } else {
                        // A server-side refusal goes to the error overload that carries the error
                        // text and error type. fail is not used here, so callers can branch on the
                        // type.
                        onCallback.error(responsePayload.getError(), responsePayload.getErrorType());
                    }
                } else
                    onCallback.fail("");
            }

            // Transport, timeout and parse failures reach the Throwable overload of error.
            @Override
            public void onFailure(@NotNull Call<UserRegister> call, @NotNull Throwable t) {
                onCallback.error(t);
            }
        });
    }

    /**
     * Sends the confirmation code together with the phone and device id that userRegister used.
     * Success takes no arguments.
     */
    public static void userConfirm(String phone, String deviceId, String code, final ICallbackUserRegister onCallback) {
        // регистрация: отправка кода подтверждения и регистрация

        Call<ApiResponse> callResponse = service.userConfirm(phone, deviceId, code);
        // Enqueued like every other request, so the caller gets its answer later through
        // onCallback.
        callResponse.enqueue(new Callback<ApiResponse>() {

            @Override
            public void onResponse(@NotNull Call<ApiResponse> call, @NotNull Response<ApiResponse> response) {
                // A null body, from a non-2xx status for example, ends in fail with an empty
                // string.
                ApiResponse responsePayload = response.body();
                // The result flag alone decides success; the body has no other fields to check
                // here.
                if (responsePayload != null) {
                    // A false result passes the server's error text to fail unchanged.
                    if (responsePayload.getResult())
                        onCallback.Success();
                    else
                        onCallback.fail(responsePayload.getError());
                } else
                    onCallback.fail("");
            }

            @Override
            public void onFailure(@NotNull Call<ApiResponse> call, @NotNull Throwable t) {
                onCallback.error(t);
            }
        });
    }

    /**
     * This overload takes phone and device id and returns a contacts object. The no-argument
     * overload further down returns a URL to another callback type.
     */
    public static void getCustomerContacts(String phone, String deviceId, final ICallbackContacts onCallback) {
        // получение контактов
        Call<ApiResponseGetContacts> callResponse = service.getCustomerContacts(phone, deviceId);
        // Enqueued like every other request, so the answer comes back later.
        callResponse.enqueue(new Callback<ApiResponseGetContacts>() {

            @Override
            public void onResponse(@NotNull Call<ApiResponseGetContacts> call, @NotNull Response<ApiResponseGetContacts> response) {
                // No body means fail with an empty string.
                ApiResponseGetContacts responsePayload = response.body();
                if (responsePayload != null) {
                    // Read once, so the same object is checked and passed on.
                    ApiResponseGetContacts.CustomerContacts contacts = responsePayload.getContacts();
                    // Success needs both a true result and a contacts object. A missing object
                    // gives the fixed message, whatever the result flag says.
                    if ((responsePayload.getResult()) && (contacts != null)) {
                        // clearValues runs on the parsed object before it reaches the caller, so
                        // Success always gets the object as clearValues left it, never the raw
                        // parse.
                        contacts.clearValues();
                        onCallback.Success(contacts);
                    } else
                        onCallback.fail((contacts == null) ? "Невозможно получить контакты" : responsePayload.getError());
                } else
                    onCallback.fail("");
            }

            @Override
            public void onFailure(@NotNull Call<ApiResponseGetContacts> call, @NotNull Throwable t) {
                onCallback.error(t);
            }
        });
    }

    /**
     * amount is an int in the request, so the caller must turn any fractional sum into whole units
     * before calling. The customer id is read from UserInfo at call time.
     */
    public static void createFillCardTicket(String phone, String deviceId, String cardId, int amount, String fromCardId, final ICallbackCreateFillTicket onCallback) {
        // пополнение баланса
        Call<ApiResponse> callResponse = service.createFillTicket(phone, deviceId, cardId, amount, fromCardId, UserInfo.INSTANCE.getCustomerId());
        // Enqueued at once. The outcome comes back through the callback on Retrofit's callback
        // thread.
        callResponse.enqueue(new Callback<ApiResponse>() {

            @Override
            public void onResponse(@NotNull Call<ApiResponse> call, @NotNull Response<ApiResponse> response) {

                // Null for any non-2xx status or empty body.
                ApiResponse responsePayload = response.body();
                // Only the result flag is checked; a successful reply brings no data.
                if ((responsePayload != null) && (responsePayload.getResult()))
                    onCallback.Success();
                else
                    onCallback.fail((responsePayload == null) ? "500 Internal Server Error" : responsePayload.getError());
            }

            @Override
            public void onFailure(@NotNull Call<ApiResponse> call, @NotNull Throwable t) {
                onCallback.error(t);
            }
        });
    }

    /**
     * The literal "2" is always sent as the third service argument. The caller chooses card and
     * amount but not that value.
     */
    public static void createBTicket(String phone, String deviceId, String cardId, int amount, final ICallbackTicket onCallback) {
        // создание тикета
        Call<ApiResponseTicket> callResponse = service.createBTicket(phone, deviceId, "2", cardId, amount, UserInfo.INSTANCE.getCustomerId());
        // Enqueued like the others; one request per call, no retry.
        callResponse.enqueue(new Callback<ApiResponseTicket>() {

            @Override
            public void onResponse(@NotNull Call<ApiResponseTicket> call, @NotNull Response<ApiResponseTicket> response) {

                // Null for any non-2xx status or empty body.
                ApiResponseTicket responsePayload = response.body();
                // Trace: a null body, from a 404 or a 500 alike, gives the fixed "500 Internal
                // Server Error" text. A body with result false gives the server's error. Result
                // true gives Success with only the message id.
                if ((responsePayload != null) && (responsePayload.getResult()))
                    onCallback.Success(responsePayload.getMessageId());
                else
                    onCallback.fail((responsePayload == null) ? "500 Internal Server Error" : responsePayload.getError());
            }

            @Override
            public void onFailure(@NotNull Call<ApiResponseTicket> call, @NotNull Throwable t) {
                onCallback.error(t);
            }
        });
    }

    /**
     * offsetDays and limitDays pass straight through to the service, and the customer id is read
     * from UserInfo at call time.
     */
    public static void getTransactions(String phone, String deviceId, String cardId, int offsetDays, int limitDays, final ICallbackTransactions onCallback) {
        // получение списка транзакций
        Call<ApiResponseTransactions> callResponse = service.getTransactions(phone, deviceId, cardId, offsetDays, limitDays, UserInfo.INSTANCE.getCustomerId());
        // The callback receives the list, a fail message or a Throwable.
        callResponse.enqueue(new Callback<ApiResponseTransactions>() {

            @Override
            public void onResponse(@NotNull Call<ApiResponseTransactions> call, @NotNull Response<ApiResponseTransactions> response) {

                // A null body ends in fail with an empty string.
                ApiResponseTransactions responsePayload = response.body();
                // The response list is read from the public field Gson fills.
                if (responsePayload != null) {
                    // An empty list with result true still counts as Success. A missing list gives
                    // the fixed message even when result is false, so the server's error text is
                    // then lost.
                    if ((responsePayload.getResult()) && (responsePayload.response != null))
                        onCallback.Success(responsePayload.response);
                    else
                        onCallback.fail((responsePayload.response == null) ? "Список заказов пуст" : responsePayload.getError());
                } else
                    onCallback.fail("");
            }

            @Override
            public void onFailure(@NotNull Call<ApiResponseTransactions> call, @NotNull Throwable t) {
                onCallback.error(t);
            }
        });
    }

    /**
     * The customer id comes from UserInfo, so it must be set before this call or the request
     * carries whatever UserInfo holds at that moment.
     */
    public static void getClientInfo(String phone, String deviceId, final ICallbackClientInfo onCallback) {
        // получение информации о клиенте
        Call<ApiResponseClientInfo> callResponse = service.getClientInfo(phone, deviceId, UserInfo.INSTANCE.getCustomerId());
        // Enqueued; the result is delivered asynchronously.
        callResponse.enqueue(new Callback<ApiResponseClientInfo>() {

            @Override
            public void onResponse(@NotNull Call<ApiResponseClientInfo> call, @NotNull Response<ApiResponseClientInfo> response) {

                // Null on non-2xx or empty body, which leads to the fixed message below.
                ApiResponseClientInfo responsePayload = response.body();
                // All three conditions must hold for Success. A null body or missing response
                // gives the fixed no-client-info message. Only a present response with result
                // false gives the server's error text.
                if ((responsePayload != null) && (responsePayload.response != null) && (responsePayload.getResult()))
                    onCallback.Success(responsePayload.response);
                else
                    onCallback.fail((responsePayload == null) || (responsePayload.response == null) ? "Нет информации о клиенте" : responsePayload.getError());
            }

            @Override
            public void onFailure(@NotNull Call<ApiResponseClientInfo> call, @NotNull Throwable t) {
                onCallback.error(t);
            }
        });
    }

    /**
     * Per its own comment, this loads the client's cards and available services. The customer id
     * comes from UserInfo.
     */
    public static void getBDriverBalances(String phone, String deviceId, final ICallbackClientCards onCallback) {
        //получения всех карт клиента и списков доступных сервисов
        Call<ApiResponseClientCards> callResponse = service.getBDriverBalances(phone, deviceId, UserInfo.INSTANCE.getCustomerId());
        // Enqueued; the answer comes back through the ICallbackClientCards callback.
        callResponse.enqueue(new Callback<ApiResponseClientCards>() {

            @Override
            public void onResponse(@NotNull Call<ApiResponseClientCards> call, @NotNull Response<ApiResponseClientCards> response) {

                // Null on a non-2xx status.
                ApiResponseClientCards responsePayload = response.body();
                // Same three-part check as getClientInfo. A null body or missing response gives
                // the fixed card message, and a present response with result false gives the
                // server's error.
                if ((responsePayload != null) && (responsePayload.getResponse() != null) && (responsePayload.getResult()))
                    onCallback.Success(responsePayload.getResponse());
                else
                    onCallback.fail((responsePayload == null) || (responsePayload.getResponse() == null) ? "Нет информации о карте" : responsePayload.getError());
            }

            @Override
            public void onFailure(@NotNull Call<ApiResponseClientCards> call, @NotNull Throwable t) {
                onCallback.error(t);
            }
        });
    }

    /**
     * Unlike most methods here, customerId comes from the caller, not from UserInfo, so the caller
     * decides which customer's widgets are asked for.
     */
    public static void getBStartWidgets(String phone, String deviceId, String customerId, final ICallbackWidgets onCallback) {
        // Запрос на получение Виджетов на стартовой странице
        Call<ApiResponseWidgets> callResponse = service.getBStartWidgets(phone, deviceId, customerId);
        // Enqueued like the others.
        callResponse.enqueue(new Callback<ApiResponseWidgets>() {

            @Override
            public void onResponse(@NotNull Call<ApiResponseWidgets> call, @NotNull Response<ApiResponseWidgets> response) {

                ApiResponseWidgets responsePayload = response.body();
                // Success needs a body, a response and a true result. A null body or response
                // yields the fixed widgets message, a false result with a response the server's
                // error.
                if ((responsePayload != null) && (responsePayload.getResponse() != null) && (responsePayload.getResult()))
                    onCallback.Success(responsePayload.getResponse());
                else
                    onCallback.fail((responsePayload == null) || (responsePayload.getResponse() == null) ? "Нет информации о виджетах" : responsePayload.getError());
            }

            @Override
            public void onFailure(@NotNull Call<ApiResponseWidgets> call, @NotNull Throwable t) {
                onCallback.error(t);
            }
        });
    }

    /**
     * The customer id comes from UserInfo at call time.
     */
    public static void getReferralInfo(String phone, String deviceId, final ICallbackReferralInfo onCallback) {
        // получить информацию о реферальной ссылке
        Call<ApiResponseReferralInfo> callResponse = service.getReferralInfo(phone, deviceId, UserInfo.INSTANCE.getCustomerId());
        // Enqueued; no retry on failure.
        callResponse.enqueue(new Callback<ApiResponseReferralInfo>() {

            @Override
            public void onResponse(@NotNull Call<ApiResponseReferralInfo> call, @NotNull Response<ApiResponseReferralInfo> response) {

                ApiResponseReferralInfo responsePayload = response.body();
                // A missing body or response yields the fixed link message. A present response
                // with result false yields the server's error text.
                if ((responsePayload != null) && (responsePayload.getResponse() != null) && (responsePayload.getResult()))
                    onCallback.Success(responsePayload.getResponse());
                else
                    onCallback.fail((responsePayload == null) || (responsePayload.getResponse() == null) ? "Нет информации о ссылке" : responsePayload.getError());
            }

            @Override
            public void onFailure(@NotNull Call<ApiResponseReferralInfo> call, @NotNull Throwable t) {
                onCallback.error(t);
            }
        });
    }

    /**
     * amount is a String here, so it is sent without any numeric check. Its format is whatever the
     * caller supplies.
     */
    public static void createBClientCheck(String phone, String deviceId, String cardId, String amount, String clientPhone, final ICallbackCreateClientCheck onCallback) {
        // The customer id comes from UserInfo and sits between the device id and the card id in
        // the service call.
        Call<ApiResponseCreateClientCheck> callResponse = service.createBClientCheck(phone, deviceId, UserInfo.INSTANCE.getCustomerId(), cardId, amount, clientPhone);
        // Enqueued; the result reaches ICallbackCreateClientCheck.
        callResponse.enqueue(new Callback<ApiResponseCreateClientCheck>() {

            @Override
            public void onResponse(@NotNull Call<ApiResponseCreateClientCheck> call, @NotNull Response<ApiResponseCreateClientCheck> response) {

                ApiResponseCreateClientCheck responsePayload = response.body();
                // Success passes only the inner response object. A null body or response gives the
                // fixed cannot-create message, and result false with a response gives the server's
                // error.
                if ((responsePayload != null) && (responsePayload.getResponse() != null) && (responsePayload.getResult()))
                    onCallback.Success(responsePayload.getResponse());
                else
                    onCallback.fail((responsePayload == null) || (responsePayload.getResponse() == null) ? "Невозможно создать чек" : responsePayload.getError());
            }

            @Override
            public void onFailure(@NotNull Call<ApiResponseCreateClientCheck> call, @NotNull Throwable t) {
                onCallback.error(t);
            }
        });
    }

    /**
     * Unlike its neighbours, this call takes the customer id from its caller rather than from
     * UserInfo.
     */
    public static void getBClientCheck(String phone, String deviceId, String customerId, String checkId, ICallbackGetClientCheck onCallback) {
        // checkId selects the check to fetch. phone and deviceId go through as given.
        Call<ApiResponseGetClientCheck> callResponse = service.getBClientCheck(phone, deviceId, customerId, checkId);
        callResponse.enqueue(new Callback<ApiResponseGetClientCheck>() {

            @Override
            public void onResponse(@NotNull Call<ApiResponseGetClientCheck> call, @NotNull Response<ApiResponseGetClientCheck> response) {

                ApiResponseGetClientCheck responsePayload = response.body();
                // Same three-part check. A null body or response yields the fixed cannot-display
                // message.
                if ((responsePayload != null) && (responsePayload.getResponse() != null) && (responsePayload.getResult()))
                    onCallback.Success(responsePayload.getResponse());
                else
                    onCallback.fail((responsePayload == null) || (responsePayload.getResponse() == null) ? "Невозможно отобразить чек" : responsePayload.getError());
            }

            @Override
            public void onFailure(@NotNull Call<ApiResponseGetClientCheck> call, @NotNull Throwable t) {
                onCallback.error(t);
            }
        });
    }

    /**
     * Despite the in-line comment, the arguments identify a client check by checkId. The customer
     * id is read from UserInfo.
     */
    public static void removeBClientCheck(String phone, String deviceId, String checkId, final ICallbackRemoveClientCheck onCallback) {
        // удалить карту
        Call<ApiResponse> callResponse = service.removeBClientCheck(phone, deviceId, UserInfo.INSTANCE.getCustomerId(), checkId);
        // Enqueued; Success takes no arguments.
        callResponse.enqueue(new Callback<ApiResponse>() {

            @Override
            public void onResponse(@NotNull Call<ApiResponse> call, @NotNull Response<ApiResponse> response) {

                ApiResponse responsePayload = response.body();
                // Every non-success case, a null body or a false result, gives the same fixed
                // English text. The server's error text is never passed on.
                if ((responsePayload != null) && (responsePayload.getResult()))
                    onCallback.Success();
                else
                    onCallback.fail("remove Client Check Error");
            }

            @Override
            public void onFailure(@NotNull Call<ApiResponse> call, @NotNull Throwable t) {
                onCallback.error(t);
            }
        });
    }

    /**
     * Takes no identity arguments; phone, device id and customer id all come from UserInfo at call
     * time.
     */
    public static void getTicketDescription(final ICallbackTicketDescription onCallback) {
        // If UserInfo has no phone or device id yet, those empty values are what the server
        // receives.
        Call<TicketDescription> callResponse = service.getTicketDescription(UserInfo.INSTANCE.getPhone(),
                UserInfo.INSTANCE.getDeviceId(), UserInfo.INSTANCE.getCustomerId());
        callResponse.enqueue(new Callback<TicketDescription>() {

            @Override
            public void onResponse(@NotNull Call<TicketDescription> call, @NotNull Response<TicketDescription> response) {
                TicketDescription responsePayload = response.body();
                if (responsePayload != null) {
                    // Result true with a response gives Success. A missing response gives the
                    // fixed prompt asking for a request amount, even when result is false. A
                    // response with result false gives the server's error.
                    if ((responsePayload.getResponse() != null) && (responsePayload.getResult()))
                        onCallback.Success(responsePayload.getResponse());
                    else
                        onCallback.fail((responsePayload.getResponse() == null) ? "Введите сумму запроса" : responsePayload.getError());
                } else
                    onCallback.fail("");
            }

            @Override
            public void onFailure(@NotNull Call<TicketDescription> call, @NotNull Throwable t) {
                onCallback.error(t);
            }
        });
    }

    /**
     * Sends neither phone nor device id, only the two ids given and the customer id from UserInfo.
     * It reuses the fill-ticket callback type.
     */
    public static void allowBJumper(String bjumperId, String cardId, final ICallbackCreateFillTicket onCallback) {
        // РАЗРЕШИТЬ B-ДЖАМПЕРУ ОТКРЕПЛЯТЬ ЗАКАЗЫ
        Call<ApiResponse> callResponse = service.allowBJumper(bjumperId, cardId, UserInfo.INSTANCE.getCustomerId());
        // Enqueued; the outcome comes back through the reused ICallbackCreateFillTicket.
        callResponse.enqueue(new Callback<ApiResponse>() {

            @Override
            public void onResponse(@NotNull Call<ApiResponse> call, @NotNull Response<ApiResponse> response) {

                ApiResponse responsePayload = response.body();
                // Any failure, a null body or a false result, ends in the fixed "Error" text, and
                // the server's message is dropped.
                if ((responsePayload != null) && (responsePayload.getResult()))
                    onCallback.Success();
                else
                    onCallback.fail("Error");
            }

            @Override
            public void onFailure(@NotNull Call<ApiResponse> call, @NotNull Throwable t) {
                onCallback.error(t);
            }
        });
    }

    /**
     * The coordinates are logged at debug level before the request is built.
     */
    public static void getProviderCategories(String phone, String deviceId, double latitude, double longitude, final ICallbackProviderCategories onCallback) {
        // получение категорий исполнителей по заданным координатам

        Log.d("getProviderCategories", "Lat: " + latitude + " Lng: " + longitude);
        // latitude and longitude are doubles, sent as the service formats them. The customer id is
        // read from UserInfo.
        Call<ApiResponseGetProviderCategories> callResponse = service.getProviderCategories(phone, deviceId, latitude, longitude, UserInfo.INSTANCE.getCustomerId());
        callResponse.enqueue(new Callback<ApiResponseGetProviderCategories>() {

            @Override
            public void onResponse(@NotNull Call<ApiResponseGetProviderCategories> call, @NotNull Response<ApiResponseGetProviderCategories> response) {

                ApiResponseGetProviderCategories responsePayload = response.body();
                // A null body ends in fail with an empty string.
                if (responsePayload != null) {
                    // Read once and reused for the checks, the image loop and Success.
                    List<ApiResponseGetProviderCategories.ProviderCategory> categories = responsePayload.getCategories();
                    // Success needs a true result and a non-null list. A missing list gives the
                    // fixed message, whatever the result flag says.
                    if ((responsePayload.getResult()) && (categories != null)) {
                        // Runs on the thread that delivers onResponse. With three categories,
                        // three DownloadImageTask instances are created and started.
                        for (int i = 0; i < categories.size(); i++) {
                            // A fresh task per category, each given one category object. Success
                            // below is called right after the tasks are started.
                            new DownloadImageTask().execute(categories.get(i));
                        }
                        // The list passed here is the same one handed to the download tasks.
                        onCallback.Success(categories);
                    } else
                        onCallback.fail((categories == null) ? "Список заказов пуст" : responsePayload.getError());
                } else
                    onCallback.fail("");

            }

            @Override
            public void onFailure(@NotNull Call<ApiResponseGetProviderCategories> call, @NotNull Throwable t) {
                onCallback.error(t);
            }
        });
    }

    /**
     * offset and limit page through the providers, and categoryId narrows the list to one
     * category. All are passed through unchecked. With offset 20 and limit 10 the request asks for
     * the window that starts after the first 20.
     */
    public static void getProviders(String phone, String deviceId, double latitude, double longitude, int categoryId, int offset, int limit, final ICallbackProviders onCallback) {
        // получение списка исполнителей по заданным координатам
        Log.d("getProviders", "Lat: " + latitude + " Lng: " + longitude);
        // The coordinates are logged above; the customer id comes from UserInfo.
        Call<ApiResponseGetProviders> callResponse = service.getProviders(phone, deviceId, latitude, longitude, categoryId, offset, limit, UserInfo.INSTANCE.getCustomerId());
        callResponse.enqueue(new Callback<ApiResponseGetProviders>() {

            @Override
            public void onResponse(@NotNull Call<ApiResponseGetProviders> call, @NotNull Response<ApiResponseGetProviders> response) {

                ApiResponseGetProviders responsePayload = response.body();
                // Three branches. A full success calls Success. A present body gives the fixed
                // message when providers are missing, or else the server's error. A null body
                // gives fail with an empty string.
                if ((responsePayload != null) && (responsePayload.getResult()) && (responsePayload.getProviders() != null))
                    onCallback.Success(responsePayload.getProviders());
                else if ((responsePayload != null))
                    onCallback.fail((responsePayload.getProviders() == null) ? "Список заказов пуст" : responsePayload.getError());
                else
                    onCallback.fail("");
            }

            @Override
            public void onFailure(@NotNull Call<ApiResponseGetProviders> call, @NotNull Throwable t) {
                onCallback.error(t);
            }
        });
    }

    /**
     * The only input is the callback; all identity fields come from UserInfo.
     */
    public static void getRequisites(final ICallbackRequisites onCallback) {
        // Read at call time, so a later change in UserInfo does not affect a call already
        // enqueued.
        Call<ApiResponseGetRequisites> callResponse = service.getRequisites(UserInfo.INSTANCE.getPhone(),
                UserInfo.INSTANCE.getDeviceId(), UserInfo.INSTANCE.getCustomerId());
        callResponse.enqueue(new Callback<ApiResponseGetRequisites>() {

            @Override
            public void onResponse(@NotNull Call<ApiResponseGetRequisites> call, @NotNull Response<ApiResponseGetRequisites> response) {

                ApiResponseGetRequisites responsePayload = response.body();
                if (responsePayload != null) {
                    // Public response field; null when the JSON has no such list.
                    List<ApiResponseGetRequisites.Requisites> requisites = responsePayload.response;
                    // An empty list with result true counts as Success. A missing list gives the
                    // fixed empty-requisites message, even when result is false.
                    if ((responsePayload.getResult()) && (requisites != null))
                        onCallback.Success(requisites);
                    else
                        onCallback.fail((requisites == null) ? "Список реквизитов пуст" : responsePayload.getError());
                } else
                    onCallback.fail("");
            }

            @Override
            public void onFailure(@NotNull Call<ApiResponseGetRequisites> call, @NotNull Throwable t) {
                onCallback.error(t);
            }
        });
    }

    /**
     * Identity comes entirely from UserInfo, as in getRequisites.
     */
    public static void getPaymentTypes(final ICallbackPaymentTypes onCallback) {
        // The three identity values are read once, when the Call is built.
        Call<ApiResponseGetPaymentTypes> callResponse = service.getPaymentTypes(UserInfo.INSTANCE.getPhone(),
                UserInfo.INSTANCE.getDeviceId(), UserInfo.INSTANCE.getCustomerId());
        callResponse.enqueue(new Callback<ApiResponseGetPaymentTypes>() {

            @Override
            public void onResponse(@NotNull Call<ApiResponseGetPaymentTypes> call, @NotNull Response<ApiResponseGetPaymentTypes> response) {

                ApiResponseGetPaymentTypes responsePayload = response.body();
                if (responsePayload != null) {
                    // Public response field filled by Gson.
                    List<ApiResponseGetPaymentTypes.PaymentType> payment_types = responsePayload.response;
                    // A missing list gives the fixed empty-list message. A present list with
                    // result false gives the server's error text.
                    if ((responsePayload.getResult()) && (payment_types != null))
                        onCallback.Success(payment_types);
                    else
                        onCallback.fail((payment_types == null) ? "Список пуст" : responsePayload.getError());
                } else
                    onCallback.fail("");
            }

            @Override
            public void onFailure(@NotNull Call<ApiResponseGetPaymentTypes> call, @NotNull Throwable t) {
                onCallback.error(t);
            }
        });
    }

    /**
     * The additional JSONObject is passed to the service as given, together with identity fields
     * from UserInfo.
     */
    public static void addRequisite(String paymentTypeId, String accountNumber, JSONObject additional, int isDefault, final ICallbackAddRequisite onCallback) {
        // Добавление реквизита
        Call<ApiResponse> callResponse = service.addRequisite(UserInfo.INSTANCE.getPhone(), UserInfo.INSTANCE.getDeviceId(),
                UserInfo.INSTANCE.getCustomerId(), paymentTypeId, accountNumber, additional, isDefault);
        // Enqueued; the outcome reaches the requisite callback, whose success method is lowercase.
        callResponse.enqueue(new Callback<ApiResponse>() {

            @Override
            public void onResponse(@NotNull Call<ApiResponse> call, @NotNull Response<ApiResponse> response) {

                // A null body gives fail with an empty string.
                ApiResponse responsePayload = response.body();
                if (responsePayload != null) {
                    // A true result calls success with no data; a false result passes the server's
                    // error.
                    if (responsePayload.getResult())
                        onCallback.success();
                    else
                        onCallback.fail(responsePayload.getError());
                } else
                    onCallback.fail("");
            }

            @Override
            public void onFailure(@NotNull Call<ApiResponse> call, @NotNull Throwable t) {
                onCallback.error(t);
            }
        });
    }

    /**
     * Like addRequisite, but requisiteId names the entry to change. All other fields are sent
     * again in full.
     */
    public static void updateRequisite(String requisiteId, String paymentTypeId, String accountNumber, JSONObject additional, int isDefault, final ICallbackAddRequisite onCallback) {
        // Обновление реквизита
        Call<ApiResponse> callResponse = service.updateRequisite(UserInfo.INSTANCE.getPhone(),
                UserInfo.INSTANCE.getDeviceId(), UserInfo.INSTANCE.getCustomerId(),
                requisiteId, paymentTypeId, accountNumber, additional, isDefault);
        // Outcome handling is the same as in addRequisite: success, the server's error, or an
        // empty message.
        callResponse.enqueue(new Callback<ApiResponse>() {

            @Override
            public void onResponse(@NotNull Call<ApiResponse> call, @NotNull Response<ApiResponse> response) {

                ApiResponse responsePayload = response.body();
                if (responsePayload != null) {
                    if (responsePayload.getResult())
                        onCallback.success();
                    else
                        onCallback.fail(responsePayload.getError());
                } else
                    onCallback.fail("");
            }

            @Override
            public void onFailure(@NotNull Call<ApiResponse> call, @NotNull Throwable t) {
                onCallback.error(t);
            }
        });
    }

    /**
     * Only the requisite id is needed besides the identity fields from UserInfo.
     */
    public static void removeRequisite(String requisiteId, final ICallbackAddRequisite onCallback) {
        // Удаление реквизита
        Call<ApiResponse> callResponse = service.removeRequisite(UserInfo.INSTANCE.getPhone(),
                UserInfo.INSTANCE.getDeviceId(), UserInfo.INSTANCE.getCustomerId(), requisiteId);
        // Same three outcomes as addRequisite and updateRequisite, reported through the same
        // callback type.
        callResponse.enqueue(new Callback<ApiResponse>() {

            @Override
            public void onResponse(@NotNull Call<ApiResponse> call, @NotNull Response<ApiResponse> response) {

                ApiResponse responsePayload = response.body();
                if (responsePayload != null) {
                    if (responsePayload.getResult())
                        onCallback.success();
                    else
                        onCallback.fail(responsePayload.getError());
                } else
                    onCallback.fail("");
            }

            @Override
            public void onFailure(@NotNull Call<ApiResponse> call, @NotNull Throwable t) {
                onCallback.error(t);
            }
        });
    }


    /**
     * Asks for the full set of registration fields. The overload below limits the set to chosen
     * field ids.
     */
    public static void getRegistrationFields(final ICallbackRegistrationFields onCallback) {
        // Only the customer id is sent; phone and device id are not part of this request.
        Call<ApiResponseGetRegistrationFields> callResponse = service.getRegistrationFields(UserInfo.INSTANCE.getCustomerId());
        callResponse.enqueue(new Callback<ApiResponseGetRegistrationFields>() {

            @Override
            public void onResponse(@NotNull Call<ApiResponseGetRegistrationFields> call, @NotNull Response<ApiResponseGetRegistrationFields> response) {

                ApiResponseGetRegistrationFields responsePayload = response.body();
                if (responsePayload != null) {
                    // Success gets the field list and the auto-registration flag from the inner
                    // response object. A false result gives fail with an empty string, dropping
                    // the server's error text.
                    if (responsePayload.getResult())
                        onCallback.Success(responsePayload.response.fields, responsePayload.response.isAutoRegistration());
                    else
                        onCallback.fail("");
                } else
                    onCallback.fail("");
            }

            @Override
            public void onFailure(@NotNull Call<ApiResponseGetRegistrationFields> call, @NotNull Throwable t) {
                onCallback.error(t);
            }
        });

    }

    /**
     * fieldIds is passed to the service as a JSONArray, so the caller picks which fields come
     * back.
     */
    public static void getRegistrationFields(JSONArray fieldIds, final ICallbackRegistrationFields onCallback) {
        // Same request as the overload above plus the id list; the customer id comes from
        // UserInfo.
        Call<ApiResponseGetRegistrationFields> callResponse = service.getRegistrationFields(UserInfo.INSTANCE.getCustomerId(), fieldIds);
        callResponse.enqueue(new Callback<ApiResponseGetRegistrationFields>() {

            @Override
            public void onResponse(@NotNull Call<ApiResponseGetRegistrationFields> call, @NotNull Response<ApiResponseGetRegistrationFields> response) {

                ApiResponseGetRegistrationFields responsePayload = response.body();
                if (responsePayload != null) {
                    if (responsePayload.getResult())
                        onCallback.Success(responsePayload.response.fields, responsePayload.response.isAutoRegistration());
                    else
                        onCallback.fail("");
                } else
                    onCallback.fail("");
            }

            @Override
            public void onFailure(@NotNull Call<ApiResponseGetRegistrationFields> call, @NotNull Throwable t) {
                onCallback.error(t);
            }
        });

    }

    /**
     * Sends only the field values, without phone, device id or customer id.
     */
    public static void validateRegistration(JSONArray fields, final ICallbackValidateRegistration onCallback) {
        // The JSONArray goes to the service exactly as given.
        Call<ApiResponse> callResponse = service.validateRegistration(fields);
        callResponse.enqueue(new Callback<ApiResponse>() {

            @Override
            public void onResponse(@NotNull Call<ApiResponse> call, @NotNull Response<ApiResponse> response) {

                ApiResponse responsePayload = response.body();
                // A null body gives a fixed Russian something-went-wrong message rather than the
                // empty string most methods use.
                if (responsePayload != null) {
                    if (responsePayload.getResult())
                        onCallback.Success();
                    else
                        onCallback.fail(responsePayload.getError());
                } else
                    onCallback.fail("Что-то пошло не так");
            }

            @Override
            public void onFailure(@NotNull Call<ApiResponse> call, @NotNull Throwable t) {
                onCallback.error(t);
            }
        });
    }

    /**
     * Sends the fields and any files as one multipart request. files must not be null, because the
     * loop iterates over it. An empty list sends the fields with no file parts.
     */
    public static void processRegistration(String phone, JSONArray fields, List<File> files, final ICallbackRegistrationSuccess onCallback) {

        // One part per file, in list order. Two files with the same name produce two parts with
        // the same part name.
        List<MultipartBody.Part> parts = new ArrayList<>();
        // Each file is wrapped in prepareFilePart. Its bytes are read when the request body is
        // written, not here.
        for (File file : files) {
            parts.add(prepareFilePart(file.getName(), file));
        }

        // fields is serialized to JSON text and sent as one form part. The device id comes from
        // UserInfo, and no customer id is sent.
        Call<ApiResponseRegistration> callResponse = service.processRegistration(phone, UserInfo.INSTANCE.getDeviceId(), createPartFromString(fields.toString()), parts);
        callResponse.enqueue(new Callback<ApiResponseRegistration>() {

            @Override
            public void onResponse(@NotNull Call<ApiResponseRegistration> call, @NotNull Response<ApiResponseRegistration> response) {

                ApiResponseRegistration responsePayload = response.body();
                if (responsePayload != null) {
                    if (responsePayload.getResult())
                        onCallback.Success(responsePayload.response);
                    else
                        onCallback.fail(responsePayload.getError());
                } else
                    onCallback.fail("");
            }

            @Override
            public void onFailure(@NotNull Call<ApiResponseRegistration> call, @NotNull Throwable t) {
                onCallback.error(t);
            }
        });
    }

    /**
     * Same upload steps as processRegistration, but the reply goes to the auto-registration
     * callback and Success gets getResponse().
     */
    public static void processBRegistration(String phone, JSONArray fields, List<File> files, final ICallbackRegistrationGetAutoReg onCallback) {

        List<MultipartBody.Part> parts = new ArrayList<>();
        for (File file : files) {
            parts.add(prepareFilePart(file.getName(), file));
        }

        // fields.toString() turns the array into JSON text for one form part. The device id comes
        // from UserInfo, and no customer id is sent.
        Call<ApiResponseRegistrationGetAutoReg> callResponse = service.processBRegistration(phone, UserInfo.INSTANCE.getDeviceId(), createPartFromString(fields.toString()), parts);
        callResponse.enqueue(new Callback<ApiResponseRegistrationGetAutoReg>() {

            @Override
            public void onResponse(@NotNull Call<ApiResponseRegistrationGetAutoReg> call, @NotNull Response<ApiResponseRegistrationGetAutoReg> response) {

                ApiResponseRegistrationGetAutoReg responsePayload = response.body();
                // A null body gives fail with an empty string; a false result passes the server's
                // error.
                if (responsePayload != null) {
                    if (responsePayload.getResult())
                        onCallback.Success(responsePayload.getResponse());
                    else
                        onCallback.fail(responsePayload.getError());
                } else
                    onCallback.fail("");
            }

            @Override
            public void onFailure(@NotNull Call<ApiResponseRegistrationGetAutoReg> call, @NotNull Throwable t) {
                onCallback.error(t);
            }
        });
    }

    /**
     * Wraps plain text as a form part body. The value goes out as given, without further escaping.
     */
    private static RequestBody createPartFromString(String value) {
        // MultipartBody.FORM is the multipart/form-data media type.
        return RequestBody.create(
                MultipartBody.FORM, value);
    }

    /**
     * Builds one file part. Every caller in this class passes file.getName() as partName, so the
     * part name and the filename match.
     */
    @NonNull
    private static MultipartBody.Part prepareFilePart(String partName, @NonNull File file) {
        RequestBody requestFile = RequestBody.create(MediaType.parse("*/*"), file);
        // The part's filename is the file's own name, without any directory.
        return MultipartBody.Part.createFormData(partName, file.getName(), requestFile);
    }

    /**
     * The service argument order here is fields first, then phone and device id. Unlike
     * processContract, no customer id is sent.
     */
    public static void validateContract(JSONArray fields, final ICallbackValidateRegistration onCallback) {
        // Phone and device id are read from UserInfo at call time.
        Call<ApiResponse> callResponse = service.validateContract(fields, UserInfo.INSTANCE.getPhone(),
                UserInfo.INSTANCE.getDeviceId());
        callResponse.enqueue(new Callback<ApiResponse>() {

            @Override
            public void onResponse(@NotNull Call<ApiResponse> call, @NotNull Response<ApiResponse> response) {

                ApiResponse responsePayload = response.body();
                if (responsePayload != null) {
                    if (responsePayload.getResult())
                        onCallback.Success();
                    else
                        onCallback.fail(responsePayload.getError());
                } else
                    onCallback.fail("");
            }

            @Override
            public void onFailure(@NotNull Call<ApiResponse> call, @NotNull Throwable t) {
                onCallback.error(t);
            }
        });
    }

    /**
     * Sends contract fields as a JSONArray with all three identity values. The outcome reaches the
     * requisite callback type.
     */
    public static void processContract(JSONArray fields, final ICallbackAddRequisite onCallback) {
        // Resolves to the processContract overload that takes a JSONArray. The String overloads
        // below are chosen by their argument types.
        Call<ApiResponse> callResponse = service.processContract(UserInfo.INSTANCE.getPhone(),
                UserInfo.INSTANCE.getDeviceId(), UserInfo.INSTANCE.getCustomerId(), fields);
        callResponse.enqueue(new Callback<ApiResponse>() {

            @Override
            public void onResponse(@NotNull Call<ApiResponse> call, @NotNull Response<ApiResponse> response) {
                ApiResponse responsePayload = response.body();
                if (responsePayload != null) {
                    if (responsePayload.getResult())
                        onCallback.success();
                    else
                        onCallback.fail(responsePayload.getError());
                } else
                    onCallback.fail("");
            }

            @Override
            public void onFailure(@NotNull Call<ApiResponse> call, @NotNull Throwable t) {
                onCallback.error(t);
            }
        });
    }

    /**
     * Each file becomes a part named after that file. The call goes to the processContract service
     * overload that takes the fields text and the parts.
     */
    public static void processContractNew(String fields, List<File> files, final ICallbackAddRequisite onCallback) {

        // Same file-part loop as the registration uploads. files must be non-null, and an empty
        // list sends no file parts.
        List<MultipartBody.Part> parts = new ArrayList<>();
        for (File file : files) {
            parts.add(prepareFilePart(file.getName(), file));
        }

        // The String fields and the parts list select the multipart overload of processContract.
        Call<ApiResponse> callResponse = service.processContract(UserInfo.INSTANCE.getPhone(),
                UserInfo.INSTANCE.getDeviceId(), UserInfo.INSTANCE.getCustomerId(), fields, parts);
        callResponse.enqueue(new Callback<ApiResponse>() {

            @Override
            public void onResponse(@NotNull Call<ApiResponse> call, @NotNull Response<ApiResponse> response) {

                ApiResponse responsePayload = response.body();
                if (responsePayload != null) {
                    if (responsePayload.getResult())
                        onCallback.success();
                    else
                        onCallback.fail(responsePayload.getError());
                } else
                    onCallback.fail("");
            }

            @Override
            public void onFailure(@NotNull Call<ApiResponse> call, @NotNull Throwable t) {
                onCallback.error(t);
            }
        });
    }

    /**
     * This sends only the fields text with the identity fields, without any file parts.
     */
    public static void processContractNew(String fields, final ICallbackAddRequisite onCallback) {
        // With a String and no parts, Java picks the four-argument processContract overload that
        // takes a String, not the JSONArray one used by processContract.
        Call<ApiResponse> callResponse = service.processContract(UserInfo.INSTANCE.getPhone(),
                UserInfo.INSTANCE.getDeviceId(), UserInfo.INSTANCE.getCustomerId(), fields);
        callResponse.enqueue(new Callback<ApiResponse>() {

            @Override
            public void onResponse(@NotNull Call<ApiResponse> call, @NotNull Response<ApiResponse> response) {

                ApiResponse responsePayload = response.body();
                if (responsePayload != null) {
                    if (responsePayload.getResult())
                        onCallback.success();
                    else
                        onCallback.fail(responsePayload.getError());
                } else
                    onCallback.fail("");
            }

            @Override
            public void onFailure(@NotNull Call<ApiResponse> call, @NotNull Throwable t) {
                onCallback.error(t);
            }
        });
    }

    /**
     * Needs no identity fields.
     */
    public static void getInfoUrl(final ICallbackInfoUrl onCallback) {
        // The service method is getInformationUrl; only the URL from its reply reaches the caller.
        Call<ApiResponseInfoUrl> callResponse = service.getInformationUrl();
        callResponse.enqueue(new Callback<ApiResponseInfoUrl>() {

            @Override
            public void onResponse(@NotNull Call<ApiResponseInfoUrl> call, @NotNull Response<ApiResponseInfoUrl> response) {

                ApiResponseInfoUrl responsePayload = response.body();
                if (responsePayload != null) {
                    // Success passes only response.url.
                    if (responsePayload.getResult())
                        onCallback.Success(responsePayload.response.url);
                    else
                        onCallback.fail(responsePayload.getError());
                } else
                    onCallback.fail("");
            }

            @Override
            public void onFailure(@NotNull Call<ApiResponseInfoUrl> call, @NotNull Throwable t) {
                onCallback.error(t);
            }
        });
    }

    /**
     * The token is sent with all three identity values from UserInfo.
     */
    public static void registerClientPushToken(String client_push_token, final ICallbackBase onCallback) {
        // Enqueued once, with no retry; a failed registration is reported but not repeated here.
        Call<ApiResponse> callResponse = service.registerClientPushToken(UserInfo.INSTANCE.getPhone(), UserInfo.INSTANCE.getDeviceId(), UserInfo.INSTANCE.getCustomerId(), client_push_token);
        callResponse.enqueue(new Callback<ApiResponse>() {

            @Override
            public void onResponse(@NotNull Call<ApiResponse> call, @NotNull Response<ApiResponse> response) {

                ApiResponse responsePayload = response.body();
                if (responsePayload != null) {
                    // Success is never reported: the callback hears only fail or error, and
                    // silence means the server accepted the token.
                    if (!responsePayload.getResult())
                        onCallback.fail(responsePayload.getError());
                } else
                    onCallback.fail("");
            }

            @Override
            public void onFailure(@NotNull Call<ApiResponse> call, @NotNull Throwable t) {
                onCallback.error(t);
            }
        });
    }

    /**
     * No identity fields are sent, so this can run before the user is registered.
     */
    public static void getRegistrationOffer(final ICallbackRegistrationOffer onCallback) {
        Call<ApiResponseOffer> callResponse = service.getRegistrationOffer();
        callResponse.enqueue(new Callback<ApiResponseOffer>() {

            @Override
            public void onResponse(@NotNull Call<ApiResponseOffer> call, @NotNull Response<ApiResponseOffer> response) {

                ApiResponseOffer responsePayload = response.body();
                // A null body returns early with a fixed something-went-wrong message, so the
                // later code can read the body without a null check.
                if (responsePayload == null) {
                    onCallback.fail("Что-то пошло не так");
                    return;
                }

                // Success needs result true and a URL that is neither null nor empty. A true
                // result with an empty URL still ends in fail, carrying the server's error field.
                if (responsePayload.getResult() && responsePayload.response.url != null && !responsePayload.response.url.isEmpty())
                    onCallback.Success(responsePayload.response.url);
                else
                    onCallback.fail(responsePayload.getError());
            }

            @Override
            public void onFailure(@NotNull Call<ApiResponseOffer> call, @NotNull Throwable t) {
                onCallback.error(t);
            }
        });
    }

    /**
     * Identity comes entirely from UserInfo.
     */
    public static void getNews(final ICallbackNews onCallback) {
        Call<ApiResponseNews> callResponse = service.getNews(UserInfo.INSTANCE.getPhone(), UserInfo.INSTANCE.getDeviceId(), UserInfo.INSTANCE.getCustomerId());
        callResponse.enqueue(new Callback<ApiResponseNews>() {

            @Override
            public void onResponse(@NotNull Call<ApiResponseNews> call, @NotNull Response<ApiResponseNews> response) {

                ApiResponseNews responsePayload = response.body();
                if (responsePayload != null) {
                    // A missing response gives fail with the server's error text, not a fixed
                    // message as in the list methods above.
                    if ((responsePayload.getResult()) && (responsePayload.response != null))
                        onCallback.Success(responsePayload.response);
                    else
                        onCallback.fail(responsePayload.getError());
                } else
                    onCallback.fail("");
            }

            @Override
            public void onFailure(@NotNull Call<ApiResponseNews> call, @NotNull Throwable t) {
                onCallback.error(t);
            }
        });
    }

    /**
     * Sends the logout request and takes no callback. Both the reply and any failure are dropped,
     * so the caller cannot tell whether the server saw the logout.
     */
    public static void userLogout() {
        // Identity is read from UserInfo when the Call is built, so UserInfo can be cleared right
        // after this method returns without changing the request.
        Call<ApiResponse> callResponse = service.userLogout(UserInfo.INSTANCE.getPhone(), UserInfo.INSTANCE.getDeviceId(), UserInfo.INSTANCE.getCustomerId());
        callResponse.enqueue(new Callback<ApiResponse>() {

            @Override
            public void onResponse(@NotNull Call<ApiResponse> call, @NotNull Response<ApiResponse> response) {
                // do nothing
            }

            @Override
            public void onFailure(@NotNull Call<ApiResponse> call, @NotNull Throwable t) {
                // do nothing
            }
        });
    }

    /**
     * The reply goes to ICallbackContractData, whose success method is lowercase.
     */
    public static void getContractData(final ICallbackContractData onCallback) {
        Call<ApiResponseContractData> callResponse = service.getContractData(UserInfo.INSTANCE.getPhone(), UserInfo.INSTANCE.getDeviceId(), UserInfo.INSTANCE.getCustomerId());
        callResponse.enqueue(new Callback<ApiResponseContractData>() {
            @Override
            public void onResponse(@NotNull Call<ApiResponseContractData> call, @NotNull Response<ApiResponseContractData> response) {
                ApiResponseContractData responsePayload = response.body();
                if (responsePayload != null) {
                    // Logs the result flag and whether response is null, before the branch below.
                    Log.d("CONTRACT_DATA", "RES: " + responsePayload.getResult() + "resp: " + ((responsePayload.response == null) ? "NULL" : "NOT NULL"));
                    // Only the result flag is checked. A true result calls success even when
                    // response is null, so the callback must handle a null argument.
                    if (!responsePayload.getResult())
                        onCallback.fail(responsePayload.getError());
                    else
                        onCallback.success(responsePayload.response);
                } else {
                    onCallback.fail("");
                }
            }

            @Override
            public void onFailure(@NotNull Call<ApiResponseContractData> call, @NotNull Throwable t) {
                // Logs the failure text at debug level before passing the Throwable on.
                Log.d("CONTRACT_DATA", "ERROR: " + t.getLocalizedMessage());
                onCallback.error(t);
            }
        });
    }

    /**
     * Overload by callback type: this one sends no identity fields and returns a contacts URL, not
     * the contacts object from the other getCustomerContacts.
     */
    public static void getCustomerContacts(final ICallbackGetContactsUrl onCallback) {
        // Calls the service's getContactsUrl method.
        Call<ApiResponseGetContactsUrl> callResponse = service.getContactsUrl();
        callResponse.enqueue(new Callback<ApiResponseGetContactsUrl>() {

            @Override
            public void onResponse(@NotNull Call<ApiResponseGetContactsUrl> call, @NotNull Response<ApiResponseGetContactsUrl> response) {

                ApiResponseGetContactsUrl responsePayload = response.body();
                if (responsePayload != null) {
                    // Success needs a true result and a response object, and passes only its url.
                    // Otherwise fail gets the server's error text.
                    if (responsePayload.getResult() && responsePayload.response != null)
                        onCallback.success(responsePayload.response.url);
                    else
                        onCallback.fail(responsePayload.getError());
                } else
                    onCallback.fail("");
            }

            @Override
            public void onFailure(@NotNull Call<ApiResponseGetContactsUrl> call, @NotNull Throwable t) {
                onCallback.error(t);
            }
        });
    }

    /**
     * Identity comes entirely from UserInfo.
     */
    public static void getReferralPeriods(final ICallbackReferralPeriods onCallback) {
        Call<ApiResponseReferralPeriods> callResponse = service.getReferralPeriods(UserInfo.INSTANCE.getPhone(), UserInfo.INSTANCE.getDeviceId(), UserInfo.INSTANCE.getCustomerId());
        callResponse.enqueue(new Callback<ApiResponseReferralPeriods>() {

            @Override
            public void onResponse(@NotNull Call<ApiResponseReferralPeriods> call, @NotNull Response<ApiResponseReferralPeriods> response) {

                ApiResponseReferralPeriods responsePayload = response.body();
                if (responsePayload != null) {
                    // A missing response gives fail with an empty string, even when the server
                    // sent an error. Only a present response with result false passes the server's
                    // error text.
                    if ((responsePayload.getResponse() != null) && (responsePayload.getResult()))
                        onCallback.Success(responsePayload.getResponse());
                    else
                        onCallback.fail((responsePayload.getResponse() == null) ? "" : responsePayload.getError());
                } else
                    onCallback.fail("");
            }

            @Override
            public void onFailure(@NotNull Call<ApiResponseReferralPeriods> call, @NotNull Throwable t) {
                onCallback.error(t);
            }
        });
    }

    /**
     * fromDate and toDate are Strings passed through unchanged, so their format is up to the
     * caller and the server.
     */
    public static void getReferralHistoryByPeriod(String fromDate, String toDate, final ICallbackReferralHistoryByPeriod onCallback) {
        // All three identity values come from UserInfo and are sent ahead of the two dates.
        Call<ApiResponseReferralHistoryByPeriod> callResponse = service.getReferralHistoryByPeriod(UserInfo.INSTANCE.getPhone(), UserInfo.INSTANCE.getDeviceId(), UserInfo.INSTANCE.getCustomerId(), fromDate, toDate);
        callResponse.enqueue(new Callback<ApiResponseReferralHistoryByPeriod>() {

            @Override
            public void onResponse(@NotNull Call<ApiResponseReferralHistoryByPeriod> call, @NotNull Response<ApiResponseReferralHistoryByPeriod> response) {

                ApiResponseReferralHistoryByPeriod responsePayload = response.body();
                if (responsePayload != null) {
                    // Same pattern as getReferralPeriods: a missing response gives an empty
                    // message, a present one with result false gives the server's error.
                    if ((responsePayload.getResponse() != null) && (responsePayload.getResult()))
                        onCallback.Success(responsePayload.getResponse());
                    else
                        onCallback.fail((responsePayload.getResponse() == null) ? "" : responsePayload.getError());
                } else
                    onCallback.fail("");
            }

            @Override
            public void onFailure(@NotNull Call<ApiResponseReferralHistoryByPeriod> call, @NotNull Throwable t) {
                onCallback.error(t);
            }
        });
    }

    /**
     * Identity comes entirely from UserInfo.
     */
    public static void getAppPages(final ICallbackGetAppPages onCallback) {
        Call<ApiResponseGetAppPages> callResponse = service.getAppPages(UserInfo.INSTANCE.getPhone(), UserInfo.INSTANCE.getDeviceId(), UserInfo.INSTANCE.getCustomerId());
        callResponse.enqueue(new Callback<ApiResponseGetAppPages>() {

            @Override
            public void onResponse(@NotNull Call<ApiResponseGetAppPages> call, @NotNull Response<ApiResponseGetAppPages> response) {

                ApiResponseGetAppPages responsePayload = response.body();
                if (responsePayload != null) {
                    // A missing response gives fail with an empty string. A present response with
                    // result false gives the server's error text. Otherwise Success gets the
                    // response.
                    if ((responsePayload.getResponse() != null) && (responsePayload.getResult()))
                        onCallback.Success(responsePayload.getResponse());
                    else
                        onCallback.fail((responsePayload.getResponse() == null) ? "" : responsePayload.getError());
                } else
                    onCallback.fail("");
            }

            @Override
            public void onFailure(@NotNull Call<ApiResponseGetAppPages> call, @NotNull Throwable t) {
                onCallback.error(t);
            }
        });
    }
}

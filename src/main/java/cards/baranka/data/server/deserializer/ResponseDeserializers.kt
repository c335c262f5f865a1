/*
 * Gson deserializers for three envelopes whose "response" changes shape. Each reads the root
 * object, keeps response only in the shape it expects (an object for card balance and client info,
 * an array for parks, anything else giving null), and copies "error" and "result" across.
 * networkModule registers them on the Gson behind Retrofit, so replies of these types never go
 * through plain reflection.
 */
package cards.baranka.data.server.deserializer

import cards.baranka.data.dataModels.ApiResponseClientInfo
import cards.baranka.data.dataModels.ApiResponseGetClientParks
import cards.baranka.data.dataModels.CardBalanceRes
import cards.baranka.data.dataModels.ClientPark
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

var cardBalanceDeserializer: JsonDeserializer<CardBalanceRes> =
    JsonDeserializer<CardBalanceRes> { json, _, context ->
        val root = json.asJsonObject
        // "response" must be present: a missing key fails the non-null JsonElement type, and a
        // JSON null fails asJsonObject, so neither reaches the shape check as null.
        val responseElement: JsonElement = root.get("response")
        // An array "response" is treated as no body, so only an object yields a balance.
        val responseObject: JsonObject? = if (responseElement.isJsonArray)
            null
        else
            responseElement.asJsonObject
        // "error" and "result" are required primitives; a missing key throws here instead of
        // giving null. For result, asBoolean below reads both true and the string "true".
        val err = root.getAsJsonPrimitive("error").asString
        val body = responseObject?.run {
            // asString also accepts a JSON number, passing it on as its text, e.g. 12.5 becomes
            // "12.5".
            val balance = getAsJsonPrimitive("balance").asString
            CardBalanceRes.Response(balance)
        }
        // "result" is read as a Boolean here, while the other responses keep it as a String.
        CardBalanceRes(err, body, root.getAsJsonPrimitive("result").asBoolean)
    }

var clientInfoDeserializer: JsonDeserializer<ApiResponseClientInfo> =
    JsonDeserializer<ApiResponseClientInfo> { json, _, context ->
        val root = json.asJsonObject
        val responseElement: JsonElement = root.get("response")
        val responseObject: JsonObject? =
            if (responseElement.isJsonArray)
                null
            else
                responseElement.asJsonObject

        ApiResponseClientInfo().apply {
            error = root.getAsJsonPrimitive("error").asString
            // asString turns a JSON true into "true", so ApiResponse.getResult works whether the
            // server sends a boolean or a string.
            result = root.getAsJsonPrimitive("result").asString
            response = responseObject?.run {
                // A fresh Gson is used, so adapters registered on the outer Gson do not apply to
                // ClientInfo.
                Gson().fromJson(responseObject, ApiResponseClientInfo.ClientInfo::class.java)
            }
        }
    }


var clientParksDeserializer: JsonDeserializer<ApiResponseGetClientParks> =
    JsonDeserializer<ApiResponseGetClientParks> { json, _, context ->
        val root = json.asJsonObject
        val responseElement: JsonElement = root.get("response")
        // This is the reverse of the other two: only an array is parsed, and an object leaves
        // response null.
        val responseArray: JsonArray? =
            if (responseElement.isJsonArray)
                responseElement.asJsonArray
            else
                null

        ApiResponseGetClientParks().apply {
            error = root.getAsJsonPrimitive("error").asString
            result = root.getAsJsonPrimitive("result").asString
            response = responseArray?.let {
                // The anonymous TypeToken subclass keeps the ArrayList<ClientPark> element type,
                // which erasure would otherwise lose.
                val type = object : TypeToken<ArrayList<ClientPark>>() {}.type
                Gson().fromJson(responseArray, type)
            }
        }
    }

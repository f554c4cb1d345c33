// Stand-in for the merchant web service that RequestInterface calls, which can't be had here.
// A small JDK HTTP server on localhost: it reads its merchants and vouchers from a JSON data file
// (service-data.json beside this file), keeps redemptions in memory and answers the app's three
// form-encoded POSTs (Login, Validate, Redeem) in the JSON that the app's models read, with .NET
// dates. Run it on its own with:
//   mvn -q compile exec:java -Dexec.mainClass=merchantservice.MerchantServiceKt -Dexec.args="8080"
package merchantservice

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder

class MerchantService(dataFile: File, port: Int = 0) {
    private val merchants: List<JsonObject>
    private val vouchers: List<JsonObject>
    private val server: HttpServer = HttpServer.create(InetSocketAddress("localhost", port), 0)

    init {
        val data = JsonParser.parseString(dataFile.readText()).asJsonObject
        merchants = data.getAsJsonArray("Merchants").map { it.asJsonObject }
        vouchers = data.getAsJsonArray("Vouchers").map { it.asJsonObject }
        server.createContext("/Login") { answer(it, login(form(it))) }
        server.createContext("/Validate") { answer(it, validate(form(it), false)) }
        server.createContext("/Redeem") { answer(it, validate(form(it), true)) }
    }

    val port: Int
        get() = server.address.port

    fun start(): MerchantService {
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun login(form: Map<String, String>): JsonObject {
        val answer = JsonObject()
        val merchant = merchant(form)
        val status = when {
            form["Client"] != CLIENT -> LOGIN_UNAUTHORIZED_CLIENT
            merchant == null -> LOGIN_FAILED
            else -> LOGIN_SUCCESS
        }
        answer.addProperty("Status", status)
        if (status == LOGIN_SUCCESS) {
            val merchantData = JsonObject()
            for (key in listOf("FirstName", "LastName", "MerchantIds")) merchantData.add(key, merchant!!.get(key))
            answer.add("MerchantData", merchantData)
        }
        return answer
    }

    /** Answers Validate, or Redeem, which marks a valid voucher redeemed */
    @Synchronized
    private fun validate(form: Map<String, String>, redeem: Boolean): JsonObject {
        val merchant = merchant(form)
        val voucher = vouchers.firstOrNull { it.get("Number").asString == form["VoucherNumber"] }
        val refusal = when {
            form["Client"] != CLIENT -> UNAUTHORIZED_CLIENT
            merchant == null -> INVALID_AUTHENTICATION
            voucher == null -> INVALID
            merchant.getAsJsonArray("MerchantIds").none { it.asInt == voucher.get("MerchantId").asInt } -> INVALID_VOUCHER_MERCHANT
            voucher.get("PIN").asString != form["VoucherPIN"] -> INVALID_VOUCHER_PIN
            else -> null
        }
        val answer = JsonObject()
        if (refusal != null) {
            answer.addProperty("Status", refusal)
            return answer
        }
        // A voucher that passed every check is answered with its data and its own status
        val status = voucherStatus(voucher!!)
        if (redeem && status == VALID) {
            voucher.addProperty("State", "REDEEMED")
            answer.addProperty("Status", REDEEMED_SUCCESS)
        } else {
            answer.addProperty("Status", status)
        }
        val voucherData = JsonObject()
        for (key in VOUCHER_DATA_KEYS) voucherData.add(key, voucher.get(key))
        answer.add("VoucherData", voucherData)
        return answer
    }

    private fun voucherStatus(voucher: JsonObject): Int = when (voucher.get("State").asString) {
        "REDEEMED" -> STATUS_REDEEMED
        "REFUNDED" -> STATUS_REFUNDED
        else -> if (dotNetMillis(voucher.get("ExpirationDate").asString) < System.currentTimeMillis()) STATUS_EXPIRED else VALID
    }

    private fun merchant(form: Map<String, String>): JsonObject? = merchants.firstOrNull {
        it.get("Email").asString == form["Email"] && it.get("Password").asString == form["Password"]
    }

    private fun dotNetMillis(date: String): Long = Regex("/Date\\((-?\\d+)").find(date)!!.groupValues[1].toLong()

    private fun form(exchange: HttpExchange): Map<String, String> {
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        return body.split('&').filter { it.contains('=') }.associate {
            val (key, value) = it.split('=', limit = 2)
            URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }
    }

    private fun answer(exchange: HttpExchange, answer: JsonObject) {
        val bytes = answer.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    companion object {
        const val DEFAULT_DATA_FILE = "stubs/merchantservice/service-data.json"
        private const val CLIENT = "7"
        // The app's status codes (LoginResponse, ValidateResponse)
        private const val LOGIN_FAILED = 0
        private const val LOGIN_SUCCESS = 1
        private const val LOGIN_UNAUTHORIZED_CLIENT = 2
        private const val STATUS_REFUNDED = 7
        private const val INVALID_AUTHENTICATION = 10
        private const val INVALID_VOUCHER_MERCHANT = 12
        private const val INVALID_VOUCHER_PIN = 13
        private const val REDEEMED_SUCCESS = 15
        private const val UNAUTHORIZED_CLIENT = 16
        private const val INVALID = 17
        private const val VALID = 18
        private const val STATUS_REDEEMED = 20
        private const val STATUS_EXPIRED = 21
        private val VOUCHER_DATA_KEYS = listOf("CustomerName", "RecipientName", "ExpirationDate", "PurchaseDate", "BarCode", "DealTitle")
    }
}

/** Arguments: the port (8080 if none) and the data file */
fun main(args: Array<String>) {
    val service = MerchantService(File(args.getOrElse(1) { MerchantService.DEFAULT_DATA_FILE }), args.getOrElse(0) { "8080" }.toInt()).start()
    println("Merchant service stand-in on http://localhost:${service.port}/")
}

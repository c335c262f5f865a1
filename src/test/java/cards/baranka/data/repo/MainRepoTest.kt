/*
 * Runs MainRepo against a real HttpServer on a free local port. The server answers
 * /updatebalanceclient with a fixed balance JSON under the status held in status, and counts every
 * request in hits. The test checks the parsed balance first, then switches to 500 and checks that
 * the failure is an HttpException after exactly one request.
 */
package cards.baranka.data.repo

import cards.baranka.data.server.JumpTaxiService
import cards.baranka.data.server.RetrofitRunner
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class MainRepoTest {
    private lateinit var server: HttpServer
    private val hits = AtomicInteger()
    /**
     * The handler reads it on every request, so changing it in the test changes the next reply.
     */
    private var status = 200

    @Before
    fun start() {
        // Port 0 lets the system choose a free port, which repo() reads back from server.address.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/updatebalanceclient") { exchange ->
            hits.incrementAndGet()
            val body = """{"result":true,"error":"","response":{"balance":"12.50"}}""".toByteArray()
            // The body goes out even with 500, so Retrofit gets an error body as well as the code.
            exchange.sendResponseHeaders(status, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    @After
    fun stop() = server.stop(0)

    private fun repo(): MainRepo {
        val service = Retrofit.Builder()
            .baseUrl("http://127.0.0.1:${server.address.port}/")
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(JumpTaxiService::class.java)
        // Each repo() call builds a new Retrofit and MainRepo, so the two calls below share no
        // client.
        return MainRepo(service, RetrofitRunner())
    }

    @Test
    fun aBalanceReplySucceedsAndAnHttpErrorFailsAtOnceWithoutRetry() = runBlocking {
        assertEquals("12.50", repo().updateCardBalance("card-1").getOrThrow().response?.balance)

        status = 500
        // Reset just before the failing call, so the count covers only that call; a retry would
        // make it 2 or more.
        hits.set(0)
        val failure = repo().updateCardBalance("card-1").exceptionOrNull()
        // handleError reads the HttpException's code and error body, so the failure must be one.
        assertTrue(failure is HttpException)
        assertEquals(500, (failure as HttpException).code())
        assertEquals(1, hits.get())
    }
}

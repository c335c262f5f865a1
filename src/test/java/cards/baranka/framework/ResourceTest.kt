/*
 * Checks Resource's chained callbacks: onSuccess, onError and onEmpty each run only for their own
 * state, and Loading runs none of them. It also checks that the top-level onSuccess and orElse
 * give a value only for Success.
 */
package cards.baranka.framework

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ResourceTest {

    // The chain the state observers use: exactly one branch runs for each state.
    private fun branchTaken(resource: Resource<String>): String {
        // Stays "none" only when no branch runs, as for Loading.
        var taken = "none"
        resource
            .onSuccess { taken = "success:$it" }
            .onError { taken = "error:${it.message}" }
            .onEmpty { taken = "empty" }
        return taken
    }

    @Test
    fun eachStateRunsOnlyItsOwnBranch() {
        assertEquals("success:12.50", branchTaken(Resource.Success("12.50")))
        assertEquals("error:no balance", branchTaken(Resource.Error("no balance")))
        // An Error built from a Throwable exposes its message just as one built from a string
        // does.
        assertEquals("error:timeout", branchTaken(Resource.Error(RuntimeException("timeout"))))
        assertEquals("empty", branchTaken(Resource.Empty))
        assertEquals("none", branchTaken(Resource.Loading))
        // A reply without a body is still a success; the screen shows its empty state from it.
        assertEquals("success:null", branchTaken(Resource.Success(null)))
    }

    @Test
    fun theStateFormAndOrElseReadOnlySuccess() {
        var balance: String? = null
        onSuccess(Resource.Success("7.00")) { balance = it }
        // The cast only satisfies the generic type; the block must not run, so balance keeps
        // "7.00".
        onSuccess(Resource.Loading as Resource<String>) { balance = "loading" }
        assertEquals("7.00", balance)

        // TaxiViewModel only goes online when the known state is not ONLINE already.
        assertEquals("ONLINE", Resource.Success("ONLINE").orElse(null))
        // An Error, even with an empty message, yields the fallback, here null.
        assertNull((Resource.Error("") as Resource<String>).orElse(null))
        assertNull((Resource.Empty as Resource<String>).orElse(null))
    }
}
